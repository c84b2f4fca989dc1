package unnamed;

// The map's placement brush, drawn with the first status image of the map layout.
public class Brush
{
    public Bitmap image;

    public Brush(Bitmap image) {
        this.image = image;
    }
}
