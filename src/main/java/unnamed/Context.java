package unnamed;

// The simulation's working context (see Terrain, which holds its fields): the battle makes one as
// its pathfinder and reads it under the names context and terrain.
public class Context extends Terrain {
    /**
     * Adds no state of its own; every field it has comes from Terrain.
     */
    public Context() {
        super();
    }
}
