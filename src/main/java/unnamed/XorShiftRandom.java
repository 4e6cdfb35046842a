/*
 * Random subclass driven by a 64-bit xorshift on a single long state, with every generator built
 * on nextLong.
 */
package unnamed;

import java.util.Random;

public class XorShiftRandom extends Random {
    private long state;

    public XorShiftRandom() {
        setSeed(System.currentTimeMillis());
    }

    public XorShiftRandom(long seed) {
        setSeed(seed);
    }

    protected int next(int bits) {
        if (bits <= 0) {
            throw new IllegalArgumentException("FastRandom.nextInt() numberOfBits must be positive");
        }
        // Keeps the low bits of nextLong.
        return (int) (nextLong() & (1L << bits) - 1L);
    }

    public int nextInt() {
        return (int) nextLong();
    }

    public long nextLong() {
        long x = this.state;
        x ^= x << 21;
        x ^= (x >>> 35);
        x ^= (x << 4);
        this.state = x;
        return x;
    }

    public void setSeed(long seed) {
        // Zero is replaced by 1, because the xorshift steps keep a zero state at zero.
        this.state = seed != 0 ? seed : 1;
    }

    public int nextInt(int n) {
        // n = 0 throws ArithmeticException; for n = 6, -13 % 6 is -1, so the result is 1.
        return Math.abs(nextInt() % n);
    }

    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) / (double) (1L << 53);
    }

    public float nextFloat() {
        return next(24) / ((float) (1 << 24));
    }
}
