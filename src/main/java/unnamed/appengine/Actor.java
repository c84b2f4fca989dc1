/*
 * Runs one map character as a state machine. update advances shared timers and calls one handler
 * per state value. Commands flow through beginCommand, which stores command, partner and
 * arguments, and then runAction, which reads the command's step list from the model. Each step
 * either finishes at once or enters a state whose handler calls finishState later. endAction then
 * advances retryCount to the next step, or calls finishCommand when the list is exhausted. Stance
 * (subState), claimed slots (blocker), the walking path and the symmetric link between two actors
 * (linkedActorId) persist across these calls. reset must run before update, because every handler
 * reads fields it initialises.
 */
package unnamed.appengine;
import unnamed.Flags;

import javax.microedition.lcdui.Graphics;

public final class Actor extends Entity2 {

	/**
	 * Time spent in the current state, in the same units as dt; setState zeroes it and update
	 * stops adding once it reaches 3,000,000, so it cannot overflow.
	 */
	private int stateTime;
	private boolean fastSpeed;
	/**
	 * Command icon drawn beside the status animation while actionKind is 5; -1 when no icon has
	 * been chosen.
	 */
	private int iconIndex;
	/**
	 * Sequence started on animator 2 when state 4 is entered; -1 stops that animator instead.
	 */
	private int secondaryId;
	/**
	 * Pose family passed to region pose lookups: 0 or 1 from model attribute 0 outside manual
	 * mode, 2 in manual mode and 3 while ducking in updateSteering; -1 only briefly in reset.
	 */
	private int phase;
	/**
	 * When true, timer holds an absolute deadline compared against model().clock; when false it is
	 * a countdown reduced by dt.
	 */
	private boolean timerOnly;

	/**
	 * Palette index for drawing; -1 makes draw return at once.
	 */
	public int frame;

	/**
	 * Countdown or absolute deadline for timed actions and rests (see timerOnly); -1 after an
	 * action finishes or clearGoal runs.
	 */
	public int timer;
	private int queuedArgA;
	/**
	 * Selects the handler in update: 1 walking, 2 stance change, 3 steering along a path, 4 timed
	 * action, 5 following, 6 waiting for a slot, 7 interacting, 8 hidden countdown; 0 and 9 do
	 * nothing and entering 9 despawns.
	 */
	private int state;
	private int commandArgA;
	public Entity partner;
	public int actionKind;
	/**
	 * Command held back by requestCommand or by the auto-enter detour in moveTo; -1 means none,
	 * and finishCommand replays it once the new command is interruptible.
	 */
	private int queuedCommand;
	public int command;
	/**
	 * Slot index claimed on blocker, or -1 while nothing is claimed; claimTarget keeps the two
	 * fields in step.
	 */
	private int blockerSlot;
	/**
	 * Flat x,y waypoint list from region.findPath; waypoint i sits at indices 2i and 2i+1.
	 */
	private int[] path;
	/**
	 * Pose to show when entering state 4; -1 makes setState look it up through
	 * commandPose(command).
	 */
	private int pendingAction;
	private int commandArgB;
	/**
	 * -1 when idle. unlink sets it to 0, then update counts it up until it passes 20000 and resets
	 * it to -1. tryPursue only tries special actions while it is -1.
	 */
	private int waitTimer;
	/**
	 * Current stance (0 to 7). pendingSubState is the stance being reached; state 2 moves one step
	 * at a time between them.
	 */
	private int subState;
	/**
	 * If true, state 4 ends on timer; if false, it ends when the body animation stops playing.
	 */
	private boolean timed;
	/**
	 * Walking time accumulated since the last tryPursue; reset when it passes 2500.
	 */
	private int idleTicks;
	/**
	 * Raises the early-stop threshold in updateSteering from 1 to 2 remaining waypoints.
	 */
	private boolean pathReversed;

	/**
	 * Time since the link was made; update calls unlink when it passes 20000.
	 */
	private int linkTimer;
	private int pendingSubState;

	/**
	 * Pose after region().mapPose; pose 50 hides the body in draw and anchors drawOverlay to the
	 * partner's anchor point.
	 */
	private int poseIndex;
	/**
	 * Entity whose slot this actor has claimed; released before any other claim is made.
	 */
	private Entity blocker;
	private int pathIndex;
	private int retryCount;
	/**
	 * Partner position recorded when the path was planned; updateSteering replans if the partner
	 * has moved from it.
	 */
	private int targetX;
	private int targetY;
	/**
	 * id of the actor this one is linked to, -1 if none; link and unlink set both sides together.
	 */
	private int linkedActorId;
	public Entity target;
	private Entity queuedPartner;
	private int queuedArgB;
	/**
	 * Bit set kept apart from the Entity2 flag bits used by setFlagBits and hasFlag. Bit 32 marks
	 * a link, 0x200 marks a trip toward the home region, 0x100 or 1 makes tryPursue issue command
	 * 0x9f, and the STEP_FLAGS bits choose which selectable objects tryPursue looks for.
	 */
	private int flags;
	/**
	 * Waypoint currently being steered toward; reset points it at the spawn position.
	 */
	private int goalX;
	private int goalY;

	/**
	 * Flag bits tried by tryPursue in this order, starting at a random index and wrapping.
	 */
	private static final int[] STEP_FLAGS = { 4, 2, 8, 16, 64 };

	public Actor(ItemPainter painter) {
		super(painter);
	}

	/**
	 * Clears command, path, link and timer state, then picks phase and palette by painter mode,
	 * gives the player (id 0) its model bonuses, and enters walking.
	 */
	public final void reset(int kind, int x, int y, int dir, int id) {
		super.reset(kind, x, y, dir, id);
		state = 0;
		stateTime = 0;
		subState = 0;
		pendingSubState = 0;
		target = null;
		command = 0;
		retryCount = 0;
		actionKind = 0;
		partner = null;
		commandArgA = 0;
		commandArgB = 0;
		queuedCommand = -1;
		queuedPartner = null;
		queuedArgA = 0;
		queuedArgB = 0;
		flags = 0;
		idleTicks = 0;
		blocker = null;
		blockerSlot = -1;
		goalX = super.posX;
		goalY = super.posY;
		path = null;
		pathIndex = 0;
		pathReversed = false;
		targetX = 0;
		targetY = 0;
		linkedActorId = -1;
		linkTimer = 0;
		waitTimer = -1;
		pendingAction = -1;
		timed = true;
		timer = 0;
		fastSpeed = false;
		iconIndex = -1;
		setFlagBits(0x2);
		setFlagBits(0x1);
		// Setting -1 first guarantees the setPhase call below sees a change, so the pose animation
		// is reloaded for the new phase.
		phase = -1;
		poseIndex = 0;
		ItemModel pp = model();
		// Manual mode takes the palette from the model and uses phase 2. Otherwise phase depends
		// on model attribute 0 and frame stays -1, so draw paints nothing until frame is assigned.
		if (painter.isModeManual()) {
			frame = pp.paletteOf(id);
			setPhase(2);
		} else {
			boolean activeBoss = pp.getAttribute(id, 0) == 0;
			if (activeBoss) {
				setPhase(0);
			} else {
				setPhase(1);
			}
			frame = -1;
		}

		// Only the player reads the six bonus slots; a slot value of -1 is skipped.
		if (id == 0) {
			for (int i = 0; i < 6; i++) {
				int mod = pp.bonus(i);
				if (mod != -1) {
					applyBonus(mod);
				}
			}
		}

		// state is already 0 here, so setState runs no exit handling for a previous state.
		setState(1);
	}

	/**
	 * Advances the state clock and the link and cooldown timers, then hands dt to the handler for
	 * the current state.
	 */
	public final void update(int dt) {
		if (stateTime < 3_000_000) {
			stateTime += dt;
		}

		// The link timer and waitTimer are mutually exclusive: waitTimer only counts while the
		// actor is unlinked.
		if (linkedActorId != -1) {
			linkTimer += dt;
			if (linkTimer > 20_000) {
				unlink();
			}
		} else if (waitTimer >= 0) {
			waitTimer += dt;
			if (waitTimer > 20_000) {
				waitTimer = -1;
			}
		}

		switch (state) {
			case 0 :
				break;
			case 1 :
				updateWalking(dt);
				break;
			case 2 :
				updateChasing(dt);
				break;
			case 3 :
				updateSteering(dt);
				break;
			case 4 :
				updateAttacking(dt);
				break;
			case 5 :
				updateFollowing(dt);
				break;
			case 6 :
				updateWaitingTarget(dt);
				break;
			case 7 :
				updateInteracting(dt);
				break;
			case 8 :
				countDown(dt);
				break;
			case 9 :
				break;

		}
	}

