package unnamed;

// Stands for CityFileWriter: the name the small classes (GameCanvas, PolyData, Unit ...) call it by.
public class Globals extends CityFileWriter {}
