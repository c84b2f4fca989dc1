package unnamed;

// An output port of the shared sound page (CityState kind 11, one per channel): victim is the
// link now playing through it, which an evicted pool entry is compared with (it is then removed
// from the port rather than only closed, see ActionProcessor.loadPanel). The eviction code reaches
// it as port.owner.target: the port stands for its owner and its target (set once, never replaced).
public class Port {
    public Port owner;
    public Port target;
    public Link victim;

    public Port() {
        // Linked to itself, so the eviction code's port.owner.target is this port.
        this.owner = this;
        this.target = this;
    }

    // The link starts playing through this port (null: the port is free).
    public final void play(Link link) {
        // Replaces any link already playing here; null frees the port.
        this.victim = link;
    }
}