	/**
	 * Projects the world position to the screen through the region plus its scroll offset. It
	 * draws the body unless pose 50 is active, then draws the status animation above the head
	 * while a timer runs.
	 */
	public final void draw(Graphics g) {
		if (state == 8 || frame == -1) {
			return;
		}

		Region r = region();
		int px = r.scrollX() + r.screenX(super.posX, super.posY);
		int py = r.scrollY() + r.screenY(super.posX, super.posY);

		if (poseIndex != 50) {
			// Shadow frame 33 is drawn only outside manual mode, with no painter animation
			// playing, and in stance 0 or 6.
			if (!painter.isModeManual() && !painter.isAnimationPlaying() && (pendingSubState == 0 || pendingSubState == 6)) {
				Skin.drawFrame(g, 33, 0, px, py);
			}
			Skin.setPalette(frame);
			Animator main = anim(0);
			if (!painter.isModeManual()) {
				drawIcon(g, main.index, main.frame, px, py);
			} else {
				main.paint(g, px, py);
				if (id == 0) {
					painter.paintLayer(g, px, py - 16);
				}
			}

			// A partner actor that is not holding a target draws its overlay right after this
			// body, so the overlay layers over this actor.
			if (getPartnerActor() != null && getPartnerActor().target == null) {
				getPartnerActor().drawOverlay(g);
			}
			Skin.setPalette(0);
		}

		Animator icon = anim(2);
		if (timer > 0 && icon.isPlaying()) {
			int[] buf = Entity.scratch;

			// The ratio is 16.16 fixed point, so yOff = ratio*10 >> 16. With ratio 0x10000, yOff
			// is 10 and drawY = py - 60; with 0x8000, yOff is 5 and drawY = py - 65.
			int timerRatio;
			if (fastSpeed) {
				int p = FixedMath.smoothstep(0x3e8, 0x7d0, timer);
				timerRatio = p;
			} else {
				timerRatio = 0x10000;
			}

			int yOff = (timerRatio * 0xa) >> 16;
			int drawY = py + yOff - 0x3c - 10;
			Skin.drawAnim(g, icon, px, drawY);
			// For action kind 5 the command icon is drawn at the point animator 2 reports through
			// collides, relative to the status animation.
			if (actionKind == 5) {
				icon.collides(buf, 0);
				Skin.drawFrame(g, iconIndex, 0, px + buf[0], drawY + buf[1]);
			}
		}
	}

	/**
	 * Draws the held-pose overlay chosen by poseFor(phase, poseIndex, true). It skips when that
	 * lookup gives 0 or the frame is 195. In pose 50 it positions on the partner's anchor instead
	 * of this actor's tile.
	 */
	public final void drawOverlay(Graphics g) {
		Region r = region();
		int effectId = r.poseFor(phase, poseIndex, true);
		if (effectId == 0) {
			return;
		}

		int iconIdx = r.poseFrame(effectId, facing);
		if (iconIdx == 195) {
			return;
		}

		int px = r.scrollX();
		int py = r.scrollY();
		int drawX, drawY;
		if (poseIndex == 50) {
			int[] buf = Entity.scratch;
			partner.getAnchor(buf);
			drawX = px + buf[0];
			drawY = py + buf[1];
		} else {
			drawX = px + r.screenX(super.posX, super.posY);
			drawY = py + r.screenY(super.posX, super.posY);
		}

		Animator icon = anim(0);
		Skin.setPalette(frame);
		drawIcon(g, iconIdx, icon.frame, drawX, drawY);
		Skin.setPalette(0);
	}

	/**
	 * Frames are offset by a base chosen from phase (0 or not) and limited by model attribute 2
	 * plus one. For the player, the drawn point is returned in Entity.scratch so the extra layer
	 * is painted at the same spot.
	 */
	private void drawIcon(Graphics g, int framesetId, int frameTime, int x, int y) {
		int phaseBase = phase == 0 ? 0x1e8 : 0x17d;
		int indexRange = model().getAttribute(id, 2) + 1;
		boolean player = id == 0;
		int[] out = null;
		if (player) {
			out = Entity.scratch;
		}

		boolean drawn = Skin.drawFrame(g, framesetId, frameTime, x, y, phaseBase, indexRange, out);
		if (player && drawn) {
			painter.paintLayer(g, out[0], out[1]);
		}
	}

	public final int getNameId() {
		ItemModel pp = model();
		return pp.nameOf(id);
	}

	/**
	 * poseIndex is reset to -1 before reapplying the same pose, so setPoseIndex sees a change and
	 * reloads the animation for the new phase.
	 */
	private final void setPhase(int newPhase) {
		if (phase != newPhase) {
			phase = newPhase;
			int idx = poseIndex;
			poseIndex = -1;
			setPoseIndex(idx);
		}
	}

	/**
	 * Facings 0 and 1 map poses differently from 2 and 3. The animation is restarted only when the
	 * mapped index actually changes, so repeated calls with the same pose keep the running frame.
	 */
	public final void setPoseIndex(int poseIdx) {
		int mappedIdx;
		boolean flag = false;
		if (facing == 0 || facing == 1) {
			flag = true;
		}
		mappedIdx = region().mapPose(poseIdx, flag);
		if (poseIndex != mappedIdx) {
			poseIndex = mappedIdx;
			setAnimation(region().poseFor(phase, mappedIdx, false));
		}
	}

	/**
	 * Runs exit handling for the old state, then entry handling for the new one. Flag 0x80 is set
	 * on every change; entries into states 2 and 4 may clear it again.
	 */
	private final void setState(int newState) {
		ItemPainter p = painter;

		// Leaving steering in manual mode drops any ducking phase and gives up painter focus.
		// Leaving stance changes while in stance 0 releases the target, which runs its
		// onReleasedBy.
		switch (state) {
			case 3 :
				if (newState != 3) {
					if (p.isModeManual()) {
						setPhase(2);
						if (p.focusedObject == this) {
							p.setFocus(null);
						}
					}
				}
				break;
			case 2 :
				if (target != null && subState == 0) {
					target.onReleasedBy(this);
					target = null;
				}
				break;
			default :
				break;
		}

		setFlagBits(0x80);
		int prevState = state;
		state = newState;
		stateTime = 0;
		switch (newState) {
			case 0 : {
				break;
			}
			// Walking pose follows stance, for example stance 4 gives 0xf and stance 6 gives 0x2b;
			// stance 0 uses pose 0.
			case 1 : {
				int pose = 0;
				if (subState == 4) {
					pose = 0xf;
				} else if (subState == 5) {
					pose = 0x36;
				} else {
					if (subState == 1) {
						pose = 0x13;
					} else if (subState == 2) {
						pose = 0x13;
					} else if (subState == 3) {
						pose = 0x1c;
					} else if (subState == 6) {
						pose = 0x2b;
					} else if (subState == 7) {
						pose = 0x24;
					}
				}

				setPoseIndex(pose);
				break;
			}
			// Moves one stance step. A non-zero stance steps toward 0, except that 1 can go to 4
			// or 5 when those are pending; stance 0 jumps to the pending stance. updateChasing
			// re-enters state 2 until subState equals pendingSubState. Example: from 4 with 0
			// pending, the first step goes to 1 (pose 0x10), the next to 0 (pose 0x12).
			case 2 : {
				int targetSub = subState;
				Entity targetActor = partner;
				int nextPose = -1;
				int nextSub = targetSub;

				switch (subState) {
					case 1 : {
						if (pendingSubState == 0) {
							nextPose = 0x12;
							nextSub = 0;
						} else if (pendingSubState == 4) {
							nextPose = 0x11;
							nextSub = 4;
						} else if (pendingSubState == 5) {
							nextPose = 0x35;
							nextSub = 5;
						}
						break;
					}
					case 2 : {
						nextPose = 0x12;
						nextSub = 0;
						break;
					}
					case 3 : {
						nextPose = 0x1e;
						nextSub = 0;
						break;
					}
					case 4 : {
						nextPose = 0x10;
						nextSub = 1;
						break;
					}
					case 5 : {
						nextPose = 0x37;
						nextSub = 1;
						break;
					}
					case 6 : {
						nextPose = 0x2a;
						nextSub = 0;
						break;
					}
					case 7 : {
						nextPose = 0x23;
						nextSub = 0;
						target.endHold();
						break;
					}
					case 0 :
					default : {
						if (pendingSubState == 7) {
							nextPose = 0x22;
							nextSub = 7;
							target = targetActor;
							targetActor.beginHold();
						} else if (pendingSubState == 3) {
							nextPose = 0x1b;
							nextSub = 3;
						} else if (pendingSubState == 1 || pendingSubState == 4 || pendingSubState == 5) {
							nextPose = 0x14;
							nextSub = 1;
							target = targetActor;
							targetActor.onUsedBy(this);
						} else if (pendingSubState == 6) {
							nextPose = 0x2c;
							nextSub = 6;
						} else {
							// Any other pending stance ends in stance 2. The target is claimed,
							// this actor takes the target's facing, and both are shifted so they
							// meet.
							targetActor.onUsedBy(this);
							target = targetActor;

							// offset in front of this actor's facing
							int dx = 0;
							int dy = 0;

							switch (facing) {
								case 1 :
									dy = 0x80000;
									break;
								case 2 :
									dx = -0x80000;
									break;
								case 3 :
									dy = -0x80000;
									break;
								default :
									dx = 0x80000;
									break;
							}

							int targetNextFacing = targetActor.facing;
							setFacing(targetNextFacing);
							int moveX = 0;
							int moveY = 0;
							switch (targetNextFacing) {
								case 1 :
									moveY = -0x30000;
									dy += 0x20000;
									break;
								case 2 :
									moveX = 0x30000;
									dx -= 0x20000;
									break;
								case 3 :
									moveY = 0x30000;
									dy -= 0x20000;
									break;
								default :
									moveX = -0x30000;
									dx += 0x20000;
									break;
							}

							// A moved target gets flag 0x20000, which updateChasing uses to shift
							// it back by 0x30000.
							if (targetActor.isMovable()) {
								targetActor.setPos(targetActor.posX + moveX, targetActor.posY + moveY);
								targetActor.setFlagBits(0x20000);
							} else {
								dx -= moveX;
								dy -= moveY;
							}

							setPos(super.posX + dx, super.posY + dy);

							nextPose = 0x14;
							nextSub = 2;
						}
						break;
					}
				}
				subState = nextSub;

				clearFlagBits(0x80);
				setPoseIndex(nextPose);
				break;
			}
			// The player in manual mode takes painter focus only on a fresh entry into steering
			// while not locked, but the scroll snaps on every entry.
			case 3 : {
				setPoseIndex(1);
				if (id == 0 && p.isModeManual()) {
					if (!locked && prevState != 3) {
						p.setFocus(this);
					}
					p.snapScroll();
				}
				break;
			}
			// Sets up the timed action. The status animator is started or stopped, the command
			// icon is picked for kind 5, and the pose comes from pendingAction or commandPose.
			// Commands 0x52/0x53 give both actors poses that depend on model compatibility.
			case 4 : {
				ItemModel pp = model();
				if (secondaryId != -1) {
					Animator secondaryIcon = anim(2);
					secondaryIcon.setSequence(secondaryId, 20);

					if (actionKind == 5) {
						iconIndex = pp.commandIcon(command);
					}
				} else {
					anim(2).setPlaying(false);
				}

				if (pendingAction == -1) {
					pendingAction = pp.commandPose(command);
				}

				Actor partnerActor = getPartnerActor();
				if (command == 0x52 || command == 0x53) {
					if (pp.isCompatible(id, partnerActor.id, command)) {
						partnerActor.clearFlagBits(0x80);
						partnerActor.setPoseIndex(0x26);
						pendingAction = 0x29;
					} else {
						partnerActor.clearFlagBits(0x80);
						partnerActor.setPoseIndex(0x28);
						pendingAction = 0x27;
					}
				} else if (command == 0x5d) {
					partnerActor.clearFlagBits(0x80);
					partnerActor.setPoseIndex(0x20);
				} else if (command == 0x54) {
					int bid = partnerActor.id;
					if (pp.isCompatible(id, bid, command)) {
						p.startAnimation(3, -1, bid);
					}
				}

				// Untimed actions end when the body animation stops, so flag 0x80 is cleared for
				// them here.
				if (!timed) {
					clearFlagBits(0x80);
				}
				setPoseIndex(pendingAction);
				break;
			}
			case 5 :
			case 6 : {
				setPoseIndex(0);
				break;
			}
			// Faces the partner; pose 0 is used when the partner's own command is 0x52 or 0x53,
			// otherwise pose 7.
			case 7 : {
				Entity target = partner;
				faceToward(target);
				int pose = 7;
				if (getPartnerActor() != null) {
					if (getPartnerActor().command == 0x52 || getPartnerActor().command == 0x53) {
						pose = 0;
					}
				}
				setPoseIndex(pose);
				break;
			}
			case 8 : {
				break;
			}
			case 9 : {
				despawn();
				break;
			}
		}
	}

