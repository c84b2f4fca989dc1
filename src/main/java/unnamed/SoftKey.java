package unnamed;

// A soft-key icon of a screen layout (the two scenario-picker keys, children 14 and 15): a Frame
// under the name GameScreen gives it (Frame extends it).
public class SoftKey extends ImageView {}
