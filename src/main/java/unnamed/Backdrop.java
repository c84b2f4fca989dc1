package unnamed;

// A map layer drawn from one layout resource: the frame that keeps the resource loaded and the
// image read from it (the scenery background; the status overlay uses only its frame).
public class Backdrop
{
    public ResourceFrame frame;
    public Bitmap image;
}
