package unnamed;

public class Terrain extends Context {
}
