/*
 * An InfoPanel under another name, adding no fields or methods of its own.
 */
package unnamed;

public class ViewState extends InfoPanel {}
