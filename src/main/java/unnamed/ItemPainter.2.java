package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Screen that routes keys, ticks and drawing by mode. Mode changes go through enterMode, either at
 * once or after a fade via enterWait.
 */
public final class ItemPainter extends MenuScreen2 implements Runnable {
    private int[] menuBuffer = new int[10];
    private int mode;
    private int modeTime;
    /**
     * 0 means no mode waits for the fade.
     */
    private int pendingMode;
    private int exitKind;
    private int exitCode;
    private int cursorY2;
    private byte bandIndex;
    private boolean paused;
    private int bottomMargin;
    private int areaX;
    private int barTop;
    private int viewWidth;
    private int animTick;
    private short defaultCommand;
    private int drawX;
    private int drawY;
    private int currentSlot;
    private int currentValue;
    private int[] entryX = new int[32];
    private int[] entryY = new int[32];
    private byte phase;
    private boolean hasTarget;
    private boolean fading;
    public int score;
    private Animator bannerSprites;
    private Animator buttonSpritesA;
    private Animator buttonSpritesB;
    private int displayScale;
    private int cooldown;
    private int gameState;
    private int currentStage;
    private int cooldownTick;
    private short colorIndex;
    private int iconElapsed;
    private int frameTimer;
    private int footerY;
    private int camX;
    private int camY;
    private int targetX;
    private int targetY;
    private boolean hasTarget2;
    private int auxCounter;
    private Animator cursorSprite;
    private int auxTimer;
    private boolean rightHeld;
    private boolean downHeld;
    private int barFill;
    private int attackTimer;
    private int barStep;
    private boolean isAnimating;
    public Actor board;
    private boolean fireHeld;
    private boolean blocked;
    private boolean isConfirming;
    private boolean dialogOpen;
    private int comboCount;
    private boolean commandsOpen;
    private boolean buildOpen;
    private boolean cameraFixed;
    private int lastState;
    private int currentMode;
    private int nameColumnWidth;
    private int lastSeenNpc;
    private int attackCount;
    private int lastPage;
    private boolean isExiting;
    private boolean isAiming;
    private boolean hintsVisible;
    private Animator[] panels;
    private int focusTown;
    private int focusFloor;
    private int focusAction;
    private short[] activeSpeeds;
    private int slotCount4;
    private static final short[] CODE_SET_LONG = {8, 9, 6, 7};
    private static final short[] CODE_SET_SHORT = {8, 9};
    private int queueSize;
    private int[] queueKinds;
    private Entity2[] equippedSlot;
    public ItemModel world;
    private Region deck;
    private int meterValue;
    private Animator overlaySprite;
    private int menuState;
    private boolean showTutorial;
    private int mapMode;
    private int energyF;
    private int bestScore;

    /**
     * Queues a click sound for input that the base class accepts.
     */
    public final boolean handleInput(int keys, int pressed, int held, int released) {
        if (super.handleInput(keys, pressed, held, released)) {
            SoundPlayer sound;
            (sound = super.screen.commands).setLoopCount(1);
            // The first matching branch wins even if it queues nothing. A held 4128 key with no
            // overlay open leaves the queued track unchanged and skips the later tests.
            if ((held & 4128) != 0) {
                if (dialogOpen || blocked || commandsOpen) {
                    sound.queuedTrack = 3;
                }
            } else if ((pressed & 32027) != 0) {
                sound.queuedTrack = 3;
            } else if ((pressed & 33508) != 0 || (held & 524288) != 0) {
                if (commandsOpen || !blocked || isConfirming) {
                    sound.queuedTrack = 2;
                }
            } else if ((held & 24836) != 0 && super.selected != -1) {
                sound.queuedTrack = 0;
            } else if ((held & 98384) != 0) {
                sound.queuedTrack = 1;
            }
            // True whenever the base class accepted the input, whether or not a track was queued.
            return true;
        }
        return false;
    }

