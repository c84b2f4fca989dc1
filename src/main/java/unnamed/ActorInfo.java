package unnamed;

// The marks of an actor on the map, one byte per index (ActionProcessor.isMarked: 1 = marked).
public class ActorInfo {
    public byte[] marks;
}
