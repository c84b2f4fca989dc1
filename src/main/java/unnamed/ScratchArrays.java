/*
 * Allocates two separate zero-filled int arrays, each sized by the caller when the object is
 * built.
 */
package unnamed;

/**
 * Two work arrays cleared together (ActionProcessor.clearArrays).
 */
public class ScratchArrays {
    public int[] primary;
    public int[] secondary;

    /**
     * A negative length throws NegativeArraySizeException; a length of zero gives an empty array.
     */
    public ScratchArrays(int primaryLength, int secondaryLength) {
        this.primary = new int[primaryLength];
        this.secondary = new int[secondaryLength];
    }
}
