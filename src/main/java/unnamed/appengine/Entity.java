package unnamed.appengine;

/**
 * Something placed on the lot: an actor or a piece of furniture. Positions are 16.16 fixed point in
 * lot units; facing 0 looks along +x, 1 along +y, 2 along -x and 3 along -y.
 *
 * The second half holds what a lot object does when an actor uses it (slots to stand on, on/off and
 * open states, holds). Actor overrides the parts that differ for actors.
 */
public class Entity {

	/** Shared scratch buffer for out-parameters (positions, anchors, reaction rows). */
	public static final int[] scratch = new int[10];

	/** Object state shown by the body animation: 0 idle, 1 on or in use, 2 raised or open. */
	static final int STATE_IDLE = 0;
	static final int STATE_ON = 1;
	static final int STATE_OPEN = 2;

	/** Flag bit raised while the object is switched on, in service or reacting to a command. */
	static final int FLAG_ON = 0x40;

	/** Type flag of the kinds that are actors. */
	static final int TYPE_ACTOR = 0x4000;

	/** Step per facing, in tiles: +x, +y, -x, -y. */
	private static final int[] DIR_X = { 1, 0, -1, 0 };
	private static final int[] DIR_Y = { 0, 1, 0, -1 };

	/** A command handled by an object keeps it reacting for this long (dt units). */
	private static final int REACT_TIME = 5000;

	private static final int[] slotBuffer = new int[2];

	public final ItemPainter painter;
	public final AppEngine app;

	public int posX;
	public int posY;
	public int kind;
	public int facing;
	public int id;
	public boolean locked;
	public int typeFlags;

	private int flagBits;
	private final Animator[] anims = new Animator[3];
	public int statusIcon;
	public int lift;

	int objectState;
	private int reactTime;
	private int users;
	private int claimedSlots;
	private boolean holding;
	boolean carried;
	public int heldItem;

	public Entity(ItemPainter painter) {
		this.painter = painter;
		this.app = painter.screen;
		for (int i = 0; i < anims.length; i++) {
			anims[i] = new Animator();
		}
	}

	/**
	 * Everything per-placement is cleared here, so a recycled entity keeps nothing from its
	 * previous kind.
	 */
	public void reset(int kind, int x, int y, int dir, int id) {
		this.kind = kind;
		this.id = id;
		// & 3 wraps any int into 0..3, e.g. -1 gives 3 (-y).
		facing = dir & 3;
		typeFlags = region().typeFlags(kind);
		flagBits = 0;
		locked = false;
		statusIcon = -1;
		lift = 0;
		objectState = STATE_IDLE;
		reactTime = 0;
		users = 0;
		claimedSlots = 0;
		holding = false;
		carried = false;
		heldItem = -1;
		// Fresh animators rather than rewound ones, so no sequence carries over. References
		// returned by anim before reset no longer belong to this entity.
		for (int i = 0; i < anims.length; i++) {
			anims[i] = new Animator();
		}
		setPos(x, y);
	}

	public final ItemModel model() {
		return app.saveStore;
	}

	public final Region region() {
		return app.statsStore;
	}

	/** Animator n: 0 is the body, 1 the aura (playAura), 2 the status icon. */
	public final Animator anim(int n) {
		return anims[n];
	}

	public final int kind() {
		return kind;
	}

	public final int getKind() {
		return kind;
	}

	/**
	 * Body animations loop while flag 0x80 is raised and play once otherwise, so isBusy tells
	 * when a one-shot pose has finished. A new sequence always restarts.
	 */
	public final void setAnimation(int sequence) {
		anims[0].setSequence(sequence, (hasFlag(0x80) ? 4 : 0) | 16);
	}

	public final void tickAnim(int dt) {
		anims[0].advance(dt);
		anims[1].advance(dt);
	}

	public final boolean isBusy() {
		return anims[0].isPlaying();
	}

	public final void setFlagBits(int bits) {
		flagBits |= bits;
	}

	public final void clearFlagBits(int bits) {
		flagBits &= ~bits;
	}

	/** True when any of the bits in mask is raised. */
	public final boolean hasFlag(int mask) {
		return (flagBits & mask) != 0;
	}

	/** True when the kind's type flags include any bit of mask (16384: the kind is an actor). */
	public final boolean accepts(int mask) {
		return (typeFlags & mask) != 0;
	}

	public final void fillPosition(int[] out) {
		out[0] = posX;
		out[1] = posY;
	}

	public void setPos(int x, int y) {
		posX = x;
		posY = y;
	}

	public final void setFacing(int dir) {
		facing = dir & 3;
	}

