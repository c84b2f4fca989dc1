package unnamed;

// State object whose fields are set up according to its kind.
public class CityState {

    public short kind;
    public CityState next;
    public boolean active;
    public Font name;
    public int[] values;
    public short maxLevel;
    public int counter;
    public Rng rng;
    public CityState child;
    public short level;
    public Notifier notifier;
    public Area area;
    public Link link;
    public Link[] links;
    public Link[] channels;
    public Panel panel;
    public SaveFile[] saveFiles;
    public SeqState sequence;

    public CityState(int kind) {
        this.kind = (short) kind;
        switch (kind) {
            case 2: {
                this.saveFiles = new SaveFile[2];
                Font font = new Font(new Font('\u0000').concat(ActionProcessor.createFont("")));
                this.saveFiles[0] = new SaveFile(font.concat(new Font(1)), ActionProcessor.getSaveStore());
                this.saveFiles[1] = new SaveFile(font.concat(new Font(2)), ActionProcessor.getSaveStore());
                break;
            }
            case 4: {
                this.active = true;
                ActionProcessor.setOption(7, 5, Engine.scene.menu);
                ActionProcessor.setOption(13, 5, Engine.scene.menu);
                ActionProcessor.setOption(9, 6, Engine.scene.menu);
                ActionProcessor.setOption(10, 6, Engine.scene.menu);
                ActionProcessor.setOption(14, 6, Engine.scene.menu);
                break;
            }
            case 5: {
                break;
            }
            case 7: {
                this.notifier = new Notifier(6);
                this.link = ActionProcessor.getCurrentState().channels[0];
                this.active = true;
                break;
            }
            case 8: {
                this.links = new Link[Engine.channelCount];
                this.values = new int[Engine.channelCount];
                break;
            }
            case 9: {
                this.rng = new Rng();
                break;
            }
            case 10: {
                this.counter = 0;
                this.sequence = new SeqState();
                break;
            }
            case 11: {
                this.channels = null;
                this.maxLevel = 255;
                this.child = new CityState(8);
                this.level = this.maxLevel;
                Engine.scene.currentState = this;
                Link[] created = new Link[1];
                for (int i = 0; i <= 0; ++i) {
                    created[i] = new Link(3);
                }
                this.channels = created;
                break;
            }
            default:
                break;
        }
    }

    public CityState(Font font) {
        this.kind = 6;
        this.values = null;
        this.name = new Font(font);
        Engine.register(this);
    }
}
