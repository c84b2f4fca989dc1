package unnamed;

// Image size plus optional raw image data.
public abstract class BaseImage extends Shape {
    public byte[] data = null;
    public short width;
    public short height;
}
