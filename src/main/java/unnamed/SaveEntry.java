package unnamed;

/**
 * An address held by a menu: data is its base (a URL or a resource path stem) and buffer the
 * text appended to it when the full address is wanted.
 */
public final class SaveEntry {
    public Font data;
    public Font buffer;

    public SaveEntry(Font data, Font buffer) {
        this.data = data;
        this.buffer = buffer;
    }

    /**
     * The path of one indexed part: the base followed by the index text.
     */
    public final Font resolve(Font index) {
        // Only data and the index make the path; buffer takes no part. For example, base "part"
        // and index "3" give "part3".
        return new Font(this.data).concat(index);
    }
}
