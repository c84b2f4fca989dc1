package unnamed;

// The node under the name CityFileWriter's list and geometry helpers use for it.
public class Box extends Block {}
