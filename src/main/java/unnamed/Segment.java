package unnamed;

/**
 * A piece of a sound bank (ActionProcessor.getSegment): the bank's data, where the piece starts
 * in it, its length and the quality level it plays at (at quality 0 half the stored length).
 */
public class Segment {
    public byte[] data;
    public int start;
    /**
     * length is a short, so a stored piece is at most 32767 bytes.
     */
    public short length;
    public byte quality;
}
