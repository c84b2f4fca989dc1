package unnamed;

// A gauge that shows an average: total and count collect the samples of a tick; side 0 weighs the
// average against the enemy's might, sides 1 and 2 also take the losses of that team's regions.
public class AverageGauge extends Gauge
{
    public int side;
    public int total;
    public int count;
}
