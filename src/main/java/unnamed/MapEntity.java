/*
 * A Placeable subtype that adds no fields or methods.
 */
package unnamed;

public class MapEntity extends Placeable {
}
