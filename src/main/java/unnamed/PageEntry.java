package unnamed;

// An entry of a page's list: the player link it stands for (CityState kind 11: one per channel;
// ActionProcessor.flushQueue flushes the first one's).
public class PageEntry {
    public Link handle;

    public PageEntry(Link handle) {
        // The link is stored as given. The entry has no other state.
        this.handle = handle;
    }
}