	/** Faces along the larger component of (dx,dy); a zero delta keeps the facing. */
	public final void setFacingDelta(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		// A tie such as dx=3, dy=-3 picks the x axis, here facing 0.
		if (Math.abs(dx) >= Math.abs(dy)) {
			setFacing(dx > 0 ? 0 : 2);
		} else {
			setFacing(dy > 0 ? 1 : 3);
		}
	}

	public final void faceToward(Entity other) {
		setFacingDelta(other.posX - posX, other.posY - posY);
	}

	/** Sprite drawn over the entity (sleep marks, bonus icons); -1 for none. */
	public final void setStatusIcon(int sprite) {
		statusIcon = sprite;
	}

	/** Plays an aura animation on animator 1 with Animator flags (4 loop, 16 restart). */
	public final void playAura(int sequence, int flags) {
		anims[1].setSequence(sequence, flags);
	}

	public final void clearAura() {
		anims[1].setPlaying(false);
	}

	/** Height in pixels the sprite is raised by (sitting). */
	public final void setLift(int height) {
		lift = height;
	}

	/** An entity can act while nobody carries it and it is not locked. */
	public final boolean canAct() {
		return !carried && !locked;
	}

	/**
	 * Anchor of the body's current frame in screen coordinates without the scroll offset: out[0]
	 * and out[1].
	 */
	public final void getAnchor(int[] out) {
		Region r = region();
		int x = r.screenX(posX, posY);
		int y = r.screenY(posX, posY) - lift;
		// A frame without an anchor rect anchors at the entity's own point.
		if (!anims[0].collides(out, 0)) {
			out[0] = 0;
			out[1] = 0;
		}
		out[0] += x;
		out[1] += y;
	}

	final void showState(int state) {
		objectState = state;
		int sequence = region().animOf(kind, state);
		if (sequence >= 0) {
			// The open state plays once so isOpen can tell when it has finished opening.
			anims[0].setSequence(sequence, state == STATE_OPEN ? 16 : 4 | 16);
		}
	}

	/** Object tick: runs the animations and ends a command reaction after REACT_TIME. */
	final void tickObject(int dt) {
		tickAnim(dt);
		// reactTime 0 means no timed reaction. Objects switched on by switchOn stay on until
		// switched off.
		if (reactTime > 0) {
			reactTime -= dt;
			if (reactTime <= 0) {
				reactTime = 0;
				clearFlagBits(FLAG_ON);
				showState(STATE_IDLE);
			}
		}
	}

	/** A command was finished on this object by user: the object reacts for a while. */
	public void interact(int cmd, Entity user) {
		// A second command while the object is already on does not extend the timer.
		if (!hasFlag(FLAG_ON)) {
			setFlagBits(FLAG_ON);
			reactTime = REACT_TIME;
			showState(STATE_ON);
		}
	}

	public void cancel() {
		reactTime = 0;
		holding = false;
		clearFlagBits(FLAG_ON);
		showState(STATE_IDLE);
	}

	public void onUsedBy(Entity user) {
		// Users are counted, so only the first user switches the object on and only the last
		// release switches it off.
		users++;
		if (users == 1) {
			showState(STATE_ON);
		}
	}

	public void onReleasedBy(Entity user) {
		// Releases beyond zero are ignored, so the count never goes negative.
		if (users > 0) {
			users--;
			if (users == 0) {
				showState(STATE_IDLE);
			}
		}
	}

	public final void beginHold() {
		carried = true;
	}

	public final void endHold() {
		carried = false;
	}

	/** Only actors are pushed aside when another actor steps in front of them. */
	public final boolean isMovable() {
		return accepts(TYPE_ACTOR);
	}

	/**
	 * Four slots to stand on, one tile away: 0 in front, 1 behind, 2 and 3 at the sides. A slot of
	 * -1 is the entity's own tile.
	 */
	public final void slotPosition(int[] out, int slot) {
		int col = Region.toCol(posX);
		int row = Region.toRow(posY);
		if (slot >= 0) {
			// + binds tighter than &, so this is (facing + offset) & 3. Offsets: slot 1 +2, slot 2
			// +1, slot 3 +3. Example: facing 3, slot 2 gives dir 0, one tile along +x.
			int dir = facing + (slot == 1 ? 2 : slot == 2 ? 1 : slot == 3 ? 3 : 0) & 3;
			col += DIR_X[dir];
			row += DIR_Y[dir];
		}
		out[0] = Region.colCenter(col);
		out[1] = Region.rowCenter(row);
	}

