package unnamed;

// The order battle actions are taken in (CityFileWriter.actionOrder): screen is the frame of the
// battle screen, whose panel's battle view holds the units and the selection (Cursor2.getMoveCost).
public class ActionOrder {
    /**
     * Made here, so a new order already has a screen to read the battle view from.
     */
    public Entity screen = new Frame();
}
