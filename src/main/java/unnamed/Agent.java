package unnamed;

// A map the region placement acts on (ActionProcessor.applyDamage hands the world's one to
// GameLogic.placeRegion, as updateSprite hands the generator to fillRegion): the grids are agents.
public class Agent extends TileMap {
}
