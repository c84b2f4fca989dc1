package unnamed;

// A building being shown: its scene, and the transition running on it (null when none).
public class Building {
    public Scene scene;
    public Block transition;
}
