package unnamed;

/**
 * The world clock (GameScreen's kind-4 tick): elapsed game time in the current tick (2000 units
 * make a tick), ticks in the round (10 make a round), rounds, the speed factor (0 stops it), the
 * one-frame flash at a round's end and the tickers stepped every frame (a Pool: slots, count).
 */
public class GameClock {
    public Pool tickers = new Pool();
    /**
     * Starts at 1, so a new clock runs; setting it to 0 stops the clock.
     */
    public int speed = 1;
    public boolean flashing;
    public boolean wrapped;
    public int elapsed;
    public int ticks;
    public int rounds;
}
