package unnamed;

/**
 * A kind-merged settings record: the limit and values of a route (Route.info), the terrain and
 * sinks of a battle (map, sinkTable), the counter a score level compares against, and the
 * resource node cache of the global state (Cache: codeBuffer, library, preloaded, nodeCache).
 */
public class Config extends Cache {
    public short version;
    public int limit;
    public int[] values;
    public int count;
    public boolean enabled;
    public DungeonGenerator map;
    // the map the region placement acts on (set where map is set)
    public Agent agent;
    public Sink[] sinkTable = new Sink[2];
    // the counter a score level compares against (CityFileWriter.scoreLevel)
    public Counter counter;
    // the cells of a battle's map by position (CityFileWriter.findCell)
    public HashTable table;
    // the record of the active script's menu (ActionProcessor.getActiveScreen)
    public Record record;

    public Config() {
        version = 1;
        values = null;
        limit = 25;
    }
}
