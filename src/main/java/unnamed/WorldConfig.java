package unnamed;

// What a new map object is set up from (CityFileWriter.createNode): the world's player state it is
// counted in, the two modifiers a region of the first or second count kind takes (slot 0 strength,
// slot 1 morale, as the world table orders them; levels 0 to 255), the terrain generator and the
// grid its cells are claimed in. World (the simulated city) is one. As a Config it is the settings
// record the region code reads the world by (ActionProcessor.applyDamage gets battle.world): its
// map is the generator, its counter the world's counts.
public class WorldConfig extends Config {
    public PlayerState state;
    public Stat[] slots;
    public Grid grid;
    public DungeonGenerator generator;

    public WorldConfig() {
        // Exactly two slots, indices 0 and 1, one per count kind; each is built with the bounds 0
        // and 255.
        this.slots = new Stat[2];
        for (int i = 0; i < 2; i++) {
            this.slots[i] = new Stat(0, 255);
        }
    }
}
