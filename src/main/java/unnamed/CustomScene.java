package unnamed;

// The name the screen factory builds the help screen (code -21) by.
public class CustomScene extends GameScene {}
