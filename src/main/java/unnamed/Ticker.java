package unnamed;

// Something the world clock advances: each frame that game time runs, every ticker in the clock's
// pool gets the frame's game step (frame time scaled by the clock speed).
public abstract class Ticker
{
    /**
     * step is already scaled by the clock speed; do not scale it again.
     */
    public abstract void tick(int step);
}
