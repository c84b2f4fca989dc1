package unnamed;

// The camp of the battle: the units waiting in it (an action of kind 2 is refused while one of
// them is active and can still take a slot) and the resource lists an action of kind 1 pays from
// (values[i].amount per resource).
public class Camp {
    public Bag units;
    public Buffer resources;

    public Camp() {
        // Eight unit slots to start with, growing by eight.
        this.units = new Bag(8, 8);
        this.resources = new Buffer();
    }
}
