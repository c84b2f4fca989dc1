package unnamed;

/**
 * A screen panel: a root container that holds the exchangeable content, three parts and three
 * extra parts plus a footer that hideParts hides, a frame and a group of store entries; the
 * screen that shows it is owner.
 */
public class Panel extends Reader {
	public Container root;
	public Container container;
	public Block[] parts = new Block[3];
	public Block[] extraParts = new Block[3];
	public Block footer;
	public Frame frame;
	public Group group;
	public Group items;
	public StoreInfo source;
}