	/**
	 * The slot with the shortest walk from (x,y) around walls and blocked tiles, skipping claimed
	 * ones when free is set; a slot the asking actor already stands on wins. Returns -1 when none
	 * can be reached.
	 */
	public final int nearestSlot(int x, int y, boolean free, Actor who) {
		Region r = region();
		// The buffer is static and shared by every entity. Each slotPosition call overwrites it.
		int[] pos = slotBuffer;
		int best = -1;
		int bestDistance = 0;
		for (int slot = 0; slot < 4; slot++) {
			if (free && (claimedSlots & 1 << slot) != 0) {
				continue;
			}
			slotPosition(pos, slot);
			if (!r.isWalkable(pos[0], pos[1])) {
				continue;
			}
			if (who != null && who.posX == pos[0] && who.posY == pos[1]) {
				return slot;
			}
			int distance = r.findPath(x, y, pos[0], pos[1], 0x0f).length;
			// A path of length zero counts as unreachable, so such a slot is skipped.
			if (distance == 0) {
				continue;
			}
			if (best == -1 || distance < bestDistance) {
				best = slot;
				bestDistance = distance;
			}
		}
		return best;
	}

	public final boolean claimSlot(int slot) {
		// One bit per slot. Slots should be 0..3 to match the mask 15 in isClaimable; Java shifts
		// use only the low 5 bits, so 1 << 32 is 1.
		if ((claimedSlots & 1 << slot) != 0) {
			return false;
		}
		claimedSlots |= 1 << slot;
		return true;
	}

	public final void releaseSlot(int slot) {
		// Negative slots, such as -1 from nearestSlot, are ignored.
		if (slot >= 0) {
			claimedSlots &= ~(1 << slot);
		}
	}

	/** Claimable while at least one of the four slots is free. */
	public final boolean isClaimable() {
		return (claimedSlots & 15) != 15;
	}

	public final void hold() {
		holding = true;
	}

	public final void release() {
		holding = false;
	}

	public final boolean isReleased() {
		return !holding;
	}

	/** Open once the opening animation started by startInteraction or unlockDoor has finished. */
	public final boolean isOpen() {
		return objectState == STATE_OPEN && !anims[0].isPlaying();
	}

	private void switchOn() {
		// Clearing reactTime keeps a pending timed reaction from interact from switching the
		// object off later.
		reactTime = 0;
		setFlagBits(FLAG_ON);
		showState(STATE_ON);
	}

	private void switchOff() {
		clearFlagBits(FLAG_ON);
		showState(STATE_IDLE);
	}

	public final void turnOn() {
		switchOn();
	}

	public final void turnOff() {
		switchOff();
	}

	public final void activate() {
		switchOn();
	}

	public final void deactivate() {
		switchOff();
	}

	public final void beginService() {
		switchOn();
	}

	public final void endService() {
		switchOff();
	}

	public final void beginAlert() {
		switchOn();
	}

	public final void endAlert() {
		switchOff();
	}

	public final void startInspect() {
		switchOn();
	}

	public final void stopInspect() {
		switchOff();
	}

	public final void startInteraction() {
		setFlagBits(FLAG_ON);
		showState(STATE_OPEN);
	}

	public final void stopInteraction() {
		switchOff();
	}

	public final void raise() {
		showState(STATE_OPEN);
	}

	public final void lower() {
		showState(STATE_IDLE);
	}

	public final void receiveItem(int item) {
		heldItem = item;
	}

	public final void unlockDoor() {
		locked = false;
		showState(STATE_OPEN);
	}

	/** Region-mark bit earned by using this object (sleeping in a bed). */
	public final int rewardValue() {
		return region().rewardFor(kind);
	}

	/** Another object of the same kind, nearest to this one; this entity when it is the only one. */
	public final Entity nearestLink() {
		return findLink(false);
	}

	public final Entity farthestLink() {
		return findLink(true);
	}

	private Entity findLink(boolean farthest) {
		Entity2[] objects = painter.getObjects();
		// foundDistance -1 marks that no other object has matched yet, so this entity is returned
		// when none does.
		Entity found = this;
		int foundDistance = -1;
		for (int i = 0; i < objects.length; i++) {
			Entity other = objects[i];
			if (other == this || other.kind != kind) {
				continue;
			}
			// Manhattan distance in 16.16 lot units.
			int distance = Math.abs(other.posX - posX) + Math.abs(other.posY - posY);
			if (foundDistance == -1 || (farthest ? distance > foundDistance : distance < foundDistance)) {
				found = other;
				foundDistance = distance;
			}
		}
		return found;
	}
}