	/**
	 * A negative duration marks the action untimed, so it ends with the body animation; for
	 * example startEffect passes -1 for action 7. Pose -1 defers to the command's pose in
	 * setState.
	 */
	private final void startTimedAction(int pose, int duration, int timerIdx, boolean fastSpeed, boolean timerOnly) {
		pendingAction = pose;
		timed = duration >= 0;
		timer = duration;
		secondaryId = timerIdx;
		this.fastSpeed = fastSpeed;
		this.timerOnly = timerOnly;
		setState(4);
	}

	private final void clearGoal() {
		pendingAction = -1;
		timed = false;
		timer = -1;
		secondaryId = -1;
		fastSpeed = false;
		timerOnly = true;
	}

	/**
	 * State 8 hides the actor in draw until countDown sees the timer expire.
	 */
	private final void startRest(int duration, boolean timerOnly) {
		timer = duration;
		this.timerOnly = timerOnly;
		setState(8);
	}

	/**
	 * Checks run in priority order and the first one that matches issues a command and returns.
	 * For kind 0: item 10 after 3000, then mood above 0x4b0000 or below -0x320000 in stance 0
	 * after 3500. After that come the kind 0x16 dodge, the kind 0x12 watcher, and finally
	 * tryPursue every 2500.
	 */
	private final void updateWalking(int dt) {
		tickAnim(dt);
		idleTicks += dt;

		if (kind == 0) {
			if (stateTime > 3000 && model().findItem(10) != -1) {
				interact(3, null);
				return;
			}

			if (stateTime > 3500 && subState == 0) {
				int dh = model().mood;
				if (dh > 0x4b_0000) {
					interact(5, null);
					return;
				}
				if (dh < -0x32_0000) {
					interact(6, null);
					return;
				}
			}
		}

		if (subState == 1 && target.kind() == 9) {
			Entity targetActor = painter.findObjectOfKind(0x16);
			if (targetActor != null && targetActor.hasFlag(0x40) && stateTime > 1000) {
				if (id == 0) {
					model().trigger(36);
				}
				int dodge = 16;
				if (targetActor.hasFlag(0x8000)) {
					dodge = 15;
				}
				interact(dodge, null);
				return;
			}
		}

		// Watcher range is Manhattan distance in tiles. For example, this actor at column 10 row 4
		// and the watcher at column 14 row 7 gives 4+3 = 7, which is under 8 and triggers command
		// 17.
		if (subState == 0 && stateTime > 5000) {
			Entity watcher = painter.findObjectOfKind(0x12);
			if (watcher != null && watcher.hasFlag(0x40)) {
				int wx = Region.toCol(watcher.posX);
				int wy = Region.toRow(watcher.posY);
				int sx = Region.toCol(super.posX);
				int sy = Region.toRow(super.posY);
				if (Math.abs(sx - wx) + Math.abs(sy - wy) < 8) {
					interact(17, null);
					return;
				}
			}
		}

		if (idleTicks > 2500 && canAct()) {
			idleTicks = 0;
			tryPursue();
		}
	}

	/**
	 * Waits until isBusy is false, then either finishes the command step once the pending stance
	 * is reached or takes the next stance step.
	 */
	private final void updateChasing(int dt) {
		tickAnim(dt);
		if (!isBusy()) {
			// When settling in stance 0 next to a kind 6 target, this actor steps aside to one of
			// two cells beside it. With facing 0, ax = 1 and cx is 0x20000, or 0x50000 if the
			// target was not pushed. The left cell is (posX - cx, posY + 0x80000) and the right
			// cell uses posY - 0x80000.
			if (subState == 0 && target != null && target.kind() == 6) {
				int cx = 0x20000;
				int ax = 0;
				int ay = 0;

				switch (facing) {
					case 1 :
						ay = 1;
						break;
					case 2 :
						ax = -1;
						break;
					case 3 :
						ay = -1;
						break;
					default :
						ax = 1;
						break;
				}

				Entity t = target;
				if (t.hasFlag(0x20000)) {
					t.clearFlagBits(0x20000);
					t.setPos(t.posX + ax * 0x30000, t.posY + ay * 0x30000);
				} else {
					cx += 0x30000;
				}

				Region r = region();
				int cl0x = super.posX + ay * 0x80000 + ax * -cx;
				int cl0y = super.posY + ax * 0x80000 + ay * -cx;
				boolean c0 = r.isWalkable(cl0x, cl0y);

				int cr0x = super.posX + ay * -0x80000 + ax * -cx;
				int cr0y = super.posY + ax * -0x80000 + ay * -cx;
				boolean c1 = r.isWalkable(cr0x, cr0y);

				boolean occupiedRight = painter.hasObjectAt(0, cr0x, cr0y);
				// The left cell is used only if it is walkable and the right one is occupied or
				// unwalkable; otherwise the right cell is used without a walkability check.
				if (c0 && (occupiedRight || !c1)) {
					setPos(cl0x, cl0y);
				} else {
					setPos(cr0x, cr0y);
				}
			}

			if (subState == pendingSubState) {
				finishState();
			} else {
				setState(2);
			}
		}
	}

