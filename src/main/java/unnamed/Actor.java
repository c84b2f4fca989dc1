package unnamed;

/**
 * A picture node placed inside a menu item or label: its bounds and parent come from Block, the
 * picture is set through GameHelper.setImage. On the map an actor also has a kind (5 never takes
 * stats) and a list of values.
 */
public class Actor extends Block {
    public byte kind;
    public Image2 image;
    public IntList values;

    public Actor() {
    }

    /**
     * Draws the picture at the actor's position (a more-games icon in its menu item).
     */
    public void draw(PolyData g) {
        super.draw(g);
        if (this.image != null && !this.disposed) {
            CityFileWriter.drawRegion(this.image, this.x, this.y, (short) 0, (short) 0, this.image.width, this.image.height, 0, (DrawSurface) g);
        }
    }

    // The marks ActionProcessor.isMarked reads by index (1 = marked).
    public ActorInfo info;
}
