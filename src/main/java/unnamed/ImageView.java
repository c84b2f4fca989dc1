package unnamed;

// The sprite frame node under the name GameScreen uses for its icons (ActorNode instances).
public class ImageView extends Entity {}