	/**
	 * Moves toward the current waypoint along one axis per tick, X before Y. It then checks the
	 * trap trigger and, on reaching the waypoint, advances along the path, replans, waits for a
	 * slot or finishes the step.
	 */
	private final void updateSteering(int dt) {
		Region region = region();
		int currentX = super.posX;
		int currentY = super.posY;
		int targetX = goalX;
		int targetY = goalY;
		int currentCell = region.tileFlags(Region.toCol(currentX), Region.toRow(currentY));

		// Steer along one axis at a time
		int dirX = FixedMath.sign(targetX - currentX);
		int dirY = dirX != 0 ? 0 : FixedMath.sign(targetY - currentY);

		// Speed based on flags
		int speed = 0x800;
		int slowSpeed = 0x400;

		// Flag 0x800 (bonus 6) speeds movement up and 0x1000 (bonuses 4, 5, 7) slows it; manual
		// mode uses the slower figure of the chosen pair.
		if (hasFlag(0x800)) {
			speed = 0xa3d;
			slowSpeed = 0x51e;
		} else if (hasFlag(0x1000)) {
			speed = 0x666;
			slowSpeed = 0x312;
		}

		if (painter.isModeManual()) {
			speed = slowSpeed;

			// Flagged actors duck (phase 3, speed 0x800) while on a tile with bit 32 whose
			// neighbour also has it. The neighbour checked is the next tile once the actor is past
			// the tile centre in its direction of travel, and the previous tile before that.
			if (isFlagged()) {
				int checkX = Region.toCol(currentX);
				int checkY = Region.toRow(currentY);
				int currentTile = region.tileFlags(checkX, checkY);
				boolean shouldDuck = (currentTile & 32) != 0;

				if (shouldDuck) {
					int checkTile;

					if (dirY == 0) {
						int center = Region.colCenter(checkX);
						if ((dirX < 0 && currentX <= center) || (dirX > 0 && currentX >= center)) {
							checkTile = region.tileFlags(checkX + dirX, checkY);
						} else {
							checkTile = region.tileFlags(checkX - dirX, checkY);
						}
					} else {
						int center = Region.rowCenter(checkY);
						if ((dirY < 0 && currentY <= center) || (dirY > 0 && currentY >= center)) {
							checkTile = region.tileFlags(checkX, checkY + dirY);
						} else {
							checkTile = region.tileFlags(checkX, checkY - dirY);
						}
					}

					shouldDuck = (checkTile & 32) != 0;
				}

				if (shouldDuck) {
					speed = 0x800;
					setPhase(3);
				} else {
					setPhase(2);
				}
			}
		}

		// Calculate next position
		int moveDelta = speed * dt;
		int nextX = currentX + dirX * moveDelta;
		int nextY = currentY + dirY * moveDelta;

		// Clamp to goal position
		if ((dirX > 0 && nextX > targetX) || (dirX < 0 && nextX < targetX)) {
			nextX = targetX;
		}
		if ((dirY > 0 && nextY > targetY) || (dirY < 0 && nextY < targetY)) {
			nextY = targetY;
		}

		setFacingDelta(dirX, dirY);
		setPos(nextX, nextY);

		// Outside manual mode, stepping from a tile without bit 32 onto one with it sends interact
		// 150 to the kind 10 object, unless that object has flag 0x40.
		if (!painter.isModeManual()) {
			int nextCell = region.tileFlags(Region.toCol(nextX), Region.toRow(nextY));
			if ((currentCell & 32) == 0 && (nextCell & 32) != 0) {
				Entity trap = painter.findObjectOfKind(10);
				if (trap != null && !trap.hasFlag(0x40)) {
					trap.interact(150, this);
				}
			}
		}

		tickAnim(dt);

		// Check if reached goal
		if (nextX == targetX && nextY == targetY) {
			if (!canAct() && kind != 0) {
				abort(true);
				return;
			}

			if (partner != null && (partner.posX != this.targetX || partner.posY != this.targetY)) {
				moveTo(partner, 0, 0);
				return;
			}

			boolean needsRepath = !claimTarget(partner);
			boolean extended = pathReversed || needsRepath;

			int[] path = this.path;
			// Remaining points count pairs left after pathIndex. With a partner, the route is
			// replanned every fourth point and on each of the last few points, re-claiming the
			// slot. Example: 5 pairs at index 0 advances to index 1; 4 then remain, so (4&3) == 0
			// and it replans.
			int remainingPath = path != null ? (path.length >> 1) - pathIndex : -1;
			int threshold = extended ? 2 : 1;

			if (remainingPath > threshold) {
				if (partner != null && ((remainingPath & 3) == 0 || remainingPath < 4)) {
					if (!needsRepath) {
						claimTarget(null);
						claimTarget(partner);
					}
					moveTo(partner, 0, 0);
					return;
				}

				pathIndex++;
				this.goalX = path[(pathIndex << 1) + 0];
				this.goalY = path[(pathIndex << 1) + 1];
				return;
			}

			this.path = null;

			// If no slot on the partner could be claimed, action 9 enters the waiting state
			// instead of finishing.
			if (needsRepath) {
				runAction(9);
				return;
			}
			finishState();
		}
	}

	/**
	 * Plans a route to a slot on dest, or to point (x, y) when dest is null, snapped to the tile
	 * centre. It may first stand up or detour through an auto-enter command. Then it chooses
	 * between steering, waiting, finishing and aborting based on the path found.
	 */
	private final void moveTo(Entity dest, int x, int y) {
		int nx = x;
		int ny = y;
		boolean needsBlock = false;

		Region region = region();

		if (dest != null) {
			needsBlock = !claimTarget(dest);
			int slot = blockerSlot;
			if (slot == -1) {
				slot = dest.nearestSlot(super.posX, super.posY, false, null);
			}

			int[] args = Entity.scratch;
			dest.slotPosition(args, slot);
			nx = args[0];
			ny = args[1];
			this.targetX = dest.posX;
			this.targetY = dest.posY;
		}

		nx = Region.colCenter(Region.toCol(nx));
		ny = Region.rowCenter(Region.toRow(ny));

		// Moving requires stance 0. retryCount is decremented before action 30, so when the stance
		// change finishes, endAction's increment runs this same step again.
		if (!(nx == super.posX && ny == super.posY) && subState != 0) {
			retryCount--;
			runAction(30);
			return;
		}

		// When the player would walk from a tile without bit 16 onto one with it, the current
		// command is queued and command 153 runs first against the kind 0xa object. finishCommand
		// for 0x99 later restores the queue, and entity flag 32 skips this check on the replay.
		if (painter.hasAutoEnter() && region.regionId() != 0 && id == 0 && command != 153 && !hasFlag(32) && !model().hasState(0, 1)) {
			int originCol = Region.toCol(super.posX);
			int originRow = Region.toRow(super.posY);
			int targetCol = Region.toCol(nx);
			int targetRow = Region.toRow(ny);
			if ((region.tileFlags(originCol, originRow) & 16) == 0 && (region.tileFlags(targetCol, targetRow) & 16) != 0) {
				queuedCommand = command;
				queuedPartner = partner;
				queuedArgA = commandArgA;
				queuedArgB = commandArgB;
				setFlagBits(0x10);
				interact(153, painter.findObjectOfKind(0xa));
				return;
			}
		}

		clearFlagBits(0x20);

		// The findPath mode is 2 or 4 in manual mode depending on isFlagged, otherwise 8, or 9
		// after the tiles of other units have been marked as blocked.
		int allowedTypes;
		if (painter.isModeManual()) {
			if (isFlagged()) {
				allowedTypes = 2;
			} else {
				allowedTypes = 4;
			}
		} else {
			allowedTypes = 8;
			Actor[] allActors = painter.getUnits();
			if (allActors.length > 1) {
				region.clearBlocks();
				for (int i = 0; i < allActors.length; i++) {
					Entity actor = allActors[i];
					if (actor != this) {
						region.block(Region.toCol(actor.posX), Region.toRow(actor.posY));
					}
				}
				allowedTypes = 9;
			}
		}

		int gx = super.posX;
		int gy = super.posY;
		int ggx = nx;
		int ggy = ny;
		// Array length counts ints, so length 2 is a single waypoint. An empty result still allows
		// a direct move of up to 0x80000 Manhattan distance; farther targets abort.
		int[] pathArr = region.findPath(gx, gy, ggx, ggy, allowedTypes);
		if (needsBlock && pathArr.length == 2) {
			runAction(9);
		} else if (pathArr.length >= 2) {
			path = pathArr;
			pathIndex = 0;
			pathReversed = false;
			goalX = pathArr[(pathIndex << 1) + 0];
			goalY = pathArr[(pathIndex << 1) + 1];
			setState(3);
		} else {
			int dist = Math.abs(gx - ggx) + Math.abs(gy - ggy);
			if (dist <= 0x80000) {
				if (dist != 0) {
					path = pathArr;
					pathIndex = 0;
					pathReversed = false;
					goalX = ggx;
					goalY = ggy;
					setState(3);
				} else {
					finishState();
				}
			} else {
				abort(false);
			}
		}
	}

	/**
	 * Steps the body animation and fires per-command effects when its frame changes. It then
	 * decides completion from either the clock deadline, the countdown (paused while play is
	 * paused) or the end of the animation. For example, timer 2000 with dt 50 finishes after 40
	 * ticks.
	 */
	private final void updateAttacking(int dt) {
		int frameBefore = anim(0).frame;
		tickAnim(dt);
		int frameAfterBody = anim(0).frame;
		Animator body = anim(0);

		if (frameBefore != frameAfterBody) {
			if (command == 0x93 && frameAfterBody == 2) {
				partner.faceToward(this);
			}

			if (command == 0x5d && frameAfterBody == 2 && (id == 0 || getPartnerActor() != null && getPartnerActor().id == 0)) {
				app.vibrate();
			}

			int midFrame = facing == 0 || facing == 1 ? 2 : 3;
			if (command == 0x53 && poseIndex == 41 && frameAfterBody == midFrame) {
				painter.startAnimation(2, 0x315, partner.id);
			}

			if (command == 4 && frameAfterBody == 0xf && app.randomPercent() < 5) {
				painter.startIconSequence(0x323, -1);
			}
		}

		anim(2).advance(dt);
		boolean finished;
		if (timed) {
			if (timerOnly) {
				finished = timer <= model().clock;
			} else {
				if (!painter.isPlayPaused()) {
					timer -= dt;
				}
				finished = timer <= 0;
			}
		} else {
			finished = !body.isPlaying();
		}

		// Action 49 also ends as soon as the held partner reports itself released.
		if (actionKind == 49 && partner.isReleased()) {
			finishState();
		}

		if (finished) {
			pendingAction = -1;
			timer = -1;
			timed = true;
			finishState();
			return;
		}

		// While the player is in the clock-deadline action 20 with more than 60 clock units left
		// after 4000 in state, the painter starts a round.
		if (id == 0 && actionKind == 20 && stateTime > 4000 && timerOnly && timer - model().clock > 60 && canAct() && !painter.isBusy()) {
			painter.startRound();
		}

		// For action 17 on an open kind 3 partner, the pose switches to 50, which hides the body;
		// it runs once because the pose check then fails.
		if (actionKind == 17 && partner.kind() == 3 && poseIndex != 0x32 && partner.isOpen()) {
			if (id == 0) {
				model().setRate(3, 0xa_0000);
			}
			setPoseIndex(50);
		}
	}

	/**
	 * Gives up if the partner is more than 0x80000 away (unless the command is 0x5e) or after
	 * 4000. Once the partner is interruptible, it is handed command 2 toward this actor and this
	 * step finishes.
	 */
	private final void updateFollowing(int dt) {
		tickAnim(dt);
		Actor partnerActor = getPartnerActor();

		if (command != 0x5e) {
			int dx = partnerActor.posX - super.posX;
			int dy = partnerActor.posY - super.posY;
			int dist = Math.abs(dx) + Math.abs(dy);

			if (dist > 0x80000) {
				abort(false);
				return;
			}
		}

		if (stateTime > 4000) {
			abort(false);
			return;
		}

		if (partnerActor.canInterrupt()) {
			partnerActor.interact(2, this);
			finishState();
		}
	}

