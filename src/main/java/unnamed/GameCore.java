package unnamed;

// Stands for CityFileWriter: the name ActionProcessor's former sixth chunk calls it by.
public class GameCore extends CityFileWriter {}