    public final void setPosition(int keys, int pressed) {
        // && binds tighter than ||, so mode 1 always ignores keys, and other modes ignore them
        // while busy unless gameState is 2.
        if (mode == 1 || isBusy() && gameState != 2) {
            return;
        }
        AppEngine engine;
        // A mode queued by enterWait is entered only once the fade has finished, and the fade is
        // reversed in the same step. pendingMode 0 means nothing is queued. While any fade runs,
        // keys are dropped.
        if ((engine = super.screen).fadeDone && pendingMode != 0) {
            enterMode(pendingMode);
            engine.setFadeOut();
            pendingMode = 0;
        } else if (!engine.isFading()) {
            // This overlay order matches applyKeyMask, so the soft-key labels belong to the
            // handler that receives the keys.
            if (dialogOpen) {
                handleDialogKey(keys, pressed);
            } else if (!paused && blocked) {
                handleOverlayKey(keys, pressed);
            } else if (!paused && commandsOpen) {
                handleCommandsKey(keys, pressed);
            } else if (fading) {
                handlePress(keys, pressed);
            } else if (cameraFixed) {
                handleCameraKey(keys, pressed);
            } else {
                switch (mode) {
                    case 3: {
                        handleSavePromptKey(keys, pressed);
                        break;
                    }
                    case 5: {
                        handlePlayKey(keys, pressed);
                        break;
                    }
                    case 8: {
                        handleMapKey(keys, pressed);
                        break;
                    }
                    case 7: {
                        handleStateKey(keys, pressed);
                        break;
                    }
                    case 10: {
                        handleSlotTouch(keys, pressed);
                        break;
                    }
                    case 11: {
                        handleMoveKey(keys, pressed);
                        break;
                    }
                    case 14: {
                        handleAdvanceKey(keys, pressed);
                        break;
                    }
                    case 15: {
                        handleBackKey(keys, pressed);
                        break;
                    }
                    case 17: {
                        handleMainInput(keys, pressed);
                        break;
                    }
                    case 9: {
                        handleFinish(keys, pressed);
                        break;
                    }
                    case 13: {
                        handleSubmitKey(keys, pressed);
                        break;
                    }
                    case 19: {
                        handlePhaseKey(keys, pressed);
                        break;
                    }
                    case 16: {
                        handlePointer(keys, pressed);
                        break;
                    }
                    case 18: {
                        handleMenuKey(keys, pressed);
                        break;
                    }
                    case 12: {
                        handleCancelKey(keys, pressed);
                        break;
                    }
                    // Mode 6 takes keys and does nothing with them. onItemChanged returns it to
                    // play once phase reaches 0.
                    case 6: {}
                }
            }
        }
    }

    private void handleSavePromptKey(int keys, int pressed) {
        // Confirming writes both save stores before the fade. Declining skips the writes but
        // leaves the same way.
        if (this.handleInput(keys, pressed, 4128, 256)) {
            super.screen.writeSaveData();
            super.screen.writeGameData();
            this.enterWait(2);
            return;
        }
        if (this.handleInput(keys, pressed, 0, 512)) {
            this.enterWait(2);
        }
    }

    private void handlePlayKey(int keys, int pressed) {
        if (this.handleInput(keys, pressed, 0, 5)) {
            this.cycleTarget();
            return;
        }
        if (this.handleInput(keys, pressed, 0, 1024)) {
            this.confirmTarget();
            return;
        }
        this.updateInputFlags(keys);
        // clearFocus does not return, so the build keys below are still tested in the same call.
        if (this.handleInput(keys, pressed, 4128, 16)) {
            this.clearFocus();
        }
        if (this.handleInput(keys, pressed, 2048, 0)) {
            this.enterMode(8);
            this.setSubMode(4);
            this.buildOpen = true;
            return;
        }
        if (this.handleInput(keys, pressed, 1024, 0)) {
            this.enterMode(8);
            this.setSubMode(3);
            this.buildOpen = true;
        }
    }

