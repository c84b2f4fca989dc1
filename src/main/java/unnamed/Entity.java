package unnamed;

// The container under the name the layout reader (type 68) and most helpers use for it.
public class Entity extends Container {}
