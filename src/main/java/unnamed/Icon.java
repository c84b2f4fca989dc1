/*
 * Icon is an Image2 under another name, adding no fields or behaviour.
 */
package unnamed;

public class Icon extends Image2 {}
