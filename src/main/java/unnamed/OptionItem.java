package unnamed;

// An option of the text menus (CityFileWriter.layoutText takes a menu's first two options as
// OptionItems and stores them as its Element options).
public class OptionItem extends Element {}
