package unnamed;

// Stands for ActionProcessor: the name the small classes (GameCanvas, PolyData, Unit ...) call it by.
public class Util extends ActionProcessor {}