	/**
	 * Retries the slot claim each tick for up to 4000, then re-routes with action 1 once the claim
	 * succeeds.
	 */
	private final void updateWaitingTarget(int dt) {
		tickAnim(dt);
		if (stateTime > 4000) {
			abort(false);
			return;
		}
		if (claimTarget(partner)) {
			runAction(1);
		}
	}

	/**
	 * Ends when the partner is gone or interruptible. A partner with flag 0x400 needs equipment
	 * slot 12 on this actor, consumed once and guarded by flag 0x40000. Otherwise the partner's
	 * action is cancelled, the link is broken, and command 14 starts with argument 34 if slot 13
	 * was equipped.
	 */
	private final void updateInteracting(int dt) {
		tickAnim(dt);
		Actor partnerActor = getPartnerActor();
		if (partnerActor == null || partnerActor.canInterrupt()) {
			finishState();
			return;
		}

		if (partnerActor != null && partnerActor.hasFlag(0x400)) {
			ItemModel pp = model();
			if (pp.equipped(id, 12) != -1) {
				if (!hasFlag(0x4_0000)) {
					pp.consume(id, 12);
					setFlagBits(0x4_0000);
				}
			} else {
				partnerActor.cancel();
				unlink();
				int queued = 0;
				if (pp.equipped(id, 13) != -1) {
					queued = 34;
					pp.consume(id, 13);
					pp.setEquip(id, -1, -1);
				}
				beginCommand(14, partnerActor, queued, 0);
			}
		}
	}

	/**
	 * Command 0x9f holds state 8 indefinitely. Otherwise the rest ends at the clock deadline, or
	 * when a positive countdown reaches zero.
	 */
	private final void countDown(int dt) {
		if (command == 0x9f) {
			return;
		}

		if (timerOnly) {
			ItemModel pp = model();
			if (timer <= pp.clock) {
				finishState();
				return;
			}
		} else if (timer > 0) {
			timer -= dt;
			if (timer <= 0) {
				finishState();
			}
		}
	}

	public final Actor getPartnerActor() {
		if (partner instanceof Actor) {
			return (Actor) partner;
		}
		return null;
	}

