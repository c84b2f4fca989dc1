package unnamed;

// A node under the name the turn and label helpers take it by (options and labels): every node
// from Tool down is one, so options (Element) and labels (Label) cast to it.
public class BaseElement extends Box {}
