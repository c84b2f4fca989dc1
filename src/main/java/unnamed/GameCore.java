package unnamed;

// Stands for CityFileWriter: the name some of ActionProcessor's code calls it by.
public class GameCore extends CityFileWriter {}