    public final void onItemChanged(int delta) {
        // modeTime counts from the last enterMode. Mode 1 only runs startLoop and skips all
        // animation.
        modeTime += delta;
        if (mode == 1) {
            startLoop(delta);
            return;
        }
        tickAnimations(delta);
        super.screen.updateScrolls(delta);
        switch (mode) {
            case 6: {
                advanceSlot();
                if (phase == 0) {
                    enterMode(5);
                    break;
                }
                break;
            }
            case 7: {
                updateState(delta);
                break;
            }
            case 8: {
                updateCursor(delta);
                break;
            }
            case 16: {
                advanceTimers(delta);
                break;
            }
            case 17: {
                updateCounters(delta);
                // In mode 17 scrolls advance twice per tick, once above the switch and once here.
                super.screen.updateScrolls(delta);
                break;
            }
            case 5: {
                tickScene(delta);
                break;
            }
            case 19: {
                tickPhase(delta);
            }
        }
    }

    private void enterMode(int newMode) {
        // Every mode change starts paused, with scrolls and input flags cleared. Only modes 5 and
        // 7 unpause.
        AppEngine.resetAllSlots();
        AppEngine engine = super.screen;
        this.mode = newMode;
        this.modeTime = 0;
        this.paused = true;
        engine.resetScrolls();
        this.clearInputFlags();
        switch (newMode) {
            case 5: {
                this.selectTarget(1);
                this.paused = false;
                break;
            }
            case 7: {
                this.paused = false;
                break;
            }
            case 2: {
                // exitKind and exitCode must already be set here. setTargetAndEnter,
                // setTargetAndWait and pressAndEnter set them first.
                engine.setPointer(this.exitKind, this.exitCode);
                break;
            }

            case 3: {
                this.clearPending();
                this.selectRow(84, 69);
                break;
            }

            case 6: {
                this.tryStartPending();
                this.selectRow(32, 33);
                break;
            }
            case 4: {
                engine.stopThread();
                break;
            }
            case 1: {
                this.drawX = 0;
                this.blocked = false;
                this.dialogOpen = false;
                break;
            }
            case 15: {
                this.selectRow(this.focusAction, this.focusFloor);
                break;
            }
            case 11: {
                this.lastPage = this.world.getFirstId();
                this.selectRow(704, 703);
            }
        }
        // Runs last so the soft keys match the new mode and any open overlay.
        this.applyKeyMask();
    }

    private void enterWait(int newMode) {
        this.pendingMode = newMode;
        // The fade-in starts only if the screen is not already faded out. Input flags are cleared
        // in either case.
        if (!super.screen.isFadedOut()) {
            super.screen.setFadeIn();
        }
        this.clearInputFlags();
    }

    private void pressAndEnter(int kind, int code) {
        // When transitionReady, the save prompt (mode 3) comes first. Both of its answers then
        // wait into mode 2, which uses the exit values stored here. Otherwise mode 2 follows a
        // fade without the prompt.
        if (super.screen.transitionReady) {
            this.exitKind = kind;
            this.exitCode = code;
            this.enterMode(3);
        } else {
            this.setTargetAndWait(kind, code);
        }
    }

    private void setTargetAndWait(int kind, int code) {
        this.exitKind = kind;
        this.exitCode = code;
        this.enterWait(2);
    }

    private void setTargetAndEnter(int kind, int code) {
        this.exitKind = kind;
        this.exitCode = code;
        this.enterMode(2);
    }

