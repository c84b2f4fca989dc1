package unnamed;

/**
 * The node under the name CityFileWriter's list and geometry helpers use for it.
 * next here is only the link of the Box list that CityFileWriter's appendChild/findPrevious
 * (first-commit helpers nothing calls) keep through Container.first/last; the scene's sibling
 * link is Block.next, read through a Block-typed expression (((Block) box).next).
 */
public class Box extends Block {
	public Box next;
}
