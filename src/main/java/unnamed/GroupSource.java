package unnamed;

/**
 * The resource a group of store entries was read from, as CityFileWriter.groupShortValue reads it:
 * its header values (values[1] is the group's short value).
 */
public class GroupSource {
	/**
	 * Null until whoever reads the resource assigns it.
	 */
	public IntList header;
}
