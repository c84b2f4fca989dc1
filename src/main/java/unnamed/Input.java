package unnamed;

// The player's input as the city placement reads it (GameHelper.getInput): the map cursor, a
// stored cursor whose cell (getX/getY) is where flags are applied.
public class Input {
    /**
     * Null until whoever builds the input assigns it.
     */
    public Record cursor;
}
