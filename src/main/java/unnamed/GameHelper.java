package unnamed;

// Stands for ActionProcessor: the name its ninth chunk and CF.2/CF.10, GameMenu, MenuScreen call it by.
public class GameHelper extends ActionProcessor {}
