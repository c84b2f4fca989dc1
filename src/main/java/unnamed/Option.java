/*
 * An OptionItem, and through it an Element, adding no members.
 */
package unnamed;

public class Option extends OptionItem {}
