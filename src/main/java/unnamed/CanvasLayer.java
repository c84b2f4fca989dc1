package unnamed;

/**
 * A panel that draws over the map canvas and carries the HUD.
 */
public class CanvasLayer extends Panel {
    /**
     * Every layer gets its own HUD when constructed.
     */
    public HudPanel hud = new HudPanel();
}
