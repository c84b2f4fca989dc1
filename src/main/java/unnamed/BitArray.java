/*
 * Holds a bit set of count bits, packed into 32-bit ints and rounded up, so 33 bits take 2 ints.
 */
package unnamed;

public class BitArray {
   public int[] bits = null;

   public BitArray(int count) {
      count = count + 31 >> 5;
      this.bits = new int[count];
   }
}
