package unnamed;

// The state of the player of a world (World.state): the number of objects placed so far
// (position), the stat layers read by code (layers[code].stats, see CityFileWriter.scaleByLayer),
// the action in effect and the bonus factors that scale stats 6 to 15.
public class PlayerState {
    public int position;
    public Region[] layers;
    public Action activeAction;
    public Bonus bonus;

    public PlayerState(int layerCount) {
        // Slots start null. Since code reads layers[code], code must stay below layerCount.
        this.layers = new Region[layerCount];
        this.bonus = new Bonus();
    }
}
