package unnamed;

// An entry kept in item lists and linked from a map cell (Cell.item); callers only compare and
// store it.
public class ListItem {}
