package unnamed;

// A soft-key icon of a screen layout (the two scenario-picker keys, children 14 and 15).
public class SoftKey extends ImageView {}
