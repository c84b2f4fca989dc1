package unnamed;

// Bonus factors for stats 6 to 15 in 1/128 steps (128 leaves a stat unchanged).
public class Bonus {
    public int[] factors;

    public Bonus() {
        this.factors = new int[10];
        for (int i = 0; i < 10; i++) {
            // 128 is a factor of 1, and 192 would be 1.5.
            this.factors[i] = 128;
        }
    }
}