    // Chooses the soft-key labels for the current mode and open overlays.
    private void applyKeyMask() {
        int right = 0;
        int left = 0;
        // Most branches leave with break found and keep their labels. A plain break out of the
        // mode switch instead falls through to the shared right = 8 below: mode 9 ends with left 0
        // and right 8, mode 14 with left 128 and right 8, mode 13 while exiting and mode 19 with
        // map mode 3 with right 8 alone.
        found: {
            if (dialogOpen) {
                if (comboCount == 1 || comboCount == 2 || comboCount == 3 || comboCount == 4) {
                    left = 512;
                    right = 256;
                } else {
                    left = 4;
                    right = 16;
                }
            } else if (!paused && blocked) {
                left = 4;
                right = 16;
            } else if (!paused && commandsOpen) {
                left = 4;
                right = 16;
            } else if (fading) {
                right = 8;
            } else if (cameraFixed) {
                left = 4;
                right = 16;
            } else {
                switch (mode) {
                    case 3: {
                        left = 512;
                        right = 256;
                        break found;
                    }
                    case 5: {
                        left = 1;
                        right = 1024;
                        break found;
                    }
                    case 7: {
                        switch (lastState) {
                            case 1:
                            case 2: {
                                left = 4;
                                right = 16;
                                break;
                            }
                            case 3:
                            case 7:
                            case 8: {
                                right = 8;
                                break;
                            }
                            case 4:
                            case 11: {
                                left = 4;
                                right = 2048;
                                break;
                            }
                            case 5:
                            case 9: {
                                left = 512;
                                right = 256;
                                break;
                            }
                            case 10: {
                                // State 10 shows the yes/no pair once the deck count no longer
                                // exceeds the model turn; otherwise only the right key.
                                if (this.deck.getCount() <= this.world.turn) {
                                    left = 512;
                                    right = 256;
                                    break;
                                }
                                right = 8;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break found;
                    }
                    case 8: {
                        switch (this.currentMode) {
                            case 0: {
                                left = 4;
                                // The right key stays empty while the model has no slots.
                                right = this.world.getSlotCount() > 0 ? 16 : 0;
                                break;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 9:
                            case 10: {
                                left = 4;
                                break;
                            }
                            case 6: {
                                right = 0;
                                left = 4;
                                int slot;
                                // The right key appears only if a unit is selected and its deck
                                // flags include 0x800.
                                if ((slot = this.getSelectedUnit()) != -1 && (this.deck.getFlags(slot) & 0x800) != 0) {
                                    right = 16;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break found;
                    }
                    case 9: {
                        left = 0;
                        break;
                    }
                    case 10: {
                        if (this.attackCount != -1) {
                            left = 512;
                            right = 256;
                            break found;
                        }
                        right = 8;
                        break found;
                    }
                    case 11:
                    case 12:
                    case 15: {
                        right = 8;
                        break found;
                    }
                    case 13: {
                        if (this.isExiting) {
                            break;
                        }
                        left = 512;
                        right = 256;
                        break found;
                    }
                    case 14: {
                        left = 128;
                        break;
                    }
                    case 16: {
                        left = 1;
                        right = 64;
                        break found;
                    }
                    case 17: {
                        int energy;
                        // Labels appear only when energyF is 0. The right label follows the sign
                        // of bestScore, and a score of 0 gives none.
                        if ((energy = this.energyF) == 0) {
                            left = 4;
                            if (this.bestScore > 0) {
                                right = 4096;
                            } else if (this.bestScore < 0) {
                                right = 8192;
                            }
                        }
                        break found;
                    }
                    case 18: {
                        switch (this.menuState) {
                            case 0: {
                                left = 512;
                                right = 256;
                                break;
                            }
                            case 1: {
                                right = 8;
                                break;
                            }
                            case 2:
                            case 3: {
                                right = 8;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break found;
                    }
                    case 19: {
                        switch (this.mapMode) {
                            case 3: {
                                break;
                            }
                            default: {
                                break found;
                            }
                        }
                        break;
                    }
                    default: {
                        break found;
                    }
                }
                // Reached only by a plain break out of the mode switch above.
                right = 8;
            }
        }
        AppEngine engine;
        (engine = super.screen).clearActions();
        engine.resetKeys();
        engine.setSoftKeys(left, right);
    }

    /**
     * Closes whichever overlays are open before a prompt or message replaces them.
     */
    private void clearPending() {
        if (blocked) {
            closeOverlay();
        }
        if (commandsOpen) {
            closeCommands();
        }
        if (cameraFixed) {
            closeCamera();
        }
    }

    public final void playCueOnce() {
        SoundPlayer sound;
        // The cue plays once while hasTarget stays set. playMode drops to 0 while the track is
        // queued and is then set back to 1. When sound is disabled nothing plays and hasTarget
        // stays false.
        if (!this.hasTarget && (sound = super.screen.commands).enabled) {
            sound.playMode = 0;
            sound.queuedTrack = 5;
            sound.playMode = 1;
            this.hasTarget = true;
        }
    }

    public final void beginCommand(int x, int y) {
        this.beginCommandMode(x, y, 1);
    }

    public final void sendItemUse(int item) {
        super.screen.useItem(-11, item, super.screen.currentSaveName());
        this.startAnimation(0, -11, -1);
    }

    public final void cancelTarget() {
        this.board.command(6, (Entity2) null);
        this.startRound();
    }

    private void beginSelect() {
        super.screen.setPosition(0);
        this.pressAndEnter(2, 97);
    }

    private void beginCancel() {
        this.pressAndEnter(2, 99);
    }

    public final void beginConfirm() {
        this.pressAndEnter(2, 98);
    }

    public final void selectItem(Entity2 item) {
        int kind;
        // Kinds 116 and 1 leave with code 100, clearing or setting the current actor; kind 1 must
        // be an Actor, as it is cast. Any other kind maps through the deck to a position and
        // leaves with code -1.
        if ((kind = item.kind) == 116) {
            super.screen.setCurrentActor((Actor) null);
            super.screen.lastScrollPos = 39;
            this.pressAndEnter(2, 100);
        } else if (kind == 1) {
            super.screen.setCurrentActor((Actor) item);
            super.screen.lastScrollPos = 41;
            this.pressAndEnter(2, 100);
        } else {
            int mapped = this.deck.lookup(kind);
            super.screen.setPosition(mapped);
            this.pressAndEnter(2, -1);
        }
    }

    public final void handleSoftKey(byte code) {
        AppEngine engine;
        // Each code is handled once while its flag stays set. The flag is set before the
        // pendingReset check, so a code arriving while pendingReset is false is still marked, and
        // later calls with it return at once.
        if ((engine = super.screen).hasFlag(code)) {
            return;
        }
        engine.setFlag(code);
        if (!engine.pendingReset) {
            return;
        }
        int first;
        int second;
        switch (code) {
            case 1: {
                first = 92;
                second = 93;
                break;
            }
            case 2: {
                first = 94;
                second = 95;
                break;
            }
            case 3: {
                first = 96;
                second = 97;
                break;
            }
            case 4: {
                first = 98;
                second = 99;
                break;
            }
            case 5: {
                first = 100;
                second = 101;
                break;
            }
            case 6: {
                first = 500;
                second = 102;
                break;
            }
            case 8: {
                first = 507;
                second = 103;
                break;
            }
            case 9: {
                first = 493;
                second = 104;
                break;
            }
            case 7: {
                first = 514;
                second = 106;
                break;
            }
            case 10: {
                first = 400;
                second = 107;
                break;
            }
            case 11: {
                first = 403;
                second = 108;
                break;
            }
            case 12: {
                first = 404;
                second = 109;
                break;
            }
            case 15: {
                first = 410;
                second = 112;
                break;
            }
            case 13: {
                first = 409;
                second = 110;
                break;
            }
            case 14: {
                first = 408;
                second = 111;
                break;
            }
            default: {
                first = 90;
                second = 91;
            }
        }
        // Open overlays close before the text rows load. fading then routes keys to handlePress
        // until its key calls endCommand. Codes without their own case use the 90/91 pair.
        this.clearPending();
        this.resetRow(second, first);
        this.fading = true;
        this.applyKeyMask();
    }

    private void handlePress(int keys, int pressed) {
        this.scrollText(keys);
        if (this.handleInput(keys, pressed, 4128, 8)) {
            this.endCommand();
        }
    }

    private void endCommand() {
        this.fading = false;
        this.applyKeyMask();
    }

    // True unless the plain play mode runs without any overlay.
    private boolean isPlayPaused() {
        if (!dialogOpen && !commandsOpen && !fading && mode == 5) {
            return false;
        }
        return true;
    }

    private void tickScene(int k) {
        if (this.isPlayPaused()) {
            return;
        }
        ItemModel model = this.world;
        // A positive phase hands the frame to mode 6, which runs advanceSlot until phase is back
        // to 0.
        if (this.phase > 0) {
            this.enterMode(6);
            return;
        }
        if (this.isBusy()) {
            this.tickState(k);
        }
        // Not consulted while a message is fading or once the model is done. When dispatchPending
        // starts an event, the rest of this frame's update is skipped.
        if (!this.fading && !model.isDone() && dispatchPending()) {
            return;
        }
        this.advanceScene(k);
        this.score = k;
        // In auto play the state advances four times as fast: a delta of 16 is broadcast as 64.
        this.broadcastState(model.autoPlay ? k << 2 : k);
        this.updateSelection(k);
        this.scrollView(k);
        this.updateCounters(k);
        // These updates, the music index and the queue advance only when nothing is busy and no
        // fade is running.
        if (!this.isBusy() && !super.screen.isFading()) {
            this.advanceTime(k);
            // bandIndex picks the NPC update: 2 runs ambushes, 0 houses, any other value spawns.
            if (this.bandIndex == 2) {
                this.updateAmbush(k);
            } else if (this.bandIndex == 0) {
                this.updateNpcHouses(k);
            } else {
                this.updateNpcSpawns(k);
            }
            if (this.activeSpeeds != null) {
                this.updateMusicIndex(k, this.slotCount4, this.activeSpeeds);
            }
            this.advanceQueue();
        }
    }

    private boolean dispatchPending() {
        // Checks run in priority order and at most one event starts per call. The tutorial and
        // aiming flags are cleared before acting, so each fires once. hintsVisible is cleared even
        // when there is no pending index to open.
        ItemModel model = this.world;
        if (this.showTutorial) {
            this.showTutorial = false;
            this.enterMode(18);
            this.changeMenuState(3);
            return true;
        }
        if (this.focusTown != -1) {
            this.enterMode(15);
            return true;
        }
        if (model.hasPendingAction()) {
            this.startAnimation(8, -1, -1);
            return true;
        }
        if (this.isAiming) {
            this.isAiming = false;
            super.screen.prepareNotice();
            this.beginCommandDefault(786, 747);
            return true;
        }
        if (model.hasAlert()) {
            this.beginCommandDefault(787, 788);
            return true;
        }
        int pendingCommand;
        if ((pendingCommand = model.nextPendingCommand()) != -1) {
            this.beginCommandDefault(pendingCommand, 771);
            return true;
        }
        if (this.hintsVisible) {
            this.hintsVisible = false;
            if (model.pendingIndex != -1) {
                this.openPending();
                return true;
            }
        }
        return false;
    }

    private void tickAnimations(int delta) {
        this.bannerSprites.advance(delta);
        int turn = this.world.turn;
        this.displayScale = MenuScreen2.addTurn(this.displayScale, turn, delta, 9);
        // Button and overlay sprites freeze whenever play is paused, while the banner keeps
        // moving.
        if (!this.isPlayPaused()) {
            this.buttonSpritesB.advance(delta);
            this.buttonSpritesA.advance(delta);
            this.overlaySprite.advance(delta);
        }
        // Panels animate only in play mode with no commands or dialog open. A finished panel
        // restarts sequence 596 if it last showed 597 or its slot value is not -1; otherwise it
        // stays stopped.
        if (mode == 5 && !commandsOpen && !dialogOpen) {
            ItemModel model = this.world;
            for (int index = 0; index < this.panels.length; index++) {
                int value = model.getSlotValue(index);
                Animator panel;
                (panel = this.panels[index]).advance(delta);
                if (!panel.isPlaying()) {
                    if (panel.index == 597 || value != -1) {
                        panel.setSequence(596, 20);
                    }
                }
            }
        }
    }

	private void drawHeaderBar(Graphics graphics) {
        AppEngine engine = super.screen;
        ItemModel model = this.world;
        int[] offsets = this.menuBuffer;
        int x1 = areaX + viewWidth;
        int y1 = this.barTop;
        if (mode == 7) {
            int w1 = Skin.frameWidth(603, 0);
            int h1 = Skin.frameHeight(603, 0);
            drawSlotsAt(graphics, 3, ((Displayable) engine).getWidth() - (w1 + 9), h1 + 3 - 1, 114);
        } else {
            int w1 = Skin.frameWidth(4, 0);
            int w2 = Skin.frameWidth(5, 0);
            int px = areaX + 5 + (w2 >> 1);
            int py = y1 + 3 + (w2 >> 1);
            int cx = px;
            int count = queueSize;
            int[] kinds = queueKinds;
            Entity2[] items = equippedSlot;
            // kinds and equippedSlot must hold at least queueSize entries. The first entry uses
            // frame 4 and its width; later ones use frame 5, each placed 2 pixels after the last.
            for (int index = 0; index < count; index++) {
                int kind = kinds[index];
                Entity2 item = items[index];
                int frame1 = 5;
                int step = w2;
                if (index == 0) {
                    frame1 = 4;
                    step = w1;
                }
                // A null item shows icon 195 and kind 106 always shows icon 3. An item flagged
                // 0x4000 shows icon 6 instead of its own unless the mode is auto play.
                int icon = 195;
                if (kind == 106) {
                    icon = 3;
                } else if (item != null) {
                    if (!item.hasFlag(0x4000) || this.isModeAutoPlay()) {
                        icon = deck.getIcon(item.kind);
                    } else {
                        icon = 6;
                    }
                }
                Skin.drawFrame(graphics, frame1, 0, cx, py);
                Skin.drawFrame(graphics, icon, 0, cx, py);
                cx += step + 2;
            }
        }
        int stat = model.getCount();
        Icon headIcon = engine.beginString();
        engine.setNumber(stat);
        Skin.drawFrame(graphics, 603, 0, x1, y1);
        Skin.getPoint(offsets, 603, 0, 0);
        int textX = x1 + offsets[0];
        int textY = y1 + offsets[1];
        Skin.getPoint(offsets, 603, 0, 1);
        int labelX = x1 + offsets[0];
        int labelY = y1 + offsets[1];
        engine.drawTextLine(headIcon, 2, textX + 1, textY + 1, 24);
        engine.drawTextLine(ItemModel.LABELS[model.getLabelIndex()], 2, labelX + 1, labelY + 1, 20);
        int frameX;
        int frameY;
        // The banner sequence follows the play state: paused, auto play or manual. The same choice
        // picks which anchor of frame 603 places it.
        if (this.isPlayPaused()) {
            frameX = 2;
            frameY = 680;
        } else if (model.autoPlay) {
            frameX = 4;
            frameY = 678;
        } else {
            frameX = 3;
            frameY = 679;
        }
        bannerSprites.setSequence(frameY, 4);
        Skin.getPoint(offsets, 603, 0, frameX);
        Skin.drawSprite(graphics, bannerSprites, x1 + offsets[0], y1 + offsets[1]);
    }

    private void drawLowerPanel(Graphics graphics) {
        if (cameraFixed) {
            drawCameraOverlay(graphics);
        }
        AppEngine engine = super.screen;
        ItemModel model = this.world;
        int[] offsets = this.menuBuffer;
        int stat = engine.getHalfWidth();
        int y1 = ((Displayable) engine).getHeight() - 34;
        // The world is drawn only outside modes 7 and 16, with no focus index and no fixed camera.
        // The camera overlay goes first, beneath the panel frame.
        if (mode != 16 && mode != 7 && getFocusIndex() == -1 && !cameraFixed) {
            drawWorld(graphics);
        }
        Skin.drawFrame(graphics, 595, 0, stat, y1);
        if (this.colorIndex != -1) {
            this.drawIcons(graphics);
        }
        Skin.getRect(offsets, 595, 0, 0);
        int x1 = stat + offsets[0];
        int y2 = y1 + offsets[1];
        // Reads the first four panels, so panels needs at least four entries. They sit 16 pixels
        // apart and are drawn only while playing.
        for (int index = 0; index < 4; index++) {
            int x2 = x1 + index * 16;
            Animator panel;
            if ((panel = this.panels[index]).isPlaying()) {
                Skin.drawSprite(graphics, panel, x2, y2);
            }
        }
        Skin.getRect(offsets, 595, 0, 1);
        // The two loops share i5, so icons stack right to left, 16 pixels apart, until the next
        // would reach i3. Values below 2293760 (35 << 16) take the rightmost places first, values
        // above 4259840 (65 << 16) fill what is left, and values from 2293760 to 4259840 draw
        // nothing.
        int i3 = stat + offsets[0] - 8;
        int i4 = y1 + offsets[1] + (offsets[3] >> 1);
        int i5 = i3 + offsets[2];
        int count = model.count;
        for (int index = 0; index < count && i5 > i3; index++) {
            if (model.getValue(index) < 2293760) {
                Skin.drawFrame(graphics, model.getLeftIcon(index), 0, i5, i4);
                i5 -= 16;
            }
        }
        for (int index = 0; index < count && i5 > i3; index++) {
            if (model.getValue(index) > 4259840) {
                Skin.drawFrame(graphics, model.getRightIcon(index), 0, i5, i4);
                i5 -= 16;
            }
        }
    }

    private void drawTimerBar(Graphics graphics) {
        Displayable screen;
        int cx = (screen = super.screen).getWidth() >> 1;
        int by = screen.getHeight() - 34;
        Skin.drawFrame(graphics, 594, 0, cx, by);
        int flip = this.meterValue < 0 ? 1 : 0;
        // The arithmetic shift keeps the sign and Math.abs then drops it. Example: meterValue = 50
        // << 16 with a 592 frame 80 pixels wide gives w = 80 * 50 / 100 = 40, drawn from cx to cx
        // + 40. meterValue = -(50 << 16) gives the same width from cx - 40, using frame 593.
        int abs = Math.abs(this.meterValue >> 16);
        int c;
        int w = (c = Skin.frameWidth(592, 0)) * abs / 100;
        int x = cx + (flip != 0 ? -w : 0);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip narrows the full fill frame to w pixels. The saved clip is put back afterwards
        // so later drawing is not cut.
        graphics.setClip(x, clipY, w, clipHeight);
        Skin.drawFrame(graphics, flip != 0 ? 593 : 592, 0, cx, by);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawBarFrame(graphics, cx, by);
    }

    public final void beginCommandDefault(int x, int y) {
        this.beginCommandMode(x, y, 0);
    }

    public final void beginCommandMode(int x, int y, int flag) {
        this.closeCamera();
        // cooldown tells handleFinish what follows the message. 0 returns to play and 1 confirms.
        // 2 cancels a board command 159 and returns to play. 3 and 4 start animations 6 and 7.
        this.cooldown = flag;
        this.selectRow(x, y);
        this.enterMode(9);
    }

    private void handleFinish(int keys, int pressed) {
        if (this.handleInput(keys, pressed, 4128, 12)) {
            switch (this.cooldown) {
                case 0: {
                    this.enterMode(5);
                    break;
                }
                case 1: {
                    this.beginConfirm();
                    break;
                }
                case 2: {
                    // Cancels only while the board still runs command 159; play resumes either
                    // way.
                    if (this.board.command == 159) {
                        this.board.cancel();
                    }
                    this.enterMode(5);
                    break;
                }
                case 3: {
                    this.startAnimation(6, -1, -1);
                    break;
                }
                case 4: {
                    this.startAnimation(7, -1, -1);
                }
            }
        }
    }

}
