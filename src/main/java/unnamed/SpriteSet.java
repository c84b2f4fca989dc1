package unnamed;

/**
 * A sprite with the readouts it drives: the sprite shown while the set runs (slot), the block
 * whose slots are reset when it is switched (target), the channels whose slot views show the
 * values (sprites[i - 2] for value i) and the values themselves. abort() stops it: the sprite is
 * hidden and its timer stopped.
 */
public class SpriteSet {
    public Sprite slot;
    public Block target;
    public Channel[] sprites;
    public int[] values;

    public SpriteSet(Sprite slot, Block target, int count) {
        this.slot = slot;
        this.target = target;
        this.sprites = new Channel[count];
        // Two more values than channels: values 0 and 1 have no channel, value i shows on
        // sprites[i - 2].
        this.values = new int[count + 2];
    }

    public void abort() {
        // Only the shown sprite stops; target, sprites and values keep what they hold.
        this.slot.active = false;
        this.slot.timer = -1;
    }
}
