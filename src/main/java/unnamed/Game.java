package unnamed;

// Stands for CityFileWriter: the name GameScreen calls it by.
public class Game extends CityFileWriter {}
