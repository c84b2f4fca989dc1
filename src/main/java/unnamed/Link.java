package unnamed;

import javax.microedition.media.Player;

// Node whose contents depend on its kind: 1 sets the volume, 2 and 3 create
// a child node, anything else gets a name and a table.
public final class Link extends Menu {
    public short kind;
    public Link next;
    public Link child;
    public Table table;
    public boolean active;
    public boolean looping;
    public short volume;

    public Link(int type) {
        this.kind = (short) type;
        switch (type) {
            case 1: {
                this.volume = 255;
                return;
            }
            case 2: {
                this.child = new Link(0);
                return;
            }
            case 3: {
                this.channel = new Link(1);
                // the channel's driver under the names the pause and resume code reads (parent)
                // and loadPanel climbs by (next)
                this.parent = this.channel;
                this.next = this.channel;
                return;
            }
        }
        this.name = new String();
        this.table = new Table(0);
    }

    public String name;
    public int loopCount;

    public Link channel;

    // The sound a link plays: its media type (mime; mimeType is the same under the player's
    // name), its data (payload; resource under the player's name), the track and current clip
    // played, the holder that owns the player and the parent driver above a kind-3 link.
    public String mime;
    public String mimeType;
    public Font payload;
    public Font resource;
    public Link track;
    public Link current;
    public Link holder;
    public Link parent;
    public int type;
    public int state;
    public boolean playing;
    public boolean pending;
    public int retryCount;
    public int value;
    public short cursorX;
    // The entity the link belongs to (directly, or through its owner rule).
    public EntityRef header;
}
