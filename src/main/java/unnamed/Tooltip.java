package unnamed;

// The 20-pixel-high hint node that a menu places next to the button it explains.
public class Tooltip extends Widget {}
