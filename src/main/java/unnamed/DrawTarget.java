package unnamed;

// Something the tile and region drawing code draws from (the clipped tiling pass of
// ActionProcessor.drawClipped): the sprite sheets' pictures (Shape extends it). It is a Painter,
// the name the single-tile draw takes it by.
public abstract class DrawTarget extends Painter {}
