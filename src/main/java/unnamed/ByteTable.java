package unnamed;

/**
 * 26 byte values (the city statistics' byte form); ActionProcessor.containsByte looks one up.
 */
public class ByteTable {
    public byte[] values = new byte[26];
}
