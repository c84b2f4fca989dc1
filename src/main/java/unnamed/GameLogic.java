package unnamed;

// Stands for CityFileWriter: the name ActionProcessor's former fifth chunk calls it by.
public class GameLogic extends CityFileWriter {}
