package unnamed;

/**
 * A sprite that runs through the frames of its sheet (frames are 8 shorts each); frame is the
 * one it shows.
 */
public class AnimatedSprite {
    public SpriteSheet sheet;
    /**
     * Starts at 0, the first frame of the sheet.
     */
    public int frame;

    public AnimatedSprite(SpriteSheet sheet) {
        this.sheet = sheet;
    }
}
