package unnamed;

// The city screen's view of the clock: the HUD it shares with the map canvas, and pool, the ticker
// that marks the HUD for redraw each time game time moves on.
public class Navigator
{
    public HudPanel hud;
    public Ticker pool;

    public Navigator(MapCanvas canvas) {
        // The same HUD object the canvas holds, read through its CanvasLayer type.
        this.hud = ((CanvasLayer) canvas).hud;
        pool = new Ticker() {
            // The step is not used. Every tick marks the HUD, however far time moved.
            public void tick(int step) {
                ActionProcessor.updateBounds(hud);
            }
        };
    }

    // The screen activateLink marks busy when the update list starts.
    public GameScreen target;
}
