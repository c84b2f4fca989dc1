package unnamed.appengine;

import javax.microedition.lcdui.Graphics;

/**
 * A lot object (furniture, effects, number pop-ups) as ItemPainter keeps it; Actor extends it.
 */
public class Entity2 extends Point {

	/** Tiles around a cell, clockwise from +x, for getAdjacent's rings. */
	private static final int[] RING_X = { 1, 1, 0, -1, -1, -1, 0, 1 };
	private static final int[] RING_Y = { 0, 1, 1, 1, 0, -1, -1, -1 };

	/** Runtime flag bits of broken and dirty objects. */
	static final int FLAG_BROKEN = 256;
	static final int FLAG_DIRTY = 512;

	/** How long a number pop-up stays up, in dt units, and how far it rises per dt (16.16). */
	private static final int VALUE_TIME = 1000;
	private static final int VALUE_RISE = 0x400;

	private boolean active;
	private boolean expires;
	private int lifeTime;
	public int value;

	public Entity2(ItemPainter painter) {
		super(painter);
	}

	/** Actors choose their own poses; objects start in their idle animation. */
	public void reset(int kind, int x, int y, int dir, int id) {
		super.reset(kind, x, y, dir, id);
		expires = false;
		lifeTime = 0;
		value = 0;
		if (!accepts(TYPE_ACTOR)) {
			showState(STATE_IDLE);
		}
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return active;
	}

	public final void despawn() {
		painter.removeItem(this);
	}

	/** Effect spawn: plays sequence with Animator flags; the effect goes away when it stops. */
	public final void setParams(int sequence, int flags) {
		anim(0).setSequence(sequence, flags);
		expires = true;
	}

	/** Number pop-up: shows value, rises and goes away after VALUE_TIME. */
	public final void setValue(int value) {
		this.value = value;
		lifeTime = VALUE_TIME;
	}

	/** String id of the object's name; actors override it with their own name. */
	public int getNameId() {
		return region().kindName(kind);
	}

	/** Fills a list (AppEngine layout) with the build-mode commands for this object: sell and move. */
	public final void writeCommands(short[] list) {
		AppEngine.resetScroll(list, getNameId());
		AppEngine.appendShort(list, 324);
		AppEngine.appendShort(list, 325);
	}

	/** Fills a list (AppEngine layout) with the commands that use this object, titled by its name. */
	public final void writeUses(short[] list) {
		int[] commands = region().entryPoses(kind);
		AppEngine.resetScroll(list, getNameId());
		for (int i = 0; i < commands.length; i++) {
			AppEngine.appendShort(list, commands[i]);
		}
	}

	public final void breakDown() {
		setFlagBits(FLAG_BROKEN);
	}

	public final void repair() {
		clearFlagBits(FLAG_BROKEN);
	}

	public final void soil() {
		setFlagBits(FLAG_DIRTY);
	}

	public final void clean() {
		clearFlagBits(FLAG_DIRTY);
	}

	/** Restarts the animation of the current object state. */
	public final void refresh() {
		showState(objectState);
	}

	/**
	 * The centre of the step-th cell around this one: steps 0-7 are the ring at distance 1, 8-15
	 * the ring at distance 2, and so on.
	 */
	public final void getAdjacent(int[] out, int step) {
		// Example: step 10 gives ring 2 and k 2, the cell (column, row+2). Step 9 gives (column+2,
		// row+2).
		int ring = step / 8 + 1;
		int k = step % 8;
		out[0] = Region.colCenter(column + RING_X[k] * ring);
		out[1] = Region.rowCenter(row + RING_Y[k] * ring);
	}

	public void update(int dt) {
		tickObject(dt);
		if (lifeTime > 0) {
			lifeTime -= dt;
			// Rises by VALUE_RISE per dt unit. Over the full VALUE_TIME that is 0x400 * 1000,
			// about 15.6 lot units.
			setPos(posX, posY - VALUE_RISE * dt);
			if (lifeTime <= 0) {
				despawn();
				// Returning keeps the expiry check below from despawning the object a second time.
				return;
			}
		}
		// Only a sequence that stops ends an effect. With loop flag 4 it keeps playing and is
		// never despawned here.
		if (expires && !anim(0).isPlaying()) {
			despawn();
		}
	}

	public void draw(Graphics g) {
		if (carried) {
			// Carried objects are drawn by whoever carries them.
			return;
		}
		Region r = region();
		// Unlike getAnchor, the scroll offset is added here.
		int x = r.scrollX() + r.screenX(posX, posY);
		int y = r.scrollY() + r.screenY(posX, posY) - lift;
		Skin.drawAnim(g, anim(0), x, y);
		if (statusIcon != -1) {
			Skin.drawFrame(g, statusIcon, 0, x, y);
		}
		if (lifeTime > 0) {
			AppEngine s = app;
			Icon text = s.beginString();
			s.appendInt(value);
			// 17 is Graphics.TOP | Graphics.HCENTER.
			s.drawTextLine(text, 0, x, y, 17);
		}
	}
}
