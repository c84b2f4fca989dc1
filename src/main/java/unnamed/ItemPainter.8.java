package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ItemPainter extends MenuScreen2 implements Runnable {

	// Scratch buffer filled by Skin frame queries.
	private int[] frameBox = new int[10];
	private int slotCount2;
	private int tickCount;
	private byte stateCode;
	private boolean forceControls;
	private int viewX;
	private int viewWidth;
	private int viewHeight;
	private int[] valueBuffer = new int[32];
	private byte subState;
	private boolean dialogOpen;
	private Animator cursorAnim;
	private short selectedId;
	private int scrollTargetX;
	private int scrollTargetY;
	private int scrollSpeed;
	private Entity2 focusedUnit;
	private int focusFloor;
	private int focusLimit;
	private int focusAction;
	private int trapId;
	private int stepX;
	private int stepY;
	private int stepDelay;
	private boolean roundStarted;
	private boolean roundFinished;
	private boolean showHint;
	private boolean showResult;
	private int resultX;
	private int resultY;
	private int resultTimer;
	private boolean isAnimating;
	public Actor board;
	private boolean inputLocked;
	private boolean hintShown;
	private boolean dialogShown;
	private short[] iconResA;
	public Entity2 selectedUnit;
	private boolean fading;
	private boolean menuOpen;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int panelStep;
	public ItemModel world;
	private Region deck;
	private int introTimer;
	private int slideTimer;
	private int modeIndex;
	private Entity2 lastUnit;
	private int slotCount;
	private int level;
	private int slotH;
	private int footerTop;
	private Animator[] slotIcons;
	private int[][] slotStates;
	private int opacity;
	private int maxThresholds;
	private int wellCount;
	private int selectedBar;
	private int drainAmount;
	private int fillRate;
	// Well levels in 16.16 fixed point: actual and displayed.
	private int[] barLevels = new int[4];
	private int[] shownLevels = new int[4];
	private byte[] barIcons = new byte[4];
	private int failIcon;
	private int markerPos;
	private int targetPos;
	private int markerPhase;
	private Animator targetAnim;
	private Animator markerAnim;
	private int catchSpeed;
	private int catchWindow;
	private int targetSlot;
	public int leftBound = 70;
	public Animator iconLeft;
	public Animator iconRight;

	/// <summary>Open a mode by index (0..3).</summary>
	public final void start(int modeIdx, Entity2 card)
	{
		this.resetAnim();
		this.world.beginSession();

		this.lastUnit = card;
		int th;
		// slotCount holds the mode index, and every init, paint, input and tick switch branches on
		// it.
		this.slotCount = modeIdx;
		this.clearSlots();
		this.opacity = 0;
		switch (modeIdx)
		{
			case 0: th = 20; this.initActionMode(); break;
			case 1: th = 20; this.initStatusPanel0(); break;
			case 2: th = 20; this.initBatteryPanel(); break;
			case 3: th = 20; this.initRowViewPanel(); break;
			// An unknown mode gets no init and no slide time.
			default: th = 0; break;
		}
		this.slideTimer = th;
		this.setCountdown(16);
		this.advanceState(0);
	}

	private void advanceState(int state)
	{
		Region next = this.deck;
		ItemModel modal = this.world;

		this.modeIndex = state;
		boolean endBattle = false;

		switch (state)
		{
			case 0:
				if (this.slotCount == 1)
				{
					// Place the view next to the player's screen position, offset by facing.
					int playerScreenX = next.toScreenX(((Entity2) this.board).tileX, ((Entity2) this.board).tileY);
					int playerScreenY = next.toScreenY(((Entity2) this.board).tileX, ((Entity2) this.board).tileY);
					// Facing 5 places the view 50 pixels to the right of the player, and any other
					// facing places it 10 pixels to the left.
					int targetX = this.lastUnit.facing == 5 ? playerScreenX + 50 : playerScreenX - 10;
					this.focusedUnit = null;
					// Focus coordinates are kept in 16.16 fixed point.
					this.focusAction = targetX << 16;
					this.focusFloor = this.focusAction;
					this.trapId = playerScreenY << 16;
					this.focusLimit = this.trapId;
				}
				else
				{
					this.setFocus((Entity2) this.board);
				}
				break;
			case 1:
				switch (this.slotCount)
				{
					case 0:
						this.setTargetPoint((byte) 2);
						break;
					case 1:
						this.setTargetPoint((byte) 3);
						break;
					case 2:
						this.setTargetPoint((byte) 4);
						break;
					case 3:
						this.setTargetPoint((byte) 5);
						break;
				}

				break;
			case 2:
				this.setFocus(this.lastUnit);
				this.setCountdown(5);
				this.useSlot(this.level);
				switch (this.slotCount)
				{
					case 0:
						modal.ensurePhase(28);
						switch (modal.areaId)
						{
							case 0:
								modal.ensurePhase(29);
								break;
							case 9:
								modal.ensurePhase(31);
								break;
							case 6:
								modal.ensurePhase(30);
								break;
						}
						break;
					case 1:
						this.lastUnit.resetPose();
						modal.ensurePhase(22);
						// Items 32, 33 and 30 each set their own phase, while 31 and 34 set only
						// 22.
						if (this.targetSlot == 32)
							modal.ensurePhase(23);
						else if (this.targetSlot == 33)
							modal.ensurePhase(24);
						else if (this.targetSlot == 30)
							modal.ensurePhase(25);
						// The caught item is granted before its cursor is shown.
						modal.addItem(this.targetSlot, 1);
						this.setCursor(this.targetSlot, 1, 335, 716);
						break;
					case 2:
						modal.ensurePhase(26);
						this.lastUnit.playWinPose();
						break;
					case 3:
						this.lastUnit.playFinishPose();
						break;
				}
				endBattle = true;
				break;
			case 3:
				if (this.slotCount == 1)
				{
					this.lastUnit.resetPose();
				}
				this.setFocus(this.lastUnit);
				if (this.slotCount == 2)
				{
					// When the balance is below 5 the mode-2 quit only shows notice 805. The break
					// skips cancel and leaves endBattle false.
					if (this.screen.getBalance() < 5)
					{
						this.showNotice(805);
						break;
					}
				}
				this.board.cancel();
				this.board.queueAction(8, null, 0, 0);
				this.showNoticePair(755, 754);
				endBattle = true;
				break;
			case 4:
				if (this.slotCount == 1)
				{
					this.lastUnit.resetPose();
				}
				this.slideTimer = 0;
				this.setFocus(this.lastUnit);
				this.board.cancel();
				this.showNoticePair(756, 754);
				endBattle = true;
				break;
			case 7:
			{
				Actor ac = this.board;
				int sy = 128;
				ac.addFlags(sy);
				ac.setPoseIndex(22);
				break;
			}
			case 5:
				this.slotCount2 = 0;
				this.slotIcons[0].setAnimation(641, 4);
				break;
			case 8:
			{
				Actor ac = this.board;
				int sy = 128;
				ac.addFlags(sy);
				ac.setPoseIndex(this.isFullyRaised() ? 26 : 23);
				break;
			}
			case 9:
				this.slotCount2 = 0;
				this.slotIcons[0].setAnimation(641, 4);
				break;
		}

		// Only modes 0 and 1 record a finishing phase, and this happens for win, fail and quit
		// alike.
		if (endBattle)
		{
			switch (this.slotCount)
			{
				case 0:
					modal.ensurePhase(1);
					break;
				case 1:
					modal.ensurePhase(0);
					break;
			}
		}
	}

	public final void useSlot(int pooled)
	{
		ItemModel session = this.world;
		int oldMaxHp = session.getRank(pooled);
		session.addExperience(pooled);
		int newMaxHp = session.getRank(pooled);
		int noticeId = 757;

		if (oldMaxHp != newMaxHp)
		{
			// Notice 759 marks reaching rank 5, 758 any other rank-up, and 757 gaining experience
			// with no rank change.
			noticeId = newMaxHp == 5 ? 759 : 758;
			switch (pooled)
			{
				case 0: session.ensurePhase(7); if (newMaxHp == 5) session.ensurePhase(73); break;
				case 1: session.ensurePhase(9); if (newMaxHp == 5) session.ensurePhase(74); break;
				case 2: session.ensurePhase(8); if (newMaxHp == 5) session.ensurePhase(71); break;
				case 3: session.ensurePhase(10); if (newMaxHp == 5) session.ensurePhase(72); break;
			}
		}

		// Reaching the top rank shows its own message and animation.
		if (oldMaxHp != newMaxHp && newMaxHp == 5)
		{
			this.screen.setTextSlot(-11, 793, session.getSkillNameId(pooled));
			this.startAnimation(4, -11, pooled);
			return;
		}

		// Once already at rank 5, further experience shows no notice.
		if (oldMaxHp != 5)
		{
			this.showNoticePair(noticeId, session.getSkillNameId(pooled));
		}
	}

	private void paint2(Graphics g)
	{
		this.deck.drawMap(g);

		// Mode 1 draws over the map without the backdrop.
		if (!this.fading && this.slotCount != 1)
			this.screen.drawBackdrop(g);

		switch (this.slotCount)
		{
			case 0: this.paintHeader(g); this.paintSlotRow(g); break;
			case 1: this.paintSmallHeader(g); this.paintMeter(g); break;
			case 2: this.paintHeader(g); this.paintReels(g); break;
			case 3: this.paintHeader(g); this.paintHandArea(g); break;
		}

		if (this.dialogOpen) this.drawMode(g);
		if (this.fading) this.paintFade(g);
		this.drawHud(g);
	}

	private void paintHeader(Graphics g)
	{
		Displayable sc = this.screen;

		Skin.drawFrame(g, 576, 0, 0, 0x22);

		int footerH = Skin.frameHeight(594, 0);
		// The footer sits above two 0x22 margins at the bottom of the screen.
		int footerY = sc.getHeight() - 0x22 - 0x22 - footerH;
		Skin.drawFrame(g, 577, 0, 0, footerY);
		this.slotH = 0x22;
		this.footerTop = footerY;

		this.drawHeaderBar(g);
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int centerX = sc.getWidth() >> 1;

		// The bar frame is positioned so that its bottom edge sits at y 17.
		int barY = 17 - Skin.frameHeight(641, 0);
		int barWidth = sc.getWidth() - 40;
		int labelX = centerX - (barWidth >> 1);

		g.setClip(labelX, cy, barWidth, ch);
		Skin.drawFrame(g, 640, 0, labelX, barY);

		// Progress bar clipped to the elapsed share of the round.
		g.setClip(labelX, cy, (opacity * barWidth) / maxThresholds, ch);
		if (this.modeIndex == 5)
		{
			Skin.drawAnimator(g, this.slotIcons[0], labelX, barY);
		}
		else
		{
			Skin.drawFrame(g, 641, 0, labelX, barY);
		}

		g.setClip(cx, cy, cw, ch);
	}

	private void paintSmallHeader(Graphics g)
	{
		Skin.drawFrame(g, 576, 0, 0, 14);

		int footerH = Skin.frameHeight(594, 0);
		int footerY = ((Displayable) this.screen).getHeight() - 0x22 - 64 - footerH;
		Skin.drawFrame(g, 577, 0, 0, footerY);
		this.slotH = 14;
		this.footerTop = footerY;

		this.drawHeaderBar(g);
	}

	private void handlePointer(int clientX, int clientY)
	{
		if (this.isKeyHit(clientX, clientY, 0, 5)) { this.confirmRelease(); return; }

		if (this.isKeyHit(clientX, clientY, 0, 1 << 6)) { this.advanceState(4); return; }

		// Apart from confirm and quit, input is accepted only in the play state 1.
		if (this.modeIndex != 1)
		{
			return;
		}

		switch (this.slotCount)
		{
			case 0:
				this.handleDirectionKeys(clientX, clientY); break;
			case 1:
				this.handleKeys(clientX, clientY); break;
			case 2:
				this.handleSpinInput(clientX, clientY); break;
			case 3:
				this.handleWaitInput(clientX, clientY); break;
		}
	}

	private void handleRelease(int dt)
	{
		// Updates freeze while a fade or dialog is shown.
		if (this.fading) return;
		if (this.dialogOpen) return;

		this.board.update(dt);
		this.lastUnit.tick(dt);

		this.broadcastStateTo(dt, 7);
		if (this.modeIndex == 0)
		{
			this.scrollView(dt);
			if (this.isAnimating)
			{
				this.setFocus((Entity2) null);
				// The intro scroll ends in pose state 7 for mode 1 and goes directly to play for
				// the other modes.
				this.advanceState(this.slotCount == 1 ? 7 : 1);
			}
			return;
		}

		switch (this.slotCount)
		{
			case 0:
				this.updateSlots(dt); break;
			case 1:
				this.tickMotion(dt); break;
			case 2:
				this.tickHands(dt); break;
			case 3:
				this.tickRotate(dt); break;
		}
	}

	private void clearSlots()
	{
		// Both loops assume slotIcons and slotStates hold at least 24 entries.
		for (int n = 0; n < 24; n++)
		{
			this.slotIcons[n].setActive(false);
			AppEngine.fillInts(this.slotStates[n], -1);
		}
	}

	// Activates the first free slot icon at the given position; returns its index or -1.
	private int spawnSlot(int animId, int px, int py, int rate)
	{
		int free = -1;
		for (int n = 0; n < 24; n++)
		{
			if (!this.slotIcons[n].isActive())
			{
				free = n;
				break;
			}
		}
		if (free != -1)
		{
			this.slotIcons[free].setAnimation(animId, rate);
			this.slotStates[free][0] = px;
			this.slotStates[free][1] = py;
			// A new slot's third state entry is reset to -1, in the same way clearSlots resets all
			// entries.
			this.slotStates[free][2] = -1;
		}
		return free;
	}

	private void paintSlots(Graphics g, int from)
	{
		this.paintSlotsAt(g, from, 0, 0);
	}

	private void paintSlotsAt(Graphics g, int from, int dx, int dy)
	{
		for (int n = from; n < 24; n++)
		{
			Animator icon;
			if ((icon = this.slotIcons[n]).isActive())
			{
				int[] pos = this.slotStates[n];
				icon.draw(g, pos[0] + dx, pos[1] + dy);
			}
		}
	}

	// Same as paintSlotsAt, but positions are stored in 16.16 fixed point.
	private void paintSlotsFixed(Graphics g, int from, int dx, int dy)
	{
		for (int n = from; n < 24; n++)
		{
			Animator icon;
			if ((icon = this.slotIcons[n]).isActive())
			{
				int[] pos = this.slotStates[n];
				icon.draw(g, (pos[0] >> 16) + dx, (pos[1] >> 16) + dy);
			}
		}
	}

	private void tickSlots(int dt, int from)
	{
		for (int n = from; n < 24; n++)
		{
			this.slotIcons[n].advance(dt);
		}
	}

	// Fills the given rectangle by repeating one sprite frame.
	private static void tileImage(Graphics g, int x, int y, int w, int h, int imageId)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(x, y, w, h);
		int tileW = Skin.frameWidth(imageId, 0);
		int tileH = Skin.frameHeight(imageId, 0);
		// The frame width and height must be positive or these loops never end. The last row and
		// column are cut by the clip.
		for (int ty = 0; ty < h; ty += tileH)
		{
			for (int tx = 0; tx < w; tx += tileW)
			{
				Skin.drawFrame(g, imageId, 0, x + tx, y + ty);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	private void initActionMode()
	{
		this.level = 0;
		int rank = this.world.getRank(0);
		// Fill rates are 16.16 percent per unit of dt. 655 adds about 10 percent per 1000 units of
		// dt, and 983 adds about 15.
		int rate = 655;
		int count = 2;
		int duration;
		switch (rank)
		{
			case 1:
				duration = 30000;
				rate = 983;
				break;
			case 2:
				count = 3;
				duration = 30000;
				break;
			case 3:
				count = 3;
				duration = 30000;
				rate = 983;
				break;
			case 4:
			case 5:
				count = 4;
				duration = 40000;
				break;
			default:
				duration = 20000;
				break;
		}
		this.wellCount = count;
		this.maxThresholds = duration;
		this.fillRate = rate;
		this.drainAmount = 1638400;
		this.selectedBar = 0;
		this.opacity = 0;
		AppEngine sc = this.screen;
		for (int n = 0; n < this.wellCount; n++)
		{
			// Starting levels lie between 25<<16 and 75<<16, the 25..75 percent band, so no well
			// starts empty or full.
			int startLevel = sc.randomRange(1638400, 4915200);
			this.barLevels[n] = startLevel;
			this.shownLevels[n] = startLevel;
			// Slot icons are laid out in bands: 0..wellCount-1 animate each well's fill,
			// wellCount..2*wellCount-1 animate the well bodies, and spawned effects use the rest
			// of the 24. With at most 4 wells, 8 slots are reserved.
			this.slotIcons[this.wellCount + n].setAnimation(619, 20);
			this.barIcons[n] = (byte) sc.randomRange(0, 3);
		}
	}

	private void paintSlotRow(Graphics g)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int centerX = this.viewX + (this.viewWidth >> 1);
		int pitch = Skin.frameWidth(617, 0) + 40;
		int wellH = Skin.frameHeight(618, 0);
		// Subtracting half the row width and adding half a pitch puts px at each well's center.
		// With pitch 60, three wells and center 120, the wells sit at 60, 120 and 180.
		int startX = centerX - (pitch * this.wellCount >> 1) + (pitch >> 1);
		int baseY = (this.slotH + this.footerTop + wellH) >> 1;
		int fillH = Skin.frameHeight(619, 0);
		int[] box = this.frameBox;
		int px = startX;
		for (int n = 0; n < this.wellCount; n++)
		{
			int frameId = 618;
			int anim = this.slotIcons[this.wellCount + n].animId;
			int frame = this.slotIcons[this.wellCount + n].frame;
			if (this.modeIndex == 5)
			{
				anim = 620;
				frame = 0;
			}
			if (n == this.selectedBar)
			{
				frameId = 617;
				// The selected well keeps the 621 body animation (level above 75 percent) and
				// otherwise shows 619.
				if (anim != 621)
				{
					anim = 619;
				}
			}
			int shown = this.shownLevels[n];
			Skin.drawFrame(g, frameId, 0, px, baseY);
			// The fill height scales with the integer percent. For example, fillH 40 and shown
			// 50<<16 give 20 pixels.
			int filled = fillH * (shown >> 16) / 100;
			g.setClip(cx, baseY - filled, cw, filled);
			Skin.drawFrame(g, anim, frame, px, baseY);
			g.setClip(cx, cy, cw, ch);
			Skin.drawFrame(g, 622, 0, px, baseY);
			// The well icon shows only while the level is strictly between empty and 100 percent.
			if (shown > 0 && shown < 6553600)
			{
				Skin.getFrameAnchor(box, 618, 0, 0);
				Skin.drawFrame(g, 615, this.barIcons[n], px + box[0], baseY + box[1]);
			}
			AppEngine.setTouchZone(8 + n, px - (pitch >> 1), baseY - wellH, pitch, wellH);
			px += pitch;
		}
		g.setClip(cx, cy, cw, ch);
		// Only the effect band is drawn here, because the fill and body animations were drawn
		// inside the loop above.
		this.paintSlots(g, this.wellCount << 1);
	}

	private void updateSlots(int dt)
	{
		// Ticking starts at wellCount, so the fill animations (0..wellCount-1) are advanced only
		// by the per-well loop below.
		this.tickSlots(dt, this.wellCount);
		if (this.modeIndex == 5)
		{
			this.slotIcons[0].advance(dt);
			if (this.slotCount2 > 3200)
			{
				this.advanceState(2);
			}
			return;
		}
		if (this.modeIndex == 6)
		{
			if (!this.slotIcons[this.failIcon].isActive())
			{
				this.advanceState(3);
			}
			return;
		}
		this.opacity += dt;
		// Surviving past the round duration wins, after the state 5 animation has run for over
		// 3200 of slotCount2.
		if (this.opacity > this.maxThresholds)
		{
			this.advanceState(5);
			return;
		}
		int centerX = this.viewX + (this.viewWidth >> 1);
		int wellW = Skin.frameWidth(617, 0);
		int wellH = Skin.frameHeight(618, 0);
		int startX = centerX - (wellW * this.wellCount >> 1) + (wellW >> 1);
		int baseY = (this.slotH + this.footerTop + wellH) >> 1;
		int[] box = this.frameBox;
		int px = startX;
		for (int n = 0; n < this.wellCount; n++)
		{
			int amount;
			// A well drained to exactly 0 stops filling. Its shown level then falls below 65536
			// and ends the round.
			if ((amount = this.barLevels[n]) > 0)
			{
				amount += dt * this.fillRate;
				this.barLevels[n] = amount;
			}
			if (amount <= 6553600)
			{
				int fillAnim = 31;
				int wellAnim = 621;
				if (amount < 1638400)
				{
					fillAnim = 29;
				}
				else if (amount < 4915200)
				{
					fillAnim = 30;
					wellAnim = 620;
				}
				Animator fill;
				(fill = this.slotIcons[n]).setAnimation(fillAnim, 4);
				if (fill.advance(dt) && fill.getAnchor(box, 0))
				{
					this.spawnSlot(42, px + box[0], baseY + box[1], 16);
				}
				this.slotIcons[this.wellCount + n].setAnimation(wellAnim, 4);
			}
			this.shownLevels[n] = MenuScreen2.approach(this.shownLevels[n], amount, dt, 8);
			// Overflowing or emptied well ends the round.
			if (amount > 6553600 || this.shownLevels[n] < 65536)
			{
				Skin.getFrameAnchor(box, 618, 0, 0);
				this.failIcon = this.spawnSlot(616, px + box[0], baseY + box[1], 16);
				this.screen.vibrate();
				this.advanceState(6);
			}
			px += wellW;
		}
	}

	private void handleDirectionKeys(int clientX, int clientY)
	{
		int count = this.wellCount;
		int selected = this.selectedBar;
		if (this.isKeyHit(clientX, clientY, 32784, 0) && selected > 0)
		{
			// The guards stop the selection at both ends, so the modulo never actually wraps.
			selected = (selected + count - 1) % count;
		}
		if (this.isKeyHit(clientX, clientY, 65600, 0) && selected < count - 1)
		{
			selected = (selected + 1) % count;
		}
		if (this.isKeyHit(clientX, clientY, 4128, 0))
		{
			// Each drain removes 25 percent (1638400 = 25<<16), clamped at 0.
			int drained = Math.max(this.barLevels[selected] - this.drainAmount, 0);
			this.barLevels[selected] = drained;
		}
		this.selectedBar = selected;
		if (this.screen.debugMode && this.isKeyHit(clientX, clientY, 1, 0))
		{
			this.opacity = this.maxThresholds - 1;
		}
	}

	private void initStatusPanel0()
	{
		AppEngine sc = this.screen;
		this.level = 2;
		this.roundStarted = false;
		this.roundFinished = false;
		this.lastUnit.setMiniGamePose();
		int rank;
		int item;
		switch (rank = this.world.getRank(2))
		{
			case 1:
				item = sc.randomRange(30, 31);
				break;
			case 2:
				item = sc.randomRange(30, 32);
				break;
			case 3:
				item = sc.randomRange(30, 33);
				break;
			case 4:
			case 5:
				item = sc.randomRange(30, 34);
				// At rank 5 a roll below 32 is retried once, which favours the higher items.
				if (rank == 5 && item < 32)
				{
					item = sc.randomRange(30, 34);
				}
				break;
			default:
				item = 30;
				break;
		}
		this.targetSlot = item;
		int speed;
		int window;
		// Higher items move the marker faster and narrow the catch window. In 16.16, 32768 is 0.5
		// and 13107 is about 0.2.
		switch (item)
		{
			case 31:
				speed = 39;
				window = 26214;
				break;
			case 32:
				speed = 45;
				window = 19660;
				break;
			case 33:
				speed = 52;
				window = 13107;
				break;
			case 34:
				speed = 65;
				window = 13107;
				break;
			default:
				speed = 32;
				window = 32768;
				break;
		}
		this.catchSpeed = speed;
		this.catchWindow = window;
		this.markerPhase = 0;
		// Marker and target positions run 0..131072 across the meter, so 65536 starts the marker
		// at its midpoint.
		this.markerPos = 65536;
		this.targetPos = this.screen.randomRange(0, 131071);
		this.targetAnim = this.slotIcons[0];
		this.targetAnim.setAnimation(624, 20);
		this.markerAnim = this.slotIcons[1];
		this.markerAnim.setAnimation(627, 20);
		this.startMeterRound();
	}

	private void paintMeter(Graphics g)
	{
		if (this.modeIndex != 0 && this.modeIndex != 7)
		{
			int centerX = this.viewX + (this.viewWidth >> 1);
			int meterY = this.footerTop + 18;
			Skin.drawFrame(g, 629, 0, centerX, meterY);
			Skin.drawAnimator(g, this.iconLeft, 10, meterY + 5);
			Skin.drawAnimator(g, this.iconRight, ((Displayable) this.screen).getWidth() - 47, meterY + 5);
			// Touch zones are registered only while controls are usable, meaning no dialog or menu
			// unless forced, and no fade.
			if ((this.forceControls || !this.dialogShown) && (this.forceControls || !this.menuOpen) && !this.fading)
			{
				// Zone 5 is a 60-pixel centre strip, and zones 8 and 9 split the screen into left
				// and right halves below the meter.
				AppEngine.setTouchZone(5, (((Displayable) this.screen).getWidth() >> 1) - 30, meterY - 10, 60,
						((Displayable) this.screen).getHeight() - meterY);
				AppEngine.setTouchZone(8, 0, meterY - 10, ((Displayable) this.screen).getWidth() >> 1,
						((Displayable) this.screen).getHeight() - meterY);
				AppEngine.setTouchZone(9, ((Displayable) this.screen).getWidth() >> 1, meterY - 10,
						((Displayable) this.screen).getWidth() >> 1, ((Displayable) this.screen).getHeight() - meterY);
			}
			int[] box;
			Skin.getFrameRect(box = this.frameBox, 629, 0, 0);
			int rowY = meterY + box[1] + box[3];
			int left = centerX + box[0];
			int span = box[2];
			// Positions are 0..131072 across the meter span.
			int markerX = left + FixedMath.mul(span, FixedMath.div(this.markerPos, 131072));
			if (this.isMarkerVisible())
			{
				int frame = -1;
				// Below about 0.9 (58982) the phase picks a frame of 626 directly. With 8 frames
				// the step is 8192, so phase 40000 shows frame 4. Above that the marker animator
				// is used.
				if (this.markerPhase < 58982)
				{
					int step = 65536 / Skin.frameCount(626);
					frame = this.markerPhase / step;
				}
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				g.setClip(left, cy, span, ch);
				if (frame != -1)
				{
					Skin.drawFrame(g, 626, frame, markerX, rowY);
				}
				else
				{
					Skin.drawAnimator(g, this.markerAnim, markerX, rowY);
				}
				g.setClip(cx, cy, cw, ch);
			}
			if (this.markerPhase > -16384 && this.markerPhase < 65536)
			{
				Skin.drawFrame(g, 628, 0, markerX, rowY);
			}
			int targetX = left + FixedMath.mul(span, FixedMath.div(this.targetPos, 131072));
			Skin.drawAnimator(g, this.targetAnim, targetX, rowY);
		}
	}
}
