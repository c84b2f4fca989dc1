package unnamed;

/**
 * Control whose behaviour is chosen by the kind passed to the constructor and kept in mode; event
 * routing below switches on the same value.
 */
public final class ScreenControl extends Reader {
	public short flags;

	public Event2 renderer;
	public Animator animator;
	public short mode;
	public int timer;
	public GameMenu primary;
	public Bitmap2 anchor;
	public Bitmap2 anchorAlt;
	public GameMenu secondary;
	public Dispatcher firstDispatcher;
	public Dispatcher secondDispatcher;
	public Dispatcher thirdDispatcher;
	public Container firstContainer;
	public Container secondContainer;
	public int startValue;
	public int endValue;
	public int stepValue;
	// The plan whose items bound the control's area (items[1].value is the limit).
	public Plan area = new Plan();
	// ---- Members the task, card and effect code reads on a control. ----
	// The layout resource the sheet of kinds 0 and 6 comes from (stage 0 of the control's task).
	public int sheetId;
	// Kind 6's picture panel: made in stage 0, hung on the header in stage 1.
	public Bitmap2 bitmap;
	// The gauges the control's area measures (handed to the area in stage 1).
	public Gauge[] items = { new Gauge(), new Gauge() };
	// Nodes of the loaded sheet: kind 6's header, the menu and the submenu.
	public Entity header;
	public GameMenu menu;
	public GameMenu subMenu;
	// The node the control takes its size from and resets (GameHelper.getTarget): the loaded
	// content, for kind 6 altBlock, the header. Refreshed from them by syncBlocks.
	public Block block;
	public Block altBlock;
	// As a card: the top of the panel it is added to (by card type), the frame it lays out (the
	// control itself), the title and footer strips and the area the title goes in (the content
	// once loaded).
	public int panelTop;
	public Frame frame;
	public Container titleArea = new Container();
	public Container footer = new Container();
	public Container contentArea;
	// As an effect (initEffect, rebuildEffect): the cell size, the layer resource, the entity
	// built from the source's element stream and the link that points at it.
	public int count;
	public Transaction layer;
	// The second resource initEffect opens (its verticalGap id; initEffect assigns it to panel,
	// which is the kind-4 Panel node).
	public Transaction panelFrame;
	public Entity entity;
	public SaveFile source;
	public EntityRef link = new EntityRef();
	// Held while the control shows them; released with the control (releaseControl,
	// disposeControl, freeSprite).
	public Block overlay;
	public Block shadow;
	public Sprite effect;
	public Animator animation;
	public Transaction extraTransaction;
	public Block popup;
	public Transaction resource;
	// Set by configurePair: the pair id and the control's event list.
	public int id;
	public Event2 events;
	// The control's text line (drawn into the anchor and shown by addPanel; hides Widget's Span
	// target).
	public TextStrip target = new TextStrip();
	// Read by ActionProcessor's resetGame / releaseResources / rebuildView: the focused node (dropped on reset), the screen handed its action on reset,
	// the block put back on release, the two views whose content is dropped (the primary and
	// secondary menus, the control itself where it has none), the rule loaded from ruleSource, the
	// parent node of the menu, and the side and pursuit rebuildView makes for the menu.
	public Block focus;
	public GameScreen contextRef;
	public Block savedBlock;
	public Frame primaryView;
	public Frame secondaryView;
	public Transaction ruleSource;
	public Rule rule;
	public Block parentRef;
	public int side;
	public Pursuit pursuit;

	// The content (kind 6: the header) is what the control sizes to and resets, its text line
	// until the sheet is loaded; the title goes in the content once one is loaded, else in the
	// control itself.
	private void syncBlocks() {
		this.block = this.content != null ? (Block) this.content : (Block) this.target;
		this.altBlock = this.header != null ? (Block) this.header : (Block) this.target;
		this.contentArea = this.content != null ? this.content : (Container) this;
		this.primaryView = this.primary != null ? (Frame) this.primary : (Frame) this;
		this.secondaryView = this.secondary != null ? (Frame) this.secondary : (Frame) this;
	}

	public void recalculate() {
		this.syncBlocks();
		super.recalculate();
	}

	public final void reset() {
		this.syncBlocks();
		GameHelper.getTarget(this).reset();
	}

	private boolean handleEventBase(Block source, int command, int value) {
		return super.handleEvent(source, command, value);
	}

	public final void update(int time, int delta) {
		this.syncBlocks();
	}

	/**
	 * Answers the control with an action code (the action of the button that had focus when the
	 * player confirmed): the entry of the primary menu carrying that code becomes selected.
	 */
	public final void select(int action) {
		GameMenu menu = this.primary;
		if (menu == null) {
			return;
		}
		for (int i = 0; i < menu.count; i++) {
			if (ActionProcessor.getItem(i, menu).keyCode == action) {
				CityFileWriter.selectItem(i, false, menu);
				return;
			}
		}
	}

	public final boolean handleEvent(Block source, int command, int value) {
		this.syncBlocks();
		boolean handled = false;
		// Modes 2 and 3 offer events to the primary menu first and mode 6 to the secondary;
		// anything unclaimed, or a null menu, falls back to the inherited handler.
		switch ((short) this.mode) {
			case 2:
			case 3:
				if (this.primary != null && this.primary.handleCommand(source, command, value)) {
					handled = true;
				} else {
					handled = this.handleEventBase(source, command, value);
				}
				break;
			case 6:
				if (this.secondary != null && this.secondary.handleCommand(source, command, value)) {
					handled = true;
				} else {
					handled = this.handleEventBase(source, command, value);
				}
				break;
			case 4:
			case 5:
			default:
				handled = this.handleEventBase(source, command, value);
		}

		return handled;
	}

	/**
	 * Kinds 4 and 5 set up through CityFileWriter, kind 6 starts disabled with a preset timer, and any
	 * other kind gets the default effect.
	 */
	public ScreenControl(int kind) {
		this.mode = (short) kind;
		switch (kind) {
			case 4:
				CityFileWriter.configurePair(1114146, this);
				this.animator = new Animator((byte) 1);
				break;
			case 5:
				CityFileWriter.configurePair(1146915, this);
				break;
			case 6:
				this.timer = 819225;
				super.enabled = false;
				break;
			default:
				GameHelper.initEffect(819225, 0, 819225, 0, this);
		}
		this.initNames();
	}

	public ScreenControl(int first, int second, int third, int fourth) {
		this.mode = 2;
		GameHelper.initEffect(first, second, third, fourth, this);
		this.initNames();
	}

	/**
	 * The kind is kept under both names (mode, and the node's kind the task code switches on);
	 * kind 6 names its sheet in timer, and the other kinds read layout 25 (819225), the one the
	 * default branch builds its layer from. Kind 4's animator is also its animation, and the
	 * frame a card lays out is the control itself.
	 */
	private void initNames() {
		this.kind = (byte) this.mode;
		// The sheet is the layout configurePair names in id (configurePair 34 / 35 for kinds 4 / 5,
		// initEffect's bindControl 29 for the others); 25's child 0 is the screen's root node
		// (startChoice), not a Sheet.
		this.sheetId = this.mode == 6 ? this.timer : this.id;
		this.animation = this.animator;
		this.frame = this;
		// Kind 4 shows its sheet (layout 34, loaded in stage 0) through a panel of its own.
		if (this.mode == 4 && this.panel == null) {
			this.panel = new Panel();
		}
		this.syncBlocks();
	}
}
