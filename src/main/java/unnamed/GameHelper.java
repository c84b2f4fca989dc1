package unnamed;

// Stands for ActionProcessor: the name some of its own code and of CityFileWriter, GameMenu, MenuScreen call it by.
public class GameHelper extends ActionProcessor {}
