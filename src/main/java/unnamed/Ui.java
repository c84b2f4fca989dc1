package unnamed;

// Stands for CityFileWriter, which also inherits ActionProcessor's statics: the name GameScreen calls it by.
public class Ui extends CityFileWriter {}
