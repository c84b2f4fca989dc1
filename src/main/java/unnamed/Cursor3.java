package unnamed;

// The text label under the name the layout reader (type 71) and the text helpers use for it.
public class Cursor3 extends TextBox {}
