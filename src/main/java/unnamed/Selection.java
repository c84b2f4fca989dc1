package unnamed;

/**
 * What a route or a script has selected: the command chosen (current, its code saved with the
 * route), the index of the choice, and while active the node it acts on (target), which
 * CityFileWriter.releaseResource lets go.
 */
public class Selection {
    public Command current;
    public byte index;
    public boolean active;
    public Block target;
}
