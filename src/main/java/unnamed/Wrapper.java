/*
 * Declares Wrapper, which adds no fields or methods to Image2.
 */
package unnamed;

public class Wrapper extends Image2 {}
