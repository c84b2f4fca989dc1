/*
 * An Entity that carries one further Widget2 reference in its extra field.
 */
package unnamed;

public final class ExtraLayer extends Entity {
   public Widget2 extra;
}
