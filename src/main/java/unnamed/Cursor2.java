package unnamed;

public class Cursor2 {
    public int width;
    public int height;

    public Grid owner;
    public byte speed;
    public int delay;
    public byte direction;
    public Span target;
    // The tool the cursor carries (1, 5 to 7 ...), its state and the side of its square.
    public byte kind;
    public int state;
    public byte size = 1;
    // The map the cursor moves on under the names other files read (its owner as a
    // DungeonGenerator; set once in the constructor, null for other grids).
    public DungeonGenerator generator;
    public DungeonGenerator map;
    // The cursor whose delay runs down: the cursor itself (a tracker's timer.delay = 0 makes it
    // idle at once, see ActionProcessor.isIdle).
    public Cursor2 timer;

    public Cursor2(Grid a) {
        width = 56;
        height = 28;
        this.speed = 5;
        this.delay = 500;
        direction = 1;
        owner = a;
        if (a instanceof DungeonGenerator) {
            generator = (DungeonGenerator) a;
        }
        map = generator;
        timer = this;
    }

    public final int getWidth() {
        // While a target is set, its coordinates replace the cursor's own.
        int w = ActionProcessor.hasTarget(this) ? target.x : width;
        return w;
    }

    public final int getHeight() {
        int h = ActionProcessor.hasTarget(this) ? target.y : height;
        return h;
    }

    // Side of the square the cursor covers; its cell (width, height) is the square's corner.
    public final int radius() {
        return this.size;
    }

    public final int depth() {
        return radius();
    }

    public final int getMoveCost() {
        if (ActionProcessor.isInBattle(this)) {
            BattleView view = ((Frame) CityFileWriter.actionOrder.screen).panel.battle;
            UnitSet units = view.battleUnits;
            return CityFileWriter.getCost((byte) view.selection.kinds[0], units);
        }
        if (CityFileWriter.isLocked(this)) {
            // A locked cursor always costs 3 per move.
            return 3;
        }
        if (ActionProcessor.hasTarget(this)) {
            return target.getCost();
        }
        return 1;
    }

    public final boolean move(byte direction) {
        int x = width;
        int y = height;
        // Steps in the given direction, staying inside the target span. It stops at the first cell
        // outside the target, or at once when there is no target.
        do {
            switch (direction) {
                case 0:
                    y--;
                    break;

                case 1:
                    y++;
                    break;

                case 2:
                    x--;
                    break;

                case 3:
                    x++;
                    break;
            }
            Span dst = CityFileWriter.getSpanAt(x, y);
            if (!ActionProcessor.hasTarget(this) || dst != target) {
                break;
            }
            int lastY = y;
        } while (ActionProcessor.isInBounds(x, y, 1, 1));
        // Free moves cost 1. Otherwise the move succeeds only if the destination is in bounds and
        // the owner can enter it at that cost.
        int move_cost = ActionProcessor.isFreeMove(this) ? 1 : getMoveCost();
        boolean res = ActionProcessor.isInBounds(x, y, 1, 1)
                && CityFileWriter.canEnter(x, y,
                move_cost, owner);
        if (res) {
            CityFileWriter.moveTo(x, y, this);
        }
        return res;
    }

    // The cursor as the board's cursor buffer (GameMidlet.cursorBuffer, ActionProcessor
    // handleAction): values holds the cursor graphic's entries (reset and cleared when a building
    // is placed), view is the control the graphic is shown in, whose renderer is flushed while
    // the route is active (nothing sets view yet).
    public Buffer2 values = new Buffer2();
    public ScreenControl view;

}
