package unnamed;

import javax.microedition.media.Player;

// Node whose contents depend on its kind: 1 sets the volume, 2 and 3 create
// a child node, anything else gets a name and a table.
public final class Link {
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
                return;
            }
        }
        this.name = new String();
        this.table = new Table(0);
    }

    public String name;
    public Player player;
    public int loopCount;

    public Link channel;
}
