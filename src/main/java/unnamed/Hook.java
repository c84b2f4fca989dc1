package unnamed;

// Base of the hooks readers call back (ReaderHook: bind, open, close, step).
public abstract class Hook {}
