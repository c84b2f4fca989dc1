package unnamed;

/**
 * The board plan that CityFileWriter.resetTileSlotsA resets: the save block of the primary board
 * and of the secondary one (none when the board has no second side), each with the two save
 * slots its state is loaded into and the two markers bound to those slots.
 */
public class BoardPlan {
    public SaveBlock primary;
    public SaveBlock secondary;
    /**
     * Both sides get two slots and two markers, even when secondary is null.
     */
    public GameMidlet[] primarySlots = new GameMidlet[2];
    public GameMidlet[] secondarySlots = new GameMidlet[2];
    public Marker[] primaryMarkers = new Marker[2];
    public Marker[] secondaryMarkers = new Marker[2];
}
