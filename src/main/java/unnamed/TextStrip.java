package unnamed;

// A control's text line (ScreenControl.target): the picture its text is drawn into hangs on the
// entity, the node that scrolls when the text is wider than the control (CityFileWriter.checkHealth
// moves it by its width).
public class TextStrip extends Container
{
    public Entity entity = new Entity();
    public Bitmap2 picture;

    public TextStrip() {
        // The entity hangs on the strip from the start, so any picture bound later shows inside
        // it.
        entity.attach(this);
    }

    // Shows the picture (addPanel, mode 4, after the text was drawn into it): it takes the place
    // of the one shown before, and the entity takes its size.
    public void bind(Bitmap2 picture) {
        // Binding the same picture again must not dismiss it; only a different earlier one is
        // dropped.
        if (this.picture != null && this.picture != picture) {
            this.picture.dismiss();
        }
        this.picture = picture;
        // With null the old picture is gone and the entity keeps its last size.
        if (picture != null) {
            picture.attach(entity);
            entity.width = picture.width;
            entity.height = picture.height;
        }
        invalidate();
    }
}
