package unnamed;

public class BitArray {
   public int[] bits = null;
   // The same array under the name the bit helpers use (set once, never replaced).
   public int[] words;

   public BitArray(int count) {
      // Rounds up to whole 32-bit words, e.g. 33 bits needs 2 ints.
      count = count + 31 >> 5;
      this.bits = new int[count];
      this.words = this.bits;
   }
}
