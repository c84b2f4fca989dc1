package unnamed;

// Image size plus optional raw image data.
public abstract class BaseImage {
    public byte[] data = null;
    public short width;
    public short height;
}
