package unnamed;

// A queue of zones on one side of the network (Buffer.queues[1] and [2]): the sources that the
// path fill of BoardRenderer starts from.
public class Zone extends Queue {
}
