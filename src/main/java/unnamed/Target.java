/*
 * A Block adding nothing; a TargetHolder holds one as the target it follows.
 */
package unnamed;

public class Target extends Block {}
