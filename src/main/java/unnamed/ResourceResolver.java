package unnamed;

// The property holder under the name readAppProperty builds it by.
public class ResourceResolver extends PropertyHolder {}
