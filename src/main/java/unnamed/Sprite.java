package unnamed;

/**
 * A node that shows one picture from a layout; while active it counts down its timer (-1 when
 * it has none).
 */
public class Sprite extends Container {
    public Bitmap image;
    public boolean active;
    public int timer;

    public Sprite(Bitmap image) {
        this.image = image;
        // Starts with no timer (-1); active stays false until set.
        this.timer = -1;
    }
}
