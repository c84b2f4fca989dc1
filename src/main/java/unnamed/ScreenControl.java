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
	public Plan area;

	public final void reset() {
		GameHelper.getTarget(this).reset();
	}

	private boolean handleEventBase(Block source, int command, int value) {
		return super.handleEvent(source, command, value);
	}

	public final void update(int time, int delta) {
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
				Runtime.selectItem(i, false, menu);
				return;
			}
		}
	}

	public final boolean handleEvent(Block source, int command, int value) {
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
	 * Kinds 4 and 5 set up through Runtime, kind 6 starts disabled with a preset timer, and any
	 * other kind gets the default effect.
	 */
	public ScreenControl(int kind) {
		this.mode = (short) kind;
		switch (kind) {
			case 4:
				Runtime.setupControl(1114146, this);
				this.animator = new Animator((byte) 1);
				break;
			case 5:
				Runtime.setupControl(1146915, this);
				break;
			case 6:
				this.timer = 819225;
				super.enabled = false;
				break;
			default:
				GameHelper.initEffect(819225, 0, 819225, 0, this);
		}
	}

	public ScreenControl(int first, int second, int third, int fourth) {
		this.mode = 2;
		GameHelper.initEffect(first, second, third, fourth, this);
	}
}