	/**
	 * Bit 2 of the command's model flags marks it as interruptible.
	 */
	public final boolean canInterrupt() {
		ItemModel pp = model();
		if ((pp.commandFlags(command) & 2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Also commandable while walking to a target (kind 1), following (8) or waiting for a slot
	 * (9).
	 */
	public final boolean isCommandable() {
		if (canInterrupt()) {
			return true;
		}
		if (actionKind == 8 || actionKind == 9 || actionKind == 1) {
			return true;
		}
		return false;
	}

	public final boolean isFinishing() {
		if (actionKind == 26) {
			return true;
		}
		return false;
	}

	public final boolean isSpecialCommand() {
		if (command == 0x7a || command == 0x79) {
			if (subState == 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the command now if possible; otherwise it replaces any earlier queued command, which
	 * finishCommand starts later.
	 */
	public final void requestCommand(int newCommand, Entity partner, int partnerArg, int queueArg) {
		if (isCommandable()) {
			beginCommand(newCommand, partner, partnerArg, queueArg);
		} else {
			queuedCommand = newCommand;
			queuedPartner = partner;
			queuedArgA = partnerArg;
			queuedArgB = queueArg;
		}
	}

	public final void interact(int newCommand, Entity partner) {
		beginCommand(newCommand, partner, 0, 0);
	}

	/**
	 * Cancels the current action's cleanup without advancing steps, stores the new command, claims
	 * the partner's slot, links with a partner actor when command flag bit 1 is set, and runs step
	 * 0.
	 */
	public final void beginCommand(int newCommand, Entity partner, int arg1, int arg2) {
		ItemModel pp = model();
		if (actionKind != 0) {
			endAction(true);
		}

		// Clearing bit 2 keeps an earlier cancel from aborting the new command at the end of
		// runAction.
		clearFlagBits(0x4_0002);
		// Command 0x77 becomes 0x78 half the time in phase 0.
		if (newCommand == 0x77 && phase == 0 && app.randomPercent() < 50) {
			newCommand = 0x78;
		}

		command = newCommand;
		this.partner = partner;
		commandArgA = arg1;
		commandArgB = arg2;

		if (partner != null || newCommand == 0x6a) {
			claimTarget(partner);
		}

		Actor partnerActor = getPartnerActor();
		if (partnerActor != null) {
			int attrs = pp.commandFlags(newCommand);
			if ((attrs & 1) != 0) {
				link(partnerActor);
			}
		}

		int kind = pp.actionOf(newCommand, 0);
		retryCount = 0;
		runAction(kind);
	}

	/**
	 * A linked actor used by someone else breaks its link if it is linked to the player or to the
	 * player's partner.
	 */
	public final void onUsedBy(Entity other) {
		if (other != this && (flags & 32) != 0) {
			Entity playerPartner = painter.board.getPartnerActor();
			if (linkedActorId == 0 || (playerPartner != null && linkedActorId == playerPartner.id)) {
				unlink();
			}
		}
	}

	/**
	 * Returns true when this actor holds a slot on other, or when other is null. Any previous
	 * claim is released first, so at most one slot is held. Kind 10 objects use slot 0 or 1
	 * depending on tile bit 0x10 under this actor; other kinds use their nearest free slot.
	 */
	public final boolean claimTarget(Entity other) {
		if (other == blocker) {
			return true;
		}
		if (blocker != null) {
			blocker.releaseSlot(blockerSlot);
			blocker = null;
			blockerSlot = -1;
		}

		if (other == null) {
			return true;
		}

		if (other.isClaimable()) {
			int targetSlot;
			if (other.kind() == 10) {
				if ((region().tileFlags(Region.toCol(super.posX), Region.toRow(super.posY)) & 0x10) != 0) {
					targetSlot = 0;
				} else {
					targetSlot = 1;
				}
			} else {
				targetSlot = other.nearestSlot(super.posX, super.posY, true, this);
			}
			if (targetSlot != -1 && other.claimSlot(targetSlot)) {
				blocker = other;
				blockerSlot = targetSlot;
				return true;
			}
		}

		return false;
	}

	/**
	 * Flag 4, set by abort, tells success from abort. cmd and partner are copied before
	 * interact(0, null) replaces them with command 0. Linked commands let the partner react and
	 * may unlink; unlinked successful commands apply their world effect.
	 */
	private final void finishCommand() {
		boolean aborted = hasFlag(4);
		ItemModel pp = model();
		clearFlagBits(0xc);

		int cmd = command;
		Entity partner = this.partner;
		Actor partnerActor = getPartnerActor();

		boolean isPlayer = id == 0;
		interact(0, null);

		int attrs = pp.commandFlags(cmd);
		if (!aborted && partnerActor != null && (attrs & 1) != 0) {
			claimTarget(null);
			partnerActor.claimTarget(null);
			if (partnerActor.react(cmd, this)) {
				unlink();
			}
			if (isPlayer) {
				int partnerId = partnerActor.id;
				if (cmd == 93) {
					pp.trigger(19);
					pp.setActorFlag(partnerId, 32);
					pp.setActorFlag(partnerId, 2048);
					app.setProgressB(partnerId);
				} else if (cmd == 105) {
					pp.setActorFlag(partnerId, 256);
				}
			}
		} else if (!aborted) {
			switch (cmd) {
				case 4 :
					if (isPlayer) {
						pp.addRate(3, -6553600);
					}

					// After command 4, a kind 9 object is created on this tile unless one is
					// already there, with a region mark only in region 0.
					if (!painter.hasObjectAt(1, super.posX, super.posY)) {
						int mark = -1;
						if (region().regionId() == 0) {
							mark = region().placeMark(9, super.posX, super.posY, facing);
						}
						painter.createObject(9, super.posX, super.posY, facing, mark);
					}
					break;
				case 0x6b :
					painter.beginTurn();
					break;
				case 0x6f :
				case 0x71 :
					painter.openMenu(4);
					break;
				case 0x79 :
				case 0x7a :
					flags &= ~0x4;
					break;
				case 0x8f :
					painter.openMap();
					break;
				case 0x93 :
					if (isPlayer) {
						pp.trigger(37);
						pp.markRegion(region().regionId(), 0x10);
						pp.markRegion(region().regionId(), 0x1000);
					}
					break;
				case 0x98 :
					if (!isPlayer) {
						stateTime = 0;
						painter.travel(id);
					}
					break;
				case 0x9b :
				case 0x9c :
				case 0xa0 :
					painter.removeItem((Entity2) partner);
					break;
				case 0x9e :
					pp.trigger(21);
					pp.addRate(0, 0x28_0000);
					break;
				default :
					break;
			}
		}

		// Ends the auto-enter detour. An abort drops the queued command; success sets entity flag
		// 0x20 so the replayed command's moveTo skips the entry check once.
		if (cmd == 0x99) {
			clearFlagBits(0x10);
			if (aborted) {
				queuedCommand = -1;
				queuedPartner = null;
			} else {
				setFlagBits(0x20);
			}
		}

		// A non-actor partner receives the finished command through interact; the player also
		// records the partner's kind.
		if (partner != null && partnerActor == null && !aborted) {
			partner.interact(cmd, this);
			if (isPlayer) {
				pp.recordUse(partner.kind);
			}
		}

		// The queued command is replayed only when command 0, now current, is interruptible.
		if (queuedCommand != -1 && canInterrupt()) {
			beginCommand(queuedCommand, queuedPartner, queuedArgA, queuedArgB);
			queuedCommand = -1;
			queuedPartner = null;
		}
	}

	/**
	 * Looks up the reaction row for (source id, own id, type): flags, command and an effect id.
	 * Types 0x67 and 0x62 instead reset to command 0 and set flag 0x100, which tryPursue turns
	 * into command 0x9f. A true result (row flag 32) tells the caller to unlink.
	 */
	public final boolean react(int type, Actor source) {
		ItemModel pp = model();
		int actorId = source.id;
		int selfId = id;

		int[] data = Entity.scratch;
		pp.lookupReaction(data, actorId, selfId, type);
		int flags = data[0];
		int command = data[1];
		int followUpCommand = data[2];

		if ((flags & 64) != 0) {
			painter.broadcastAction(25, source, this);
		}

		if (type != 0x67 && type != 0x62) {
			if (command != -1) {
				Actor commandPartner = source;
				// The source stays partner only for linked commands or 0x6a.
				if ((pp.commandFlags(command) & 1) == 0 && command != 0x6a) {
					commandPartner = null;
				}

				if (actorId == 0 && command == 0xd) {
					pp.trigger(15);
					pp.setActorFlag(selfId, 8192);
				}

				beginCommand(command, commandPartner, flags, 0);
				if (followUpCommand != -1) {
					painter.spawnEffect(super.posX, super.posY, followUpCommand, 0);
				}
			}
		} else {
			interact(0, null);
			addFlags(0x100);
		}

		if ((flags & 32) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false for a stance-4 special command, for type 0x19 when the interactor is not the
	 * owner, or when no reaction exists. Otherwise it cancels the current command and requests the
	 * new one; flag 0x4000 makes the interactor the partner. Flag 8 set here hides this actor from
	 * canSeeTarget.
	 */
	public final boolean respond(int type, Actor source, Entity interactor) {
		ItemModel pp = model();
		if (isSpecialCommand()) {
			return false;
		}

		if (type == 0x19) {
			int ownerId = pp.ownerOf(id);
			if (ownerId != interactor.id) {
				return false;
			}
		}

		int[] data = Entity.scratch;
		pp.lookupReaction(data, source.id, id, type);
		int command = data[1];
		if (command == -1) {
			return false;
		}

		int cmdFlags = data[0];
		Entity partner = (cmdFlags & 0x4000) != 0 ? interactor : source;
		cancel();
		requestCommand(command, partner, 0, 0);

		if (type == 0x19) {
			if (source.id == 0) {
				pp.trigger(0x33);
			}
		}

		setFlagBits(8);
		return true;
	}

	/**
	 * Runs one step of the command. Each case either finishes at once (finishState advances to the
	 * next step), enters a state whose handler finishes later, starts a timed action, or aborts. A
	 * cancel that arrived during the step (flag 2) is turned into a forced abort at the end.
	 */
	private final void runAction(int action) {
		ItemPainter p = painter;
		ItemModel pp = model();

		actionKind = action;
		int cmd = command;
		Entity partner_d = partner;
		Actor partner_actor = getPartnerActor();
		int commandArgA = this.commandArgA;
		int commandArgB = this.commandArgB;

		boolean isPlayer = id == 0;
		if (isPlayer && partner_actor != null) {
			pp.recordMeet(partner_actor.id);
		}

		boolean handled = false;

		switch (action) {
			// Standing in stance 6 or 7 must end first: the step count is decremented and stance 0
			// is requested, so this step repeats afterwards.
			case 0 :
				if (subState != 7 && subState != 6) {
					setState(1);
					break;
				}
				retryCount--;
				runAction(30);
				break;
			case 1 :
				moveTo(partner_d, commandArgA, commandArgB);
				break;
			case 2 :
			case 3 : {
				if (partner_d != null) {
					faceToward(partner_d);
				} else {
					setFacingDelta(commandArgA - super.posX, commandArgB - super.posY);
				}

				// (facing + 2) & 3 turns around, for example facing 1 becomes 3.
				if (action == 3) {
					setFacing(facing + 2 & 3);
				}

				finishState();
				break;
			}

			case 4 : {
				setFacing(partner_d.facing);
				finishState();
				break;
			}

			case 5 :
			case 6 :
			case 7 : {
				startEffect(cmd, action);
				handled = true;
				break;
			}

			case 8 :
				setState(5);
				break;

			case 9 :
				setState(6);
				break;

			case 10 : {
				Actor partner = getPartnerActor();
				partner.cancel();
				finishState();
				break;
			}

			case 11 :
				setState(7);
				break;

			// Actions 12 to 15 need a model condition; each failure aborts with its own message.
			case 12 :
				if (pp.canTrade(commandArgA)) {
					p.start(0, (Entity2) partner_d);
					partner_d.beginService();
					startTimedAction(4, 1000, -1, false, false);
				} else {
					abort(false);
				}
				break;

			case 13 :
				if (pp.hasSeat()) {
					p.start(1, (Entity2) partner_d);
					if (partner_d.kind == 5) {
						setFacing(0);
					} else {
						setFacing(1);
					}
					setLift(20);
					startTimedAction(24, 1000, -1, false, false);
				} else {
					abort(false);
				}
				break;

			case 14 :
				if (pp.hasBed()) {
					p.start(2, (Entity2) partner_d);
					startTimedAction(4, 1000, -1, false, false);
				} else {
					abort(false);
				}
				break;

			case 15 :
				if (pp.hasTable()) {
					p.start(3, (Entity2) partner_d);
					startTimedAction(4, 1000, -1, false, false);
				} else {
					abort(false);
				}
				break;

			// A kind 13 target is alerted and shortens the action from 5000 to 3500; stances 1 and
			// 2 use pose 0x3c instead of 4.
			case 16 : {
				int duration = 5000;
				if (isPlayer) {
					int pos = 0x70000;
					if (cmd == 0x7e) {
						pos = region().rateFor(commandArgA);
					}
					pp.setRate(0, pos);
				}

				Entity hostileTarget = partner_d;
				if (hostileTarget.kind() == 13) {
					hostileTarget.beginAlert();
					duration = 3500;
				}

				int finalDuration = 4;
				if (subState == 2 || subState == 1) {
					finalDuration = 0x3c;
				}
				startTimedAction(finalDuration, duration, -1, false, false);
				handled = true;
				break;
			}

			// Behaviour depends on the partner's kind: 17 rests this actor for 5000, 3 uses it for
			// 8000, and 2 inspects it for 1500.
			case 17 : {
				int targetKind = partner_d.kind();
				if (targetKind == 17) {
					if (isPlayer) {
						pp.setRate(3, 0xa_0000);
					}

					partner_d.activate();
					startRest(5000, false);
					handled = true;
					break;
				}

				if (targetKind == 3) {
					partner_d.startInteraction();
					partner_d.onUsedBy(this);
					startTimedAction(4, 8000, -1, false, false);
					handled = true;
					break;
				}

				if (targetKind == 2) {
					if (isPlayer && !hasFlag(0x400)) {
						pp.setRate(3, 0xa_0000);
					}

					partner_d.startInspect();
					startTimedAction(4, 1500, -1, false, false);
				}
				break;
			}

			case 18 : {
				if (isPlayer) {
					pp.setRate(2, 0x32_0000);
				}

				int monitorTime = (cmd == 0x77) ? 28 : 29;
				startTimedAction(monitorTime, 2000, -1, false, false);
				break;
			}

			case 19 :
			case 20 :
				startSleep(action);
				handled = true;
				break;

			case 21 :
				partner_d.turnOn();
				finishState();
				handled = true;
				break;

			case 22 :
				partner_d.turnOff();
				finishState();
				handled = true;
				break;

			case 23 : {
				if (isPlayer) {
					pp.trigger(36);
				}

				Entity trap = p.findObjectOfKind(9);
				if (trap != null) {
					beginCommand(144, trap, 0, 0);
				} else {
					beginCommand(106, partner_d, 0, 0);
				}
				handled = true;
				break;
			}

			// Replaces this.partner with the selectable object; the local partner_d is not
			// updated.
			case 24 : {
				Entity counterTarget = p.findSelectableObject(128);
				if (counterTarget != null) {
					partner = counterTarget;
					finishState();
				} else {
					abort(false);
				}
				break;
			}

			case 25 :
				if (isPlayer) {
					pp.setRate(5, 0x3_0000);
				}
				startTimedAction(58, 10000, -1, false, false);
				break;

			// The player hides and starts a round. Other actors despawn, after a message when
			// exactly two units remain outside story mode.
			case 26 : {
				if (isPlayer) {
					setState(8);
					p.startRound();
					break;
				}
				Actor[] actors = p.getUnits();
				if (actors.length == 2 && !pp.isStoryMode()) {
					p.beginCommandDefault(0x2ff, pp.nameOf(id));
				}
				setState(9);
				break;
			}

			case 27 :
				p.onKeyAction(cmd, commandArgA);
				finishState();
				break;

			case 28 : {
				int level = pp.levelOf(partner_d);
				p.loadLevel(level, pp.levelEntry(level), true);
				finishState();
				break;
			}

			case 29 :
				p.beginCommandDefault(0x2fe, 0x2fd);
				finishState();
				break;

			case 30 :
			case 31 :
			case 32 :
			case 33 :
			case 34 :
			case 35 :
			case 36 :
			case 37 :
			case 38 :
				changeStance(action);
				break;

			case 39 :
				if (isPlayer) {
					payCost();
				} else {
					finishState();
				}
				break;

			case 40 :
				if (isPlayer) {
					checkSolo();
				} else {
					finishState();
				}
				break;

			case 41 :
				if (isPlayer) {
					useKeyItem();
				} else {
					finishState();
				}
				break;

			case 42 :
				p.openItemDialog((Entity2) partner_d);
				finishState();
				break;

			case 43 :
				p.confirmMove();
				finishState();
				break;

			case 44 :
				p.openJournal();
				finishState();
				break;

			case 45 :
				giveItem();
				break;

			case 46 :
				unlockWithKey();
				break;

			case 47 :
				partner_d.raise();
				finishState();
				break;

			case 48 :
				partner_d.lower();
				finishState();
				break;

			case 49 :
				partner_d.hold();
				startTimedAction(0, 60000, -1, false, false);
				handled = true;
				break;

			case 50 : {
				if (isPlayer) {
					pp.setRate(2, 0xfffb_0000);
					pp.setRate(1, 0xa_0000);
				}
				startTimedAction(4, 2000, -1, false, false);
				break;
			}

			// The partner becomes its farthest link, and stance action 31 follows at once.
			case 51 : {
				Entity furthest = partner_d.farthestLink();
				partner = furthest;
				faceToward(furthest);
				runAction(31);
				break;
			}

			case 52 : {
				if (isPlayer) {
					pp.setRate(5, 0x6_0000);
				}
				Entity nearest = partner.nearestLink();
				partner = nearest;
				partner.turnOn();
				startTimedAction(60, 15000, -1, false, false);
				break;
			}

			default :
				break;
		}

		// For the player, handled steps whose command has flag 0x100000 are broadcast to the
		// painter.
		if (isPlayer && handled && (pp.commandFlags(cmd) & 0x10_0000) != 0) {
			p.broadcastAction(22, this, (Entity2) partner);
		}

		if (hasFlag(2)) {
			abort(true);
		}
	}

	/**
	 * Starts the timed effect used by actions 5 to 7. Action 5 picks a facing-based icon and a
	 * non-zero commandArgA overrides it with a bobbing item icon. The duration is 2000, 5000 for
	 * 0x11 and untimed for action 7. Pose -1 makes state 4 use the command's pose.
	 */
	private void startEffect(int cmd, int action) {
		ItemModel pp = model();

		if (cmd == 0x98) {
			Entity watcher = painter.findObjectOfKind(10);
			if (watcher != null && watcher.hasFlag(0x40)) {
				finishState();
				return;
			}
		}

		int iconId = -1;
		if (action == 5) {
			int dir = facing;
			iconId = (dir != 3 && dir != 0) ? 0x29d : 0x29c;
		}

		boolean attacking = false;
		if (cmd != 0x88 && cmd != 0x89 && cmd != 0x6f) {
			if (commandArgA != 0) {
				iconId = ItemModel.iconOf(commandArgA);
				attacking = true;
			}
		}

		int duration = action == 7 ? -1 : 2000;
		if (cmd == 0x11) {
			duration = 5000;
		}

		startTimedAction(-1, duration, iconId, attacking, false);

		if (id == 0) {
			if (cmd == 0x94) {
				pp.setRate(3, -0x14_0000);
			} else if (cmd == 0x0f || cmd == 0x10) {
				pp.setRate(5, 0x3_0000);
			} else if (cmd == 0x11) {
				pp.setRate(5, 0x3_0000);
			}
		}
	}

	/**
	 * Computes an absolute clock deadline; action 19 caps it at 120 clock units ahead. Example:
	 * clock 500 and wake time 800 gives min(800, 620) = 620.
	 */
	private void startSleep(int action) {
		ItemModel pp = model();
		int current = pp.clock;
		int t = pp.wakeTime(id);
		if (action == 19) {
			t = Math.min(t, current + 120);
		}
		t -= current;
		if (id == 0) {
			pp.fastMode = true;
			pp.setRate(1, 0x1_0000);
		}
		clearAura();
		setStatusIcon(facing == 0 ? 0x24 : 0x23);
		startTimedAction(15, current + t, -1, false, true);
	}

	/**
	 * Action 31 becomes 33 against a kind 6 partner, otherwise it turns around and becomes 32. The
	 * actions then map to stances: 30→0, 32→1, 33→2, 34→3, 35→4, 36→5, 37→6 and 38→7. Reaching the
	 * current stance finishes at once.
	 */
	private void changeStance(int action) {
		if (action == 31) {
			if (partner.kind() == 6) {
				action = 33;
			} else {
				setFacing(facing + 2 & 3);
				action = 32;
			}
		}

		int stance = action == 30 ? 0 : action == 32 ? 1 : action == 33 ? 2 : action == 34 ? 3 : action == 37 ? 6 : action == 35 ? 4 : action == 36 ? 5 : 7;

		if (subState == stance) {
			finishState();
		} else {
			pendingSubState = stance;
			setState(2);
		}
	}

	/**
	 * Deducts the command's cost and shows it, or aborts with message 0x12b when coins are short.
	 */
	private void payCost() {
		ItemModel pp = model();
		int cmd = command;
		int cost = pp.costOf(cmd);
		int gauge = pp.coins;
		if (gauge >= cost) {
			pp.addCoins(-cost);
			painter.spawnNumber(super.posX, super.posY, cost);
			finishState();
		} else {
			abort(false);
		}
	}

	/**
	 * Aborts (message 0x143) when at most one unit exists, job 0 is not 4 and story mode is off;
	 * otherwise the step finishes.
	 */
	private void checkSolo() {
		ItemModel pp = model();
		boolean valid = true;
		Actor[] actors = painter.getUnits();
		if (actors.length > 1) {
			valid = false;
		} else if (pp.jobOf(0) == 4) {
			valid = false;
		} else if (pp.isStoryMode()) {
			valid = false;
		}

		if (valid) {
			abort(false);
		} else {
			finishState();
		}
	}

	/**
	 * Without item 0xc or 0xb the step finishes; otherwise command 7 or 14, chosen at even odds,
	 * replaces the current command.
	 */
	private void useKeyItem() {
		ItemModel pp = model();
		if (pp.findItem(0xc) == -1 && pp.findItem(0xb) == -1) {
			finishState();
		} else {
			int mode = 7;
			if (app.randomPercent() < 50) {
				mode = 14;
			}
			interact(mode, partner);
		}
	}

	private void giveItem() {
		ItemModel pp = model();
		int itemId = commandArgA;
		int count = pp.countOf(itemId);
		if (count > 0) {
			pp.addItem(itemId, -1);
			partner.receiveItem(itemId);
			finishState();
		} else {
			abort(false);
		}
	}

	/**
	 * Needs at least one each of items 3 and 4; only item 4 is consumed.
	 */
	private void unlockWithKey() {
		ItemModel pp = model();
		if (pp.countOf(3) > 0 && pp.countOf(4) > 0) {
			pp.addItem(4, -1);
			partner.unlockDoor();
			finishState();
		} else {
			abort(false);
		}
	}

	public final void finishState() {
		endAction(false);
	}

	/**
	 * Undoes what the current action kind started (rates, partner service, alert, inspection,
	 * hold). Unless cancelled, it then runs the next step: retryCount is the step index, so with
	 * stepCount 3 steps 0, 1 and 2 run before finishCommand.
	 */
	private final void endAction(boolean cancelled) {
		ItemModel pp = model();
		Region region = region();
		int currentRegion = region.regionId();
		int maxRetry = pp.stepCount(command);
		boolean isPlayer = id == 0;
		Entity partner = this.partner;

		switch (actionKind) {
			case 5 :
			case 6 :
			case 7 :
				clearGoal();
				if (isPlayer) {
					int cmd = command;
					if (cmd == 0x94) {
						pp.setRate(3, 0);
					} else if (cmd == 0x0f || cmd == 0x10 || cmd == 0x11) {
						pp.setRate(5, 0);
					}
				}
				break;

			case 12 :
				partner.endService();
				break;

			case 13 :
				setLift(0);
				break;

			case 16 :
				if (isPlayer) {
					pp.setRate(0, 0);
				}

				if (partner != null && partner.kind() == 13) {
					partner.endAlert();
				}
				break;

			case 17 :
				if (isPlayer) {
					pp.setRate(3, 0);
				}

				if (partner != null) {
					int targetKind = partner.kind();
					if (targetKind == 17) {
						partner.deactivate();
						if (isPlayer && currentRegion != 0) {
							pp.trigger(39);
							pp.markRegion(currentRegion, 8);
						}
					} else if (targetKind == 2) {
						partner.stopInspect();
					} else if (targetKind == 3) {
						partner.stopInteraction();
						partner.onReleasedBy(this);
					}
				}
				break;

			case 18 :
				if (isPlayer) {
					pp.setRate(2, 0);
					if (currentRegion != 0) {
						pp.trigger(40);
						pp.markRegion(currentRegion, 4);
					}
				}
				break;

			case 19 :
			case 20 :
				if (isPlayer) {
					pp.setRate(1, 0);
					pp.fastMode = false;
					if (actionKind == 20 && currentRegion != 0) {
						pp.trigger(38);
						pp.markRegion(currentRegion, partner.rewardValue());
					}
				}
				setStatusIcon(-1);
				tryDoubleAction();
				break;

			case 25 :
				if (isPlayer) {
					pp.setRate(5, 0);
				}
				break;

			case 49 :
				if (partner != null) {
					partner.release();
				}
				break;

			case 50 :
				if (isPlayer) {
					pp.setRate(2, 0);
					pp.setRate(1, 0);
				}
				break;

			case 52 :
				if (isPlayer) {
					pp.setRate(5, 0);
				}

				partner.turnOff();
				break;

			default :
				break;
		}

		if (!cancelled) {
			if (retryCount < maxRetry - 1) {
				retryCount++;
				int cmd = command;
				int retry = retryCount;
				int next = pp.actionOf(cmd, retry);
				runAction(next);
			} else {
				finishCommand();
			}
		}
	}

	/**
	 * For linked commands without flag 0x80000, the partner is cancelled too; flag 2 then marks
	 * this actor and a forced abort follows.
	 */
	public final void cancel() {
		ItemModel pp = model();
		int attrs = pp.commandFlags(command);
		if ((attrs & 1) != 0 && (attrs & 0x8_0000) == 0) {
			Actor partnerActor = getPartnerActor();
			if (partnerActor != null) {
				partnerActor.cancel();
			}
		}
		setFlagBits(2);
		abort(true);
	}

	/**
	 * Sets flag 4 so finishCommand treats the command as aborted. Some kinds clean up and finish
	 * directly. Others pick a message that only the player sees on a non-forced abort. Kinds 17 to
	 * 20 and 52 go through finishState, which continues to the next step.
	 */
	private final void abort(boolean forced) {
		setFlagBits(4);
		int abortMsg = -1;
		int abortArg = 0x111;

		switch (actionKind) {
			case 1 :
				abortMsg = 0x116;
				break;

			case 5 :
			case 6 :
			case 7 :
			case 8 :
			case 9 :
			case 11 :
			case 16 :
			case 21 :
			case 22 :
			case 23 :
			case 25 :
			case 28 :
			case 49 :
			case 50 :
				endAction(true);
				finishCommand();
				break;

			case 12 :
				abortMsg = 0x30b;
				abortArg = region().itemName(commandArgA);
				break;

			case 13 :
				abortMsg = 0x150;
				break;

			case 14 :
				abortMsg = 0x11b;
				break;

			case 15 :
				abortMsg = 0x119;
				break;

			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 52 :
				finishState();
				break;

			case 24 :
				if (command == 0x92) {
					abortMsg = 0x13b;
				} else {
					abortMsg = 0x12d;
				}
				break;

			case 39 :
				abortMsg = 0x12b;
				break;

			case 40 :
				abortMsg = 0x143;
				break;

			case 45 :
				abortMsg = 0x11d;
				break;

			case 46 :
				abortMsg = 0x120;
				break;

			default :
				break;
		}

		if (abortMsg != -1) {
			if (!forced && id == 0) {
				painter.startIconSequence(abortMsg, abortArg);
			}
			finishCommand();
		}
	}

	/**
	 * Issues 0x9f when flag 0x100 or 1 is set. Unless this actor is held, or is kind 0 while
	 * another actor is held, it may choose a special action and then scans STEP_FLAGS. For
	 * example, a start index of 3 tries bits 16, 64, 4, 2 and 8. Flag 4 starts the scan at the
	 * position of 4.
	 */
	private final void tryPursue() {
		AppEngine app = this.app;
		int flags = this.flags;

		if ((flags & 0x101) != 0) {
			interact(0x9f, painter.pickObjectOfKind(4));
			return;
		}

		if (painter.heldActor != this && (kind != 0 || painter.heldActor == null)) {
			if (waitTimer == -1 && (this.flags & 0x20) != 0 && (id != 0 || app.optionC && painter.isModeAutoPlay())
					&& (id == 0 || (this.flags & 0x4) == 0) && chooseSpecialAction()) {
				return;
			}

			if ((flags & 0x5e) != 0) {
				// Random starting entry, or a fixed one when flag 4 is set
				int dir = app.randomRange(0, STEP_FLAGS.length - 1);
				if ((flags & 0x4) != 0) {
					dir = AppEngine.indexOfInt(4, STEP_FLAGS);
				}

				for (int i = 0; i < STEP_FLAGS.length; i++) {
					int flag = STEP_FLAGS[dir];
					Entity found;
					if ((flags & flag) != 0 && (found = painter.findSelectableObject(flag)) != null) {
						Region r = region();
						int foundKind = found.kind;
						// The found object's first entry pose becomes the command, and that kind's
						// flag mask is cleared so it is not picked again.
						interact(r.entryPoses(foundKind)[0], found);

						int mask = r.flagsFor(foundKind);
						this.flags &= ~mask;
						return;
					}
					dir = (dir + 1) % STEP_FLAGS.length;
				}
			}
		}
	}

	/**
	 * Prefers the linked actor if it is still eligible. Away from its home region, the actor first
	 * heads for the kind 0xa exit (flag 0x200). While that flag is set, a non-player sets 0x100
	 * after 30000 and the player just clears it. Otherwise a random unit is chosen: 30% command
	 * 63, 40% 90, 30% 76.
	 */
	private final boolean chooseSpecialAction() {
		AppEngine app = this.app;
		ItemModel pp = model();

		Actor chosen = null;

		if (linkedActorId != -1) {
			chosen = painter.findUnitById(linkedActorId);
			if (!canSeeTarget(chosen)) {
				chosen = null;
			}
		}

		int myId = id;
		if (pp.homeRegion(myId) != region().regionId() && !pp.hasState(myId, 1) && (myId != 0 || app.optionC)) {
			if ((flags & 0x200) != 0) {
				if (myId != 0) {
					if (stateTime > 30000) {
						flags |= 0x100;
					}
				} else {
					flags &= ~0x200;
				}
				return true;
			}

			Entity exit = painter.findObjectOfKind(0xa);
			if (exit != null) {
				interact(152, exit);
				flags |= 0x200;
				return true;
			}
		} else {
			flags &= ~0x200;
		}

		if (chosen == null) {
			Actor[] targets = painter.getUnits();
			int target_len = targets.length;
			int target_step = app.randomRange(0, target_len - 1);

			for (int i = 0; i < target_len; i++) {
				Actor sd = targets[target_step];
				target_step = (target_step + 1) % targets.length;
				if (canSeeTarget(sd)) {
					chosen = sd;
					break;
				}
			}
		}

		if (chosen != null) {
			int move_type = 76;
			int chance = app.randomPercent();
			if (chance < 30) {
				move_type = 63;
			} else if (chance < 70) {
				move_type = 90;
			}
			interact(move_type, chosen);
			return true;
		}

		return false;
	}

	/**
	 * Rejects self, null, the held actor, the player while anything is held, stance-4 special
	 * commands, actors linked elsewhere, flag 8, and flag 0x400 unless equipment slot 12 is on
	 * this actor.
	 */
	private final boolean canSeeTarget(Actor other) {
		if (other == this || other == null) {
			return false;
		}

		Entity held = painter.heldActor;
		if (other == held) {
			return false;
		}

		if (other.id == 0 && held != null) {
			return false;
		}

		if (other.isSpecialCommand()) {
			return false;
		}

		if (other.linkedActorId != -1 && other.linkedActorId != id) {
			return false;
		}

		if (other.hasFlag(0x8)) {
			return false;
		}

		if (other.hasFlag(0x400)) {
			ItemModel pp = model();
			if (pp.equipped(id, 0x0c) == -1) {
				return false;
			}
		}

		return true;
	}

	public final void clearFlags() {
		flags = 0;
	}

	public final void addFlags(int flags) {
		this.flags |= flags;
	}

	/**
	 * Maps bonus ids to speed flags, or to flag 0x400 with its status icon and aura outside manual
	 * mode; removeBonus undoes the same mapping.
	 */
	public final void applyBonus(int bonusId) {
		switch (bonusId) {
			case 4 :
			case 5 :
			case 7 :
				setFlagBits(0x1000);
				break;

			case 6 :
				setFlagBits(0x800);
				return;

			case 9 :
				setFlagBits(0x400);
				if (!painter.isModeManual()) {
					setStatusIcon(0x2b);
					playAura(0x28, 20);
					return;
				}
				break;

			default :
				break;
		}
	}

	public final void removeBonus(int bonusId) {
		switch (bonusId) {
			case 4 :
			case 5 :
			case 7 :
				clearFlagBits(0x1000);
				break;

			case 6 :
				clearFlagBits(0x800);
				return;

			case 9 :
				clearFlagBits(0x400);
				if (!painter.isModeManual()) {
					setStatusIcon(-1);
					clearAura();
					return;
				}
				break;

			default :
				break;
		}
	}

	/**
	 * Restores the bonus 9 icon and aura that the end of a rest removed.
	 */
	private void tryDoubleAction() {
		if (hasFlag(0x400)) {
			applyBonus(9);
		}
	}

	private void link(Actor other) {
		linkedActorId = other.id;
		waitTimer = -1;
		addFlags(32);

		other.linkedActorId = id;
		other.waitTimer = -1;
		other.addFlags(32);
	}

	/**
	 * Clears both sides and starts the waitTimer cooldown on both, so neither attempts special
	 * actions until it expires.
	 */
	private final void unlink() {
		Actor n = painter.findUnitById(linkedActorId);
		if (n != null) {
			n.flags &= ~32;
			n.linkedActorId = -1;
			n.linkTimer = 0;
			n.waitTimer = 0;
		}

		flags &= ~32;
		linkedActorId = -1;
		linkTimer = 0;
		waitTimer = 0;
	}

	/**
	 * True when the actor's job level has flag bit 1, when kind 0 holds item 35, or when effect 1
	 * is active.
	 */
	private final boolean isFlagged() {
		ItemModel pp = model();
		int activeCommand = pp.jobOf(id);
		if (activeCommand != -1) {
			int state = activeCommand;
			if ((pp.jobFlags(state, pp.jobLevel(id)) & 1) != 0) {
				return true;
			}
		}

		if (kind == 0 && pp.countOf(35) != 0) {
			return true;
		}

		return pp.hasEffect(id, 1);
	}

	/**
	 * Called when the actor holding this one leaves stance 0. It claims a slot on the holder,
	 * moves there facing away from it, forces stance 4 and starts command 0x7a against the holder;
	 * the player also tells the painter it is carrying the holder.
	 */
	public final void onReleasedBy(Entity other) {
		claimTarget(other);

		int[] scratch = Entity.scratch;
		other.slotPosition(scratch, blockerSlot);

		setPos(scratch[0], scratch[1]);
		faceToward(other);

		int backFacing = (facing + 2) % 4;
		setFacing(backFacing);

		int grabSubState = 4;
		subState = grabSubState;

		pendingSubState = grabSubState;
		target = other;

		other.onUsedBy(this);

		if (id == 0) {
			painter.setCarried(other);
		}

		interact(0x7a, other);
	}

}
