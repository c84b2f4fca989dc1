package unnamed;

// The soft-key notifier of a list screen (screens built with flag 2 pass taps on to it).
public class Session extends Notifier {}
