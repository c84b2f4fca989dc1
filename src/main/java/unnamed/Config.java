package unnamed;

public final class Config {
    public short version;
    public int limit;
    public int[] values;
    public int count;
    public boolean enabled;

    public Config() {
        version = 1;
        values = null;
        limit = 25;
    }
}
