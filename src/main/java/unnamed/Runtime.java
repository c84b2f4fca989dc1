package unnamed;

// Stands for CityFileWriter (shadows java.lang.Runtime inside package unnamed): the name GameMenu, RowItem, ScreenControl call it by.
public class Runtime extends CityFileWriter {}
