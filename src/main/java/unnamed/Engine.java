package unnamed;

// Stands for CityFileWriter, which also inherits ActionProcessor's statics: the name some of ActionProcessor's code and the small classes call it by.
public class Engine extends CityFileWriter {}
