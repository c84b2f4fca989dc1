package unnamed;

// The name GameScreen keeps its dialog list by.
public class DialogList extends TaskList {}
