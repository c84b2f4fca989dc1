package unnamed.appengine;
import unnamed.Codes;

import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemPainter
  extends MenuScreen2
  implements Runnable
{
  /**
   * Scratch array shared by every helper that returns points, bounds, positions or stats
   * (getPoint, fillPosition, getStats, collectItems, getFrameBounds). Each call overwrites it, so
   * a caller copies the values out before making the next such call.
   */
  private int[] menuBuffer = new int[10];
  /**
   * Screen mode, written only by enterMode. paint, handleKeys, update, applyKeyMask and the
   * pointer callbacks all switch on it: 1 loads, 5 is free play, 7 buying and placing, 8 the info
   * tabs, 16 the minigames, 19 the full-screen scenes.
   */
  private int mode;
  /**
   * Milliseconds since the last enterMode, grown by update. setPhase, setState(6) and minigame
   * states 5 and 9 also zero it, and their timeouts count from there.
   */
  private int phaseTime;
  /**
   * Mode that enterWait queues for after a fade; handleKeys enters it once the engine reports
   * fadeDone. 0 means nothing is queued.
   */
  private int pendingMode;
  /**
   * Kind and code handed to requestScene when mode 2 is entered; pressAndEnter, setTargetAndWait
   * and setTargetAndEnter set them first.
   */
  private int exitKind;
  private int exitCode;
  /**
   * Mode entered at the last loader step. start stores its code here, and the codes 99 and 96 are
   * first read and turned into 5 by confirmAction and handleSelectCommand.
   */
  private int startMode;
  /**
   * 0 is standard, 1 manual and 2 auto play; set only in start from the entry code.
   */
  private byte phase;
  /**
   * Set by every enterMode and cleared only for modes 5 and 7, so the command menu (blocked) and
   * the actions menu (commandsOpen) count as open only in those two modes.
   */
  private boolean paused;
  /**
   * Height of the two HUD frames, 595 and 594, stacked at the screen bottom; panels drawn above
   * the HUD subtract it.
   */
  private int bottomMargin;
  /**
   * View rectangle in pixels: areaX and barTop are its top-left corner, viewWidth its width and
   * animTick its height.
   */
  private int areaX;
  private int barTop;
  private int viewWidth;
  private int animTick;
  /**
   * Rows a command list shows at once. It is written into entry 4 of every list header, and
   * openCommandMenu pages any list longer than this.
   */
  private short defaultCommand;
  /**
   * Loader step for runStateMachine, 0 to 5; enterMode(1) resets it.
   */
  private int step;
  private Thread thread;
  /**
   * Loader handshake: 0 asks run for another step, 1 means a step has run and nothing new was
   * asked, and 2 ends the thread.
   */
  private int threadRunning;
  /**
   * Recolour slot and actor id whose images advanceSlot is loading; pendingActorId becomes -1 once
   * a slot finishes.
   */
  private int pendingSlot;
  private int pendingActorId;
  /**
   * Colour tables filled by copyActorColors and passed with every image load for the actor being
   * recoloured.
   */
  private int[] sourceColors = new int[32];
  private int[] targetColors = new int[32];
  /**
   * Actors with a reserved recolour slot whose images are not loaded yet; a positive count sends
   * play into mode 6.
   */
  private byte pendingCount;
  /**
   * Actor id held by each of the four recolour slots, -1 when free; auto play never creates or
   * uses it.
   */
  private byte[] slotActors;
  /**
   * Set once playCueOnce has played its cue; start clears it.
   */
  private boolean hasTarget;
  /**
   * True while the text page opened by handleSoftKey is up; handlePress takes the keys until
   * endCommand clears it.
   */
  private boolean fading;
  /**
   * Last frame delta seen by tickScene; start sets it back to 0.
   */
  public int inputFlags;
  private Animator cursorAnim;
  private Animator selectAnim;
  private Animator focusAnim;
  /**
   * Coin count as drawn: tickAnimations moves it toward world.coins each frame, while start and
   * buildHud set it equal at once.
   */
  private int displayScale;
  /**
   * Follow-up that handleFinish runs after a mode-9 message, set by beginCommandMode.
   */
  private int cooldown;
  /**
   * Transition state for tickState: 0 idle, 1 closing, 2 holding, 3 opening. isBusy is true for
   * any non-zero value.
   */
  private int gameState;
  /**
   * Leader command captured by startRound; updateStage and endStage switch on it.
   */
  private int currentStage;
  /**
   * Transition clock in ms: 0 to 1000 while the bars close, 1000 to 1500 while they hold, and back
   * down to 0 while they open.
   */
  private int cooldownTick;
  /**
   * Text ids of the notice line, -1 when none: colorIndex is the first part and bodyStyle an
   * optional second part.
   */
  private short colorIndex;
  private short bodyStyle;
  /**
   * Notice timing: iconElapsed counts ms since it started, frameTimer is its scroll offset in
   * 16.16, and footerY is the offset at which it ends.
   */
  private int iconElapsed;
  private int frameTimer;
  private int footerY;
  /**
   * Object the cursor points at or glides to; null while the cursor moves freely.
   */
  private Entity2 currentTarget;
  /**
   * Cursor position in lot pixels, 16.16 fixed point.
   */
  private int camX;
  private int camY;
  /**
   * Where the cursor is heading, in 16.16; equal to camX and camY when the cursor is at rest.
   */
  private int targetX;
  private int targetY;
  /**
   * True once the cursor sits on its target; settleTime counts the ms since then.
   */
  private boolean cursorArrived;
  private int settleTime;
  private Animator markerAnim;
  /**
   * Ms to wait before free cursor movement may resume after a jump to a target; both target
   * searches set it to 200.
   */
  private int cursorStep;
  /**
   * accepts() mask a cursor target must match: 1 in play, 2 and 4 in the placing states.
   */
  private int lastSelected;
  /**
   * True while the cursor glides toward a chosen target; it clears once the cursor arrives.
   */
  private boolean confirmed;
  /**
   * Direction keys held this frame, from setInputFlags; animating is the fourth direction, the one
   * that subtracts from y.
   */
  private boolean leftHeld;
  private boolean rightHeld;
  private boolean downHeld;
  private boolean animating;
  /**
   * View goal in 16.16 from computeScrollTarget: barFill for x and attackTimer for y.
   */
  private int barFill;
  private int attackTimer;
  /**
   * Scroll speed per ms in 16.16, barStep for x and reelOffset for y. blinkTimer and cursorY hold
   * the previous frame's values so that scrollView can detect a reversal.
   */
  private int barStep;
  private int reelOffset;
  private int blinkTimer;
  private int cursorY;
  /**
   * True when the last scrollView or snapScroll left the view on its goal on both axes;
   * transitions and pans wait for it.
   */
  private boolean isAnimating;
  /**
   * Object the view follows, set through setFocus; canAdvance keeps the cursor moving with the
   * view for a while after the focus is cleared.
   */
  public Entity2 focusedObject;
  private boolean canAdvance;
  /**
   * Cached arrays of all objects and of actors only, rebuilt from actorStack when painting or
   * redrawHud is set.
   */
  private Entity2[] objectsCache;
  private Actor[] cellList;
  /**
   * The kind 0 actor that createObject builds; commands, the action queue and most transitions act
   * on it.
   */
  public Actor board;
  /**
   * The actor that has grabbed the player, or null.
   */
  public Entity heldActor;
  /**
   * Every live object on the lot in creation order; addActor and removeItem are its only writers.
   */
  private Stack actorStack;
  /**
   * Dirty flags: painting means the object array must be rebuilt from actorStack, redrawHud the
   * actor array.
   */
  private boolean painting;
  private boolean redrawHud;
  /**
   * True while an object's command menu is open; inSubMenu marks a nested list and savedCursor the
   * parent row to restore.
   */
  private boolean blocked;
  private boolean inSubMenu;
  private short savedCursor;
  /**
   * Command menu lists in the engine's list format: commandList holds the shown text ids after a
   * header in entries 0 to 4, commandIds the id each row runs, and commandBackup the ids before
   * paging.
   */
  private short[] commandList;
  private short[] commandIds;
  private short[] commandBackup;
  /**
   * Object whose command menu is open.
   */
  public Entity2 activeItem;
  /**
   * Game menu overlay: keyScriptB holds its list and comboCount the page shown (0 the list, 1 to 4
   * prompts, 5 the cheats).
   */
  private boolean dialogOpen;
  private short[] keyScriptB;
  private int comboCount;
  /**
   * Actions menu overlay built by fillInputMask into buildCommands; buildOpen records that an info
   * tab was opened straight from play keys.
   */
  private boolean commandsOpen;
  private boolean buildOpen;
  private short[] buildCommands;
  /**
   * Object browser overlay; eventQueue lists the kinds present on the lot and the cursor jumps
   * between objects of those kinds.
   */
  private boolean cameraFixed;
  private short[] eventQueue;
  /**
   * Sub-state of mode 7, set by setState; the key, tick and paint handlers of mode 7 switch on it.
   */
  private int lastState;
  /**
   * Object kind picked in the buy list, or the kind of the object being moved.
   */
  private int eventTimer;
  /**
   * Object lifted in move state 11; it stays hidden until it is put down or restored.
   */
  private Entity2 activeDeal;
  /**
   * Open info tab: 0 to 6 for the tabs that cycle, 9 and 10 for detail pages, -1 before any tab
   * has been opened.
   */
  private int currentMode;
  /**
   * Character whose images refreshSelection last loaded into recolour slot 1.
   */
  private int lastUnitIndex;
  /**
   * Selected row of the character list (tab 0), kept while its detail page 9 is open.
   */
  private int bonusLevel;
  /**
   * Widths of the widest label in three lists, measured on first paint and 0 until then; resetMenu
   * clears all three.
   */
  private int nameColumnWidth;
  private int iconColumnWidth;
  private int ambushCounter;
  /**
   * List id chosen for detail page 10; retreatCount is the tab 6 row to restore when that page
   * closes.
   */
  private int lastSeenNpc;
  private int retreatCount;
  /**
   * Item and level chosen for the slot screens (modes 10 and 12); an item of -1 means none.
   */
  private int attackCount;
  private int defendCount;
  /**
   * First id from the model, shown by the mode-11 report.
   */
  private int lastPage;
  /**
   * Set once the slot-0 clear in mode 13 has happened.
   */
  private boolean isExiting;
  /**
   * Set by markReady and consumed by dispatchPending.
   */
  private boolean isAiming;
  /**
   * Set by showHints; dispatchPending clears it and opens the confirm screen when the model has a
   * pending index.
   */
  private boolean hintsVisible;
  /**
   * One animation per queue entry, drawn on the HUD frame 16 px apart.
   */
  private Animator[] panels;
  /**
   * Mode-15 notice data: the item type (focusTown, -1 for none), a count, a maximum and the two
   * text ids passed to selectRow on entry.
   */
  private int focusTown;
  private int focusHouse;
  private int focusFloor;
  private int focusAction;
  /**
   * Round clock in ms for the NPC updater that phase selects; each updater resets it when its
   * interval passes.
   */
  private int elapsedMs;
  /**
   * Ms since the last ambient sound was queued.
   */
  private int hitCountE;
  /**
   * Ambient track list and its interval, picked at loader step 4; a null list means no ambient
   * sounds.
   */
  private short[] ambientTracks;
  private int ambientInterval;
  /**
   * Ms without a player command, reset by resetTimer; isExpired is true once it passes 20000.
   */
  private int activeSpeed;
  /**
   * Ambient track lists; the short one is used on lot 39.
   */
  private static final short[] AMBIENT_FULL = { 8, 9, 6, 7 };
  private static final short[] AMBIENT_SHORT = { 8, 9 };
  /**
   * Action queue of up to three entries: a kind, a target and two arguments per entry. Entry 0
   * mirrors the command the leader is running.
   */
  private int queueSize;
  private int[] queueKinds;
  private Entity2[] equippedSlot;
  private int[] costTable;
  private int[] queueArgs2;
  /**
   * The save store model, bound in start; it holds the characters, coins and time.
   */
  public ItemModel world;
  /**
   * The engine's stats store, bound in start; it holds the lot grid, the scroll and the object
   * data.
   */
  private Region deck;
  /**
   * Shown value of the bottom meter, moved toward world.elapsed; drawTimerBar draws a negative
   * value leftward with the other frame.
   */
  private int meterValue;
  /**
   * Seconds to pass in one block at the next advanceTime: 30 for entry code 97, 120 after command
   * 6, 20 after a minigame.
   */
  private int pendingSeconds;
  private Animator arrowAnim;
  /**
   * Event menu (mode 18) data: cursorX is the event, cursorPosition the character named in it, and
   * queueX the pick made in state 0.
   */
  private int cursorX;
  private int cursorPosition;
  private int menuState;
  private int queueX;
  /**
   * Set by setPending; dispatchPending opens the event menu in state 3 on the next play frame.
   */
  private boolean showTutorial;
  /**
   * Phase of the full-screen scene in mode 19, 1 to 5.
   */
  private int animPhase;
  /**
   * Scene that startAnimation started; finishAnimation, paintPanel and paintCard switch on it.
   */
  private int sceneType;
  /**
   * Text ids drawn above and below the card in phase 3, -1 for none.
   */
  private int iconA;
  private int iconB;
  /**
   * Character id the scene is about, -1 for none.
   */
  private int selectedIndex;
  /**
   * Ms since the scene started; it drives the wave scroll.
   */
  private int animClock;
  /**
   * Cursor target from before the scene, restored in phase 5.
   */
  private Entity2 savedTarget;
  /**
   * Minigame state for advanceState and the minigame handlers.
   */
  private int modeIndex;
  /**
   * Object the minigame is played on.
   */
  private Entity2 lastUnit;
  /**
   * Minigame kind: 0 the bar game (barLevels), 1 the meter game (meter), 2 the lane game, 3 the
   * net game (netX).
   */
  private int slotCount;
  /**
   * Skill index whose experience a win raises.
   */
  private int level;
  /**
   * Top and bottom of the play band under the minigame header, set by the header painters.
   */
  private int aiPriority;
  private int footerTop;
  /**
   * 24 shared animations and their data (x, y and a third value) used by all the minigames.
   */
  private Animator[] slotIcons;
  private int[][] spriteData;
  /**
   * Minigame progress: elapsed ms in the bar and net games, runners spawned in the lane game;
   * maxThresholds is its limit.
   */
  private int counter;
  private int maxThresholds;
  /**
   * Bar game: number of bars, selected bar, drain per press and fill per ms, all levels in 16.16
   * on a 0 to 100 scale.
   */
  private int wellCount;
  private int selectedBar;
  private int drainAmount;
  private int fillRate;
  /**
   * True levels, drawn levels (which lag behind), and the frame of each bar's icon.
   */
  private int[] barLevels = new int[4];
  private int[] shownLevels = new int[4];
  private byte[] barIcons = new byte[4];
  /**
   * Slot of the fail effect; state 6 waits until it stops playing.
   */
  private int failIcon;
  /**
   * Meter game positions on 0..131072: player marker, moving target and the start and end of the
   * target's current leg.
   */
  private int playerPos;
  private int targetPos;
  private int targetFrom;
  private int targetTo;
  /**
   * Meter game fill in 16.16: 65536 wins and -16384 or below loses.
   */
  private int meter;
  private Animator meterSprite;
  private Animator badgeAnim;
  /**
   * Target speed per ms and the shortest leg the target may take.
   */
  private int catchSpeed;
  private int catchWindow;
  /**
   * Item won in the meter game, 30 to 34.
   */
  private int targetSlot;
  private Animator cursorSprite;
  /**
   * Per-piece x and y steps, in units of half a frame-637 width, indexed by the piece values of a
   * lane pattern.
   */
  private static final byte[] STEP_X = { 2, 2, 2, 0, 0, 2, 2, 1 };
  private static final byte[] STEP_Y = { 0, 1, -1, -2, 2, -1, 1, 0 };
  /**
   * Lane data: the piece bytes of each lane, the exit order, and per-lane geometry (start x, y,
   * end x, y and the turn x).
   */
  private byte[][] lanePatterns;
  private byte[] laneExits;
  private short[][] laneGeometry;
  /**
   * Lane cursor on 0..131072 down the lanes, the lane count, runners still to spawn and ms until
   * the next one.
   */
  private int cursorPos;
  private int laneCount;
  private int runnersLeft;
  private int spawnTimer;
  /**
   * Net game: the net position on 0..524288 per axis, the target in reach or -1, and the wobble
   * amount, speed, clocks and offsets added to the net.
   */
  private Animator netSprite;
  private int netX;
  private int netY;
  private int nearestTarget;
  private int wobbleAmount;
  private int wobbleSpeed;
  private int wobbleTimeX;
  private int wobbleTimeY;
  private int wobbleX;
  private int wobbleY;
  /**
   * Page of the trade dialog (mode 17); only page 0 draws and takes keys.
   */
  private int energyF;
  /**
   * Item kind shown in the trade dialog.
   */
  private int itemId;
  /**
   * Trade quantity: positive buys and negative sells; adjustSelection clamps it.
   */
  private int bestScore;
  /**
   * Cheat menu list and its row labels.
   */
  private short[] fuelCosts;
  private Icon[] effects;
  /**
   * Touch zone bounds, recomputed by drawWorld each paint; simulateDirectionKeys treats a touch
   * inside them as the centre key.
   */
  public int leftBound = 70;
  public int menuRight = 170;
  public int menuTop = 110;
  public int bottomBound = 210;
  /**
   * Edge arrow animations; the Alt set is drawn while a touch holds that direction.
   */
  public Animator iconLeft;
  public Animator iconRight;
  public Animator upArrowSprite;
  public Animator downArrowSprite;
  public Animator leftArrowAltSprite;
  public Animator rightArrowAltSprite;
  public Animator upArrowAltSprite;
  public Animator downArrowAltSprite;
  /**
   * Bits for keys a touch holds: 1 left (key 52), 2 right (54), 4 up (50), 8 down (56), 0x10
   * centre (53).
   */
  public int arrowPhase = 0;

  /**
   * Keeps the engine in the base class; all scene state, including the animators the other methods
   * use, is created by start.
   */
  public ItemPainter(AppEngine screen)
  {
    super(screen);
  }
  
  /**
   * phase is 0 in standard mode, 1 in manual and 2 in auto play; start picks it from the entry
   * code and nothing else here changes it.
   */
  public final boolean isModeStandard()
  {
    if (this.phase == 0) {
      return true;
    }
    return false;
  }
  
  public final boolean isModeAutoPlay()
  {
    if (this.phase == 2) {
      return true;
    }
    return false;
  }
  
  public final boolean isModeManual()
  {
    if (this.phase == 1) {
      return true;
    }
    return false;
  }
  
  /**
   * Opens tab paramInt of the info menus (mode 8), closing any open overlay first, as the actions
   * menu entries 115 to 122 do.
   */
  public final void openMenu(int paramInt)
  {
    clearPending();
    // enterMode resets input and soft keys, and setMode2 then builds the tab and relabels the
    // keys.
    enterMode(8);
    setMode2(paramInt);
  }
  
  // Info tabs that the player's own commands open: the map list (tab 6) and the description page
  // (tab 5).
  public final void openMap()
  {
    openMenu(6);
  }
  
  public final void openJournal()
  {
    openMenu(5);
  }
  
  /**
   * True when the lot has its kind 10 object, which the player walks to with command 153 before
   * stepping onto its entry tiles.
   */
  public final boolean hasAutoEnter()
  {
    return findObjectOfKind(10) != null;
  }
  
  /**
   * A visitor that has walked out through the exit leaves the lot.
   */
  public final void travel(int paramInt)
  {
    Actor localActor = findUnitById(paramInt);
    if (localActor != null) {
      // removeItem also drops the visitor as cursor target and frees its recolour slot.
      removeItem(localActor);
    }
  }
  
  /**
   * Leaves the scene and loads lot paramInt1 at entry paramInt2, as selectItem does for the
   * doors it knows. Lots 39 and 41 are entered in manual mode. Without the fade the scene is left
   * at once.
   */
  public final void loadLevel(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    AppEngine engine = super.screen;
    // setPosition takes the entry and lastScrollPos the lot; the loader later reads lastScrollPos
    // to pick image groups and ambient sounds.
    engine.setPosition(paramInt2);
    engine.lastScrollPos = paramInt1;
    // i is the exit code for requestScene: 100 for lots 39 and 41, the same code that start turns
    // into manual mode, and -1 otherwise.
    int i = -1;
    if ((paramInt1 == 39) || (paramInt1 == 41)) {
      i = 100;
    }
    // With the fade, setTargetAndWait defers mode 2 until handleKeys sees the fade end; without
    // it, enterMode(2) requests the scene at once.
    if (paramBoolean) {
      setTargetAndWait(2, i);
    } else {
      setTargetAndEnter(2, i);
    }
  }
  
  /**
   * Called when the player is grabbed: paramEntity holds the player until the lot is reloaded.
   */
  public final void setCarried(Entity paramEntity)
  {
    this.heldActor = paramEntity;
  }
  
  /**
   * Called by every update while mode is 1. The first call starts the loader thread; later calls
   * put threadRunning back to 0, so run performs one more runStateMachine step each frame.
   */
  private void startLoop(int paramInt)
  {
    super.screen.setEffect(paramInt);
    if (this.thread == null)
    {
      this.thread = new Thread(this);
      this.threadRunning = 0;
      this.thread.start();
      return;
    }
    this.threadRunning = 0;
  }
  
  /**
   * Loader thread loop: each pass sleeps 10 ms, then runs one step if threadRunning is 0, marking
   * it 1 first; otherwise it waits up to a second. It ends once step 5 sets threadRunning to 2.
   */
  public final void run()
  {
    while (this.threadRunning != 2)
    {
      try
      {
        Thread.sleep(10L);
      }
      catch (Exception localException0) {}
      // threadRunning 1 means the last step ran and no update has asked for another, so the thread
      // idles until startLoop resets it.
      if (this.threadRunning != 0) {
        try
        {
          synchronized (this)
          {
            wait(1000L);
            continue;
          }
        }
        catch (InterruptedException localInterruptedException) {
          continue;
        }
      }
      // Marked before the step runs, so a step finished between frames does not run twice.
      this.threadRunning = 1;
      runStateMachine();
    }
  }
  
  // Loads the level one step per call from the loader thread.
  private void runStateMachine()
  {
    AppEngine engine = super.screen;
    switch (this.step)
    {
    // Step 0 only advances, so the first real work starts on the next pass.
    case 0: 
      this.step += 1;
      return;
    case 1: 
    {
      Region localSimWorld = this.deck;
      // spawnLot fills the object stack, which the unit lookups and camera placement below depend
      // on.
      spawnLot();
      localSimWorld.setViewport(this.areaX, this.barTop, this.viewWidth, this.animTick);
      this.painting = true;
      this.redrawHud = true;
      // m stays 1 when the cursor should start on the leader; in manual mode with more than one
      // unit the cursor keeps its previous target instead.
      int m = 1;
      // Auto play runs confirmAction, manual refreshUnits, and standard handleSelectCommand, each
      // reading its mode's entry code.
      if (this.phase == 2) {
        confirmAction();
      }
      else if (this.phase == 1)
      {
        refreshUnits();
        if (getUnits().length > 1) m = 0;
      }
      else {
        handleSelectCommand();
      }
      if (m != 0)
      {
        Actor localLeader = this.board;
        int j = ((Entity2)localLeader).column;
        int k = localLeader.row;
        // The Region turns the leader's column and row into the cursor position.
        this.targetX = localSimWorld.cameraXFor(j, k);
        this.targetY = localSimWorld.cameraYFor(j, k);
      }
      // The cursor starts on its target and snapScroll puts the view there without panning.
      this.camX = this.targetX;
      this.camY = this.targetY;
      snapScroll();
      buildHud();
      this.step += 1;
      // Step 2 loads the image groups in portions from the start of the table.
      engine.restartImageLoad();
      
      engine.repaint();
      return;
    }
    case 2: 
    {
      // k is the image group mask: 8 in manual mode with bit 0x20000 or 0x40000 added for lots 39
      // and 41, 40 in auto play, and 24 otherwise with one more bit chosen by the id of the lot's
      // kind 10 object.
      int k = 8;
      switch (this.phase) {
      case 1: 
        if (engine.lastScrollPos == 39) {
          k = 8 | 0x20000;
          break;
        }
        if (engine.lastScrollPos == 41) {
          k = 8 | 0x40000;
        }
        break;
      case 2: 
        k = 40; break;
      default: 
        k = 24;
        Entity2 localEntity;
        if ((localEntity = findObjectOfKind(10)) != null)
        {
          if (localEntity.id == 46) k = 0x18 | 0x8000000;
          if (localEntity.id == 48) k |= 0x10000000;
          if (localEntity.id == 50) k |= 0x20000000;
          if (localEntity.id == 52) k |= 0x40000000;
        }
        break;
      }
      // The step advances only when loadImagesStep returns true; otherwise the next pass calls it
      // again with the same mask.
      if (engine.loadImagesStep(k)) {
        this.step += 1;
        return;
      }
      break;
    }
    case 3: 
    {
      Resources localResources = engine.resources;
      Region localSimWorld = this.deck;
      // In auto play, images 38 and 35 are recoloured from team 0's colours to each of teams 1 to
      // 4, one recolour slot per team, and then the player's extra group loads through
      // flushPending.
      if (isModeAutoPlay())
      {
        int[] arrayOfInt1 = localSimWorld.getTeamColors(0);
        int i = 0;
        int[] arrayOfInt2 = localSimWorld.getTeamColors(1);
        Skin.loadImage(localResources, 38, arrayOfInt1, arrayOfInt2, 0);
        Skin.loadImage(localResources, 35, arrayOfInt1, arrayOfInt2, 0);
        int[] arrayOfInt3 = localSimWorld.getTeamColors(2);
        Skin.loadImage(localResources, 38, arrayOfInt1, arrayOfInt3, 1);
        Skin.loadImage(localResources, 35, arrayOfInt1, arrayOfInt3, 1);
        int[] arrayOfInt4 = localSimWorld.getTeamColors(3);
        Skin.loadImage(localResources, 38, arrayOfInt1, arrayOfInt4, 2);
        Skin.loadImage(localResources, 35, arrayOfInt1, arrayOfInt4, 2);
        int[] arrayOfInt5 = localSimWorld.getTeamColors(4);
        Skin.loadImage(localResources, 38, arrayOfInt1, arrayOfInt5, 3);
        Skin.loadImage(localResources, 35, arrayOfInt1, arrayOfInt5, 3);
        flushPending();
        this.step += 1;
        return;
      }
      // Outside auto play the queued actors' images all load within this step: advanceSlot repeats
      // until pendingCount reaches 0.
      tryStartPending();
      while (this.pendingCount > 0) {
        advanceSlot();
      }
      this.step += 1;
      return;
    }
    case 4: 
    {
      // Picks the ambient list and its interval in ms: the full list every 3000 in auto play, the
      // short list every 8000 on lot 39, the full list every 10000 on any other lot, and none when
      // lastScrollPos is -1.
      short[] arrayOfShort = null;
      int m = 0;
      if (isModeAutoPlay()) {
        arrayOfShort = AMBIENT_FULL;
        m = 3000;
      }
      else if (engine.lastScrollPos == 39) {
        arrayOfShort = AMBIENT_SHORT;
        m = 8000;
      }
      else if (engine.lastScrollPos != -1) {
        arrayOfShort = AMBIENT_FULL;
        m = 10000;
      }
      this.ambientTracks = arrayOfShort;
      this.ambientInterval = m;
      this.step += 1;
      return;
    }
    case 5: 
      // Enters the mode start chose, then asks for text page 1 in auto play or page 0 otherwise;
      // handleSoftKey shows each code's page once at most.
      enterMode(this.startMode);
      if (isModeAutoPlay()) {
        handleSoftKey((byte)1);
      } else
        handleSoftKey((byte)0);
      // The thread exits its loop after this step.
      this.threadRunning = 2;
      
      // The fade starts with setFadeOut, the same call handleKeys makes after entering a queued
      // mode.
      engine.fadeSpeed = 197379;
      engine.setFadeOut();
      break;
    default: 
      break;
    }
  }
  
  /**
   * Clears the pending slot state and frees all four recolour slots; auto play has no slots, so
   * its array is left alone.
   */
  private void resetSlots2()
  {
    this.pendingSlot = 0;
    this.pendingActorId = 0;
    this.pendingCount = 0;
    if (!isModeAutoPlay())
    {
      if (this.slotActors == null)
      {
        this.slotActors = new byte[4];
      }
      AppEngine.fillBytes(this.slotActors, -1);
    }
  }
  
  /**
   * Reserves the first free recolour slot for a new actor and counts it as pending, so mode 6 or
   * the loader loads its images. A free slot must exist; the NPC spawners check freeSlotIndex
   * before spawning.
   */
  private void queueSlot(Actor paramBoid)
  {
    if (!isModeAutoPlay())
    {
      this.pendingCount += 1;
      int j = freeSlotIndex();
      this.slotActors[j] = ((byte)paramBoid.id);
    }
  }
  
  private void tryStartPending() {
    // Takes the first slot in order whose actor still has frame -1, meaning its images are not
    // loaded.
    for (int i = 0; i < 4; i++) {
      byte b1;
      Actor localBoid;
      // A slot counts as pending only while its actor has no slot of its own (frame == -1). If no
      // slot qualifies, the pending fields keep their old values.
      if ((b1 = this.slotActors[i]) != -1 && (localBoid = findUnitById(b1)).frame == -1)
      {
        this.pendingSlot = i;
        this.pendingActorId = b1;
        
        // The colour tables filled here are passed with every portion of this slot's images in
        // advanceSlot.
        this.deck.copyActorColors(b1, this.sourceColors, this.targetColors);
        // advanceSlot loads this slot's images in portions from the start of the table.
        super.screen.restartImageLoad();
        
        super.screen.repaint();
        return;
      }
    }
  }
  
  /**
   * First free recolour slot, or -1 when all four are taken, as the spawners test.
   */
  private int freeSlotIndex() {
    return AppEngine.indexOfByte(-1, this.slotActors);
  }
  
  /**
   * Loads one portion of the pending actor's images per call, group 512 or 256 by the actor's
   * attribute 0. When loadImagesStep reports the group done, the slot icon is recoloured too, the
   * actor's frame becomes the slot index, and the next pending slot starts.
   */
  private void advanceSlot() {
    AppEngine engine = super.screen;
    ItemModel localEntity = this.world;
    int j = this.pendingSlot;
    int k = this.pendingActorId;
    
    int m = localEntity.getAttribute(k, 0) == 0 ? 512 : 256;
    // Collects garbage before each portion, since image loading allocates.
    AppEngine.gc();
    if (engine.loadImagesStep(m, this.sourceColors, this.targetColors, j))
    {
      int n = slotIconFor(k);
      Skin.loadImage(engine.resources, n, this.sourceColors, this.targetColors, j);
      
      Actor localBoid = findUnitById(k);
      // A frame other than -1 marks the actor as loaded for tryStartPending and tells the painters
      // which recolour slot to use.
      localBoid.frame = j;
      
      this.pendingActorId = -1;
      this.pendingSlot = (j + 1);
      this.pendingCount -= 1;
      
      // The player (actor 0) also gets its extra group through flushPending.
      if (k == 0) {
        flushPending();
      }
      if (this.pendingCount > 0) {
        tryStartPending();
      }
    }
  }
  
  /**
   * Loads the player's extra image group, 4096 or 8192 by attribute 0, recoloured with actor 0's
   * colours into slot 0.
   */
  private void flushPending() {
    this.deck.copyActorColors(0, this.sourceColors, this.targetColors);
    int j = this.world.getAttribute(0, 0) == 0 ? 4096 : 8192;
    super.screen.loadImages(j, this.sourceColors, this.targetColors, 0);
  }
  
  /**
   * Icon image for an actor: attribute 0 picks one of two sets and attribute 2 one of four images
   * in it. Attribute 0 of 0 gives 78 to 81, any other value 70 to 73; an attribute 2 other than 0,
   * 1 or 2 takes the last image.
   */
  private int slotIconFor(int paramInt)
  {
    ItemModel localEntity = this.world;
    int j = localEntity.getAttribute(paramInt, 2);
    int k;
    if (localEntity.getAttribute(paramInt, 0) == 0)
    {
      if (j == 0) {
        k = 78;
      } else {
        if (j == 1) {
          k = 79;
        } else {
          if (j == 2) {
            k = 80;
          } else
            k = 81;
        }
      }
    } else { if (j == 0) {
        k = 70;
      } else {
        if (j == 1) {
          k = 71;
        } else {
          if (j == 2) {
            k = 72;
          } else
            k = 73;
        }
      }
    }
    return k;
  }
  
  /**
   * Resets every scene field for a new lot and enters mode 1, whose updates drive the loader.
   * paramInt is the entry code: 99 auto play, 98 auto play entered as mode 5, 100 manual entered
   * as mode 5, 97 mode 5 with 30 s to pass, -1 mode 5; any other value is kept as the mode to
   * enter once loaded.
   */
  public final void start(int paramInt)
  {
    AppEngine engine = super.screen;
    ItemModel localEntity = engine.saveStore;
    
    AppEngine.log("SceneGame.starting");
    // The save store starts a new session before it becomes world below.
    localEntity.resetSession();
    // The lot has no music of its own: the menu's stops, so the lot's sounds are not dropped.
    engine.setScreen(-1);
    
    // Base class key animators, made once and kept across scenes.
    if (this.keyLeft == null) {
      this.keyLeft = new Animator();
      this.keyRight = new Animator();
    }
    if (this.iconLeft == null)
    {
      this.iconLeft = new Animator();
      this.iconRight = new Animator();
      this.upArrowSprite = new Animator();
      this.downArrowSprite = new Animator();
      this.leftArrowAltSprite = new Animator();
      this.rightArrowAltSprite = new Animator();
      this.upArrowAltSprite = new Animator();
      this.downArrowAltSprite = new Animator();
    }
    this.iconLeft.setSequence(565, 20);
    this.iconRight.setSequence(567, 20);
    this.upArrowSprite.setSequence(569, 20);
    this.downArrowSprite.setSequence(561, 20);
    this.leftArrowAltSprite.setSequence(566, 20);
    this.rightArrowAltSprite.setSequence(568, 20);
    this.upArrowAltSprite.setSequence(570, 20);
    this.downArrowAltSprite.setSequence(562, 20);
    
    this.mode = 0;
    this.phaseTime = 0;
    this.pendingMode = 0;
    this.exitKind = 0;
    this.exitCode = -1;
    this.paused = false;
    // The HUD height that the view and info panels leave free at the bottom.
    this.bottomMargin = Skin.frameHeight(595, 0) + Skin.frameHeight(594, 0);
    this.areaX = 0;
    this.barTop = 0;
    this.viewWidth = engine.getWidth() - this.areaX;
    // For example, a 320 px high screen with a 40 px HUD gives 320 - 34 - 0 - 40 + 5 = 251.
    // listRows is then (251 - 70) / 42 = 4.
    this.animTick = engine.getHeight() - 34 - this.barTop - this.bottomMargin + 5;
    this.defaultCommand = ((short)((this.animTick - 70) / 42));
    this.thread = null;
    this.threadRunning = 0;
    resetSlots2();
    this.hasTarget = false;
    this.fading = false;
    this.inputFlags = 0;
    // The counters start at the model's values, so nothing counts up on entry.
    this.displayScale = localEntity.coins;
    this.cooldown = 0;
    this.gameState = 0;
    this.colorIndex = -1;
    this.bodyStyle = -1;
    this.currentTarget = null;
    this.lastSelected = 0;
    this.confirmed = false;
    this.leftHeld = false;
    this.rightHeld = false;
    this.downHeld = false;
    this.animating = false;
    this.barFill = 0;
    this.attackTimer = 0;
    this.barStep = 0;
    this.reelOffset = 0;
    this.blinkTimer = 0;
    this.cursorY = 0;
    this.isAnimating = false;
    this.focusedObject = null;
    this.heldActor = null;
    this.canAdvance = false;
    this.objectsCache = null;
    this.cellList = null;
    this.board = null;
    // The stack is reused and emptied, so no object survives from the previous scene.
    if (this.actorStack == null) {
      this.actorStack = new Stack<>();
    }
    this.actorStack.removeAllElements();
    this.painting = true;
    this.redrawHud = true;
    this.blocked = false;
    this.inSubMenu = false;
    this.savedCursor = 0;
    if (this.commandList == null)
    {
      // 55 entries each: the 5 header fields plus up to 50 rows.
      this.commandList = new short[55];
      this.commandIds = new short[55];
      this.commandBackup = new short[55];
    }
    this.activeItem = null;
    this.dialogOpen = false;
    
    // The game menu list is built once: row height, title 66, then entries 67, 60, 61, 70, 72, 74
    // and 76, which handleKeyAction turns into closing the menu, two engine menus and prompt pages
    // 2, 3, 4 and 1.
    if (this.keyScriptB == null)
    {
      short[] arrayOfShort;
      AppEngine.initScrollState(arrayOfShort = new short[15], 66, engine.rowHeight);
      
      AppEngine.appendShort(arrayOfShort, 67);
      AppEngine.appendShort(arrayOfShort, 60);
      AppEngine.appendShort(arrayOfShort, 61);
      AppEngine.appendShort(arrayOfShort, 70);
      AppEngine.appendShort(arrayOfShort, 72);
      AppEngine.appendShort(arrayOfShort, 74);
      AppEngine.appendShort(arrayOfShort, 76);
      
      this.keyScriptB = arrayOfShort;
    }
    this.comboCount = 0;
    this.commandsOpen = false;
    this.buildOpen = false;
    if (this.buildCommands == null) {
      this.buildCommands = new short[20];
    }
    
    this.cameraFixed = false;
    
    if (this.eventQueue == null) {
      this.eventQueue = new short[25];
    }
    this.lastState = 0;
    this.activeDeal = null;
    this.currentMode = -1;
    this.lastUnitIndex = 0;
    this.bonusLevel = 0;
    this.lastSeenNpc = 0;
    this.retreatCount = 0;
    this.attackCount = 0;
    this.defendCount = 0;
    this.lastPage = 0;
    this.isExiting = false;
    this.isAiming = false;
    this.hintsVisible = false;
    this.focusTown = -1;
    this.focusHouse = 0;
    this.focusFloor = 0;
    this.focusAction = 0;
    this.elapsedMs = 0;
    this.hitCountE = 0;
    this.ambientTracks = null;
    this.activeSpeed = 0;
    
    resetQueue();
    // world and deck are bound here, so the loader and every handler read the stores start was
    // given.
    this.world = localEntity;
    this.deck = engine.statsStore;
    this.meterValue = localEntity.elapsed;
    this.pendingSeconds = 0;
    this.showTutorial = false;
    this.animPhase = 0;
    this.savedTarget = null;
    this.modeIndex = 0;
    this.lastUnit = null;
    if (this.barLevels == null) {
      this.barLevels = new int[4];
      this.shownLevels = new int[4];
      this.barIcons = new byte[4];
    }
    this.lanePatterns = null;
    this.laneExits = null;
    this.laneGeometry = null;
    this.energyF = 0;
    // Animators and the 24 minigame slots are made once; their sequences are set again on each
    // start.
    if (this.cursorAnim == null) {
      this.cursorAnim = new Animator();
      this.selectAnim = new Animator();
      this.focusAnim = new Animator();
      this.markerAnim = new Animator();
      this.panels = new Animator[4];
      for (int j = 0; j < 4; j++) {
        this.panels[j] = new Animator();
      }
      this.arrowAnim = new Animator();
      this.slotIcons = new Animator[24];
      this.spriteData = new int[24][3];
      for (int j = 0; j < 24; j++) {
        this.slotIcons[j] = new Animator();
      }
    }
    this.cursorAnim.setSequence(679, 20);
    this.selectAnim.setSequence(644, 20);
    this.focusAnim.setSequence(643, 20);
    this.markerAnim.setSequence(575, 20);
    this.arrowAnim.setSequence(591, 20);
    
    resetMenu();
    this.phase = 0;
    // The entry code picks the phase and the mode entered once loading ends; 97 also queues 30
    // seconds to pass at the first advanceTime.
    if (paramInt == 99) {
      this.phase = 2;
    } else if (paramInt == 98) {
      this.phase = 2;
      paramInt = 5;
    } else if (paramInt == 100) {
      this.phase = 1;
      paramInt = 5;
    } else if (paramInt == 97) {
      this.pendingSeconds = 30;
      paramInt = 5;
    } else if (paramInt == -1) {
      paramInt = 5;
    }
    this.startMode = paramInt;
    // Mode 1 sets step to 0, so the loader begins from the first step.
    enterMode(1);
    AppEngine.log("SceneGame.started");
  }
  
  /**
   * Opens the game menu overlay in play (mode 5) or a minigame (mode 16) when it is not already
   * open.
   */
  public final void refresh()
  {
    if (((this.mode != 5) && (this.mode != 16)) || (this.dialogOpen)) return;
    openDialog();
  }
  
  /**
   * Ends the scene: unloads the scene's image groups from every slot and marks the sound player
   * for release.
   */
  public final void reset()
  {
    AppEngine.log("SceneGame.ending");
    
    
    int j = 2013688824;
    // With header profile 2, bit value 8 is left out of the unload mask.
    if (super.screen.headerId == 2) {
      j &= ~8;
    }
    super.screen.unloadImages(j, -1);
    
    AppEngine.log("SceneGame.end: unloaded images");
    
    SoundPlayer.markPendingRelease();
    AppEngine.log("SceneGame.ended");
  }
  
  /**
   * Draws the current mode. Modes without a case, such as 2 and 4, and mode 6 draw nothing.
   */
  public final void paint(Graphics paramGraphics)
  {
    AppEngine engine = super.screen;
    switch (this.mode) {
    // Free play: the world with its overlays, then the HUD.
    case 5: 
      drawWorld(paramGraphics);
      drawHud(paramGraphics);
      break;
    case 9: 
    // Modes 3 and 9 show their text box over the world and the backdrop.
    case 3: 
      drawWorld(paramGraphics);
      engine.drawBackdrop(paramGraphics);
      paintBody(paramGraphics);
      drawHud(paramGraphics);
      break;
    case 10: 
      drawSelected(paramGraphics);
      break;
    case 7: 
      drawState(paramGraphics);
      break;
    case 12: 
      drawDetails(paramGraphics);
      break;
    case 13: 
      drawFooter(paramGraphics);
      break;
    case 14: 
      drawHeader(paramGraphics);
      break;
    case 15: 
      drawNavigation(paramGraphics);
      break;
    case 16: 
      paintMiniGame(paramGraphics);
      break;
    case 17: 
      paintDialog(paramGraphics);
      break;
    case 18: 
      paintAll(paramGraphics);
      break;
    case 19: 
      paintPhase(paramGraphics);
      break;
    case 11: 
      drawPauseMenu(paramGraphics);
      break;
    case 6: 
      break;
    case 8: 
      paintMode(paramGraphics);
      break;
    case 1: 
      // Mode 1 draws the loader's effect while the lot is being built.
      engine.drawEffect(paramGraphics);
    }
  }
  
  /**
   * HUD over any screen: the default frame, the bottom panels, the meter bar, and the coin count
   * centred on the screen bottom at frame 642's anchor.
   */
  private void drawHud(Graphics paramGraphics)
  {
    AppEngine engine = super.screen;
    engine.drawDefaultFrame(paramGraphics);
    drawLowerPanel(paramGraphics);
    drawTimerBar(paramGraphics);
    
    int[] arrayOfInt = this.menuBuffer;
    int k = engine.getWidth() >> 1;
    int m = engine.getHeight();
    
    Skin.drawFrame(paramGraphics, 642, 0, k, m);
    // getPoint writes frame 642's anchor offset into menuBuffer, which moves the text from the
    // frame's draw point.
    Skin.getPoint(arrayOfInt, 642, 0, 0);
    k += arrayOfInt[0];
    m += arrayOfInt[1];
    
    Icon ec1 = engine.beginString();
    engine.appendSigned(this.displayScale);
    engine.drawTextLine(ec1, 2, k, m, 24);
  }
  
  /**
   * Puts the HUD in step with the loaded lot: the coin and meter counters start at the model's
   * values instead of counting towards them, and the four queue panels start stopped.
   */
  private void buildHud()
  {
    ItemModel localEntity = this.world;
    this.displayScale = localEntity.coins;
    this.meterValue = localEntity.elapsed;
    for (int j = 0; j < 4; j++) {
      this.panels[j].setPlaying(false);
    }
  }
  
  /**
   * Outlines the tile under the cursor, the cell that the select key or a tap acts on. It is
   * skipped where the cursor is (state 6 and animation phase 1).
   */
  private void drawGrid(Graphics paramGraphics)
  {
    if ((this.lastState == 6) || (this.animPhase == 1)) {
      return;
    }
    Region localSimWorld = this.deck;
    // toCol and toRow turn the cursor's 16.16 position into a cell, TILE gives the cell's pixel
    // origin, and scrollX() and scrollY() move it onto the screen.
    int k = (Region.toCol(this.camX) * Region.TILE) + localSimWorld.scrollX();
    int m = (Region.toRow(this.camY) * Region.TILE) + localSimWorld.scrollY();
    Skin.setColor(paramGraphics, 77);
    paramGraphics.drawRect(k, m, Region.TILE - 1, Region.TILE - 1);
  }
  
  /**
   * Paints the lot, then the layers of the overlay in charge: the game menu, the command menu, the
   * text page, and in plain play the cursor and edge arrows. Objects are drawn before actors and
   * actor overlays last, so actors cover other objects.
   */
  private void drawWorld(Graphics paramGraphics)
  {
    Region localSimWorld = this.deck;
    localSimWorld.paint(paramGraphics);

    if (!this.cameraFixed) {
      drawGrid(paramGraphics);
    }
    // The transition bars cover the lot while a stage change runs.
    if (isBusy())
      drawTimerBars(paramGraphics);
    if (this.dialogOpen) {
      drawCursor(paramGraphics);
      drawEntities(paramGraphics);
      drawActors(paramGraphics);
      drawEffects(paramGraphics);
      drawMode(paramGraphics);
      return;
    }
    if ((!this.paused) && (this.blocked)) {
      drawEntities(paramGraphics);
      drawActors(paramGraphics);
      drawEffects(paramGraphics);
      drawCommandMenu(paramGraphics);
      return;
    }
    if (this.fading) {
      drawEntities(paramGraphics);
      drawActors(paramGraphics);
      drawEffects(paramGraphics);
      super.screen.drawBackdrop(paramGraphics);
      paintAlt(paramGraphics);
      return;
    }
    // Outside minigame mode 16 the cursor and four edge arrows are drawn; k and m are the cursor's
    // position in screen pixels.
    if (this.mode != 16) {
      drawCursor(paramGraphics);
      // camera position is 16.16 fixed point
      int k = (this.camX >> 16) - (localSimWorld.scrollX >> 16) + (this.viewWidth >> 1);
      int m = (this.camY >> 16) - (localSimWorld.scrollY >> 16) + (this.animTick >> 1);
      ((Displayable)super.screen).getHeight();
      ((Displayable)super.screen).getWidth();
      ((Displayable)super.screen).getHeight();
      ((Displayable)super.screen).getHeight();
      ((Displayable)super.screen).getWidth();

      // The touch zone bounds follow the current arrow frames each paint, and
      // simulateDirectionKeys reads them on the next touch.
      this.leftBound = (42 + Skin.frameWidth(this.iconLeft.index, this.iconLeft.frame));
      this.menuRight = (((Displayable)super.screen).getWidth() - Skin.frameWidth(this.iconRight.index, this.iconRight.frame) - 28 - 14);
      this.menuTop = (42 + Skin.frameHeight(this.upArrowSprite.index, this.upArrowSprite.frame));
      this.bottomBound = (((Displayable)super.screen).getHeight() - Skin.frameHeight(this.upArrowSprite.index, this.upArrowSprite.frame) - 64 - 28 - 14);

      // The addition binds before the shift, so this compares the cursor with 60 px past the
      // view's left edge, in 16.16.
      if (this.camX > this.areaX + 60 << 16) {
        // Bit 1 of arrowPhase is set while a touch holds the left key, and the alt sprite then
        // shows it pressed.
        if ((this.arrowPhase & 0x1) == 0) {
          Skin.drawAnim(paramGraphics, this.iconLeft, 28, (((Displayable)super.screen).getHeight() - 64) / 2 - Skin.frameHeight(this.iconLeft.index, this.iconLeft.frame) / 2);
        } else {
          Skin.drawAnim(paramGraphics, this.leftArrowAltSprite, 28, (((Displayable)super.screen).getHeight() - 64) / 2 - Skin.frameHeight(this.iconLeft.index, this.iconLeft.frame) / 2);
        }
      }

      // The right arrow uses bit 2, and the vertical arrows below bits 4 and 8.
      if (k <= this.menuRight + 10) {
        if ((this.arrowPhase & 0x2) == 0) {
          Skin.drawAnim(paramGraphics, this.iconRight, ((Displayable)super.screen).getWidth() - Skin.frameWidth(this.iconRight.index, this.iconRight.frame) - 28, (((Displayable)super.screen).getHeight() - 64) / 2 - Skin.frameHeight(this.iconRight.index, this.iconRight.frame) / 2);
        } else {
          Skin.drawAnim(paramGraphics, this.rightArrowAltSprite, ((Displayable)super.screen).getWidth() - Skin.frameWidth(this.iconRight.index, this.iconRight.frame) - 28, (((Displayable)super.screen).getHeight() - 64) / 2 - Skin.frameHeight(this.iconRight.index, this.iconRight.frame) / 2);
        }
      }

      // The vertical arrows are left out while the object browser is open.
      if (!this.cameraFixed) {
        if (m >= this.menuTop - 10) {
          if ((this.arrowPhase & 0x4) == 0) {
            Skin.drawAnim(paramGraphics, this.upArrowSprite, ((Displayable)super.screen).getWidth() / 2 - Skin.frameWidth(this.upArrowSprite.index, this.upArrowSprite.frame) / 2, 28);
          } else {
            Skin.drawAnim(paramGraphics, this.upArrowAltSprite, ((Displayable)super.screen).getWidth() / 2 - Skin.frameWidth(this.upArrowSprite.index, this.upArrowSprite.frame) / 2, 28);
          }
        }

        if (m <= this.bottomBound + 10) {
          if ((this.arrowPhase & 0x8) == 0) {
            Skin.drawAnim(paramGraphics, this.downArrowSprite, ((Displayable)super.screen).getWidth() / 2 - Skin.frameWidth(this.upArrowSprite.index, this.upArrowSprite.frame) / 2, ((Displayable)super.screen).getHeight() - Skin.frameHeight(this.upArrowSprite.index, this.upArrowSprite.frame) - 64 - 28);
          } else {
            Skin.drawAnim(paramGraphics, this.downArrowAltSprite, ((Displayable)super.screen).getWidth() / 2 - Skin.frameWidth(this.upArrowSprite.index, this.upArrowSprite.frame) / 2, ((Displayable)super.screen).getHeight() - Skin.frameHeight(this.upArrowSprite.index, this.upArrowSprite.frame) - 64 - 28);
          }
        }
      }
    }

    drawEntities(paramGraphics);
    drawActors(paramGraphics);
    drawEffects(paramGraphics);
    
    // The actions menu is drawn last, over the objects.
    if ((!this.paused) && (this.commandsOpen))
    {
      drawMenu(paramGraphics);
    }
  }


    /**
     * Wraps the base handleInput so that accepted input also queues a sound. The track depends on
     * which bits the third and fourth arguments include and on the open overlays: 3 in open menus
     * and for one group, 2 for another, 0 for list moves with a selection, 1 otherwise.
     * setLoopCount(1) comes first so the cue plays once.
     */
    public final boolean handleInput(int keys, int pressed, int held, int released) {
        if (super.handleInput(keys, pressed, held, released)) {
            SoundPlayer sound;
            (sound = super.screen.sound).setLoopCount(1);
            if ((held & 4128) != 0) {
                if (dialogOpen || blocked || commandsOpen) {
                    sound.queuedTrack = 3;
                }
            } else if ((pressed & 32027) != 0) {
                sound.queuedTrack = 3;
            } else if ((pressed & 33508) != 0 || (held & 524288) != 0) {
                if (commandsOpen || !blocked || inSubMenu) {
                    sound.queuedTrack = 2;
                }
            } else if ((held & 24836) != 0 && super.selected != -1) {
                sound.queuedTrack = 0;
            } else if ((held & 98384) != 0) {
                sound.queuedTrack = 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Routes keys each frame: first a queued mode entry after a fade, then the open overlay, then
     * the handler for the mode.
     */
    public final void handleKeys(int keys, int pressed) {
        // && binds tighter than ||, so mode 1 always ignores keys, and other modes ignore them
        // while busy unless frameCount is 2.
        if (mode == 1 || isBusy() && gameState != 2) {
            return;
        }
        AppEngine engine;
        // A mode queued by enterWait is entered only once the fade has finished, and the fade is
        // reversed in the same step. stateTimer 0 means nothing is queued. While any fade runs,
        // keys are dropped.
        if ((engine = super.screen).fadeDone && pendingMode != 0) {
            enterMode(pendingMode);
            engine.setFadeOut();
            pendingMode = 0;
        } else if (!engine.isFading()) {
            // Overlays are checked in the same order applyKeyMask uses for its labels, so the keys
            // and the labels always belong to the same overlay.
            if (dialogOpen) {
                handleModeKey(keys, pressed);
            } else if (!paused && blocked) {
                handleCommandKey(keys, pressed);
            } else if (!paused && commandsOpen) {
                handleBuildCommandKey(keys, pressed);
            } else if (fading) {
                handlePress(keys, pressed);
            } else if (cameraFixed) {
                handleUpgradeKey(keys, pressed);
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
                        handleMenuInput(keys, pressed);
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
                    // Mode 6 takes keys and does nothing with them. update returns it to
                    // play once pendingCount reaches 0.
                    case 6: {}
                }
            }
        }
    }

    /**
     * Save prompt (mode 3): the first answer writes save and game data, the second skips it; both
     * fade into mode 2, which requests the scene that pressAndEnter stored.
     */
    private void handleSavePromptKey(int keys, int pressed) {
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

    /**
     * Free-play keys: mask 5 opens the game menu, mask 1024 the actions menu, directions steer the
     * cursor, select acts on the cell, and two more masks open info tabs 4 and 3.
     */
    private void handlePlayKey(int keys, int pressed) {
        if (this.handleInput(keys, pressed, 0, 5)) {
            this.openDialog();
            return;
        }
        if (this.handleInput(keys, pressed, 0, 1024)) {
            this.fillInputMask();
            return;
        }
        // Direction flags are read every frame, so the cursor stops as soon as the keys are
        // released.
        this.updateInputFlags(keys);
        // Select acts on the cell under the cursor (command popup, or a walk there). It does not
        // return, so the build keys below are still tested in the same call.
        if (this.handleInput(keys, pressed, 4128, 16)) {
            this.processPointerAction();
        }
        // buildOpen records that the tab was opened from play, so leaving it through setMode2(8)
        // does not reopen the actions menu.
        if (this.handleInput(keys, pressed, 2048, 0)) {
            this.enterMode(8);
            this.setMode2(4);
            this.buildOpen = true;
            return;
        }
        if (this.handleInput(keys, pressed, 1024, 0)) {
            this.enterMode(8);
            this.setMode2(3);
            this.buildOpen = true;
        }
    }

    /**
     * Frame tick. phaseTime grows in every mode; in mode 1 only the loader runs. Other modes
     * advance the shared animations and scrolls and then run their own tick.
     */
    public final void update(int delta) {
        // previousState counts from the last enterMode. Mode 1 only runs startLoop and skips all
        // animation.
        phaseTime += delta;
        if (mode == 1) {
            startLoop(delta);
            return;
        }
        tickAnimations(delta);
        super.screen.updateScrolls(delta);
        switch (mode) {
            // Mode 6 loads one portion of slot images per frame and returns to play once nothing
            // is pending.
            case 6: {
                advanceSlot();
                if (pendingCount == 0) {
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
                handleRelease(delta);
                break;
            }
            case 17: {
                updateKeys(delta);
                super.screen.updateScrolls(delta);
                break;
            }
            // Play runs the full scene tick only while no overlay is open.
            case 5: {
                tickScene(delta);
                break;
            }
            case 19: {
                tickPhase(delta);
            }
        }
    }

    /**
     * Mode 8 tick: the tab menus press the four arrow keys of the base class, so their press
     * animations run here and fall back to the idle frames once they end.
     */
    private void updateCursor(int delta) {
        this.updateKeys(delta);
        this.updateVerticalKeys(delta);
    }

    /**
     * Switches mode: zeroes phaseTime, marks overlays paused, resets scrolls and held keys, runs
     * the entry work, then relabels the soft keys. Only modes 5 and 7 clear paused, so the command
     * and actions menus work only there.
     */
    private void enterMode(int newMode) {
        // Clears state the engine keeps per screen before the new mode sets its own.
        AppEngine.resetAllSlots();
        AppEngine engine = super.screen;
        this.mode = newMode;
        this.phaseTime = 0;
        this.paused = true;
        engine.resetScrolls();
        this.clearInputFlags();
        switch (newMode) {
            case 5: {
                // Play restricts cursor targets to objects accepting mask 1 and drops a current
                // target that does not.
                this.setTargetMask(1);
                this.paused = false;
                break;
            }
            case 7: {
                this.paused = false;
                break;
            }
            case 2: {
                // stateFrame and queuedState must already be set here. setTargetAndEnter,
                // setTargetAndWait and pressAndEnter set them first.
                engine.requestScene(this.exitKind, this.exitCode);
                break;
            }

            case 3: {
                this.clearPending();
                this.selectRow(84, 69);
                break;
            }

            // Mode 6 starts loading the first pending slot and shows rows 32 and 33 while it
            // loads.
            case 6: {
                this.tryStartPending();
                this.selectRow(32, 33);
                break;
            }
            case 4: {
                // Mode 4 stops the engine thread; it is entered from the game menu's page 4.
                engine.stopThread();
                break;
            }
            case 1: {
                this.step = 0;
                this.blocked = false;
                this.dialogOpen = false;
                break;
            }
            case 15: {
                this.selectRow(this.focusAction, this.focusFloor);
                break;
            }
            // The report reads its figure from the model on entry.
            case 11: {
                this.lastPage = this.world.getFirstId();
                this.selectRow(704, 703);
            }
        }
        this.applyKeyMask();
    }

    /**
     * Queues newMode for after a fade: setFadeIn starts unless the screen is already faded out,
     * and handleKeys enters pendingMode once the fade is done.
     */
    private void enterWait(int newMode) {
        this.pendingMode = newMode;
        if (!super.screen.isFadedOut()) {
            super.screen.setFadeIn();
        }
        this.clearInputFlags();
    }

    private void pressAndEnter(int kind, int code) {
        // When optionD is set, the save prompt (mode 3) comes first. Both of its answers then
        // wait into mode 2, which uses the exit values stored here. Otherwise mode 2 follows a
        // fade without the prompt.
        if (super.screen.optionD) {
            this.exitKind = kind;
            this.exitCode = code;
            this.enterMode(3);
        } else {
            this.setTargetAndWait(kind, code);
        }
    }

    /**
     * Stores the exit for mode 2 and reaches it through a fade.
     */
    private void setTargetAndWait(int kind, int code) {
        this.exitKind = kind;
        this.exitCode = code;
        this.enterWait(2);
    }

    /**
     * Stores the exit and requests the scene at once, without a fade.
     */
    private void setTargetAndEnter(int kind, int code) {
        this.exitKind = kind;
        this.exitCode = code;
        this.enterMode(2);
    }

    // Chooses the soft-key labels for the current mode and open overlays.
    private void applyKeyMask() {
        int right = 0;
        int left = 0;
        // A case that ends with break found skips the final right = 8. Cases that only leave the
        // switch (9, 13 once exiting, 14, and 19 in phase 3) fall through to it and get 8 on the
        // right.
        found: {
            if (dialogOpen) {
                // Game menu pages 1 to 4 are prompts and take the same pair as the save prompt;
                // the list page and the cheat page take 4 and 16.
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
                                // State 10 shows the yes/no pair once the reserve no longer
                                // exceeds the coins; otherwise only the right key.
                                if (this.deck.reserveAmount() <= this.world.coins) {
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
                                // Tab 0 offers its right label only when the model has slots.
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
                                // Tab 6 offers the right label only for a row whose list entry has
                                // flag 0x800, matching the select test in handleMenuInput.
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
                        // Labels appear only when statsIndex is 0. The right label follows the sign
                        // of statsLines, and a score of 0 gives none.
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
                        switch (this.animPhase) {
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
                right = 8;
            }
        }
        AppEngine engine;
        (engine = super.screen).clearActions();
        engine.resetKeys();
        engine.setSoftKeys(left, right);
    }

    /**
     * Closes whichever of the command menu, the actions menu and the object browser is open; each
     * close relabels the soft keys.
     */
    private void clearPending() {
        if (blocked) {
            clearTarget();
        }
        if (commandsOpen) {
            clearInputMask();
        }
        if (cameraFixed) {
            closeUpgradeMenu();
        }
    }

    /**
     * Plays sound cue 5 the first time it is called in a scene; start clears hasTarget.
     */
    public final void playCueOnce() {
        SoundPlayer sound;
        // The cue plays once while menuRequested stays set. playMode drops to 0 while the track is
        // queued and is then set back to 1. When sound is disabled nothing plays and menuRequested
        // stays false.
        if (!this.hasTarget && (sound = super.screen.sound).enabled) {
            sound.playMode = 0;
            sound.queuedTrack = 5;
            // Played at once, while playMode is 0, so that the cue cuts in on music.
            sound.flushQueued();
            sound.playMode = 1;
            this.hasTarget = true;
        }
    }

    /**
     * Shows message rows x and y in mode 9; flag 1 makes handleFinish call beginConfirm after it.
     */
    public final void beginCommand(int x, int y) {
        this.beginCommandMode(x, y, 1);
    }

    /**
     * Fills text slot -11 with the item text and the save name, then runs scene 0, which
     * finishAnimation ends with requestScene(1, -1).
     */
    public final void sendItemUse(int item) {
        super.screen.setTextSlotEc(-11, item, super.screen.currentSaveName());
        this.startAnimation(0, -11, -1);
    }

    /**
     * Sends the leader interaction 6 with no target and starts the transition; startRound records
     * the leader's command as the stage.
     */
    public final void cancelTarget() {
        this.board.interact(6, (Entity2) null);
        this.startRound();
    }

    /**
     * Leaves through entry 0 with exit code 97, the code start turns into 30 pending seconds.
     */
    private void beginSelect() {
        super.screen.setPosition(0);
        this.pressAndEnter(2, 97);
    }

    /**
     * Exit code 99 is the code start turns into auto play.
     */
    private void beginCancel() {
        this.pressAndEnter(2, 99);
    }

    /**
     * Exit code 98 is the code start turns into auto play entered as mode 5.
     */
    public final void beginConfirm() {
        this.pressAndEnter(2, 98);
    }

    /**
     * Goes through a door object: kind 116 loads lot 39 with no target, kind 1 (a character) loads
     * lot 41 with that actor as target, and any other kind goes to the entry deck.lookup gives,
     * with exit code -1.
     */
    public final void selectItem(Entity2 item) {
        int kind;
        if ((kind = item.kind) == 116) {
            super.screen.setTarget((Actor) null);
            super.screen.lastScrollPos = 39;
            this.pressAndEnter(2, 100);
        } else if (kind == 1) {
            super.screen.setTarget((Actor) item);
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
        // optionB check, so a code arriving while optionB is false is still marked, and
        // later calls with it return at once.
        if ((engine = super.screen).hasFlag(code)) {
            return;
        }
        engine.setFlag(code);
        if (!engine.optionB) {
            return;
        }
        int first;
        int second;
        // Each code maps to a pair of text ids, which resetRow receives as (second, first).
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
        // Open overlays close before the text rows load. menuVisible then routes keys to handlePress
        // until its key calls endCommand. Codes without their own case use the 90/91 pair.
        this.clearPending();
        this.resetRow(second, first);
        this.fading = true;
        this.applyKeyMask();
    }

    /**
     * Text page keys: directions scroll the page and mask 8 closes it.
     */
    private void handlePress(int keys, int pressed) {
        this.scrollByKey(keys);
        if (this.handleInput(keys, pressed, 4128, 8)) {
            this.endCommand();
        }
    }

    /**
     * Closes the text page and gives the keys back to the mode below.
     */
    private void endCommand() {
        this.fading = false;
        this.applyKeyMask();
    }

    // True unless the plain play mode runs without any overlay.
    public final boolean isPlayPaused() {
        if (!dialogOpen && !commandsOpen && !fading && mode == 5) {
            return false;
        }
        return true;
    }

    /**
     * Play tick for mode 5. It hands off to mode 6 when slots are pending, runs the transition
     * when busy, and starts at most one queued event. Otherwise it updates objects, the cursor and
     * the view, and, outside a transition or fade, time, NPCs, ambient sounds and the action
     * queue.
     */
    private void tickScene(int k) {
        if (this.isPlayPaused()) {
            return;
        }
        ItemModel model = this.world;
        // A positive pendingCount hands the frame to mode 6, which runs advanceSlot until
        // pendingCount is back to 0.
        if (this.pendingCount > 0) {
            this.enterMode(6);
            return;
        }
        if (this.isBusy()) {
            this.tickState(k);
        }
        // A started event ends the frame, so objects are not updated in the frame that opens it.
        if (!this.fading && !model.isDone() && dispatchPending()) {
            return;
        }
        this.advanceIconTimer(k);
        this.inputFlags = k;
        // In fast mode the state advances four times as fast: a delta of 16 is broadcast as 64.
        this.broadcastState(model.fastMode ? k << 2 : k);
        this.tickCursor(k);
        this.scrollView(k);
        this.updateKeys(k);
        if (!this.isBusy() && !super.screen.isFading()) {
            // Time and NPCs stand still during a transition or a fade.
            this.advanceTime(k);
            // phase picks the NPC update: 2 runs ambushes, 0 houses, any other value spawns.
            if (this.phase == 2) {
                this.updateAmbush(k);
            } else if (this.phase == 0) {
                this.updateNpcHouses(k);
            } else {
                this.updateNpcSpawns(k);
            }
            if (this.ambientTracks != null) {
                this.updateMusicIndex(k, this.ambientInterval, this.ambientTracks);
            }
            this.advanceQueue();
        }
    }

    private boolean dispatchPending() {
        // Checks run in priority order and at most one event starts per call. The tutorial and
        // aiming flags are cleared before acting, so each fires once. alertSound is cleared even
        // when there is no pending index to open.
        ItemModel model = this.world;
        if (this.showTutorial) {
            this.showTutorial = false;
            this.enterMode(18);
            this.changeMenuState(3);
            return true;
        }
        // A notice queued by setCursor opens mode 15.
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
            super.screen.markQuit();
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
                this.confirmAction2();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every frame outside mode 1. The coin count moves toward world.coins, the HUD animations
     * advance only in unpaused play, and in plain play each queue panel whose animation has ended
     * goes back to idle sequence 596 if it was on stop sequence 597 or its queue slot holds an
     * item.
     */
    private void tickAnimations(int delta) {
        this.cursorAnim.advance(delta);
        int turn = this.world.coins;
        this.displayScale = MenuScreen2.approach(this.displayScale, turn, delta, 9);
        if (!this.isPlayPaused()) {
            this.focusAnim.advance(delta);
            this.selectAnim.advance(delta);
            this.arrowAnim.advance(delta);
        }
        if (mode == 5 && !commandsOpen && !dialogOpen) {
            ItemModel model = this.world;
            for (int index = 0; index < this.panels.length; index++) {
                int value = model.getSlotItem(0, index);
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

	/**
	 * Top bar: in mode 7 one slot with label 114, otherwise the queued action icons; then the
	 * count and label box of frame 603 at the view's right edge, with the speed banner.
	 */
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
            // kinds and rewardEntities must hold at least rewardCount entries. The first entry uses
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
                // Icon 195 is used with no target, 3 for kind 106 (the walk that
                // processPointerAction queues), 6 for an item with flag 0x4000 outside auto play,
                // and otherwise the icon for the item's kind.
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
                // Each entry steps by its own frame width plus 2, so the wider first frame pushes
                // the rest right.
                cx += step + 2;
            }
        }
        int stat = model.getCount();
        Icon headIcon = engine.beginString();
        engine.appendInt(stat);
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
        // The banner sequence follows the play state: paused, fast or normal speed. The same choice
        // picks which anchor of frame 603 places it.
        if (this.isPlayPaused()) {
            frameX = 2;
            frameY = 680;
        } else if (model.fastMode) {
            frameX = 4;
            frameY = 678;
        } else {
            frameX = 3;
            frameY = 679;
        }
        cursorAnim.setSequence(frameY, 4);
        Skin.getPoint(offsets, 603, 0, frameX);
        Skin.drawAnim(graphics, cursorAnim, x1 + offsets[0], y1 + offsets[1]);
    }

    /**
     * Bottom HUD: the object browser panel when open, the info panel, status frame 595, the notice
     * line, the four queue panel animations and the model's value icons.
     */
    private void drawLowerPanel(Graphics graphics) {
        if (cameraFixed) {
            drawUpgradePanel(graphics);
        }
        AppEngine engine = super.screen;
        ItemModel model = this.world;
        int[] offsets = this.menuBuffer;
        int stat = engine.getHalfWidth();
        int y1 = ((Displayable) engine).getHeight() - 34;
        // The info panel is drawn only outside modes 7 and 16, with no focus index and no fixed
        // camera. The camera overlay goes first, beneath the panel frame.
        if (mode != 16 && mode != 7 && getFocusIndex() == -1 && !cameraFixed) {
            drawInfoPanel(graphics);
        }
        Skin.drawFrame(graphics, 595, 0, stat, y1);
        if (this.colorIndex != -1) {
            this.drawIcons(graphics);
        }
        Skin.getFrameBounds(offsets, 595, 0, 0);
        int x1 = stat + offsets[0];
        int y2 = y1 + offsets[1];
        // Panels are 16 px apart from the anchor of part 0 of frame 595, and only playing ones are
        // drawn.
        for (int index = 0; index < 4; index++) {
            int x2 = x1 + index * 16;
            Animator panel;
            if ((panel = this.panels[index]).isPlaying()) {
                Skin.drawAnim(graphics, panel, x2, y2);
            }
        }
        Skin.getFrameBounds(offsets, 595, 0, 1);
        int i3 = stat + offsets[0] - 8;
        int i4 = y1 + offsets[1] + (offsets[3] >> 1);
        int i5 = i3 + offsets[2];
        int count = model.count;
        // Icons for values below 2293760 (35 in 16.16) are drawn first, then those above 4259840
        // (65), each 16 px further left, until part 1's left edge is reached.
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
        // The arithmetic shift keeps the sign and Math.abs then drops it. Example: difficulty = 50
        // << 16 with a 592 frame 80 pixels wide gives w = 80 * 50 / 100 = 40, drawn from cx to cx
        // + 40. difficulty = -(50 << 16) gives the same width from cx - 40, using frame 593.
        int abs = Math.abs(this.meterValue >> 16);
        int c;
        int w = (c = Skin.frameWidth(592, 0)) * abs / 100;
        int x = cx + (flip != 0 ? -w : 0);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, clipY, w, clipHeight);
        Skin.drawFrame(graphics, flip != 0 ? 593 : 592, 0, cx, by);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawBarFrame(graphics, cx, by);
    }

    /**
     * The outline of the meter bar, frame 1 of sprite 594, drawn over the fill.
     */
    private void drawBarFrame(Graphics graphics, int x, int y) {
        Skin.drawFrame(graphics, 594, 1, x, y);
    }

    /**
     * Item type of the pending mode-15 item notice, or -1. The info panel stays hidden while one
     * waits.
     */
    private int getFocusIndex() {
        // -1 when no notice waits.
        return this.focusTown;
    }

    /**
     * One header slot: slot frame 4 with the icon on it, and the text to its left.
     */
    private void drawSlotsAt(Graphics graphics, int icon, int x, int y, int textId) {
        Skin.drawFrame(graphics, 4, 0, x, y);
        Skin.drawFrame(graphics, icon, 0, x, y);
        super.screen.drawText(textId, 1, x - 2, y, 24);
    }

    /**
     * Message box with no follow-up: handleFinish returns to play.
     */
    public final void beginCommandDefault(int x, int y) {
        this.beginCommandMode(x, y, 0);
    }

    public final void beginCommandMode(int x, int y, int flag) {
        this.closeUpgradeMenu();
        // elapsedTime tells handleFinish what follows the message. 0 returns to play and 1 confirms.
        // 2 cancels a board command 159 and returns to play. 3 and 4 start animations 6 and 7.
        this.cooldown = flag;
        this.selectRow(x, y);
        this.enterMode(9);
    }

    /**
     * Dismisses the mode-9 message with mask 12 and runs the follow-up stored in cooldown.
     */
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
                    // The leader's command is cancelled only if it is still 159.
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


    /**
     * True for the whole transition, from the first closing frame until the bars have opened
     * again.
     */
    public final boolean isBusy() {
        return gameState != 0;
    }

    /**
     * Starts the transition for the leader's current command; tickState runs updateStage with the
     * bars closed and endStage once they open.
     */
    public final void startRound() {
        clearPending();
        currentStage = board.command;
        setState2(1);
    }

    /**
     * Starts the transition already closed (state 2, clock 1000), so only the hold and the opening
     * run and updateStage is skipped.
     */
    private void startFinish() {
        clearPending();
        setState2(2);
    }

    /**
     * Sets the transition state and its clock: 0 and 1 start at 0, 2 and 3 at 1000. State 1 also
     * refreshes the model.
     */
    private void setState2(int state) {
        gameState = state;
        switch (gameState) {
            case 0:
                cooldownTick = 0;
                break;
            case 1:
                world.refreshModel();
                cooldownTick = 0;
                break;
            case 2:
                cooldownTick = 1000;
                break;
            case 3:
                cooldownTick = 1000;
                break;
        }
    }

    /**
     * Runs only once the view pan has settled (pointerDown). State 1 counts 0 to 1000 ms, then
     * calls updateStage. State 2 holds from 1000 to 1500 ms. State 3 counts back down to 0, then
     * calls endStage.
     */
    private void tickState(int elapsed) {
        if (!isAnimating) {
            return;
        }
        switch (gameState) {
            case 0:
                break;
            case 1:
                world.refreshModel();
                // updateStage runs only after the clock has sat at 1000 for a frame, so the screen
                // is fully covered when it does.
                if (cooldownTick == 1000) {
                    setState2(2);
                    updateStage();
                } else {
                    cooldownTick = Math.min(cooldownTick + elapsed, 1000);
                }
                break;
            case 2:
                world.refreshModel();
                cooldownTick += elapsed;
                // The hold lasts 500 ms, from 1000 to 1500.
                if (cooldownTick >= 1500) {
                    setState2(3);
                }
                break;
            case 3:
                world.refreshModel();
                if (cooldownTick == 0) {
                    setState2(0);
                    endStage();
                } else {
                    cooldownTick = Math.max(cooldownTick - elapsed, 0);
                }
                break;
        }
    }

    /**
     * Runs at the midpoint with the screen covered: command 6 handles the home lot's leader and
     * units or leaves the lot, 121 sets a scroll from the leader's timer, 139 refreshes every
     * object, and 159 clears slots and finishes the leader's state.
     */
    private void updateStage() {
        switch (currentStage) {
            case 6:
                // Only on the home lot (region 0) in standard mode is the work done here: 120 s
                // pass and each other unit refreshes if the model has it ready or gets interaction
                // 0. Otherwise the lot is left with code 96, which handleSelectCommand checks on
                // the next load to do the same work.
                if (isModeStandard() && deck.regionId() == 0) {
                    assignTask(board);
                    pendingSeconds = 120;
                    world.refreshModel();
                    Actor[] units = getUnits();
                    for (int index = 0; index < units.length; index++) {
                        Actor unit = units[index];
                        if (unit != board) {
                            if (world.countReady(unit.id) != 0) {
                                unit.refresh();
                            } else {
                                unit.interact(0, (Entity2) null);
                            }
                        }
                    }
                } else {
                    super.screen.setPosition(0);
                    pressAndEnter(2, 96);
                }
                break;
            case 121:
                world.setScrollY(board.timer - 15);
                break;
            case 139:
                {
                    Entity2[] objects = getObjects();
                    for (int index = 0; index < objects.length; index++) {
                        objects[index].refresh();
                    }
                    deck.setScrollSlot(0);
                }
                break;
            case 159:
                world.clearSlots();
                // The notices tied to the leader's state are cleared along with the slots.
                refreshDisplays();
                board.finishState();
                break;
        }
    }

    /**
     * Runs once the bars have opened: stage 139 plays scene 5, stage 159 goes to showStatus, and
     * any other stage refreshes the model.
     */
    private void endStage() {
        switch (currentStage) {
            case 139:
                startAnimation(5, -1, -1);
                break;
            case 159:
                showStatus();
                break;
            default:
                world.refreshModel();
                break;
        }
    }

    /**
     * Two bars grow from the top and the bottom of the view. Each is half the view height (plus
     * one pixel) at 1000 ms, so together they cover it. For example, viewHeight 200 at 500 ms gives
     * (500*200/1000 >> 1) + 1 = 51 px.
     */
    private void drawTimerBars(Graphics g) {
        if (!isAnimating) {
            return;
        }
        int progress = Math.min(cooldownTick, 1000);
        int barHeight = (progress * animTick / 1000 >> 1) + 1;
        g.setColor(0);
        g.fillRect(areaX, barTop, viewWidth, barHeight);
        g.fillRect(areaX, barTop + animTick - barHeight, viewWidth, barHeight);
    }

    /**
     * Starts the notice line with text primary and an optional secondary. footerY is where
     * scrolling stops: the first width plus 5 px in 16.16, plus 5 and the second width; because
     * the addition binds before the shift, the second part is (5 + width) << 16. For a 100 px text
     * alone, footerY is 105 in 16.16.
     */
    public final void startIconSequence(int primary, int secondary) {
        AppEngine engine = super.screen;
        colorIndex = (short) primary;
        bodyStyle = (short) secondary;
        iconElapsed = 0;
        frameTimer = 0;
        footerY = (engine.measureString(primary, 1) << 16) + 327680;
        if (secondary != -1) {
            footerY += 5 + engine.measureString(secondary, 1) << 16;
        }
    }

    /**
     * Clears the notice only if it still shows that text, so a newer notice stays.
     */
    private void clearPrimaryIconIfMatch(int index) {
        if (colorIndex == index) {
            colorIndex = -1;
        }
    }

    private boolean hasPrimaryIcon() {
        return colorIndex != -1;
    }

    /**
     * After 2 s the notice scrolls by 3276 per ms (0.05 px in 16.16); a 105 px notice then ends
     * about 2100 ms later, when frameTimer passes footerY.
     */
    private void advanceIconTimer(int elapsed) {
        if (colorIndex != -1) {
            iconElapsed += elapsed;
            if (iconElapsed > 2000) {
                if (frameTimer > footerY) {
                    colorIndex = -1;
                    bodyStyle = -1;
                } else {
                    frameTimer += elapsed * 3276;
                }
            }
        }
    }

    /**
     * Draws the notice band above the HUD with its text scrolled left by frameTimer.
     */
    private void drawIcons(Graphics g) {
        AppEngine engine = super.screen;
        int skinOffset = Skin.frameHeight(677, 0);
        int top = ((Displayable) engine).getHeight() - 34 - bottomMargin - skinOffset;
        int[] offsets = menuBuffer;
        Skin.getPoint(offsets, 677, 0, 0);
        int textX = offsets[0];
        int textY = top + offsets[1];
        Skin.drawFrame(g, 677, 0, 0, top);
        // Blink during the first second
        if (iconElapsed < 1000 && (iconElapsed & 0x1ff) > 255) {
            return;
        }
        // cursorY is in 16.16, so it is shifted to whole pixels before being used as an offset.
        int scrolledX = textX - (frameTimer >> 16);
        engine.drawText(colorIndex, 1, scrolledX, textY, Graphics.TOP | Graphics.LEFT);
        if (bodyStyle != -1) {
            int secondX = scrolledX + engine.measureString(colorIndex, 1) + 5;
            engine.drawText(bodyStyle, 1, secondX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Drops held directions and clears the engine's keys and actions, so a key held over a mode
     * change does nothing in the new mode.
     */
    private void clearInputFlags() {
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        animating = false;
        super.screen.resetKeys();
        super.screen.clearActions();
    }

    /**
     * Keys in mask 0x1e3de also end any view focus, giving the cursor back to the player.
     */
    private void updateInputFlags(int keys) {
        setInputFlags(keys);
        if ((keys & 0x1e3de) != 0) {
            clearFocus();
        }
    }

    // Direction flags from the key state bit mask
    private void setInputFlags(int keys) {
        leftHeld = (keys & 0x8092) != 0;
        rightHeld = (keys & 0x10248) != 0;
        this.animating = (keys & 0x200e) != 0;
        downHeld = (keys & 0x4380) != 0;
    }

    /**
     * Select action. With the cursor settled on a target, the leader opens the object browser and
     * any other object its command menu. With no target in play, the cell centre under the cursor
     * is queued as walk command 106 if it is walkable.
     */
    private void processPointerAction() {
        clearFocus();
        Entity2 target = currentTarget;
        if (target != null && cursorArrived) {
            if (target == board) {
                openUpgradeMenu();
                return;
            }
            openCommandMenu(target);
            return;
        }
        if (mode == 5 && cursorArrived) {
            Region region = deck;
            int cellX = Region.colCenter(Region.toCol(camX));
            int cellY = Region.rowCenter(Region.toRow(camY));
            if (deck.isWalkable(cellX, cellY)) {
                enqueue(106, null, cellX, cellY);
            }
        }
    }

    /**
     * Draws the cursor marker, or in the object browser the position icon at the target, plus a
     * name label while the cursor has just arrived on a target.
     */
    private void drawCursor(Graphics g) {
        if (lastState == 6 || animPhase == 1) {
            return;
        }
        AppEngine engine = super.screen;
        Region region = deck;
        int x = camX;
        int y = camY;
        // In the object browser the icon sits on the target, not on the gliding cursor.
        if (cameraFixed && currentTarget != null) {
            x = targetX;
            y = targetY;
        }
        int screenX = (x >> 16) + region.scrollX();
        int screenY = (y >> 16) + region.scrollY();
        if (cameraFixed) {
            drawSelectedIcon(g, screenX, screenY);
            return;
        }
        Skin.drawAnim(g, markerAnim, screenX, screenY);
        int label;
        // The label shows only until the cursor has rested for 1000 ms, and never for name id
        // 24.
        if (cursorArrived && currentTarget != null && settleTime < 1000 && (label = currentTarget.getNameId()) != 24) {
            int textWidth = engine.measureString(label, 1);
            int textHeight = engine.textHeight(1) - 2;
            int boxWidth = 3 + textWidth + 3;
            int boxHeight = 2 + textHeight + 2;
            // The label box ends 30 px right of the cursor and is pushed right to stay on screen,
            // 15 px above it.
            int boxX = Math.max(0, screenX + 30 - boxWidth);
            int boxY = screenY - 15 - boxHeight;
            Skin.setColor(g, 77);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);
            Skin.setColor(g, 76);
            g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
            engine.drawText(label, 1, boxX + 3 + (textWidth >> 1), boxY + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Direction keys first jump to the nearest suitable object in that direction. Free movement
     * only happens when no jump is pending and the cooldown set by a jump (markerTimer) has run
     * out.
     */
    private void moveCursor(int elapsed) {
        if (!confirmed) {
            int dirX = (rightHeld ? 65536 : 0) + (leftHeld ? -65536 : 0);
            int dirY = (downHeld ? 65536 : 0) + (animating ? -65536 : 0);
            if (dirX != 0 || dirY != 0) {
                selectClosestAligned(FixedMath.atan2(dirY, dirX));
            }
        }
        if (confirmed) {
            if (currentTarget != null) {
                int[] position = menuBuffer;
                currentTarget.fillPosition(position);
                targetX = position[0];
                targetY = position[1];
            }
            if (cameraFixed) {
            }
            // step is 0.3 px per ms in 16.16 (19660). Distances are taken at >> 8 so the hypot
            // stays in range, and ratio = step / distance scales the remaining vector.
            int step = 19660 * elapsed;
            int deltaX = targetX - camX >> 8;
            int deltaY = targetY - camY >> 8;
            int distance = FixedMath.hypot(deltaX, deltaY);
            // distance << 8 is back in 16.16, so a step that would pass the target snaps onto it
            // instead.
            if (step >= distance << 8) {
                camX = targetX;
                camY = targetY;
            } else {
                int ratio = FixedMath.div(step, distance);
                camX += FixedMath.mul(deltaX, ratio);
                camY += FixedMath.mul(deltaY, ratio);
            }
            cursorArrived = camX == targetX && camY == targetY;
            // A glide ends on arrival, which lets the direction keys jump again.
            confirmed = confirmed && !cursorArrived;
        } else if (cursorStep <= 0) {
            // Free movement is 0.2 px per ms (13107) per held direction.
            int moveX = elapsed * ((rightHeld ? 13107 : 0) + (leftHeld ? -13107 : 0));
            int moveY = elapsed * ((downHeld ? 13107 : 0) + (animating ? -13107 : 0));
            camX += moveX;
            camY += moveY;
            if (moveX == 0 && moveY == 0) {
                // With no keys and a settled target, the cursor follows the target as it moves.
                if (currentTarget != null && cursorArrived) {
                    int[] position = menuBuffer;
                    currentTarget.fillPosition(position);
                    targetX = position[0];
                    targetY = position[1];
                    camX = position[0];
                    camY = position[1];
                }
            } else {
                currentTarget = null;
                cursorStep = 0;
                Region metrics = deck;
                // The cursor stays inside the lot, 15 px (983040) short of the far edges.
                int maxX = (metrics.cols * Region.TILE << 16) - 983040;
                int maxY = (metrics.rows * Region.TILE << 16) - 983040;
                camX = FixedMath.clamp(camX, 0, maxX);
                camY = FixedMath.clamp(camY, 0, maxY);
                targetX = camX;
                targetY = camY;
                cursorArrived = true;
                settleTime = 0;
            }
        }
        if (cursorArrived) {
            settleTime += elapsed;
            return;
        }
        settleTime = 0;
    }

    /**
     * Moves the cursor and picks its marker: 575 when it rests on a target, a command menu is open
     * or the shop list is shown, 574 otherwise. Nothing moves during a transition.
     */
    private void tickCursor(int elapsed) {
        if (isBusy()) {
            return;
        }
        if (!dialogOpen) {
            moveCursor(elapsed);
        }
        if (cursorStep > 0) {
            cursorStep -= elapsed;
        }
        int sequence = cursorArrived && currentTarget != null || blocked || mode == 7 && lastState == 2 ? 575 : 574;
        markerAnim.setSequence(sequence, 4);
        markerAnim.advance(elapsed);
    }

    /**
     * With a target the cursor glides to its position and settleTime restarts; with null the
     * cursor stays where it is and the glide stops.
     */
    public final void setTarget(Entity2 target) {
        this.currentTarget = target;
        if (target != null) {
            int[] position = menuBuffer;
            target.fillPosition(position);
            targetX = position[0];
            targetY = position[1];
            confirmed = true;
            settleTime = 0;
            return;
        }
        targetX = camX;
        targetY = camY;
        confirmed = false;
    }

    /**
     * Drops the current target unless it accepts the new mask.
     */
    private void setTargetMask(int mask) {
        lastSelected = mask;
        if (currentTarget == null || !currentTarget.accepts(mask)) {
            setTarget((Entity2) null);
        }
    }

    /**
     * Jumps to the nearest object that accepts the mask, lies within one view size on each axis,
     * differs from the heading by less than 51472 in FixedMath angle units, and is nearer than
     * 7680. Distances are in 1/256 px, so 7680 is 30 px.
     */
    private void selectClosestAligned(int direction) {
        int[] position = menuBuffer;
        Entity2 best = null;
        int bestDistance = 7680;
        int fromX = camX;
        int fromY = camY;
        int heading = FixedMath.wrap(direction);
        Entity2[] objects = getObjects();
        int length = objects.length;
        int mask = lastSelected;
        for (int index = 0; index < length; index++) {
            Entity2 candidate = objects[index];
            candidate.fillPosition(position);
            int candidateX = position[0];
            int candidateY = position[1];
            if (candidate != currentTarget && candidate.accepts(mask)) {
                int rangeX = viewWidth << 16;
                int rangeY = animTick << 16;
                int distX = Math.abs(fromX - candidateX);
                int distY = Math.abs(fromY - candidateY);
                int distance;
                if (distX <= rangeX && distY <= rangeY && (distX != 0 || distY != 0)
                        && Math.abs(FixedMath.wrap(heading - FixedMath.atan2(candidateY - fromY, candidateX - fromX))) < 51472
                        && (distance = FixedMath.hypot(fromX - candidateX >> 8, fromY - candidateY >> 8)) < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        if (best != null) {
            setTarget(best);
            // The jump blocks free movement for 200 ms, so holding the key does not leave the new
            // target at once.
            cursorStep = 200;
        }
    }

    /**
     * Picks the nearest object accepting the mask, at any distance and direction, other than the
     * current target.
     */
    private void selectNearestTarget() {
        int[] position = menuBuffer;
        Entity2 best = null;
        int bestDistance = Integer.MAX_VALUE;
        int fromX = camX;
        int fromY = camY;
        Entity2[] objects = getObjects();
        int length = objects.length;
        int mask = lastSelected;
        for (int index = 0; index < length; index++) {
            Entity2 candidate = objects[index];
            candidate.fillPosition(position);
            int candidateX = position[0];
            int candidateY = position[1];
            int distance;
            if (candidate != currentTarget && candidate.accepts(mask)
                    && (distance = FixedMath.hypot(fromX - candidateX >> 8, fromY - candidateY >> 8)) < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        if (best != null) {
            setTarget(best);
            cursorStep = 200;
        }
    }

    /**
     * Goal for the view centre in 16.16: the focused object, else the cursor target, moved a
     * quarter view width (viewWidth << 14) left for actors or right for other items while their
     * menu or selection is open. It is then clamped so the view stays inside the lot.
     */
    private void computeScrollTarget() {
        Region region = this.deck;
        ItemModel model = this.world;
        int x = targetX;
        int y = targetY;
        if (focusedObject != null) {
            int[] position = menuBuffer;
            focusedObject.fillPosition(position);
            x = position[0];
            y = position[1];
        } else if (blocked || model.selectedIndex != -1) {
            Entity2 item = activeItem;
            if (item == null && currentTarget != null && currentTarget.accepts(16384)
                    && ((Actor) currentTarget).id == model.selectedIndex) {
                item = currentTarget;
            }
            if (item != null) {
                int shift = viewWidth << 14;
                if (item.accepts(16384)) {
                    x -= shift;
                } else {
                    x += shift;
                }
            }
        }
        Region metrics = region;
        int halfWidth = region.width >> 1;
        int halfHeight = region.height >> 1;
        int minX = halfWidth << 16;
        // The shift applies to the whole difference, so the far limit is the lot size less half
        // the view less 1, in 16.16.
        int maxX = metrics.cols * Region.TILE - halfWidth - 1 << 16;
        int minY = halfHeight << 16;
        int maxY = metrics.rows * Region.TILE - halfHeight - 1 << 16;
        barFill = FixedMath.clamp(x, minX, maxX);
        attackTimer = FixedMath.clamp(y, minY, maxY);
    }

    public final void setFocus(Entity2 target) {
        // Focus requests are ignored while blocked or while the camera is fixed. Clearing focus
        // still sets hoverChanged, so the cursor keeps moving with the pan until input calls
        // clearFocus.
        if (!blocked && !cameraFixed) {
            focusedObject = target;
            currentTarget = null;
            if (target == null) {
                canAdvance = true;
            }
        }
    }

    /**
     * Stops following and stops moving the cursor with the view.
     */
    private void clearFocus() {
        focusedObject = null;
        canAdvance = false;
    }

    /**
     * Velocity is kept per axis, and the previous frame's value is held in pointerX and pointerY.
     * Moving the same way accelerates; reversing or stopping restarts from ±1441 in the new
     * direction. Speed is capped at 11534, about 0.18 px per ms.
     */
    private void scrollView(int elapsed) {
        Region region = deck;
        int maxSpeed = 11534;
        int acceleration = 32;
        if (cameraFixed) {
            // With the object browser open, cap and acceleration are scaled by 196608 (3.0 in
            // 16.16).
            maxSpeed = FixedMath.mul(11534, 196608);
            acceleration = FixedMath.mul(32, 196608);
        }
        int startX = region.scrollX;
        int startY = region.scrollY;
        computeScrollTarget();
        int dirX = FixedMath.sign(barFill - startX);
        int dirY = FixedMath.sign(attackTimer - startY);
        if (dirX > 0 && blinkTimer > 0) {
            barStep += acceleration * elapsed;
        } else if (dirX > 0 && blinkTimer <= 0) {
            barStep = 1441;
        } else if (dirX < 0 && blinkTimer < 0) {
            barStep -= acceleration * elapsed;
        } else if (dirX < 0 && blinkTimer >= 0) {
            barStep = -1441;
        } else if (dirX == 0 && blinkTimer > 0) {
            barStep = -1441;
        } else if (dirX == 0 && blinkTimer < 0) {
            barStep = 1441;
        }
        // Speeds are clamped to the cap after accelerating.
        if (barStep < -maxSpeed) {
            barStep = -maxSpeed;
        }
        if (barStep > maxSpeed) {
            barStep = maxSpeed;
        }
        if (dirY > 0 && cursorY > 0) {
            reelOffset += acceleration * elapsed;
        } else if (dirY > 0 && cursorY <= 0) {
            reelOffset = 1441;
        } else if (dirY < 0 && cursorY < 0) {
            reelOffset -= acceleration * elapsed;
        } else if (dirY < 0 && cursorY >= 0) {
            reelOffset = -1441;
        } else if (dirY == 0 && cursorY > 0) {
            reelOffset = -1441;
        } else if (dirY == 0 && cursorY < 0) {
            reelOffset = 1441;
        }
        if (reelOffset < -maxSpeed) {
            reelOffset = -maxSpeed;
        }
        if (reelOffset > maxSpeed) {
            reelOffset = maxSpeed;
        }
        int newX = startX + barStep * elapsed;
        int newY = startY + reelOffset * elapsed;
        boolean reachedX;
        // Passing the goal snaps to it and counts as reached.
        if (barStep > 0 && newX > barFill || barStep < 0 && newX < barFill) {
            reachedX = true;
            newX = barFill;
        } else {
            reachedX = newX == barFill;
        }
        boolean reachedY;
        if (reelOffset > 0 && newY > attackTimer || reelOffset < 0 && newY < attackTimer) {
            reachedY = true;
            newY = attackTimer;
        } else {
            reachedY = newY == attackTimer;
        }
        blinkTimer = barStep;
        cursorY = reelOffset;
        region.scrollX = newX;
        region.scrollY = newY;
        isAnimating = reachedX && reachedY;
        // While a focus is followed, or just after it clears, the cursor moves with the view and
        // keeps its screen position.
        if (focusedObject != null || canAdvance) {
            camX += newX - startX;
            camY += newY - startY;
        }
    }

    /**
     * Puts the view on its goal at once and marks it settled, with no pan.
     */
    public final void snapScroll() {
        computeScrollTarget();
        deck.scrollX = barFill;
        deck.scrollY = attackTimer;
        isAnimating = true;
    }

    /**
     * Places cursor and view on the target at once, without the glide or the pan.
     */
    public final void jumpToTarget(Entity2 target) {
        setTarget(target);
        camX = targetX;
        camY = targetY;
        snapScroll();
    }

    /**
     * Standard entry: applies the engine's scroll slot, and for entry code 96 runs the same
     * home-lot work as updateStage case 6, then the opening half of a transition.
     */
    private void handleSelectCommand() {
        deck.setScrollSlot(super.screen.scrollPos);
        if (startMode == 96) {
            startMode = 5;
            assignTask(board);
            pendingSeconds = 120;
            world.refreshModel();
            startFinish();
        }
    }

    /**
     * Manual entry: sets the scroll speed from the lot and gives every unit but the player flag
     * 32.
     */
    private void refreshUnits() {
        deck.setScrollSpeed(super.screen.lastScrollPos);
        Actor[] units = getUnits();
        for (int index = 0; index < units.length; index++) {
            Actor unit = units[index];
            if (unit.id != 0) {
                unit.addFlags(32);
            }
        }
    }

    /**
     * Auto-play entry: code 99 makes the lot interactive, and the leader gets flag 1.
     */
    private void confirmAction() {
        boolean interactive = false;
        if (startMode == 99) {
            startMode = 5;
            interactive = true;
        }
        deck.setInteractive(interactive);
        board.addFlags(1);
    }

    /**
     * The array is rebuilt from the stack only when redrawWorld is set. It is reused when the count
     * is unchanged, so callers get the same shared array, not a copy.
     */
    public final Entity2[] getObjects() {
        if (painting) {
            painting = false;
            if (objectsCache == null || objectsCache.length != actorStack.size()) {
                objectsCache = null;
                objectsCache = new Entity2[actorStack.size()];
            }
            actorStack.copyInto(objectsCache);
        }
        return objectsCache;
    }

    /**
     * Actors (type flag 16384) from getObjects, rebuilt only after redrawHud marks a change. The
     * array is shared and reused, like getObjects.
     */
    public final Actor[] getUnits() {
        if (redrawHud) {
            redrawHud = false;
            Entity2[] objects = getObjects();
            int count = 0;
            for (int index = 0; index < objects.length; index++) {
                if (objects[index].accepts(16384)) {
                    count++;
                }
            }
            Actor[] units = this.cellList;
            if (units == null || units.length != count) {
                this.cellList = null;
                units = new Actor[count];
                this.cellList = units;
            }
            int slot = 0;
            for (int index = 0; index < objects.length; index++) {
                if (objects[index].accepts(16384)) {
                    units[slot] = (Actor) objects[index];
                    slot++;
                }
            }
        }
        return this.cellList;
    }

    /**
     * Lot objects that are not actors, in stack order. Actors are drawn by drawActors.
     */
    private void drawEntities(Graphics g) {
        Entity2[] objects = getObjects();
        for (int index = 0; index < objects.length; index++) {
            if (!objects[index].accepts(16384)) {
                objects[index].draw(g);
            }
        }
    }

    private void drawActors(Graphics g) {
        Actor[] units = getUnits();
        for (int index = 0; index < units.length; index++) {
            units[index].draw(g);
        }
    }

    /**
     * The pose effects of the actors, drawn over every body.
     */
    private void drawEffects(Graphics g) {
        Actor[] units = getUnits();
        for (int index = 0; index < units.length; index++) {
            units[index].drawOverlay(g);
        }
    }

    /**
     * Starts at a random index and wraps, so with several matches any of them may come back; null
     * when none has the kind.
     */
    public final Entity2 findObjectOfKind(int kind) {
        Entity2[] objects = getObjects();
        int start = super.screen.randomRange(0, objects.length - 1);
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[(start + index) % objects.length];
            if (object.kind == kind) {
                return object;
            }
        }
        return null;
    }

    /**
     * Manhattan distance; the first match is taken whatever its distance because nearest is null,
     * and later ones only if closer.
     */
    public final Entity2 findNearestObject(int kind, int x, int y) {
        Entity2 nearest = null;
        int bestDistance = -1;
        Entity2[] objects = getObjects();
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[index];
            int distance;
            if (object.kind == kind && ((distance = Math.abs(x - object.posX) + Math.abs(y - object.posY)) < bestDistance || nearest == null)) {
                bestDistance = distance;
                nearest = object;
            }
        }
        return nearest;
    }

    /**
     * True when an object of the kind stands in the same cell as the point.
     */
    public final boolean hasObjectAt(int kind, int x, int y) {
        int cellX = Region.toCol(x);
        int cellY = Region.toRow(y);
        Entity2[] objects = getObjects();
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[index];
            if (object.getKind() == kind) {
                int objectCellX = Region.toCol(object.posX);
                int objectCellY = Region.toRow(object.posY);
                if (objectCellX == cellX && objectCellY == cellY) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same random-start search as findObjectOfKind, but through getKind().
     */
    public final Entity2 pickObjectOfKind(int kind) {
        Entity2[] objects = getObjects();
        int start = super.screen.randomRange(0, objects.length - 1);
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[(start + index) % objects.length];
            if (object.getKind() == kind) {
                return object;
            }
        }
        return null;
    }

    /**
     * Random-start search for an active object whose kind has any of the mask's flags and which
     * has neither flag in 768.
     */
    public final Entity2 findSelectableObject(int mask) {
        Region region = this.deck;
        Entity2[] objects = getObjects();
        int start = super.screen.randomRange(0, objects.length - 1);
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[(start + index) % objects.length];
            if ((region.flagsFor(object.kind) & mask) != 0 && object.isActive() && !object.hasFlag(768)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Linear search of the actors by id; null when absent.
     */
    public final Actor findUnitById(int id) {
        Actor[] units = getUnits();
        int length = units.length;
        for (int index = 0; index < length; index++) {
            Actor unit = units[index];
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Builds an object from its kind's type flags: 0x4000 makes an Actor (kind 0 becomes board),
     * 0x2000 a plain Entity2, and with neither nothing is built and null is returned. In manual
     * mode kinds 2 and 3 also gain 0x2000, so they are built even without their own flag.
     */
    public final Entity2 createObject(int kind, int x, int y, int state, int variant) {
        int flags = deck.typeFlags(kind);
        if (isModeManual() && (kind == 2 || kind == 3)) {
            flags |= 0x2000;
        }
        Entity2 object = null;
        if ((flags & 0x4000) != 0) {
            object = new Actor(this);
            if (kind == 0) {
                board = (Actor) object;
            }
        } else if ((flags & 0x2000) != 0) {
            object = new Entity2(this);
        }
        if (object != null) {
            object.reset(kind, x, y, state, variant);
            addActor(object);
            if (object.accepts(16384)) {
                // A new actor reserves a recolour slot and is loaded later by mode 6 or the
                // loader.
                queueSlot((Actor) object);
            }
        }
        return object;
    }


   // Searches the cells around the origin until a free one is found and spawns there.
   public final Entity2 spawnNear(int kind, Entity2 origin, int arg) {
      // pos aliases anchorOffset, so the shared scratch array is overwritten. step only grows, and
      // the loop ends only once world.isWalkable accepts a position.
      int[] pos = this.menuBuffer;
      int step = 0;
      do {
         origin.getAdjacent(pos, step);
         step++;
      } while (!deck.isWalkable(pos[0], pos[1]));
      return createObject(kind, pos[0], pos[1], 0, arg);
   }

   /**
    * Places the object at the centre of the cell.
    */
   public final Entity2 spawnAtCell(int kind, int cellX, int cellY, int flags, int arg) {
      return createObject(kind, Region.colCenter(cellX), Region.rowCenter(cellY), flags, arg);
   }

   // Fills the scene with the lot: each of its objects at its cell with its facing and id, then
   // each character who lives on the lot (the player as kind 0) at the lot's entry.
   private void spawnLot() {
      int[][] objects = deck.objects;
      for (int i = 0; i < objects.length; i++) {
         int[] o = objects[i];
         spawnAtCell(o[0], o[1], o[2], o[3], o[4]);
      }
      for (int id = 0; id < world.getCount(); id++) {
         if (world.countReady(id) != 0) {
            spawnAtCell(id == 0 ? 0 : 1, deck.entryColumn(), deck.entryRow(), 0, id);
         }
      }
   }

   /**
    * Effect object of kind 7 in state 3; handleRelease updates kind 7 during minigames.
    */
   public final void spawnEffect(int x, int y, int first, int second) {
      Entity2 spawned;
      if ((spawned = createObject(7, x, y, 3, -1)) != null) {
         spawned.setParams(first, second);
      }
   }

   /**
    * Floating number of kind 8 in state 3; buying states update kind 8 each frame.
    */
   public final void spawnNumber(int x, int y, int value) {
      Entity2 spawned;
      if ((spawned = createObject(8, x, y, 3, -1)) != null) {
         spawned.setValue(value);
      }
   }

   private void addActor(Entity2 entity) {
      entity.setActive(true);
      actorStack.addElement(entity);
      painting = true;
      // Every addition marks redrawWorld, and redrawHud is marked only for entities with type flag
      // 16384.
      if (entity.accepts(16384)) {
         redrawHud = true;
      }
   }

   public final void removeItem(Entity2 entity) {
      // The cursor and an open command menu let go of the entity first.
      if (currentTarget == entity) {
         setTarget((Entity2) null);
      }
      if (blocked && activeItem == entity) {
         clearTarget();
      }
      int typeId = -1;
      if (entity.accepts(16384)) {
         typeId = entity.id;
      }
      entity.setActive(false);
      actorStack.removeElement(entity);
      painting = true;
      if (typeId != -1) {
         redrawHud = true;
         int index;
         // Only actors (type flag 16384) get here. Their recolour slot is freed after its images
         // are released, so removing the same actor twice releases them once. The images released
         // are those of group 0x4000 combined with 512 when stats.getAttribute(typeId, 0) is 0,
         // and with 256 otherwise, in the slot's variant.
         if ((index = AppEngine.indexOfByte(typeId, slotActors)) != -1) {
            int eventType = world.getAttribute(typeId, 0) == 0 ? 512 : 256;
            super.screen.unloadImages(eventType | 0x4000, index);
            slotActors[index] = -1;
         }
      }
   }

   /**
    * Updates every object with the frame delta.
    */
   private void broadcastState(int elapsed) {
      Entity2[] entities;
      if ((entities = getObjects()) != null) {
         for (int k = 0; k < entities.length; k++) {
            Entity2 entity;
            (entity = entities[k]).update(elapsed);
         }
      }
   }

   /**
    * Updates only the objects of one kind, for screens that run just their effects.
    */
   private void broadcastStateTo(int elapsed, int kind) {
      Entity2[] entities;
      if ((entities = getObjects()) != null) {
         for (int k = 0; k < entities.length; k++) {
            Entity2 entity;
            if ((entity = entities[k]).kind == kind) {
               entity.update(elapsed);
            }
         }
      }
   }

   /**
    * Refreshes objects accepting mask 4; the buying and moving handlers call it after an object
    * moves, appears or goes.
    */
   public final void refreshFlagged() {
      Entity2[] entities = getObjects();
      for (int k = 0; k < entities.length; k++) {
         Entity2 entity;
         if ((entity = entities[k]).accepts(4)) {
            entity.refresh();
         }
      }
   }

   /**
    * Builds the command menu for one entity. Entries start at index 5 and index 2 holds the
    * cursor, as handleCommandKey reads them. listValues runs parallel to listIds.
    */
   public final void openCommandMenu(Entity2 item) {
      ItemModel world = this.world;
      if (commandsOpen) {
         clearInputMask();
      }
      clearInputFlags();
      short[] listIds = this.commandList;
      short[] listValues = this.commandIds;
      world.setFocus(-1);
      blocked = true;
      inSubMenu = false;
      savedCursor = -1;
      this.activeItem = item;
      // In mode 7 the entity writes its own commands and both lists are the same.
      if (mode == 7) {
         item.writeCommands(listIds);
         listIds[4] = defaultCommand;
         AppEngine.copyShorts(listValues, listIds);
      } else {
         int index;
         // An entity already in the action queue gets only entry 113 with id -3, unless its queued
         // kind is 2. Confirming id -3 in handleCommandKey takes it out of the queue and closes the
         // menu.
         if ((index = AppEngine.indexOfObject(this.activeItem, equippedSlot)) != -1 && queueKinds[index] != 2) {
            int title;
            if (this.activeItem.accepts(16384)) {
               title = this.world.nameOf(this.activeItem.id);
            } else {
               title = this.activeItem.getNameId();
            }
            AppEngine.resetScroll(listIds, title);
            AppEngine.resetScroll(listValues, title);
            AppEngine.appendShort(listIds, 113);
            AppEngine.appendShort(listValues, -3);
         } else {
            world.fillCommands(this.activeItem, listIds, listValues);
         }
         // listFlags keeps the full id list from before paging, so pageCommands and
         // openSubCommands can rebuild pages from it.
         AppEngine.copyShorts(commandBackup, listValues);
         listIds[4] = defaultCommand;
         // A list with more entries than defaultCommand rows is split by pageCommands.
         if (listIds[0] > defaultCommand) {
            world.pageCommands(listIds, listValues, commandBackup);
         }
      }
      applyKeyMask();
   }

   /**
    * Closes the command menu and re-applies selectedEntity, which removeItem may have cleared to
    * null.
    */
   private void clearTarget() {
      blocked = false;
      inSubMenu = false;
      savedCursor = -1;
      activeItem = null;
      applyKeyMask();
      setTarget(currentTarget);
   }

   /**
    * Actor menus use list style 2, other objects style 4.
    */
   private void drawCommandMenu(Graphics graphics) {
      boolean special = activeItem != null && activeItem.accepts(16384);
      int style = special ? 2 : 4;
      paintEntries(graphics, commandList, style);
   }

   /**
    * Character id whose info is shown: the actor of an open command menu, else the model's
    * selection, else -1.
    */
   private int getInfoTypeId() {
      ItemModel world = this.world;
      if (!paused && blocked) {
         if (activeItem != null && activeItem.accepts(16384)) {
            return ((Actor) activeItem).id;
         }
      } else if (world.hasSelection()) {
         return world.selectedIndex;
      }
      return -1;
   }

   /**
    * Bottom-left info for one character: a full bar labelled by labelOf, up to two stat bars, and
    * a name header, with the leader's current action below the name when this character is the
    * leader's partner. The header is left out while the command menu is open.
    */
   private void drawInfoPanel(Graphics graphics) {
      ItemModel world = this.world;
      int typeId = getInfoTypeId();
      int showHeader = blocked && !paused ? 0 : 1;
      if (!paused && blocked) {
         if (activeItem != null && activeItem.accepts(16384)) {
            typeId = ((Actor) activeItem).id;
         }
      } else if (world.hasSelection()) {
         showHeader = 1;
         typeId = world.selectedIndex;
      }
      if (typeId != -1) {
         AppEngine screen = super.screen;
         int[] stats = this.menuBuffer;
         world.getStats(typeId, stats);
         // stats holds (id, value) pairs at 0-1 and 2-3, and -1 as an id marks an absent pair.
         // Example: screen height 320, hudHeight 0 and both pairs present give bottom 286 and
         // top 286 - 18 * 3 = 232. The rows then sit at 232, 250 and 268.
         int statCount = (stats[0] != -1 ? 1 : 0) + (stats[2] != -1 ? 1 : 0);
         int left = areaX + 10;
         int width = ((Displayable) screen).getWidth() >> 1;
         int gap = Skin.frameHeight(677, 0);
         int bottom;
         int top = (bottom = ((Displayable) screen).getHeight() - 34 - bottomMargin) - 18 * (statCount + 1);
         if (colorIndex != -1) {
            top -= gap;
         }
         int rowY = top;
         // Each row is 18 px, and the label row comes first.
         drawStatusIcon(graphics, left, rowY, width, world.labelOf(typeId), 65536, true);
         rowY += 18;
         int statId;
         for (int k = 0; k < 4 && (statId = stats[k]) != -1; k += 2) {
            drawStatusIcon(graphics, left, rowY, width, statId, stats[k + 1], false);
            rowY += 18;
         }
         if (showHeader != 0) {
            int actionLabel = -1;
            Entity selected;
            if ((selected = board.partner) != null && selected.id == typeId) {
               actionLabel = world.actionLabel(board.actionKind);
            }
            // Label 24 counts as no action.
            if (actionLabel == 24) {
               actionLabel = -1;
            }
            int headerY = top - 14 - 4 - (actionLabel != -1 ? 12 : 0);
            int textWidth = width - 4;
            Skin.setColor(graphics, 76);
            graphics.fillRect(left, headerY, width, 14);
            Skin.setColor(graphics, 77);
            graphics.drawRect(left, headerY, width, 14);
            screen.drawText(world.nameOf(typeId), 0, left + (width >> 1), headerY + 3, 17);
            if (actionLabel != -1) {
               int actionY = headerY + 14;
               Skin.setColor(graphics, 76);
               graphics.fillRect(left, actionY, width, 12);
               Skin.setColor(graphics, 77);
               graphics.drawRect(left, actionY, width, 12);
               screen.drawScrollTextAt(graphics, actionLabel, 1, left + 2, actionY + 2, textWidth, 17);
            }
         }
      }
   }

   /**
    * Cancel inside a sub menu returns to the parent page and its cursor, and cancel at top level
    * closes the menu. Confirm dispatches on the id: -4 closes, -3 takes the item out of the action
    * queue and closes, and -2 opens a sub menu. 136, 137, 111 and 126 open further menus. Any other
    * id closes the menus and is queued against selectedEntity.
    */
   private void handleCommandKey(int key, int mode) {
      if (handleInput(key, mode, 0, 4)) {
         super.screen.clearActions();
         // Cancel inside a sub list rebuilds the parent page from commandBackup before the saved
         // cursor is put back.
         if (inSubMenu) {
            // leave the sub menu and restore the saved page and cursor
            world.pageCommands(this.commandList, commandIds, commandBackup);
            this.commandList[4] = defaultCommand;
            inSubMenu = false;
            // The cursor is restored only after pageCommands has rebuilt the list it indexes.
            // clampScroll then runs on the result.
            this.commandList[2] = savedCursor;
            AppEngine.clampScroll(this.commandList);
            return;
         }
         clearTarget();
         return;
      }
      if (handleInput(key, mode, 4128, 16)) {
         // Row r is stored at index r + 5, after the header.
         int index = 5 + this.commandList[2];
         if (this.mode == 7) {
            handleKeyAction(this.commandList[index]);
         } else {
            short command;
            if ((command = commandIds[index]) == -4) {
               clearTarget();
            } else if (command == -3) {
               removeTarget(activeItem);
               clearTarget();
            } else if (command == -2) {
               savedCursor = this.commandList[2];
               inSubMenu = true;
               short entry = this.commandList[index];
               world.openSubCommands(this.commandList, commandIds, commandBackup, entry);
               this.commandList[4] = defaultCommand;
            } else if (command != 137 && command != 136) {
               if (command == 111) {
                  handleScriptB();
               } else {
                  if (command != 126) {
                     clearPending();
                     // The command is queued against the cursor target with no arguments.
                     enqueue(command, currentTarget, 0, 0);
                     return;
                  }
                  handleScriptC();
               }
            } else {
               handleScriptA();
            }
         }
      } else {
         super.screen.moveSelection(this.commandList, key);
      }
   }

   /**
    * optionIndex selects what handleModeKey and drawMode dispatch on: 0 is the entry list, 1 to 4
    * are prompts, and 5 is the cheat menu.
    */
   private void setMode(int value) {
      this.comboCount = value;
      switch (value) {
      case 1:
         this.selectRow(77, 76);
         break;
      case 2:
         this.selectRow(71, 69);
         break;
      case 3:
         this.selectRow(73, 69);
         break;
      case 4:
         this.selectRow(75, 69);
         break;
      case 5:
         this.buildCheatMenu();
         break;
      default:
         break;
      }
      this.applyKeyMask();
   }

   /**
    * Opens the game menu at its first row, closing the command and actions menus first.
    */
   private void openDialog() {
      if (blocked) {
         this.clearTarget();
      }
      if (commandsOpen) {
         this.clearInputMask();
      }
      this.clearInputFlags();
      dialogOpen = true;
      comboCount = 0;
      this.keyScriptB[2] = 0;
      this.applyKeyMask();
   }

   /**
    * Closes the game menu.
    */
   private void stopPlacing() {
      dialogOpen = false;
      this.applyKeyMask();
   }

   /**
    * Game menu keys. While the engine's own menu is up, it takes the keys. Page 0 is the list. On
    * pages 1 to 3 the 256 answer does this: page 1 leaves without saving, page 2 saves and stays,
    * page 3 saves and leaves through setTargetAndEnter(1, -1). Page 4 saves and fades into mode 4,
    * which stops the engine thread.
    */
   private void handleModeKey(int key, int mode) {
      AppEngine screen;
      if ((screen = super.screen).menuState != -1) {
         screen.handleMenuKeys(key, mode);
         return;
      }
      switch (comboCount) {
      case 0:
         {
            if (this.handleInput(key, mode, 0, 4)) {
               this.stopPlacing();
               return;
            }
            if (this.handleInput(key, mode, 4128, 16)) {
               int index = 5 + this.keyScriptB[2];
               this.handleKeyAction(this.keyScriptB[index]);
               return;
            }
            screen.moveSelection(this.keyScriptB, key);
            return;
         }
      case 1:
      case 2:
      case 3:
         if (this.handleInput(key, mode, 4128, 256)) {
            if (comboCount != 1) {
               screen.writeSaveData();
               screen.writeGameData();
            }
            if (comboCount != 2) {
               this.setTargetAndEnter(1, -1);
               return;
            }
            this.stopPlacing();
            return;
         }
         // Mask 516 goes back to the list page.
         if (this.handleInput(key, mode, 0, 516)) {
            this.setMode(0);
            return;
         }
         break;
      case 4:
         if (this.handleInput(key, mode, 4128, 256)) {
            screen.writeSaveData();
            screen.writeGameData();
            this.enterWait(4);
            return;
         }
         if (this.handleInput(key, mode, 0, 516)) {
            this.setMode(0);
            return;
         }
         break;
      case 5:
         this.handleCheatMenuInput(key, mode);
         break;
      default:
         break;
      }
   }

   /**
    * Draws the backdrop, then the engine menu, the list, a prompt body or the cheat menu for the
    * page.
    */
   private void drawMode(Graphics graphics) {
      AppEngine screen;
      (screen = super.screen).drawBackdrop(graphics);
      int mode = this.comboCount;
      if (screen.menuState != -1) {
         screen.drawMenu(graphics);
         return;
      }
      if (mode == 0) {
         this.paintEntries(graphics, this.keyScriptB, 1);
         return;
      }
      if (mode != 2 && mode != 3 && mode != 1 && mode != 4) {
         if (mode == 5) {
            this.drawCheatMenu(graphics);
         }
         return;
      }
      this.paintBody(graphics);
   }

   /**
    * Builds the actions menu: 113 (undo, through dequeueAction) only with queued actions, 327 when
    * the model has something pending, 328 or 124 by auto play, 114 or 329 by lot, then the info
    * tabs 115 to 122, and 123 when cheats are on.
    */
   private void fillInputMask() {
      buildOpen = false;
      if (blocked) {
         this.clearTarget();
      }
      this.clearInputFlags();
      short[] commands = this.buildCommands;
      this.commandsOpen = true;
      AppEngine.initScrollState(commands, 35, super.screen.rowHeight);
      if (queueSize > 0) {
         AppEngine.appendShort(commands, 113);
      }
      if (this.world.hasPending(null, 0)) {
         AppEngine.appendShort(commands, 327);
      }
      // 328 or 124 is listed depending on auto play. 114 replaces 329 only when not auto playing
      // and on the home lot (region 0, as in updateStage).
      if (!this.isModeAutoPlay()) {
         AppEngine.appendShort(commands, 328);
      } else {
         AppEngine.appendShort(commands, 124);
      }
      if (!this.isModeAutoPlay() && this.deck.regionId() == 0) {
         AppEngine.appendShort(commands, 114);
      } else {
         AppEngine.appendShort(commands, 329);
      }
      AppEngine.appendShort(commands, 116);
      AppEngine.appendShort(commands, 115);
      AppEngine.appendShort(commands, 117);
      AppEngine.appendShort(commands, 118);
      AppEngine.appendShort(commands, 119);
      AppEngine.appendShort(commands, 120);
      AppEngine.appendShort(commands, 122);
      if (super.screen.cheatsOn) {
         AppEngine.appendShort(commands, 123);
      }
      this.applyKeyMask();
   }

   private void clearInputMask() {
      this.commandsOpen = false;
      this.applyKeyMask();
   }

   /**
    * Actions menu keys: cancel closes it, select runs the row's entry, others move the selection.
    */
   private void handleBuildCommandKey(int key, int flags) {
      AppEngine screen = super.screen;
      if (this.handleInput(key, flags, 0, 4)) {
         screen.clearActions();
         this.clearInputMask();
         return;
      }
      if (this.handleInput(key, flags, 4128, 16)) {
         int index = this.buildCommands[2] + 5;
         this.handleKeyAction(this.buildCommands[index]);
         return;
      }
      screen.moveSelection(this.buildCommands, key);
   }

   private void drawMenu(Graphics graphics) {
      super.screen.drawBackdrop(graphics);
      this.paintEntries(graphics, this.buildCommands, 1);
   }

   /**
    * Object browser: lists every kind present on the lot and moves the cursor to an object of the
    * first one.
    */
   private void openUpgradeMenu() {
      this.clearFocus();
      this.cameraFixed = true;
      short[] queue;
      // After the header, the queue holds the object kinds that are present on the lot.
      AppEngine.resetScroll(queue = this.eventQueue, 24);
      int to = this.deck.size();
      for (int i = 0; i < to; ++i) {
         if (this.deck.lookup(i) != -1) {
            AppEngine.appendShort(queue, i);
         }
      }
      this.selectUpgrade(this.eventQueue[2]);
      this.applyKeyMask();
   }

   private void closeUpgradeMenu() {
      this.cameraFixed = false;
      this.applyKeyMask();
   }

   /**
    * Browser keys: cancel closes it, select closes it and acts on the target like select in play,
    * moves wrap through the kinds and retarget; the arrow masks also run the base class arrow
    * animations.
    */
   private void handleUpgradeKey(int key, int mask) {
      if (this.handleInput(key, mask, 0, 4)) {
         this.closeUpgradeMenu();
      } else if (this.handleInput(key, mask, 4128, 16)) {
         this.closeUpgradeMenu();
         this.processPointerAction();
      } else if (super.screen.moveSelectionWrap(this.eventQueue, key)) {
         this.selectUpgrade(this.eventQueue[2]);
      }
      if (this.handleInput(key, mask, 32784, 0)) {
         this.activateLeftKey();
         return;
      }
      if (this.handleInput(key, mask, 65600, 0)) {
         this.activateRightKey();
      }
   }

   /**
    * The cursor goes to a random object of the selected kind.
    */
   private void selectUpgrade(int index) {
      this.setTarget(this.findObjectOfKind(this.eventQueue[5 + index]));
   }

   /**
    * Draws a border round the view, title 124 at the top, and at the bottom the 1-based position,
    * text 29 and the name of an object of the current kind.
    */
   private void drawUpgradePanel(Graphics graphics) {
      AppEngine s = super.screen;
      int gap = Skin.frameHeight(589, 0);
      int textY = this.barTop + (gap >> 1);
      int barY = this.barTop + this.animTick - (gap >> 1);
      MenuScreen2.drawBorder(graphics, this.areaX, this.barTop, this.viewWidth, this.animTick, 589, -1);
      s.drawText(124, 0, 1, textY, 2);
      int key = this.eventQueue[2] + 5;
      Entity2 sp;
      int gid = (sp = this.findObjectOfKind(this.eventQueue[key])).getNameId();
      Icon is = s.beginString();
      s.appendInt(this.eventQueue[2] + 1);
      s.appendValue(29);
      s.appendValue(gid);
      s.drawTextLine(is, 1, 1, barY, 2);
      Skin.frameHeight(557, 0);
      ((Displayable) s).getWidth();
   }

   /**
    * Position icon drawn on the browser's target.
    */
   private void drawSelectedIcon(Graphics graphics, int x, int y) {
      AppEngine s = super.screen;
      Skin.drawFrame(graphics, 660, 0, x, y);
      int[] size;
      Skin.getPoint(size = this.menuBuffer, 660, 0, 0);
      Icon is = s.beginString();
      // The 1-based position is drawn at the offset that getPoint gives for glyph 660.
      s.appendInt(this.eventQueue[2] + 1);
      s.drawTextLine(is, 0, x + size[0], y + size[1], 17);
   }

   /**
    * eventCount is written after the switch, so each case still sees the previous state.
    */
   private void setState(int state) {
      Region region = this.deck;
      switch (state) {
      case 0:
         this.enterMode(5);
         break;
      case 1:
         this.setTargetMask(2);
         break;
      case 2:
         // The buy list is set up again except when coming back from a message, placing or showing
         // state, which keep the list as it was.
         if (this.lastState != 7 && this.lastState != 8 && this.lastState != 3 && this.lastState != 4 && this.lastState != 6) {
            this.showDialog();
         }
         break;
      case 3:
         this.selectRow(749, 748);
         break;
      case 4:
         // Placing targets objects accepting mask 4; coming back from confirm state 5 keeps the
         // current spot.
         if (this.lastState != 5) {
            this.setTargetMask(4);
            this.selectNearestTarget();
         }
         break;
      case 5:
         this.selectRow(752, region.valueOf(this.eventTimer));
         break;
      case 6:
         this.phaseTime = 0;
         break;
      case 7:
         this.selectRow(750, region.valueOf(this.eventTimer));
         break;
      case 8:
         this.selectRow(751, region.valueOf(this.eventTimer));
         break;
      case 9:
         this.selectRow(753, this.currentTarget.getNameId());
         break;
      case 10:
         // Prompt 772 when the coins cover the reserve amount, 773 otherwise.
         if (region.reserveAmount() <= this.world.coins) {
            this.selectRow(772, 771);
            break;
         }
         this.selectRow(773, 771);
         break;
      case 11:
         {
            // Lifts the target: remembers its kind and the object, hides it with setActive(false)
            // and releases it, then the cursor looks for a spot.
            this.eventTimer = this.currentTarget.kind;
            this.activeDeal = this.currentTarget;
            this.activeDeal.setActive(false);
            this.activeDeal.release();
            region.countOf(this.eventTimer);
            this.setTargetMask(4);
            this.selectNearestTarget();
            break;
         }
      default:
         break;
      }
      this.lastState = state;
      this.applyKeyMask();
   }

   /**
    * Keys for mode 7, by sub-state; state 6 takes none.
    */
   private void handleStateKey(int key, int mode) {
      switch (this.lastState) {
      case 1:
         this.handleIdleKey(key, mode);
         return;
      case 2:
         this.handleSelectKey(key, mode);
         return;
      case 3:
      case 7:
      case 8:
         // Message states 3, 7 and 8 go back to the list on mask 12.
         if (this.handleInput(key, mode, 4128, 12)) {
            this.setState(2);
            return;
         }
         break;
      case 4:
      case 11:
         this.handleConfirmKey(key, mode);
         return;
      case 5:
         this.handleTradeKey(key, mode);
         return;
      case 6:
         return;
      case 9:
         this.handleSelectKey2(key, mode);
         return;
      case 10:
         this.handleActionKey(key, mode);
         break;
      default:
         break;
      }
   }

   /**
    * Browsing, placing and showing states move the cursor and the view and update the floating
    * numbers; the list only ticks the cursor.
    */
   private void updateState(int elapsed) {
      switch (this.lastState) {
      case 1:
      case 4:
      case 6:
      case 11:
         this.advanceIconTimer(elapsed);
         this.tickCursor(elapsed);
         this.scrollView(elapsed);
         this.broadcastStateTo(elapsed, 8);
         // State 6 zeroes previousState on entry and falls back to state 2 once previousState
         // passes 1500.
         if (this.lastState == 6 && this.phaseTime > 1500) {
            this.setState(2);
            return;
         }
         break;
      case 2:
         this.tickCursor(elapsed);
         break;
      default:
         break;
      }
   }

   /**
    * Paints mode 7 by sub-state: the world for cursor states, the list panel, messages over the
    * list, confirm boxes with the name, label and signed amount, and the reserve box.
    */
   private void drawState(Graphics graphics) {
      AppEngine s = super.screen;
      switch (this.lastState) {
      case 1:
      case 4:
      case 6:
      case 11:
         this.drawWorld(graphics);
         break;
      case 2:
         this.drawSelectionPanel(graphics);
         break;
      case 3:
      case 7:
      case 8:
         this.drawSelectionPanel(graphics);
         s.drawBackdrop(graphics);
         this.paintBody(graphics);
         break;
      case 5:
      case 9:
         {
            int nameId;
            int labelId;
            int amount;
            if (this.lastState == 5) {
               nameId = this.deck.valueOf(this.eventTimer);
               labelId = 709;
               amount = this.deck.costOf(this.eventTimer);
            } else {
               nameId = this.deck.valueOf(this.currentTarget.kind);
               labelId = 710;
               amount = this.deck.refundOf(this.currentTarget.kind);
            }
            this.setSlotValue(1, nameId);
            this.setSlotValue(2, labelId);
            Icon amountText = s.beginString();
            s.appendSigned(amount);
            s.setTextSlotDirect(-9, amountText);
            this.setSlotValue(3, -9);
            this.drawWorld(graphics);
            s.drawBackdrop(graphics);
            this.paintRegion(graphics, 20);
            this.drawHud(graphics);
            break;
         }
      case 10:
         this.paintReservePanel(graphics);
         break;
      default:
         break;
      }
      this.drawHud(graphics);
   }

   /**
    * State 1 browses placed objects: cancel returns to play, directions steer the cursor, and
    * select opens the command menu of the object under it.
    */
   private void handleIdleKey(int key, int mode) {
      if (this.handleInput(key, mode, 0, 4)) {
         this.enterMode(5);
      }
      this.updateInputFlags(key);
      if (this.handleInput(key, mode, 4128, 16)) {
         this.processPointerAction();
      }
   }

   /**
    * State 2 is the buy list. Select stores the row's kind: an unavailable one goes to message 8,
    * one costing more than the coins to 7, a kind with a count above 0 to placing state 4, and
    * others to message 3.
    */
   private void handleSelectKey(int key, int mode) {
      if (this.handleInput(key, mode, 0, 4)) {
         this.enterMode(5);
         return;
      }
      if (this.handleInput(key, mode, 4128, 16)) {
         int row = super.selected;
         int id = this.deck.slotIdAt(row);
         this.eventTimer = id;
         if (!this.deck.isAvailable(id)) {
            this.setState(8);
         } else {
            int cost = this.deck.costOf(this.eventTimer);
            if (this.world.coins >= cost) {
               if (this.deck.countOf(this.eventTimer) > 0) {
                  this.setState(4);
               } else {
                  this.setState(3);
               }
            } else {
               this.setState(7);
            }
         }
      }
      this.handleScroll(key, mode);
   }

   /**
    * Left part of the list screen: the row's signed cost, or text 711 when unavailable.
    */
   private void drawSelectionPanel(Graphics graphics) {
      AppEngine s = super.screen;
      Region r;
      int slot = (r = this.deck).slotIdAt(super.selected);
      if (!r.isAvailable(slot)) {
         this.setSlotValue(1, 711);
      } else {
         Icon costText = s.beginString();
         s.appendSigned(r.costOf(slot));
         s.setTextSlotDirect(-9, costText);
         this.setSlotValue(1, -9);
      }
      this.paintRegion(graphics, 23);
      this.drawHud(graphics);
   }

   // Draws the selected slot's icon in the right part of the box and narrows the box for the text.
   public final void drawCenteredIcon(Graphics graphics, int[] box) {
      int totalW = box[2];
      // The icon takes three fifths of the width, and the text keeps the rest less 3 px; with box
      // width 200 the icon area is 120 and the text 77.
      int statusW = totalW * 3 / 5;
      if (graphics != null) {
         int sx = box[0] + totalW - statusW;
         int sy = box[1];
         int h = box[3];
         this.drawDarkFrame(graphics, sx, sy, statusW, h);
         Region r;
         int slot = (r = this.deck).slotIdAt(super.selected);
         int t = r.getIcon(slot);
         // The frame's own offset from its draw point is taken off, so the frame is centred.
         int offX = Skin.glyphOffsetX(t, 0);
         int offY = Skin.glyphOffsetY(t, 0);
         Skin.drawFrame(graphics, t, 0, sx + (statusW >> 1) - offX - (Skin.frameWidth(t, 0) >> 1), sy + (h >> 1) - offY - (Skin.frameHeight(t, 0) >> 1));
      }
      box[2] = totalW - statusW - 3;
   }

   /**
    * Buy list with 30 px rows, starting at row 0.
    */
   private void showDialog() {
      this.setRange(this.deck.getPending(), 30, 0);
   }

   /**
    * Draws the buy rows from scrollTop, 30 px each, with touch areas 8 onward in screen order.
    */
   public final void drawScrollThumb(Graphics graphics, int x, int y, int width, int height) {
      AppEngine s = super.screen;
      Region r = this.deck;
      int textX = x + 3;
      int rowY = y;
      int i = super.scrollTop;
      int sel = super.selected;
      int row = 0;
      while (rowY < y + height && i < super.itemCount) {
         AppEngine.registerHitbox(8 + row, x, rowY, width, 30);
         ++row;
         int nameId = r.valueOf(r.slotIdAt(i));
         int fg = 1;
         if (i == sel) {
            this.paintListRow(graphics, x, rowY, width, 30, y + height, 82, i);
            fg = 0;
         }
         s.drawText(nameId, fg, textX, rowY + 15, 6);
         rowY += 30;
         ++i;
         MenuScreen2.drawSeparator(graphics, x, rowY, width);
      }
   }

    /**
     * States 4 and 11. Cancel returns to the list, or in state 11 restores the lifted object where
     * it was. Select with mask 2048 and a target moves on: state 4 to confirm state 5, state 11
     * puts the object on the target spot's position and facing and records it with placeCell.
     */
    private void handleConfirmKey(int keys, int pressed)
    {
        updateInputFlags(keys);

        // The deal is captured before any state change, because both branches clear eventEntity but
        // still need the entity.
        Entity2 target = this.activeDeal;

        if (handleInput(keys, pressed, 0, 4))
        {
            refreshFlagged();

            if (lastState == 11)
            {
                refreshFlagged();
                target.setActive(true);
                target.release();
                this.activeDeal = null;
                setState(1);
            }
            else
            {
                setState(2);
            }
        }
        else if (handleInput(keys, pressed, 4128, 2048) && this.currentTarget != null)
        {
            if (lastState == 11)
            {
                Entity2 source;

                if ((source = this.currentTarget) != null)
                {
                    target.release();
                    target.setPos(source.posX, source.posY);
                    target.setFacing(source.facing);
                    target.setActive(true);
                    deck.placeCell(
                        target.id,
                        source.posX,
                        source.posY,
                        source.facing);
                    setTarget(target);
                    this.activeDeal = null;
                    refreshFlagged();
                    setState(1);
                }
            }
            else
            {
                setState(5);
            }
        }
    }

    /**
     * State 5 confirms a purchase: pays costOf, shows the amount as a floating number, builds the
     * object on the spot with its facing and resultOf's variant, marks the kind sold, then shows
     * it for 1.5 s in state 6.
     */
    private void handleTradeKey(int keys, int pressed)
    {
        if (handleInput(keys, pressed, 4128, 256))
        {
            Entity2 source;

            if ((source = this.currentTarget) != null)
            {
                ItemModel world = this.world;
                Region deck = this.deck;
                int cost = this.deck.costOf(eventTimer);
                spawnNumber(source.posX, source.posY, cost);
                world.addCoins(-cost);

                int result = deck.resultOf(
                    eventTimer,
                    source.posX,
                    source.posY,
                    source.facing);

                refreshFlagged();
                setTarget(createObject(eventTimer, source.posX, source.posY, source.facing, result));
                world.markSold(eventTimer);
                setState(6);
            }
        }
        else if (handleInput(keys, pressed, 0, 516))
        {
            setState(4);
        }
    }

    /**
     * State 9 sells the target: its cell and queue entries are cleared, it despawns, the refund is
     * paid, and the cursor stays where it was.
     */
    private void handleSelectKey2(int keys, int pressed)
    {
        if (handleInput(keys, pressed, 4128, 256))
        {
            Entity2 source;

            // selectedEntity must be non-null here. Its kind and position are read before the cell
            // is released and the target is detached, because the refund and the new cursor
            // position depend on them.
            int kind = (source = this.currentTarget).kind;
            int[] coords = this.menuBuffer;
            this.currentTarget.fillPosition(coords);
            deck.releaseCell(this.currentTarget.id);
            removeTarget(this.currentTarget);
            this.currentTarget.despawn();
            setTarget((Entity2) null);
            confirmed = true;
            targetX = coords[0];
            targetY = coords[1];

            int refund = deck.refundOf(kind);
            world.addCoins(refund);
            setState(1);
        }
        else if (handleInput(keys, pressed, 0, 516))
        {
            setState(1);
        }
    }

    /**
     * State 10 pays the reserve: one answer returns to play, the other pays reserveAmount and goes
     * back to play through setState(0).
     */
    private void handleActionKey(int keys, int pressed)
    {
        int mask1;
        // Screen flag 3 (bit 8 of its flags) decides which action needs 4128. When it is set,
        // mask1 is 4128 and mask3 is 0; when it is clear, the two swap. The other action then takes
        // a mask of 0.
        int mask3 = (mask1 = super.screen.hasFlag(3) ? 4128 : 0) == 0 ? 4128 : 0;

        if (handleInput(keys, pressed, mask1, 524))
        {
            enterMode(5);
        }

        if (handleInput(keys, pressed, mask3, 256))
        {
            // reserveAmount() is read before world.payReserve() clears it.
            world.addCoins(-deck.reserveAmount());
            deck.payReserve();
            setState(0);
            resetMenu();
        }
    }

    /**
     * Reserve box: labels 771 and 776 and the signed amount, over the world.
     */
    private void paintReservePanel(Graphics graphics)
    {
        AppEngine engine = super.screen;
        setSlotValue(1, 771);
        setSlotValue(2, 776);

        Icon icon = engine.beginString();
        engine.appendSigned(deck.reserveAmount());
        engine.setTextSlotDirect(-9, icon);
        setSlotValue(3, -9);
        drawWorld(graphics);
        engine.drawBackdrop(graphics);
        paintRegion(graphics, 20);
        drawHud(graphics);
    }

    /**
     * Opens info tab mode; the tab's list range or text is set, then the labels.
     */
    private void setMode2(int mode)
    {
        switch (mode)
        {
            case 0:

                if (this.currentMode != 9)
                {
                    bonusLevel = 0;
                }

                refreshList();
                break;
            case 2:
                // Tab 2 lists every character (list mode 2), in 27 px rows with nothing selected.
                setRange(world.getCount(), 27, -1);
                break;
            case 3:
                int key = 544;

                if (world.focusIndex == -1)
                {
                    key = 547;
                }
                else if (!world.isReady())
                {
                    key = 545;
                }

                // Tab 3 measures text for its state: 547 with no focus, 545 when not ready, 544
                // otherwise.
                super.screen.measureWrapped(key, 1, panelWidth);
                showMainMenu();
                break;
            case 4:
                showBuyMenu();
                break;
            case 5:
                showSellMenu();
                break;
            case 6:
                showMapMenu();
                break;
            case 7:
                enterMode(5);
                break;
            // Tab 8 leaves the tabs for play. Unless the tab was opened from play keys, the
            // actions menu reopens and findShort is given the entry of the tab that was open.
            case 8:
                enterMode(5);

                if (!buildOpen)
                {
                    fillInputMask();
                    int command = -1;

                    switch (this.currentMode)
                    {
                        case 0:
                            command = 116;
                            break;
                        case 1:
                            command = 115;
                            break;
                        case 2:
                            command = 117;
                            break;
                        case 3:
                            command = 118;
                            break;
                        case 4:
                            command = 119;
                            break;
                        case 5:
                            command = 120;
                            break;
                        case 6:
                            command = 122;
                    }

                    if (command != -1)
                    {
                        AppEngine.findShort(buildCommands, command);
                    }
                }

                break;
            case 9:
                bonusLevel = super.selected;
                refreshSelection();
                break;
            case 10:
                showUnitMenu();
        }

        // eventType is assigned only after the switch, so the branches above still see the
        // previous mode. Case 0 uses this to keep eventY when coming back from 9, case 8 uses
        // it to pick its command, and showMapMenu uses it to restore the selection when coming
        // back from 10.
        this.currentMode = mode;
        applyKeyMask();
    }

    /**
     * Loads the selected character's images into recolour slot 1 when the selection changes: both
     * groups (98304) are unloaded first, then group 2 << 14 or 2 << 15 by attribute 0 loads with
     * its colours.
     */
    private void refreshSelection()
    {
        int slot;

        if ((slot = getSelectedSlot()) != lastUnitIndex)
        {
            lastUnitIndex = slot;
            AppEngine engine = super.screen;
            engine.unloadImages(98304, 1);
            int flag = world.getAttribute(slot, 0) == 0 ? 2 << 14 : 2 << 15;
            deck.copyActorColors(slot, sourceColors, targetColors);
            engine.loadImages(flag, sourceColors, targetColors, 1);
        }
    }

    /**
     * Info tab keys. Mask 3072 returns to play from any tab. Page 9 cycles characters with the
     * arrow masks; page 10 scrolls and cancel goes back to tab 6. Other tabs cancel through
     * setMode2(8), and the two arrow masks step through tabs 0 to 6 with wrap-around.
     */
    private void handleMenuInput(int keys, int pressed)
    {
        ItemModel world = this.world;

        if (handleInput(keys, pressed, 3072, 0))
        {
            enterMode(5);
        }
        else if (currentMode == 9)
        {
            if (handleInput(keys, pressed, 0, 1 << 2))
            {
                setMode2(0);
            }
            else
            {
                int count = world.getCount();

                if (handleInput(keys, pressed, 32784, 0))
                {
                    // Adding count - 1 keeps the index positive before the modulo: with 5
                    // characters, 0 goes to 4.
                    bonusLevel = (bonusLevel + count - 1) % count;
                    activateLeftKey();
                    refreshSelection();
                }
                else if (handleInput(keys, pressed, 65600, 0))
                {
                    bonusLevel = (bonusLevel + 1) % count;
                    activateRightKey();
                    refreshSelection();
                }
            }
        }
        else if (currentMode == 10)
        {
            if (handleInput(keys, pressed, 0, 1 << 2))
            {
                setMode2(6);
            }
            else
            {
                handleScroll(keys, pressed);
            }
        }
        else if (handleInput(keys, pressed, 0, 1 << 2))
        {
            setMode2(8);
        }
        else
        {
            switch (currentMode)
            {
                case 0:
                    handleScroll(keys, pressed);

                    if (super.itemCount > 0 && handleInput(keys, pressed, 4128, 1 << 4))
                    {
                        setMode2(9);
                        return;
                    }

                    break;
                case 3:
                    handleScroll(keys, pressed);

                    // Applies the focus only when there is one and the model is ready, then shows
                    // text 546.
                    if (world.focusIndex != -1 && world.isReady() && handleInput(keys, pressed, 4128, 0))
                    {
                        world.applyFocus();
                        super.screen.measureWrapped(546, 1, panelWidth);
                    }

                    if (super.screen.cheatsOn && handleInput(keys, pressed, 1, 0))
                    {
                        world.setValue(23);
                    }

                    break;
                case 4:
                case 5:
                    handleScroll(keys, pressed);
                    break;
                case 6:
                    if (handleScroll(keys, pressed))
                    {
                        applyKeyMask();
                    }

                    int slot;

                    if ((slot = getSelectedUnit()) != -1 && (this.deck.getFlags(slot) & 0x800) != 0
                        && handleInput(keys, pressed, 4128, 1 << 4))
                    {
                        setMode2(10);
                        return;
                    }

                    break;
                default:
            }

            if (handleInput(keys, pressed, 32784, 0))
            {
                // Stepping below 0 wraps to tab 6, and above 6 to tab 0.
                currentMode--;

                if (currentMode < 0)
                {
                    currentMode = 6;
                }

                setMode2(currentMode);
                activateUpKey();
            }
            else if (handleInput(keys, pressed, 65600, 0))
            {
                currentMode++;

                if (currentMode > 6)
                {
                    currentMode = 0;
                }

                setMode2(currentMode);
                activateDownKey();
            }
        }
    }

    private void selectAndScroll(int index)
    {
        selectIndex(index);
        scrollToIndex(index);
    }

    private void selectIndex(int index)
    {
        super.selected = index;
    }

    private void scrollToIndex(int index)
    {
        // Scrolls just far enough to show the row. visibleRows is -1 until the list is first
        // painted, and then only the top edge is checked.
        if (index < super.scrollTop)
        {
            super.scrollTop = index;
        }
        else if (super.visibleRows > 0 && index >= super.scrollTop + super.visibleRows)
        {
            super.scrollTop = index - super.visibleRows + 1;
        }
    }

    /**
     * Paints the open tab, then the HUD.
     */
    private void paintMode(Graphics graphics)
    {
        switch (currentMode)
        {
            case 0:
                paintRegion(graphics, 14);
                break;
            case 1:
                paintDetails(graphics, false);
                break;
            case 2:
                paintRegion(graphics, 17);
                break;
            case 3:
                paintRegion(graphics, 11);
                break;
            case 4:
                paintStats(graphics);
                break;
            case 5:
                paintInfo(graphics);
                break;
            case 6:
                paintRegion(graphics, 12);
                break;
            case 9:
                paintDetail(graphics);
                break;
            case 10:
                paintUnitInfo(graphics);
                break;
            default:
        }

        drawHud(graphics);
    }

    private void resetMenu()
    {
        // The cached column widths of the info lists are measured again on their next paint.
        nameColumnWidth = 0;
        iconColumnWidth = 0;
        ambushCounter = 0;
    }

    private void refreshList()
    {
        // Character list with 30 px rows, keeping the selected row.
        setRange(world.getCount(), 30, bonusLevel);
    }

    /**
     * Character list for tab 0: each row shows a name and a labelled box, with a touch area per
     * row. The name column is measured over ids 1 onward.
     */
    public final void paintList(Graphics graphics, int x, int y, int w, int h)
    {
        AppEngine engine;
        ItemModel saveStore = (engine = super.screen).saveStore;

        if (super.itemCount == 0)
        {
            // An empty list shows text 664.
            engine.drawText(664, 1, x + (w >> 1), y + 3, 1 | 16);
        }
        else
        {
            if (nameColumnWidth == 0)
            {
                int widest = 0;
                int rows = saveStore.getCount();

                for (int k = 1; k < rows; ++k)
                {
                    int measured;

                    if ((measured = engine.measureString(saveStore.nameOf(k), 1)) > widest)
                    {
                        widest = measured;
                    }
                }

                nameColumnWidth = widest;
            }

            // nameX comes out as x + effectX + 6. With w = 200 and a widest name of 60,
            // the value area is 131 wide and starts at x + 66.
            int nameWidth = w - nameColumnWidth - 9;
            int nameX = x + w - nameWidth - 3;
            int textX = x + 3;
            int rowY = y;
            int index = super.scrollTop;
            int selectedRow = super.selected;
            int shade = 0;

            while (rowY < y + h && index < super.itemCount)
            {
                int item = saveStore.getItemAt(index);
                int nameId = saveStore.nameOf(item);

                if (index == selectedRow)
                {
                    paintListRow(graphics, x, rowY, w, 30, y + h, 82, index);
                }

                engine.drawText(nameId, 1, textX, rowY + 5, 4 | 16);
                drawStatusIcon(graphics, nameX, rowY + 2, nameWidth, saveStore.costAt(item), 2 << 15, true);

                if (rowY < y + h - 1)
                {
                    AppEngine.registerHitbox(8 + shade, x, rowY, w, 30);
                }

                ++shade;
                rowY += 30;
                ++index;
                MenuScreen2.drawSeparator(graphics, x, rowY, w);
            }
        }
    }

    /**
     * Item details. compact is the slot choice view of mode 10, which uses attackCount and
     * defendCount; otherwise it shows slot 0's item. Rows 1 to 9 hold title, cost, price, signed
     * value, status icon, kind name, the effect names joined by text 27, duration and range, and
     * the extra names or 664 when there are none.
     */
    private void paintDetails(Graphics graphics, boolean compact)
    {
        ItemModel world = this.world;
        int x = 0;
        int slot = 0;
        int rowCount;
        int selected;

        if (compact)
        {
            // Without an item only the title row is shown: 5 rows, or 8 in compact mode.
            rowCount = 8;
            selected = this.attackCount;
            slot = defendCount;
        }
        else if ((selected = world.slotItem(0)) == -1)
        {
            rowCount = 5;
        }
        else
        {
            rowCount = 6;
            slot = world.slotIndex(0);
        }

        int title = 115;

        if (selected == -1)
        {
            if (compact)
            {
                title = 628;
            }
        }
        else
        {
            AppEngine engine = super.screen;

            if (compact)
            {
                title = selected == world.slotItem(0) ? 630 : 629;
            }

            setSlotValue(1, title);
            setSlotValue(2, world.costAt(selected, slot));
            setSlotValue(3, world.priceOf(selected, slot));
            int iconValue = world.iconOf(selected, slot);

            Icon icon = engine.beginString();
            engine.appendSigned(iconValue);
            engine.setTextSlotDirect(-9, icon);
            setSlotValue(4, -9);
            int rank = world.rankOf(selected);
            setSlotValue(5, this.deck.statusIcon(rank));
            setSlotValue(6, this.deck.kindName(world.indexOfItem(selected)));
            int flags = world.flagsOf(selected, slot);
            Icon flagsIcon = engine.beginString();
            Icon separator = engine.getString(27);
            int shown = 0;

            for (int k = 0; k < ItemModel.EFFECT_FLAGS.length; ++k)
            {
                if ((flags & ItemModel.EFFECT_FLAGS[k]) != 0)
                {
                    if (shown > 0)
                    {
                        engine.appendText(separator);
                    }

                    engine.appendValue(ItemModel.EFFECT_NAMES[k]);
                    ++shown;
                }
            }

            engine.setTextSlotDirect(-8, flagsIcon);
            setSlotValue(7, -8);
            Icon durationIcon = engine.beginString();
            engine.appendClock(world.durationOf(selected, slot));
            engine.appendValue(662);
            engine.appendClock(world.rangeOf(selected, slot));
            engine.setTextSlotDirect(-7, durationIcon);
            setSlotValue(8, -7);

            if (!compact)
            {
                Icon extraIcon = engine.beginString();
                int extraShown = 0;

                for (int k = 0; k < ItemModel.EXTRA_FLAGS.length; ++k)
                {
                    if ((flags & ItemModel.EXTRA_FLAGS[k]) != 0)
                    {
                        engine.appendValue(ItemModel.EXTRA_NAMES[k]);
                        ++extraShown;
                    }
                }

                if (extraShown > 0)
                {
                    engine.setTextSlotDirect(-6, extraIcon);
                    setSlotValue(9, -6);
                }
                else
                {
                    setSlotValue(9, 664);
                }
            }
        }

        setSlotValue(1, title);
        paintRegion(graphics, rowCount);
    }

    public final int paintItemRow(Graphics graphics, int x, int y, int w, int index)
    {
        AppEngine engine = super.screen;
        ItemModel world = this.world;

        if (iconColumnWidth == 0)
        {
            int count = world.itemTotal();
            int widest = 0;

            for (int k = 0; k < count; ++k)
            {
                int measured;

                if ((measured = engine.measureString(world.getSkillNameId(k), 1)) > widest)
                {
                    widest = measured;
                }
            }

            iconColumnWidth = widest;
        }

        if (graphics != null)
        {
            int iconId = world.getSkillNameId(index);
            int colorId = world.statValue(index);
            int labelId = world.labelAt(index);
            // labelX works out to x + effectY + 3. The slider takes the remaining iconX
            // pixels: with w = 176 and a widest icon of 50, iconX = 123 and labelX = x + 53.
            int iconX = w - iconColumnWidth - 3;
            int labelX = x + w - iconX;
            engine.drawText(iconId, 1, x, y + 1, 4 | 16);
            paintSlider(graphics, labelX, y + 1, iconX, colorId);
            engine.drawText(labelId, 1, labelX, y + lineHeight + 1, 4 | 16);
        }

        return lineHeight << 1;
    }

    /**
     * Slider with value in 16.16 over 0 to 5: value >> 10 gives 0 to 320. Example: inner width 100
     * and value 163840 (2.5) fill 160 / 320 of it, 50 px. Ticks split it into fifths, drawn again
     * in the other colour over the filled part.
     */
    private static void paintSlider(Graphics graphics, int x, int y, int w, int value)
    {
        int innerW;
        int fillW = (innerW = w - 2) * (value - 0 >> 10) / 320;
        int height = Skin.frameHeight(664, 0);
        int innerX = x + 1;
        int innerY = y + 1;
        int boxH = height + 2;
        Skin.setColor(graphics, 77);
        graphics.drawRect(x, y, w - 1, boxH - 1);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(innerX, clipY, innerW, clipHeight);
        Skin.drawFrame(graphics, 664, 0, innerX, innerY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        Skin.setColor(graphics, 77);
        int k;

        for (k = 1; k < 5; ++k)
        {
            graphics.fillRect(x + w * k / 5, innerY, 1, height);
        }

        graphics.setClip(innerX, clipY, fillW, clipHeight);
        Skin.drawFrame(graphics, 665, 0, innerX, innerY);
        Skin.setColor(graphics, 76);

        for (k = 1; k < 5; ++k)
        {
            graphics.fillRect(x + w * k / 5, innerY, 1, height);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Four rows of 27 px with nothing selected.
     */
    private void showMainMenu()
    {
        setRange(4, 27, -1);
    }

    /**
     * Progress row for the focus: icon 596, or 195 with no focus, and a bar of the focus's
     * progress; the row is 30 px high.
     */
    public final int paintCostBar(Graphics graphics, int x, int y, int w)
    {
        if (graphics != null)
        {
            int iconX = x + 10;
            int iconY = 13 - (Skin.frameHeight(573, 0) >> 1);
            int barW = w - 30;
            int barX = x + w - barW;
            ItemModel world;
            byte focus = (world = this.world).focusIndex;
            int progress = world.progressOf(focus);
            int icon = 596;

            if (focus == -1)
            {
                icon = 195;
            }

            super.screen.drawSlotRow(19, progress, 1, barW, barX, y + 13 + 2, 6);
            Skin.drawFrame(graphics, icon, 0, iconX, y + iconY);
        }

        return 30;
    }

    /**
     * Stats page: title, pending count, and mood as a whole number (mood >> 16).
     */
    private void paintStats(Graphics graphics)
    {
        AppEngine engine = super.screen;
        ItemModel world = this.world;
        setSlotValue(1, world.titleId());
        int count = world.pendingCount();
        Icon icon = engine.beginString();
        engine.appendInt(count);
        engine.setTextSlotDirect(-9, icon);
        setSlotValue(2, -9);
        Icon page = engine.beginString();
        engine.appendSigned(world.mood >> 16);
        engine.setTextSlotDirect(-8, page);
        setSlotValue(3, -8);
        paintRegion(graphics, 10);
    }

    /**
     * Buy tab: one 17 px row per item with nothing selected.
     */
    private void showBuyMenu()
    {
        setRange(world.itemTotal(), 17, -1);
    }

    public final void paintUnitList(Graphics graphics, int x, int y, int w, int h)
    {
        AppEngine engine;
        ItemModel saveStore;
        int listCount = (saveStore = (engine = super.screen).saveStore).itemTotal();

        // effectCount serves here as the cached width of the widest icon name, with 0 meaning
        // not yet measured.
        if (ambushCounter == 0)
        {
            int widest = 0;

            for (int k = 0; k < listCount; ++k)
            {
                int measured;

                if ((measured = engine.measureString(saveStore.getSkillNameId(k), 1)) > widest)
                {
                    widest = measured;
                }
            }

            ambushCounter = widest;
        }

        int textX = x + 3;
        int valueW = w - ambushCounter - 9;
        int valueX = x + w - valueW - 3;
        int rowY = y;
        int index = super.scrollTop;

        while (rowY < y + h && index < super.itemCount)
        {
            engine.drawText(saveStore.getSkillNameId(index), 1, textX, rowY + 5, 4 | 16);
            paintSlider(graphics, valueX, rowY + 5, valueW, saveStore.statValue(index));
            rowY += 17;
            ++index;
            MenuScreen2.drawSeparator(graphics, x, rowY, w);
        }
    }

    /**
     * One 27 px row per filtered entry.
     */
    private void showSellMenu()
    {
        setRange(world.filterCount(), 27, -1);
    }

    /**
     * Info page: save name and the description of the focused slot.
     */
    private void paintInfo(Graphics graphics)
    {
        AppEngine engine;
        Icon header = (engine = super.screen).currentSaveName();
        engine.setTextSlotDirect(-9, header);
        setSlotValue(1, -9);
        setSlotValue(2, world.describe(world.focusSlot));
        paintRegion(graphics, 16);
    }

    /**
     * Coming back from page 10 restores row retreatCount; otherwise row 0.
     */
    private void showMapMenu()
    {
        int count = 0;

        if (currentMode == 10)
        {
            count = retreatCount;
        }

        setRange(world.filterCount(), 36, count);
    }

    /**
     * Detail page 10 for the selected row: remembers the row, looks up its list and lists its
     * entries in 36 px rows.
     */
    private void showUnitMenu()
    {
        retreatCount = super.selected;
        lastSeenNpc = deck.listFor(getSelectedUnit());
        setRange(deck.indexFor(lastSeenNpc), 36, -1);
    }

    private int getSelectedUnit()
    {
        return world.slotAt(super.selected);
    }

    /**
     * Item list rows, 36 px each: icon, name (scrolling when selected), and "count / max". mode
     * picks the lookup: 5 the model's slots, 9 the trade item's list, others the list chosen for
     * page 10.
     */
    public final void fillRowBottom(Graphics graphics, int x, int y, int w, int h, int mode)
    {
        AppEngine engine = super.screen;
        ItemModel world = this.world;
        Region deck = this.deck;
        int iconX = x + 3 + 8;
        int priceX;
        int nameX = (priceX = x + 3 + 16 + 3) + 3;
        int rightX;
        int valueX = (rightX = x + w - 3 - Skin.frameWidth(iconRight.index, iconRight.frame) + 2) - 25 - Skin.frameWidth(iconRight.index, iconRight.frame) - 0;
        int leftX = x + 107;
        int rightIconX = x + 160;
        int midY = 36 - Skin.frameHeight(iconLeft.index, iconLeft.frame) >> 1;
        Skin.setColor(graphics, 75);
        graphics.fillRect(priceX, y, 1, h);
        graphics.fillRect(valueX, y, 1, h);
        int shade = 0;
        int rowY = y;
        int index = super.scrollTop;

        for (int selectedRow = super.selected; rowY < y + h
            && index < super.itemCount; ++index)
        {
            int slotValue;

            if (mode == 5)
            {
                slotValue = world.slotAt(index);
            }
            else if (mode == 9)
            {
                slotValue = deck.findIndex(this.itemId, index);
            }
            else
            {
                slotValue = deck.findIndex(this.lastSeenNpc, index);
            }

            int image = deck.itemName(slotValue);
            int label = ItemModel.iconOf(slotValue);

            if (index == selectedRow)
            {
                paintListRow(graphics, x, rowY, w, 36, y + h, 82, index);

                // The trade dialog (mode 9 here) draws the left and right keys on the selected
                // row, with touch areas 1 and 2.
                if (mode == 9)
                {
                    keyLeft.paint(graphics, leftX, rowY + midY);
                    keyRight.paint(graphics, rightIconX, rowY + midY);
                    AppEngine.registerHitbox(1, leftX, rowY + midY, Skin.frameWidth(this.iconLeft.index, this.iconLeft.frame), Skin.frameHeight(this.iconLeft.index, this.iconLeft.frame));
                    AppEngine.registerHitbox(2, rightIconX, rowY + midY, Skin.frameWidth(this.iconRight.index, this.iconRight.frame), Skin.frameHeight(this.iconRight.index, this.iconRight.frame));
                }
            }

            if (rowY < y + h - 1)
            {
                AppEngine.registerHitbox(8 + shade, x, rowY, w, 36);
            }

            ++shade;
            Skin.drawFrame(graphics, label, 0, iconX, rowY + 18);

            if (index == selectedRow)
            {
                super.screen.drawScrollSlot(0, graphics, image, 1, nameX, rowY + 18, 64 | 2 | 4, 6);
            }
            else
            {
                engine.drawScrollTextAt(graphics, image, 1, nameX, rowY + 18, 64 | 2 | 4, 6);
            }

            int count = world.countOf(slotValue);

            if (index == selectedRow)
            {
                // statsLines is added only to the selected row's count.
                count += bestScore;
            }

            // Counts appear when positive, always in mode 6 (as "n / 1"), and on the selected
            // trade row.
            if (count > 0 || mode == 6 || index == selectedRow && mode == 9)
            {
                Icon countIcon = engine.beginString();
                engine.appendInt(count);
                engine.appendValue(27);

                if (mode == 6)
                {
                    engine.appendInt(1);
                }
                else
                {
                    engine.appendInt(deck.maxAmount(slotValue));
                }

                engine.drawTextLine(countIcon, 1, rightX, rowY + 18, 8 | 2);
            }

            rowY += 36;
            MenuScreen2.drawSeparator(graphics, x, rowY, w);
        }
    }

    /**
     * Detail page 10: title 122 and the hint of the list.
     */
    private void paintUnitInfo(Graphics graphics)
    {
        Displayable screen = super.screen;
        Region deck = this.deck;
        Skin.setColor(graphics, 77);
        graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        int textY = paintTitle(graphics, 4, screen.getWidth() - 8, 122);
        setSlotValue(1, deck.itemName(deck.hintOf(lastSeenNpc)));
        paintRegionFrom(graphics, 13, textY);
    }

    public final int getSelectedSlot()
    {
        return world.getItemAt(bonusLevel);
    }

    /**
     * Character page: name, linked character (24 both ways when none), and owner.
     */
    private void paintDetail(Graphics graphics)
    {
        Displayable screen = super.screen;
        ItemModel world = this.world;
        int slot = getSelectedSlot();
        Skin.setColor(graphics, 77);
        graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        int textY = paintTitle(graphics, 4, screen.getWidth() - 8, 116);
        setSlotValue(1, world.nameOf(slot));
        int linked;

        if ((linked = world.linkedOf(slot)) == -1)
        {
            setSlotValue(2, 24);
            setSlotValue(3, 24);
        }
        else
        {
            setSlotValue(2, 645);
            setSlotValue(3, world.nameOf(linked));
        }

        setSlotValue(4, world.nameOf(world.ownerOf(slot)));
        paintRegionFrom(graphics, 15, textY);
    }

    /**
     * Item rows for the selected slot: its bar and up to two more; returns 51, the height it
     * takes.
     */
    public final int drawItemRows(Graphics g, int x, int y, int width) {
        if (g != null) {
            ItemModel model = world;
            int slot = getSelectedSlot();
            int rowY = y;
            drawStatusIcon(g, x, rowY, width, model.iconFor(slot), 65536, true);
            rowY += 15;
            // Fill the buffer with (item, fill) pairs of the slot
            int[] buffer = menuBuffer;
            model.collectItems(slot, buffer);
            int item;
            for (int i = 0; i < 4 && (item = buffer[i]) != -1; i += 2) {
                int fill = buffer[i + 1];
                rowY += 3;
                drawStatusIcon(g, x, rowY, width, item, fill, false);
                rowY += 15;
            }
        }
        return 64-13;
    }

    public final void drawHelpButton(Graphics g, int x, int y, int w, int h) {
        paintLabelled(g, x + w - 20, y + h - 1, getSelectedSlot(), true, 1);
    }

    public final void drawCancelButton(Graphics g, int x, int y, int w, int h) {
        paintLabelled(g, x + w - 20, y + h - 1, 0, true, 0);
    }

    /**
     * Draws a three-part bar width_cte wide, clipped to width_mul of it in 16.16. The caps are
     * clipped to the filled width and the middle between the caps, so 65536 shows the whole bar.
     */
    private static void drawClippedPair(Graphics g, int x, int y, int width_cte,
                                        int width_mul, int img_left, int img_right, int img_middle, int frame_i) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int slider_width      = FixedMath.mul(width_cte, width_mul);
        int left_button_width = Skin.frameWidth(img_left , frame_i);
        int rght_button_width = Skin.frameWidth(img_right, frame_i);
        int middle_width = Math.min(
                width_cte - rght_button_width - left_button_width,
                slider_width      - left_button_width);

        g.setClip(x, clipY, slider_width, clipHeight);
        Skin.drawFrame(g, img_left, frame_i, x, y);
        Skin.drawFrame(g, img_right, frame_i, x + width_cte - rght_button_width, y);

        g.setClip(x + left_button_width, clipY, middle_width, clipHeight);
        Skin.drawFrame(g, img_middle, frame_i, x + left_button_width, y);

        // Restore the clipping area
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The fill fraction is width_mul out of 100 in 16.16 (6553600); below 35 (2293760) frame 2 is
     * used.
     */
    private void drawIconPair(Graphics g, int x, int y, int width_cte, int width_mul) {
        // Paint the full background bar
        drawClippedPair(g, x, y, width_cte, 65536, 671, 672, 670, 0);
        // Paint the filled part, with another frame when the value is low
        int frame_i = (width_mul < 2293760) ? 2 : 1;
        drawClippedPair(g, x, y, width_cte, FixedMath.div(width_mul, 6553600), 671, 672, 670, frame_i);
    }

    /**
     * Bar for an item id. Its colour comes from flagsOf bit 2, then bit 1. With noEquipVal2 the
     * background takes that colour and there is no level bar; otherwise the background is neutral
     * and the level bar uses frames 4 to 6. The item's text is centred on top.
     */
    private void drawStatusIcon(Graphics g, int x, int y, int width, int weaponId, int equipVal1, boolean noEquipVal2) {
        ++width;
        int attr = world.flagsOf(weaponId);
        int frame_i = (attr & 2) != 0 ? 1 : (attr & 1) != 0 ? 3 : 2;

        // Paint the slot background
        drawClippedPair(g, x, y, width, 65536, 662, 663, 661, noEquipVal2 ? frame_i : 0);
        if (!noEquipVal2) {
            // Paint the level bar
            drawClippedPair(g, x, y, width, equipVal1, 662, 663, 661, frame_i + 3);
        }
        // Paint the icon
        int icon = world.frameOf(weaponId);
        int centerX = x + (width >> 1);
        int iconY = y + 3;
        int color = noEquipVal2 ? 0 : 1;
        screen.drawText(icon, color, centerX, iconY, 17);
    }

    /**
     * Slot choice for item id at level. If it can be placed, the message depends on slot 0: 631
     * when empty, 633 for the same item, 632 for another. Otherwise mode 12 explains the
     * requirement. id -1 shows 552 and 628.
     */
    public final void selectEntry(int id, int level, boolean isUpgrade) {
        closeUpgradeMenu();
        this.attackCount = id;
        this.defendCount = level;

        int str;
        if (id != -1) {
            if (isUpgrade || world.canPlace(id, level)) {
                int other = world.slotItem(0);
                int str_ = (other == -1) ? 631 : (other == id) ? 633 : 632;
                screen.measureWrapped(str_, 1, innerWidth);
            }
            else {
                selectDestination(id, level);
                return;
            }
        }
        else {
            str = 628;
            selectRow(552, str);
        }
        enterMode(10);
    }

    private void handleSlotTouch(int x, int y) {
        // Exactly one of flags and flags2 is 4128. When nothing is selected (shakeY == -1),
        // it goes to the cancel check.
        int flags = this.attackCount == -1 ? 4128 : 0;
        int  flags2 = flags == 0 ? 4128 : 0;
        if (handleInput(x, y, flags, 524)) {
            enterMode(5);
            return;
        }

        if (handleInput(x, y, flags2, 256)) {
            ItemModel model = world;
            int oldItem  = model.slotItem(0);
            int oldLevel = model.slotIndex(0);
            int item     = this.attackCount;
            int level    = this.defendCount;
            // Event 20 for a new item, 54 for a higher level of the same one, 55 at the top level.
            model.selectSlot(item, level);
            if (oldItem != item && item != -1)
                model.trigger(20);
            if (oldItem == item && oldLevel < level)
                model.trigger(54);
            if (level == model.levelCount(item) - 1)
                model.trigger(55);
        }
    }

    /**
     * The item's details, or the message over the world when there is no item.
     */
    private void drawSelected(Graphics g) {
        AppEngine s = screen;
        // Paint the selected item
        if (this.attackCount != -1) {
            paintDetails(g, true);
        }
        else {
            drawWorld(g);
            s.drawBackdrop(g);
            paintBody(g);
        }
        drawHud(g);
    }

    /**
     * After stage 159: with a 5% chance a notice for the model's next entry, otherwise the report
     * (mode 11).
     */
    private void showStatus() {
        if (screen.randomPercent() < 5) {
            int ci = world.nextEntry();
            showMessage(ci);
            return;
        }
        enterMode(11);
    }

    /**
     * Leaving the report: a locked slot offers its next level, else a 15% chance opens the event
     * menu for the model's next slot, else play resumes.
     */
    private void handleMoveKey(int x, int y) {
        if (handleInput(x, y, 4128, 12)) {
            ItemModel model = world;
            if (model.isLocked()) {
                selectEntry(model.slotItem(0), model.slotIndex(0) + 1, false);
                return;
            }
            if (screen.randomPercent() < 15) {
                selectCell(this.world.nextSlot());
                return;
            }
            enterMode(5);
        }
    }

    private void drawPauseMenu(Graphics g) {
        AppEngine s = screen;

        setSlotValue(1, 703);
        setSlotValue(2, 648);

        Icon ec = s.beginString();
        s.appendSigned(lastPage);
        int slot = -9;
        s.setTextSlotDirect(slot, ec);
        setSlotValue(3, slot);

        drawWorld(g);
        // Draw game backdrop
        s.drawBackdrop(g);
        paintRegion(g, 20);

        drawHud(g);
    }

    /**
     * Requirement screen (mode 12) for the item and level, with the model's message for it.
     */
    public final void selectDestination(int targetIndex, int targetLevel) {
        ItemModel model = world;
        this.attackCount = targetIndex;
        this.defendCount = targetLevel;
        int value  = model.messageFor(targetIndex);
        screen.measureWrapped(value, 1, innerWidth);
        enterMode(12);
    }

    /**
     * Requirements: up to two skills, each "level / needed". Row set 20 follows the first, 21 the
     * second; row set 1 when there is none.
     */
    private void drawDetails(Graphics g) {
        ItemModel model = world;
        AppEngine s = screen;

        drawWorld(g);
        // Paint the backdrop
        s.drawBackdrop(g);

        int i = attackCount;
        byte[] target = model.infoAt(i, defendCount);
        byte v1 = target[0];
        byte v2 = target[1];
        byte v3 = target[2];
        byte v4 = target[3];

        int level = model.costAt(i, defendCount);
        setSlotValue(0, level);
        setSlotValue(1, level);

        int slotId = 1;
        if (v1 != -1) {
            slotId = 20;
            setSlotValue(2, model.getSkillNameId(v1));

            Icon ec = s.beginString();
            s.appendInt(model.getLevel(v1));
            s.appendValue(27);
            s.appendInt(v2);
            s.setTextSlotDirect(-9, ec);
            setSlotValue(3, -9);
        }

        if (v3 != -1) {
            slotId = 21;
            setSlotValue(4, model.getSkillNameId(v3));

            Icon ec = s.beginString();
            s.appendInt(model.getLevel(v3));
            s.appendValue(27);
            s.appendInt(v4);
            s.setTextSlotDirect(-8, ec);
            setSlotValue(5, -8);
        }

        paintRegion(g, slotId);
        drawHud(g);
    }

    private void handleCancelKey(int x, int y) {
        if (handleInput(x, y, 4128, 8)) {
            enterMode(5);
        }
    }

    /**
     * Slot 0 screen (mode 13) with its current cost text.
     */
    public final void resetNavigation() {
        isExiting = false;
        ItemModel model = world;
        int slot = model.slotItem(0);
        int str = model.costAt(slot, model.slotIndex(0));
        selectRow(705, str);
        enterMode(13);
    }

    private void handleSubmitKey(int x, int y) {
        if (handleInput(x, y, 4128, 524)) {
            enterMode(5);
        }
        else if (handleInput(x, y, 0, 256)) {
            // Clears slot 0 but stays in the current state. alertActive records that the clear
            // happened.
            world.selectSlot(-1, 0);
            isExiting = true;
            applyKeyMask();
            selectRow(706, 363);
        }
    }

    private void drawFooter(Graphics g) {
        drawWorld(g);
        screen.drawBackdrop(g);
        paintBody(g);
        drawHud(g);
    }

    /**
     * Handled by dispatchPending on the next play frame.
     */
    public final void showHints() {
        hintsVisible = true;
    }

    /**
     * Notice 540 with the slot's id.
     */
    public final void showMessage(int ci) {
        int op = 540;
        startIconSequence(op, world.idOfSlot(ci));
    }

    /**
     * Vibrates and shows 544 when the model is full, 545 otherwise, in mode 14.
     */
    private void confirmAction2() {
        closeUpgradeMenu();
        screen.vibrate();
        int str = 544;
        if (!world.isFull()) {
            str = 545;
        }
        screen.measureWrapped(str, 1, panelWidth);
        enterMode(14);
    }

    private void drawHeader(Graphics g) {
        drawWorld(g);
        screen.drawBackdrop(g);
        paintRegion(g, 24);
        drawHud(g);
    }

    /**
     * Leaving mode 14: mask 196 returns to play, and mask 8 also discards the selected item when
     * full.
     */
    private void handleAdvanceKey(int x, int y) {
        if (!handleInput(x, y, 0, 196)) {
            if (handleInput(x, y, 4128, 8)) {
                if (world.isFull()) {
                    world.discardSelected();
                }
            }
            else {
                return;
            }
        }
        enterMode(5);
    }

    /**
     * Stop sequence 597; tickAnimations puts the panel back to idle when it ends.
     */
    public final void stopEffect(int value) {
        Animator anim = panels[value];
        anim.setSequence(597, 16);
    }

    /**
     * Notice 541, leader command 9, and panel value plays sequence 598.
     */
    public final void showTarget(int index, int value) {
        startIconSequence(541, world.idOfSlot(index));
        Actor self = board;
        self.beginCommand(9, null, 0, 0);

        if (value != -1) {
            Animator anim = panels[value];
            anim.setSequence(598, 16);
        }
    }

    public final void markReady() {
        isAiming = true;
    }

    public final void showPrompt(int progress) {
        int type = world.costAt(world.slotItem(0), progress);
        startIconSequence(537, type);
    }

    /**
     * Queues the mode-15 notice; when the owned count already equals the maximum, text 717
     * replaces range.
     */
    public final void setCursor(int weaponTypeId, int ownedCount, int maxCount, int range) {
        this.focusTown   = weaponTypeId;
        this.focusHouse  = ownedCount;
        this.focusFloor  = maxCount;
        if (world.countOf(weaponTypeId) == deck.maxAmount(weaponTypeId)) {
            range = 717;
        }
        this.focusAction = range;
    }

    private void drawNavigation(Graphics g) {
        drawWorld(g);
        screen.drawBackdrop(g);
        paintRegion(g, 25);
        drawHud(g);
    }

    private void handleBackKey(int x, int y) {
        if (handleInput(x, y, 4128, 8)) {
            focusTown = -1;
            enterMode(5);
        }

    }

    /**
     * Notice row: item icon, "count text name" (count left out when 1), and "owned / max"; returns
     * 36.
     */
    public final int drawBottomButtons(Graphics g, int x, int y, int width_cte) {
        if (g != null) {
            Region player = deck;
            AppEngine s = screen;
            int town = focusTown;
            int space = 8;
            int x1 = x + 3 + space;
            int y1 = y + 18;
            int x2 = x + 3 + 16 + 3 + 3;
            int y2 = y + 18;
            int x3 = x + width_cte - 3;
            Skin.drawFrame(g, ItemModel.iconOf(town), 0, x1, y1);
            // Count and label
            Icon ec = s.beginString();
            if (focusHouse != 1) {
                s.appendInt(focusHouse);
                s.appendValue(718);
            }
            s.appendValue(player.itemName(town));
            s.drawTextLine(ec, 1, x2, y2, 6);
            // Owned out of maximum
            ec = s.beginString();
            s.appendInt(world.countOf(town));
            s.appendValue(27);
            s.appendInt(player.maxAmount(town));
            s.drawTextLine(ec, 1, x3, y2, 10);
        }
        return 40 - 4;
    }

    /**
     * Returns true once more than 20000 ms have passed since the last reset.
     * @see ItemPainter#resetTimer
     */
    public final boolean isExpired() {
        if (activeSpeed > 20000) {
            return true;
        }
        return false;
    }

    /**
     * When an action is issued, we reset the timer.
     * @see ItemPainter#isExpired
     */
    private void resetTimer() {
        activeSpeed = 0;
        Actor self = board;
        self.clearFlags();
    }

    /**
     * Standard-mode NPC tick. Every 3 s (1.5 s in fast mode), visitors on the lot get flags from
     * their model bits, absent ones with bit 8 whose home is this lot spawn at a kind 4 object
     * while a recolour slot is free, and random units get random flags. The leader's flags then
     * follow free will.
     */
    private void updateNpcHouses(int dt) {
        AppEngine s = screen;
        ItemModel model = world;

        // hintWidth is shared with updateNpcSpawns and updateAmbush. Running two of these in the
        // same frame would make them reset each other's round timer.
        elapsedMs+=dt;
        int trigger_time = 3000;
        if (model.fastMode) {
            trigger_time = 1500;
        }
        if (elapsedMs > trigger_time) {
            elapsedMs =0;

            int owner = deck.regionId();
            int n = model.getCount();
            for (int i = 1; i < n; i++) {
                int attr = model.bitsAt(i);
                Actor self2 = findUnitById(i);
                if (self2 != null) {
                    if ((attr & 7) != 0) {
                        self2.addFlags(1);
                    }
                    if ((attr & 0x10) != 0) {
                        if (owner == model.homeRegion(i)) {
                            self2.addFlags(4);
                        } else {
                            self2.addFlags(256);
                        }
                    }
                    continue;
                }
                if ((attr & 8) != 0 && (owner == model.homeRegion(i)) &&
                    freeSlotIndex() != -1) {
                    self2 = (Actor) spawnNear(1,
                            findObjectOfKind(4), i);

                    // Each term is its own 50% roll, so a spawned unit gets each of the flags 2, 8,
                    // 64, 32 and 16 independently.
                    self2.addFlags(
                            ((s.randomPercent() < 50) ? 2 : 0) |
                            ((s.randomPercent() < 50) ? 8 : 0) |
                            ((s.randomPercent() < 50) ? 64 : 0) |
                            ((s.randomPercent() < 50) ? 32 : 0) |
                            ((s.randomPercent() < 50) ? 16 : 0)
                    );
                }
            }

            // Picks actors.length times at random, so a unit may be chosen twice and another
            // skipped; the player is skipped.
            Actor[] actors = getUnits();
            for (int i = 0; i < actors.length; i++) {
                Actor self2 = actors[ s.randomRange(0, actors.length-1) ];
                if (!self2.canInterrupt() || !self2.canAct() ||
                    (self2.id == 0)) continue;

                int flags = ((s.randomPercent() < 50) ? 2 : 0) |
                            ((s.randomPercent() < 25) ? 8 : 0) |
                            ((s.randomPercent() < 50) ? 64 : 0) |
                            ((s.randomPercent() < 25) ? 16 : 0) |
                            ((s.randomPercent() < 60) ? 32 : 0)
                ;
                // Units away from home lose flags 2 and 16 (0x12).
                if ((owner != model.homeRegion(self2.id))) {
                    flags &= ~0x12;
                }
                self2.addFlags(flags);
            }
        }

        Actor self = board;
        // The leader actor's flags are cleared every tick unless optionC (free will) is set.
        if (!(s.optionC)) {
            self.clearFlags();
        }
        else {
            if (isExpired()) {
                if (self.canInterrupt()) {
                    int flags = model.defaultFlags();
                    if ((deck.regionId() != 0) && !model.hasState(0, 1)) {
                        flags |= 0x20;
                    }
                    self.addFlags(flags);
                }
            }
            else {
                // The timer stops counting once it has expired. From then on, default flags are
                // added on every tick while the leader actor is interruptible, until resetTimer
                // runs.
                activeSpeed+=dt;
            }
        }
    }

    /**
     * Manual-mode NPC tick. Every 5 s (2.5 s in fast mode) four random characters are checked, and
     * at most one absent one may spawn: 50% chance when fewer than two units are present, 5%
     * otherwise. Every unit but the player from the list taken at the start gets flag 32.
     */
    private void updateNpcSpawns(int dt) {
        AppEngine s = screen;
        ItemModel model = world;

        elapsedMs+=dt;
        int trigger_time = 5000;
        if (model.fastMode) {
            trigger_time = 2500;
        }
        if (elapsedMs > trigger_time) {
            elapsedMs =0;

            Actor[] actors = getUnits();
            int p = 50;
            if (actors.length >= 2 ) {
                p = 5;
            }
            // At most one spawn attempt per round
            int added = 0;
            int n = model.getCount();
            for (int j = 0; j < 4; j++) {
                int i = s.randomRange(1, n-1);
                Actor self2 = findUnitById(i);
                int attr = model.bitsAt(i);
                if (self2 != null) {
                    if ((attr & 7) != 0) {
                        self2.addFlags(1);
                    }
                    if (((attr & 0x10) != 0)) {
                        self2.addFlags(256);
                    }
                    continue;
                }
                if (((attr & 8) != 0) &&
                    ((attr & 0x10) == 0) &&
                    freeSlotIndex() != -1) {
                    if (!(added == 0)) continue;
                    added = 1;
                    if (s.randomPercent() < p) {
                        self2 = (Actor)spawnNear(1,
                                findObjectOfKind(4), i);
                        self2.addFlags(32);
                    }
                }
            }

            for (int i = 0; i < actors.length; i++) {
                Actor other = actors[i];
                if (other.id != 0) {
                    other.addFlags(32);
                }
            }
        }
    }

    /**
     * Auto-play tick every 5 s: a random character is spawned at an object of its home's type if
     * absent, then sent with command 106 to a random object with flag 2048.
     */
    private void updateAmbush(int dt) {
        elapsedMs+=dt;
        if (elapsedMs > 5000) {
            elapsedMs =0;

            ItemModel model = world;
            Region player = deck;
            AppEngine s = screen;

            int n = model.getCount();
            int i = s.randomRange(1, n-1);
            Actor self2;
            if ((self2 = findUnitById(i)) == null) {
                int owner = model.homeRegion(i);
                int size = player.typeOf(owner);
                Entity2 block   = findObjectOfKind(size);

                String str = "can't find an NPC house: " + owner;
                self2 = (Actor) spawnNear(1, block, i);
            }
            if (self2.canInterrupt()) {
                Entity2 target = pickRandomTarget();
                self2.interact(106, target);
            }
        }
    }

    /**
     * Every delta ms queues a random track from the list.
     */
    private void updateMusicIndex(int dt, int delta, short[] list) {
        hitCountE += dt;
        if (hitCountE > delta) {
            hitCountE = 0;

            int idx = screen.randomRange(0, list.length - 1);
            screen.sound.queuedTrack = list[idx];
        }
    }

    /**
     * Probes objects in a scrambled order: idx moves by (1543 * idx + 3571) % 257 until it falls
     * inside the array, at most length probes, and may repeat indices. From 0 the next is 230.
     * null when none of the probed objects has flag 2048.
     */
    private Entity2 pickRandomTarget() {
        AppEngine s  = screen;
        Entity2[] blocks = getObjects();
        int idx = s.randomRange(0, blocks.length-1);
        for (int i = 0; i < blocks.length; i++) {
            Entity2 block = blocks[ idx ];
            if (block.hasFlag(2048)) {
                return block;
            }
            // Step to another index inside the array
            while ((idx = (1543 * idx + 3571) % 257) >= blocks.length) {}
        }
        return null;
    }

    /**
     * Sends the actor to the first kind 4 object it can claim, else the last claimable kind 9
     * object, with the first entry pose of that kind as interaction; the player with neither gets
     * interaction 6.
     */
    public final void assignTask(Actor self) {
        Entity2[] buildings = getObjects();
        Entity2 other = null;
        Entity2 backup = null;
        for (int i = 0; i < buildings.length; i++) {
            Entity2 b = buildings[i];
            if (b.getKind() == 4) {
                if (self.claimTarget(b)) {
                    other = b;
                    break;
                }
            }
            else if (b.getKind() == 9) {
                int attr = b.isClaimable() ? 1 : 0;
                if (attr != 0) {
                    backup = b;
                }
            }
        }
        if (other == null) {
            other = backup;
        }
        if (other != null) {
            self.interact(deck.entryPoses(other.kind)[0], other);
        } else
        if (self.id == 0) {
            self.interact(6, (Entity2) null);
        }
    }

    /**
     * Tells every unit but the player, the sender and the target about action id; id 23 also sets
     * flag 1 on actor 0.
     */
    public final void broadcastAction(int id, Actor sender, Entity2 target) {
        ItemModel model = world;
        int me = deck.regionId();
        Actor[] actors = getUnits();
        int attr = model.commandFlags(id);

        if (id == 23) {
            model.setActorFlag(0, 1);
        }

        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a.id == 0) continue;
            // Skip self and sender
            if ((a == target) || (a == sender)) continue;
            if ((attr & 0x20000) != 0) {
                // Exclude those from other players
                if (model.homeRegion(a.id) != me) continue;
            }
            // Stop after the first unit that handles the action, if the action says so
            if (a.respond(id, sender, target) && (
                    (attr & 0x400000) != 0)) {
                return;
            }
        }
    }

    /**
     * Runs a menu entry by id; shared by the game menu, the actions menu and the buy-mode command
     * menu.
     */
    private void handleKeyAction(int priority) {
        switch (priority) {
            case 60:
                screen.setMenu(1);
                return;
            case 61:
                screen.setMenu(3);
                return;
            case 67:
                stopPlacing();
                return;
            case 70:
                setMode(2);
                return;
            case 72:
                setMode(3);
                return;
            case 74:
                setMode(4);
                return;
            case 76:
                setMode(1);
                return;
            case 113:
                clearPending();
                dequeueAction();
                return;
            case 114:
                clearPending();
                enterMode(7);
                setState(1);
                return;
            case 115:
                clearPending();
                enterMode(8);
                setMode2(1);
                return;
            case 116:
                clearPending();
                enterMode(8);
                setMode2(0);
                return;
            case 117:
                clearPending();
                enterMode(8);
                setMode2(2);
                return;
            case 118:
                clearPending();
                enterMode(8);
                setMode2(3);
                return;
            case 119:
                clearPending();
                enterMode(8);
                setMode2(4);
                return;
            case 120:
                clearPending();
                enterMode(8);
                setMode2(5);
                return;
            case 122:
                clearPending();
                enterMode(8);
                setMode2(6);
                return;
            case 123:
                switchToState5();
                return;
            case 124:
                clearPending();
                beginSelect();
                return;
            // 274 and 275 only close the open menus.
            case 274:
            case 275:
                clearPending();
                break;
            case 324:
                clearPending();
                setState(9);
                return;
            case 325:
                clearPending();
                setState(11);
                return;
            // Cancels the target and records its pick.
            case 326:
                clearPending();
                currentTarget.cancel();
                deck.setPick(currentTarget.id, currentTarget.value);
                return;
            case 327:
                // In auto-play the action goes to the leader actor at once. Otherwise the panel
                // opens instead.
                clearPending();
                if (isModeAutoPlay()) {
                    int item = world.slotItem(0);
                    // Applies command 159 to an object of the slot item's kind.
                    applyAction(159, findObjectOfKind(world.indexOfItem(item)), 0, 0);
                    return;
                }
                resetNavigation();
                return;
            case 328:
                beginCancel();
                return;
            case 329:
                openUpgradeMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Reset the action queue and create the buffers.
     */
    private void resetQueue() {
        queueSize = 0;
        if (queueKinds == null) {
            queueKinds = new int[3];
            equippedSlot = new Entity2[3];
            costTable = new int[3];
            queueArgs2 = new int[3];
        }
        AppEngine.fillInts(queueKinds, -1);
        AppEngine.fillObjects(equippedSlot, null);
    }

    private void advanceQueue() {
        Actor self = board;
        int[] kinds = queueKinds;
        Entity2[] targets = equippedSlot;
        // Slot 0 mirrors the action the leader actor is running. An action issued at once leaves
        // rewardCount at 0, and the next call here records it as entry 0 with size 1.
        if (queueSize > 0) {
            // Once the leader can take a command, the finished entry 0 is dropped and the next
            // one, if any, is applied.
            if (self.canInterrupt()) {
                // Commit the action
                queueSize--;
                // Shift all the actions one slot
                for (int idx = 0; idx < 2; idx++) {
                    kinds[idx] = kinds[idx+1];
                    targets[idx] = targets[idx+1];
                    costTable[idx] = costTable[idx+1];
                    queueArgs2[idx] = queueArgs2[idx+1];
                }
                targets[queueSize] = null;
                if (queueSize > 0) {
                    // Start the next queued action
                    applyAction(kinds[0], targets[0], costTable[0], queueArgs2[0]);
                    return;
                }
            }
            else {
                // The action being executed has changed
                if (kinds[0] != self.command) {
                    int action = self.command;

                    ItemModel model = world;
                    // Commands with flag 0x40000 are not mirrored into the queue.
                    if ((model.commandFlags(action) &
                         0x40000) == 0) {
                        kinds[0] = action;
                        targets[0] = (Entity2) self.partner;
                    }
                    return;
                }
            }
        }
        else {
            int action = self.command;
            ItemModel model = world;
            if ((model.commandFlags(action) &
                    0x40000) == 0) {
                kinds[0] = self.command;
                targets[0] = (Entity2) self.partner;
                queueSize = 1;
            }
        }
    }

    /**
     * If the actor is busy, the action is queued for later execution;
     * otherwise it is issued at once.
     */
    private void enqueue(int id, Entity2 b, int target, int value) {
        // Reset action timer
        resetTimer();

        if (board.canInterrupt()) {
            applyAction(id, b, target, value);
            return;
        }

        // Cap the queue size
        int slot = (queueSize == 3) ? 2 : queueSize++;
        // Place the action in the queue
        queueKinds[slot] = id;
        equippedSlot[slot] = b;
        costTable[slot] = target;
        queueArgs2[slot] = value;
    }

    /**
     * Issues the action to the leader actor and tells the other units about the target.
     */
    public final void applyAction(int action, Entity2 b, int target, int value) {
        Actor self = board;
        self.requestCommand(action, b, target, value);

        Actor[] me = getUnits();
        for (int i = 0; i < me.length; i++) {
            Actor self2 = me[i];
            if (self2 == self) continue;
            self2.onUsedBy( b);
        }
    }

    /**
     * Undo the last action, returning back to the last queue state.
     */
    private void dequeueAction() {
        // Reset action timer
        resetTimer();
        // Because slot 0 is the running action, undoing down to an empty queue also cancels what
        // the leader actor is doing.
        if (queueSize > 0) {
            queueSize--;
            equippedSlot[queueSize] = null;
            if (queueSize == 0) {
                board.cancel();
            }
        }
    }

    /**
     * Entry 0 is never shifted out; a match there cancels the leader instead. A negative index
     * changes nothing. resetTimer runs even for null or an empty queue.
     */
    private void removeTarget(Entity2 actor) {
        resetTimer();
        if (actor != null && queueSize > 0) {
            int i;
            if ((i = AppEngine.indexOfObject(actor, equippedSlot)) != 0) {
                if (i > 0) {
                    queueSize--;
                    for (int j = i; j < queueSize; j++) {
                        queueKinds[j] = queueKinds[j + 1];
                        equippedSlot[j] = equippedSlot[j + 1];
                        costTable[j] = costTable[j + 1];
                        queueArgs2[j] = queueArgs2[j + 1];
                    }
                    // Clears the vacated tail slot so the queue holds no stale reference past
                    // rewardCount.
                    equippedSlot[queueSize] = null;
                }
            } else {
                board.cancel();
            }
        }
    }

    /**
     * Entries 308 and 309 open a sub list built by runCombat, and an empty list closes the menus
     * with message 761 and 760. Others queue the command with the character slot of the entry.
     */
    private void handleScriptA() {
        // Entries 0, 2 and 4 of listIds are read and written as header fields, so row r's
        // data sits at index r + 5 in both listIds and listValues.
        int offset = commandList[2] + 5;
        short type = commandIds[offset];
        short kind = commandList[offset];
        if (kind == 308 || kind == 309) {
            savedCursor = commandList[2];
            inSubMenu = true;
            world.runCombat(commandList, commandIds, type);
            commandList[4] = defaultCommand;
            if (commandList[0] == 0) {
                clearPending();
                beginCommandDefault(761, 760);
                return;
            }
        } else {
            clearPending();
            int actorId = world.slotForKind(kind);
            enqueue(type, currentTarget, actorId, 0);
        }
    }

    /**
     * Result of a command on character slot. 137: 762 when already present, else spawns the
     * character at a kind 4 object with flag 0x20 when a slot is free and the model allows it
     * (763), or 764. 136: 762 when present, else adds rate 15 (0xf << 16) to entry 4 when the slot
     * has bit 0x10.
     */
    public final void onKeyAction(int type, int slot) {
        ItemModel model = world;
        if (type == 137) {
            if (findUnitById(slot) != null) {
                beginCommandDefault(762, 309);
                return;
            }
            if (freeSlotIndex() != -1 && model.canPlaceAt(slot)) {
                Entity2 spawn = findObjectOfKind(4);
                Actor actor = (Actor) createObject(1, spawn.posX, spawn.posY, spawn.facing, slot);
                actor.addFlags(0x20);
                beginCommandDefault(763, 309);
            } else {
                beginCommandDefault(764, 309);
            }
        } else if (type == 136) {
            if (findUnitById(slot) != null) {
                beginCommandDefault(762, 308);
                return;
            }

            type = model.bitsAt(slot);
            if ((type & 0x10) != 0) {
                model.addRate(4, 0xf << 16);
            }
            return;
        }
    }

    /**
     * Entry 284 opens a sub list built by runTrade, and an empty list shows 783 and 782; others
     * queue the command with the kind's index.
     */
    private void handleScriptB() {
        int offset = commandList[2] + 5;
        short type = commandIds[offset];
        short kind = commandList[offset];
        if (kind == 284) {
            savedCursor = commandList[2];
            inSubMenu = true;
            world.runTrade(commandList, commandIds, type);
            commandList[4] = defaultCommand;
            if (commandList[0] == 0) {
                clearPending();
                beginCommandDefault(783, 782);
                return;
            }
        } else {
            clearPending();
            int actorId = deck.kindIndex(kind);
            enqueue(type, currentTarget, actorId, 0);
        }
    }

    /**
     * Entry 300 opens a sub list built by runBuild, and an empty list shows 781 and 780; others
     * queue the command with the kind's cost index.
     */
    private void handleScriptC() {
        int offset = commandList[2] + 5;
        short type = commandIds[offset];
        short kind = commandList[offset];
        if (kind == 300) {
            savedCursor = commandList[2];
            inSubMenu = true;
            world.runBuild(commandList, commandIds, type);
            commandList[4] = defaultCommand;
            if (commandList[0] == 0) {
                clearPending();
                beginCommandDefault(781, 780);
                return;
            }
        } else {
            clearPending();
            int actorId = deck.costIndex(kind);
            enqueue(type, currentTarget, actorId, 0);
        }
    }

    /**
     * Opens the buy list: mode 7, state 2.
     */
    public final void beginTurn() {
        clearPending();
        enterMode(7);
        setState(2);
    }

    /**
     * availableCards of -1 shows 775, 0 shows 774, and any other count opens reserve state 10.
     */
    public final void confirmMove() {
        clearPending();
        int count;
        if ((count = deck.availableCards()) != -1) {
            if (count == 0) {
                beginCommandDefault(774, 310);
                return;
            }
            enterMode(7);
            setState(10);
        } else {
            beginCommandDefault(775, 310);
        }
    }

    /**
     * pendingSeconds passes in one block; otherwise the frame delta passes, 16 times as much (<<
     * 4) in fast mode. The meter then moves toward elapsed, and notice 638 or 639 starts from bits
     * 1 and 2 of the player's pending flags when no notice shows.
     */
    private void advanceTime(int count) {
        ItemModel world = this.world;
        if (pendingSeconds != 0) {
            world.waitTicks(pendingSeconds * 1000);
            pendingSeconds = 0;
        } else {
            int ticks = count;
            if (world.fastMode) {
                ticks <<= 4;
            }
            world.waitTicks(ticks);
        }
        int elapsed = world.elapsed;
        meterValue = MenuScreen2.approach(meterValue, elapsed, count, 8);
        if (!board.isFinishing()) {
            int flags;
            // Bit 1 wins over bit 2; while the leader is finishing, both notices are cleared
            // instead.
            if (((flags = world.pendingFlags(0)) & 1) == 0 || hasPrimaryIcon()) {
                if ((flags & 2) != 0 && !hasPrimaryIcon()) {
                    startIconSequence(639, -1);
                }
                return;
            }
            startIconSequence(638, -1);
        } else {
            refreshDisplays();
        }
    }

    /**
     * Clears notices 639 and 638 if one is showing.
     */
    private void refreshDisplays() {
        clearPrimaryIconIfMatch(639);
        clearPrimaryIconIfMatch(638);
    }

    /**
     * Scans row 0 of the player's cells from startX to endX - 1 for a cell with bit 2 followed by
     * one with bit 4; the first such pair clears the links and shows a message with follow-up 2.
     */
    public final void checkCombo(int startX, int endX) {
        ItemModel world = this.world;
        if (!board.isFinishing() && world.linkedOf(0) != -1) {
            for (int x = startX; x < endX; x++) {
                int flags = world.getCell(0, x);
                int nextFlags = world.getCell(0, x + 1);
                if ((flags & 2) != 0 && (nextFlags & 4) != 0) {
                    world.clearLinks();
                    refreshDisplays();
                    if (world.linkedOf(0) == -1) {
                        beginCommandMode(643, 642, 2);
                    } else {
                        beginCommandMode(641, 640, 2);
                    }
                    return;
                }
            }
        }
    }

    /**
     * The scene layer animation, left out in mode 19.
     */
    public final void paintLayer(Graphics g, int xOffset, int yOffset) {
        if (mode != 19) {
            arrowAnim.paint(g, xOffset, yOffset);
        }
    }

    /**
     * Status stack above the HUD: up to six entries drawn upward in 12 px bands, with focusAnim or
     * selectAnim by bit 1 of the style.
     */
    private void paintSlots(Graphics g) {
        AppEngine canvas = super.screen;
        ItemModel world = this.world;
        int left = areaX;
        int textX = left + 8;
        int bandHeight = 12;
        int y = canvas.getHeight() - 34 - bottomMargin;
        if (colorIndex != -1) {
            y -= Skin.frameHeight(677, 0);
        }
        for (int i = 0; i < 6; i++) {
            int index = world.statusAt(i);
            if (index != -1) {
                int id = world.slotX(index);
                int style = world.slotY(index);
                int textWidth = canvas.measureString(id, 1);
                Skin.setColor(g, 76);
                g.fillRect(left, y - bandHeight, textWidth + textX - left + 4, bandHeight);
                Animator spriteSet;
                if ((style & 1) == 0) {
                    spriteSet = focusAnim;
                } else {
                    spriteSet = selectAnim;
                }
                spriteSet.paint(g, left, y - 1);
                canvas.drawText(id, 1, textX, y + 1, 36);
                y -= bandHeight;
            }
        }
    }

    /**
     * Opens the event menu for cellIndex at state 0 with no character named.
     */
    private void selectCell(int cellIndex) {
        cursorX = cellIndex;
        // Clearing popupY and popupHeight makes changeMenuState use the default name, and
        // starts the secondary pick fresh.
        cursorPosition = -1;
        queueX = -1;
        enterMode(18);
        changeMenuState(0);
    }

    /**
     * Opens the event menu for x at state 2, naming the character cellIndex.
     */
    public final void setSelection(int x, int cellIndex) {
        cursorX = x;
        cursorPosition = cellIndex;
        enterMode(18);
        changeMenuState(2);
    }

    /**
     * The menu opens in state 3 on the next play frame.
     */
    public final void setPending(int x, int cellIndex) {
        showTutorial = true;
        cursorX = x;
        cursorPosition = cellIndex;
    }

    /**
     * Event menu states: 0 shows primaryOf, 1 secondaryOf with the pick, 2 tertiaryOf, 3 altOf,
     * each with the character's name or 816; state 4 returns to play.
     */
    private void changeMenuState(int newState) {
        ItemModel world = this.world;
        menuState = newState;
        int cursorX = this.cursorX;
        int itemId = -1;
        switch (newState) {
        case 0:
            itemId = world.primaryOf(cursorX);
            break;
        case 1:
            itemId = world.secondaryOf(cursorX, queueX);
            break;
        case 2:
            itemId = world.tertiaryOf(cursorX);
            break;
        case 3:
            itemId = world.altOf(cursorX);
            break;
        case 4:
            // Case 4 leaves itemId at -1, so no item is selected. applyKeyMask still runs.
            enterMode(5);
            break;
        default:
            break;
        }
        if (itemId != -1) {
            int index;
            if (cursorPosition != -1) {
                index = world.nameOf(cursorPosition);
            } else {
                index = 816;
            }
            selectRow(itemId, index);
        }
        applyKeyMask();
    }

    private void paintAll(Graphics g) {
        drawWorld(g);
        super.screen.drawBackdrop(g);
        paintBody(g);
        drawHud(g);
    }

    /**
     * Event menu keys: in state 0 both answers pick through pickFor (true or false) and go to
     * state 1; state 1 confirms and commits; state 2 plays sound 6 or 7 from the reward flags;
     * state 3 consumes. Each then ends in state 4.
     */
    private void handleMenuKey(int x, int y) {
        ItemModel world = this.world;
        switch (menuState) {
        case 0:
            if (handleInput(x, y, 4128, 256)) {
                queueX = world.pickFor(cursorX, true);
                changeMenuState(1);
                return;
            }
            if (handleInput(x, y, 0, 516)) {
                queueX = world.pickFor(cursorX, false);
                changeMenuState(1);
                return;
            }
            break;
        case 1:
            if (handleInput(x, y, 4128, 12)) {
                changeMenuState(4);
                world.commit(cursorX, queueX);
                return;
            }
            break;
        case 2:
            if (handleInput(x, y, 4128, 8)) {
                int flags = world.rewardFlags(cursorX);
                if ((flags & 2) != 0) {
                    playSound((byte) 6);
                } else if ((flags & 4) != 0) {
                    playSound((byte) 7);
                }
                changeMenuState(4);
                return;
            }
            break;
        case 3:
            if (handleInput(x, y, 4128, 8)) {
                world.consume(cursorX);
                changeMenuState(4);
            }
            break;
        default:
            break;
        }
    }

    private void playSound(byte track) {
        super.screen.sound.queuedTrack = track;
    }

    /**
     * True in phases 2 to 4, the card screen.
     */
    public final boolean isAnimationPlaying() {
        return animPhase != 0 && animPhase != 1 && animPhase != 5;
    }

    /**
     * Full-screen scene: resets the session, vibrates, enters mode 19 at phase 1 (a pan to the
     * leader), and loads the scene's images. creature and counterparty become the texts above and
     * below the card.
     */
    public final void startAnimation(int scene, int textId, int target) {
        Resources painter = super.screen.resources;
        ItemModel world = this.world;
        int[] entryX = this.sourceColors;
        int[] entryY = this.targetColors;
        Region deck = this.deck;
        world.resetSession();
        super.screen.vibrate();
        sceneType = scene;
        enterMode(19);
        setPhase(1);
        int enemyForce = 0;
        int creature = -1;
        int counterparty = -1;
        switch (scene) {
        case 0:
            creature = textId;
            enemyForce = 0x80000;
            break;
        case 1:
            creature = 790;
            enemyForce = 0x100000;
            break;
        case 2:
            creature = 789;
            enemyForce = 0x200000;
            break;
        case 3:
            creature = 791;
            enemyForce = 0x400000;
            break;
        case 4:
            creature = 792;
            counterparty = textId;
            enemyForce = 0x800000;
            break;
        case 5:
            creature = 794;
            enemyForce = 0x1000000;
            break;
        case 6:
            creature = 795;
            counterparty = textId;
            enemyForce = 0x2000000;
            break;
        case 7:
            creature = 797;
            counterparty = textId;
            enemyForce = 0x2000000;
            break;
        case 8:
            creature = world.lookupCost(world.activeStage);
            counterparty = 799;
            enemyForce = 0x4000000;
            break;
        default:
            break;
        }
        // Layers 14 and 13 are reset before the new recolours load.
        Skin.resetLayer(painter, 14);
        Skin.resetLayer(painter, 13);
        // Scenes 6 and 7 recolour images 7 and 8 with the player's and the linked character's
        // colours; scene 1 recolours 11 and 12 with the player and target, the target in its own
        // slot; scene 4 recolours 16; the others load their group.
        if (enemyForce == 0x2000000) {
            deck.copyActorColors(0, entryX, entryY);
            Skin.loadImage(painter, 7, entryX, entryY, 0);
            deck.copyActorColors(world.linkedOf(0), entryX, entryY);
            Skin.loadImage(painter, 8, entryX, entryY, 0);
        } else if (enemyForce == 0x100000) {
            deck.copyActorColors(0, entryX, entryY);
            Skin.loadImage(painter, 11, entryX, entryY, 0);
            deck.copyActorColors(target, entryX, entryY);
            Skin.loadImage(painter, 12, entryX, entryY, findUnitById(target).frame);
        } else if (enemyForce == 0x800000) {
            deck.copyActorColors(0, entryX, entryY);
            Skin.loadImage(painter, 16, entryX, entryY, 0);
        } else {
            super.screen.loadImages(enemyForce);
        }
        iconA = creature;
        iconB = counterparty;
        this.selectedIndex = target;
    }

    /**
     * Unloads the scene groups (auto play keeps bit 0x1000000) and picks what follows: scene 0
     * requests scene 1, scene 3 with a linked character shows notice 804 and runs the card again,
     * scene 5 sets actor flag 63 when the deck has something pending, and the rest return to play.
     */
    private void finishAnimation() {
        int mask = 0x7f80000;
        if (isModeAutoPlay()) {
            mask &= 0xfeffffff;
        }
        super.screen.unloadImages(mask, -1);
        switch (sceneType) {
        case 0:
            super.screen.requestScene(1, -1);
            break;
        case 2:
            enterMode(5);
            break;
        case 3:
            if (world.linkedOf(0) != -1) {
                startIconSequence(804, -1);
                setPhase(2);
            } else {
                enterMode(5);
            }
            break;
        case 5:
            if (deck.hasPending()) {
                world.setActorFlag(0, 63);
            }
            enterMode(5);
            break;
        default:
            enterMode(5);
            break;
        }
    }

    /**
     * previousState restarts at every phase change. The timeouts in tickPhase count from here.
     */
    private void setPhase(int phase) {
        animPhase = phase;
        phaseTime = 0;
        switch (phase) {
        case 1:
            // Phase 1 pans to the leader and keeps the old target for phase 5.
            savedTarget = currentTarget;
            setTarget((Entity2) board);
            break;
        case 5:
            setTarget(savedTarget);
            savedTarget = null;
            finishAnimation();
            break;
        default:
            break;
        }
        applyKeyMask();
    }

    /**
     * Phase 1 waits for the pan to settle, 2 lasts 500 ms, 3 waits for mask 8, 4 lasts 1000 ms,
     * and 5 finishes.
     */
    private void tickPhase(int dt) {
        animClock += dt;
        switch (animPhase) {
        case 1:
            scrollView(dt);
            if (isAnimating) {
                setTarget((Entity2) null);
                setPhase(2);
            }
            break;
        case 2:
            if (phaseTime > 500) {
                setPhase(3);
            }
            break;
        case 4:
            if (phaseTime > 1000) {
                setPhase(5);
            }
            break;
        default:
            break;
        }
    }

    private void handlePhaseKey(int x, int y) {
        switch (animPhase) {
        case 3:
            if (handleInput(x, y, 4128, 8)) {
                setPhase(4);
            }
            break;
        default:
            break;
        }
    }

    private void paintPhase(Graphics g) {
        AppEngine canvas = super.screen;
        switch (animPhase) {
        case 1:
            drawWorld(g);
            drawHud(g);
            break;
        case 2:
        case 3:
        case 4:
            paintPanel(g);
            canvas.drawDefaultFrame(g);
            break;
        default:
            break;
        }

        // fade from white over 500 ms, to white over 1000 ms
        if (animPhase == 2) {
            // At 250 ms, count is 255 - 127 = 128, so the overlay is mid grey.
            int count = 255 - Math.min(phaseTime * 255 / 500, 255);
            int v = 0xff000000 | (count << 16) | (count << 8) | (count << 0);
            canvas.drawFadeRegion(g, 1, v, 0, 0, canvas.getWidth(), canvas.getHeight());
            return;
        }
        if (animPhase == 4) {
            int count = 255 - Math.min(phaseTime * 255 / 1000, 255);
            int v = 0xff000000 | (count << 16) | (count << 8) | (count << 0);
            canvas.drawFadeRegion(g, 0, v, 0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * Card screen by scene: background frame 45, wave columns of two sprites, the card, and extra
     * pieces for some scenes.
     */
    private void paintPanel(Graphics g) {
        AppEngine canvas = super.screen;
        ItemModel world = this.world;
        int borderHeight = 17;
        Skin.drawFrame(g, 45, 0, canvas.getHalfWidth(), canvas.getHalfHeight() - borderHeight);
        Icon creatureString = null;
        if (selectedIndex != -1) {
            creatureString = canvas.getString(this.world.nameOf(selectedIndex));
        }
        switch (sceneType) {
        case 0:
            paintCard(g, 62, canvas.currentSaveName(), canvas.getString(800));
            return;
        case 1:
            paintWaves(g, 59, 56);
            paintCard(g, 67, canvas.currentSaveName(), creatureString);
            paintPairs(g);
            return;
        case 2:
            paintWaves(g, 56, 195);
            paintCard(g, 66, canvas.currentSaveName(), creatureString);
            paintConnector(g);
            return;
        case 3:
            paintWaves(g, 56, 61);
            paintCard(g, 81, canvas.currentSaveName(), creatureString);
            return;
        case 4: {
            int selectedIndex = this.selectedIndex;
            int i1 = world.widthOf(selectedIndex);
            int i2 = world.heightOf(selectedIndex);
            int i3 = world.labelOf(selectedIndex);
            int i4 = (world.getAttribute(0, 0) != 0 ? 79 : 80);
            paintWaves(g, i1, i2);
            paintCard(g, i3, null, null);
            Skin.drawFrame(g, i4, 0, canvas.getHalfWidth(), canvas.getHalfHeight());
            return;
        }
        case 5:
            paintWaves(g, 60, 87);
            paintCard(g, 65, null, null);
            return;
        case 6:
            paintWaves(g, 60, world.rowCount(world.linkedOf(0)));
            paintCard(g, 63, null, null);
            return;
        case 7:
            paintWaves(g, 60, world.rowCount(world.linkedOf(0)));
            paintCard(g, 64, null, null);
            return;
        case 8:
            paintWaves(g, 86, world.countCards());
            paintCard(g, 74, null, null);
            break;
        default:
            break;
        }
    }

    private void paintCard(Graphics g, int d1, Icon s1, Icon s2) {
        AppEngine canvas = super.screen;
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        int i = sceneType;
        int heightAdjust = 0;
        // Scene 0's card sits a tenth of the height lower.
        if (sceneType == 0) {
            heightAdjust = canvasHeight / 10;
        }
        int x = canvasWidth >> 1;
        int y = (canvasHeight >> 1) + heightAdjust;

        Skin.drawFrame(g, d1, 0, x, y);
        int[] offsets = this.menuBuffer;

        if (s1 != null) {
            Skin.getPoint(offsets, d1, 0, 0);
            canvas.drawTextLine(s1, 1, x + offsets[0], y + 1 + offsets[1], 17);
        }
        if (s2 != null) {
            Skin.getPoint(offsets, d1, 0, 1);
            canvas.drawTextLine(s2, 1, x + offsets[0], y + 1 + offsets[1], 17);
        }

        // Scene 8 adds a labelled icon at the card's first anchor, and scene 5 the deck's icon.
        if (i == 8) {
            Skin.getPoint(offsets, d1, 0, 0);
            paintLabelled(g, x + offsets[0], y + offsets[1], 0, true, 0);
        } else if (i == 5) {
            int d2 = deck.currentIcon();
            Skin.getPoint(offsets, d2, 0, 1);
            Skin.drawFrame(g, d2, 0, x - offsets[0], y - offsets[1]);
        }

        if (animPhase == 3) {
            if (iconA != -1) {
                // panelY is centred halfway between the screen top and the card top.
                int top = y - (Skin.frameHeight(d1, 0) >> 1);
                top >>= 1;
                int anchor = 3;
                if (i != 3 && i != 7) {
                    canvas.drawSlotRow(0, iconA, 0, super.innerWidth, x, top, anchor);
                } else {
                    canvas.drawWaveText(0, iconA, 0, x, top, anchor);
                }
            }
            if (iconB != -1) {
                int baseY = y + (Skin.frameHeight(d1, 0) >> 1);
                int maxY = canvasHeight - 34;
                // panelSize is centred midway between the card bottom and the 34 px bottom band.
                // Example: height 320 and card bottom 200 give 243.
                int top = maxY - ((maxY - baseY) >> 1);
                canvas.drawSlotRow(0, iconB, 0, super.innerWidth, x, top, 3);
            }
        }
    }

    /**
     * Two wave columns at a sixth and five sixths of the width, swaying 15% of the width, with
     * sprites every 45 px downward, the right one 22 px lower.
     */
    private void paintWaves(Graphics g, int baseSprite, int altSprite) {
        AppEngine canvas = super.screen;
        int height = canvas.getHeight() - 34;
        int canvasWidth = canvas.getWidth();
        int leftCenter = canvasWidth / 3 >> 1;
        int rightCenter = canvasWidth - leftCenter;
        int radiusX = (canvasWidth * 15) / 100;
        int maxY = height + Math.max(Skin.frameHeight(baseSprite, 0), Skin.frameHeight(altSprite, 0));
        // scroll offset in 16.16 fixed point; past half a cycle the columns start with the other sprite
        int travel = -(animClock * 850 % 5898240);
        int sprite = baseSprite;
        // The scroll covers 90 px (5898240) per cycle; past 45 px it jumps a row and swaps the
        // first sprite, so the alternating pattern stays continuous.
        if (travel < -2949120) {
            travel += 2949120;
            sprite = altSprite;
        }
        int v10 = animClock * 125 % 411775;
        int phasePos = v10 - FixedMath.mul(164709, -travel) % 2949120;
        int y = travel >> 16;
        while (y < maxY) {
            int x1 = leftCenter + FixedMath.mul(radiusX, FixedMath.sin(phasePos));
            if (sprite == altSprite && sceneType == 7) {
                Skin.drawFrame(g, 90, 0, x1, y - 15);
            }
            Skin.drawFrame(g, sprite, 0, x1, y);
            int x2 = rightCenter + FixedMath.mul(radiusX, FixedMath.sin(phasePos + 82354));
            int secondY = y + 22;
            if (sprite == altSprite && sceneType == 7) {
                Skin.drawFrame(g, 90, 0, x2, secondY - 15);
            }
            Skin.drawFrame(g, sprite, 0, x2, secondY);
            y += 45;
            phasePos += 164709;
            sprite = sprite == baseSprite ? altSprite : baseSprite;
        }
    }

    /**
     * Draws the player and the character side by side, the sprites and styles chosen by both
     * attribute 0 values, with the character in its own recolour slot.
     */
    private void paintPairs(Graphics g) {
        AppEngine canvas = super.screen;
        ItemModel world = this.world;
        int aH = selectedIndex;
        int playerSprite;
        int playerStyle;
        int targetSprite;
        int targetStyle;
        if (world.getAttribute(0, 0) == 0) {
            playerSprite = 73;
            playerStyle = 488;
            if (world.getAttribute(aH, 0) == 0) {
                targetSprite = 70;
                targetStyle = 488;
            } else {
                targetSprite = 68;
                targetStyle = 381;
            }
        } else {
            if (world.getAttribute(aH, 0) == 0) {
                playerSprite = 71;
                targetSprite = 69;
                targetStyle = 488;
            } else {
                playerSprite = 72;
                targetSprite = 68;
                targetStyle = 381;
            }
            playerStyle = 381;
        }
        int b1 = world.getAttribute(0, 2) + 1;
        int b2 = world.getAttribute(aH, 2) + 1;
        Skin.setPalette(0);
        Skin.drawFrame(g, playerSprite, 0, canvas.getHalfWidth(), canvas.getHalfHeight(), playerStyle, b1, null);
        Skin.setPalette(findUnitById(aH).frame);
        Skin.drawFrame(g, targetSprite, 0, canvas.getHalfWidth(), canvas.getHalfHeight(), targetStyle, b2, null);
        Skin.setPalette(0);
    }

    private void paintConnector(Graphics g) {
        Entity2 board = this.board;
        Entity2 target = findUnitById(selectedIndex);
        int[] offsets = this.menuBuffer;
        int fromX = board.posX;
        int fromY = board.posY;
        int toX = target.posX;
        int toY = target.posY;
        // The connector is anchored at the midpoint between the leader and the target positions.
        int x = fromX + toX >> 1;
        int y = fromY + toY >> 1;
        Skin.getPoint(offsets, 66, 0, 2);
        // The icon offset is shifted by 16 to match the 16.16 positions. The vertical one is shifted
        // by 17, which also doubles it.
        int cx = x + (offsets[0] << 16);
        int cy = y - (offsets[1] << 17);
        this.deck.drawLink(g, board, target, cx, cy);
    }

    /**
     * True in minigame mode 16.
     */
    public final boolean isEnded() {
        return mode == 16;
    }

	/// <summary>Open a mode by index (0..3).</summary>
	public final void start(int modeIdx, Entity2 card)
	{
		// Held touch keys are released before the game starts.
		this.releaseAllKeys();
		this.world.resetSession();

		this.lastUnit = card;
		int th;
		// tradeX holds the mode index, and every init, paint, input and tick switch branches on
		// it.
		this.slotCount = modeIdx;
		this.clearSlots();
		this.counter = 0;
		switch (modeIdx)
		{
			case 0: th = 20; this.initActionMode(); break;
			case 1: th = 20; this.initTugGame(); break;
			case 2: th = 20; this.initLaneGame(); break;
			case 3: th = 20; this.initCatchGame(); break;
			default: th = 0; break;
		}
		// Each game queues 20 s to pass; advanceTime passes them once play resumes.
		this.pendingSeconds = th;
		this.enterMode(16);
		this.advanceState(0);
	}

	/**
	 * Minigame states: 0 pans to the scene, 1 shows the game's text page and plays, 2 wins, 3
	 * loses, 4 quits, 5 and 9 play the end animation, 6 shows a fail effect, and 7 and 8 are the
	 * meter game's start and end poses.
	 */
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
					int playerScreenX = next.toScreenX(((Entity2) this.board).column, ((Entity2) this.board).row);
					int playerScreenY = next.toScreenY(((Entity2) this.board).column, ((Entity2) this.board).row);
					// The view stands 50 px right of the player when the object faces 5, else 10
					// px left.
					int targetX = this.lastUnit.facing == 5 ? playerScreenX + 50 : playerScreenX - 10;
					this.currentTarget = null;
					this.targetX = targetX << 16;
					this.camX = this.targetX;
					this.targetY = playerScreenY << 16;
					this.camY = this.targetY;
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
						this.handleSoftKey((byte) 2);
						break;
					case 1:
						this.handleSoftKey((byte) 3);
						break;
					case 2:
						this.handleSoftKey((byte) 4);
						break;
					case 3:
						this.handleSoftKey((byte) 5);
						break;
				}

				break;
			case 2:
				this.setFocus(this.lastUnit);
				this.enterMode(5);
				// A win raises the game's skill and may show a level message.
				this.useSlot(this.level);
				switch (this.slotCount)
				{
					case 0:
						modal.trigger(28);
						switch (this.deck.regionId())
						{
							case 0:
								modal.trigger(29);
								break;
							case 9:
								modal.trigger(31);
								break;
							case 6:
								modal.trigger(30);
								break;
						}
						break;
					case 1:
						this.lastUnit.lower();
						modal.trigger(22);
						// Items 32, 33 and 30 each trigger their own event, while 31 and 34 set only
						// event 22.
						if (this.targetSlot == 32)
							modal.trigger(23);
						else if (this.targetSlot == 33)
							modal.trigger(24);
						else if (this.targetSlot == 30)
							modal.trigger(25);
						modal.addItem(this.targetSlot, 1);
						this.setCursor(this.targetSlot, 1, 335, 716);
						break;
					case 2:
						modal.trigger(26);
						this.lastUnit.repair();
						break;
					case 3:
						this.lastUnit.clean();
						break;
				}
				endBattle = true;
				break;
			case 3:
				if (this.slotCount == 1)
				{
					this.lastUnit.lower();
				}
				this.setFocus(this.lastUnit);
				if (this.slotCount == 2)
				{
					// In game 2 with fewer than 5 coins only notice 805 shows and the state ends
					// here.
					if (this.world.coins < 5)
					{
						this.startIconSequence(805, -1);
						break;
					}
				}
				this.board.cancel();
				this.board.requestCommand(8, null, 0, 0);
				this.beginCommandDefault(755, 754);
				endBattle = true;
				break;
			case 4:
				if (this.slotCount == 1)
				{
					this.lastUnit.lower();
				}
				this.pendingSeconds = 0;
				this.setFocus(this.lastUnit);
				this.board.cancel();
				this.beginCommandDefault(756, 754);
				endBattle = true;
				break;
			case 7:
			{
				Actor ac = this.board;
				int sy = 128;
				// Without the loop flag 0x80 the pose plays once, and updateTugGame waits for its end.
				ac.clearFlagBits(sy);
				ac.setPoseIndex(22);
				break;
			}
			case 5:
				this.phaseTime = 0;
				this.slotIcons[0].setSequence(641, 4);
				break;
			case 8:
			{
				Actor ac = this.board;
				int sy = 128;
				ac.clearFlagBits(sy);
				ac.setPoseIndex(this.isTugWon() ? 26 : 23);
				break;
			}
			case 9:
				this.phaseTime = 0;
				this.slotIcons[0].setSequence(641, 4);
				break;
		}

		// Only modes 0 and 1 trigger a finishing event, and this happens for win, fail and quit
		// alike.
		if (endBattle)
		{
			switch (this.slotCount)
			{
				case 0:
					modal.trigger(1);
					break;
				case 1:
					modal.trigger(0);
					break;
			}
		}
	}

	/**
	 * Adds experience to skill pooled. A level gain triggers that skill's event, plus a second one
	 * at level 5. Reaching 5 plays scene 4 with text 793; otherwise message 757 (no gain) or 758
	 * shows, unless the skill was already at 5.
	 */
	public final void useSlot(int pooled)
	{
		ItemModel session = this.world;
		int oldMaxHp = session.getLevel(pooled);
		session.addExperience(pooled);
		int newMaxHp = session.getLevel(pooled);
		int noticeId = 757;

		if (oldMaxHp != newMaxHp)
		{
			noticeId = newMaxHp == 5 ? 759 : 758;
			switch (pooled)
			{
				case 0: session.trigger(7); if (newMaxHp == 5) session.trigger(73); break;
				case 1: session.trigger(9); if (newMaxHp == 5) session.trigger(74); break;
				case 2: session.trigger(8); if (newMaxHp == 5) session.trigger(71); break;
				case 3: session.trigger(10); if (newMaxHp == 5) session.trigger(72); break;
			}
		}

		// Reaching the top rank shows its own message and animation.
		if (oldMaxHp != newMaxHp && newMaxHp == 5)
		{
			this.screen.setTextSlot(-11, 793, session.getSkillNameId(pooled));
			this.startAnimation(4, -11, pooled);
			return;
		}

		if (oldMaxHp != 5)
		{
			this.beginCommandDefault(noticeId, session.getSkillNameId(pooled));
		}
	}

	/**
	 * Paints the lot, the game, then the text page, game menu and HUD when open.
	 */
	private void paintMiniGame(Graphics g)
	{
		this.deck.paint(g);

		if (!this.dialogOpen && this.slotCount != 1)
			this.screen.drawBackdrop(g);

		switch (this.slotCount)
		{
			case 0: this.paintHeader(g); this.paintSlotRow(g); break;
			case 1: this.paintSmallHeader(g); this.paintMeter(g); break;
			case 2: this.paintHeader(g); this.paintLaneGame(g); break;
			case 3: this.paintHeader(g); this.paintCatchGame(g); break;
		}

		if (this.fading) this.paintAlt(g);
		if (this.dialogOpen) this.drawMode(g);
		this.drawHud(g);
	}

	/**
	 * Header and footer for games 0, 2 and 3: a 34 px (0x22) top band and a footer above the HUD,
	 * with a progress bar clipped to counter / maxThresholds.
	 */
	private void paintHeader(Graphics g)
	{
		Displayable sc = this.screen;

		Skin.drawFrame(g, 576, 0, 0, 0x22);

		int footerH = Skin.frameHeight(594, 0);
		int footerY = sc.getHeight() - 0x22 - 0x22 - footerH;
		Skin.drawFrame(g, 577, 0, 0, footerY);
		this.aiPriority = 0x22;
		this.footerTop = footerY;

		this.drawHeaderBar(g);
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int centerX = sc.getWidth() >> 1;

		int barY = 17 - Skin.frameHeight(641, 0);
		int barWidth = sc.getWidth() - 40;
		int labelX = centerX - (barWidth >> 1);

		g.setClip(labelX, cy, barWidth, ch);
		Skin.drawFrame(g, 640, 0, labelX, barY);

		// Progress bar clipped to the elapsed share of the round.
		g.setClip(labelX, cy, (counter * barWidth) / maxThresholds, ch);
		if (this.modeIndex == 5)
		{
			Skin.drawAnim(g, this.slotIcons[0], labelX, barY);
		}
		else
		{
			Skin.drawFrame(g, 641, 0, labelX, barY);
		}

		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Header for the meter game, from 14 px, with a lower footer.
	 */
	private void paintSmallHeader(Graphics g)
	{
		Skin.drawFrame(g, 576, 0, 0, 14);

		int footerH = Skin.frameHeight(594, 0);
		int footerY = ((Displayable) this.screen).getHeight() - 0x22 - 64 - footerH;
		Skin.drawFrame(g, 577, 0, 0, footerY);
		this.aiPriority = 14;
		this.footerTop = footerY;

		this.drawHeaderBar(g);
	}

	/**
	 * Mask 5 opens the game menu and mask 64 quits (state 4); game keys work only in state 1.
	 */
	private void handlePointer(int clientX, int clientY)
	{
		if (this.handleInput(clientX, clientY, 0, 5)) { this.openDialog(); return; }

		if (this.handleInput(clientX, clientY, 0, 1 << 6)) { this.advanceState(4); return; }

		if (this.modeIndex != 1)
		{
			return;
		}

		switch (this.slotCount)
		{
			case 0:
				this.handleDirectionKeys(clientX, clientY); break;
			case 1:
				this.handleTugInput(clientX, clientY); break;
			case 2:
				this.handleLaneInput(clientX, clientY); break;
			case 3:
				this.handleCatchInput(clientX, clientY); break;
		}
	}

	/**
	 * Minigame tick: updates the leader, the object and kind 7 effects. State 0 waits for the pan,
	 * then starts state 7 for the meter game or 1 for the others.
	 */
	private void handleRelease(int dt)
	{
		if (this.dialogOpen) return;
		if (this.fading) return;

		this.board.update(dt);
		this.lastUnit.update(dt);

		this.broadcastStateTo(dt, 7);
		if (this.modeIndex == 0)
		{
			this.scrollView(dt);
			if (this.isAnimating)
			{
				this.setFocus((Entity2) null);
				this.advanceState(this.slotCount == 1 ? 7 : 1);
			}
			return;
		}

		switch (this.slotCount)
		{
			case 0:
				this.updateSlots(dt); break;
			case 1:
				this.updateTugGame(dt); break;
			case 2:
				this.updateLaneGame(dt); break;
			case 3:
				this.updateCatchGame(dt); break;
		}
	}

	/**
	 * Stops every slot animation and sets its data to -1.
	 */
	private void clearSlots()
	{
		// Both loops assume iconAnims and iconPositions hold at least 24 entries.
		for (int n = 0; n < 24; n++)
		{
			this.slotIcons[n].setPlaying(false);
			AppEngine.fillInts(this.spriteData[n], -1);
		}
	}

	// Activates the first free slot icon at the given position; returns its index or -1.
	private int spawnSlot(int animId, int px, int py, int rate)
	{
		int free = -1;
		for (int n = 0; n < 24; n++)
		{
			if (!this.slotIcons[n].isPlaying())
			{
				free = n;
				break;
			}
		}
		if (free != -1)
		{
			this.slotIcons[free].setSequence(animId, rate);
			this.spriteData[free][0] = px;
			this.spriteData[free][1] = py;
			this.spriteData[free][2] = -1;
		}
		return free;
	}

	/**
	 * Draws slots from from on at their stored positions.
	 */
	private void paintSlots(Graphics g, int from)
	{
		this.paintSlotsAt(g, from, 0, 0);
	}

	private void paintSlotsAt(Graphics g, int from, int dx, int dy)
	{
		for (int n = from; n < 24; n++)
		{
			Animator icon;
			if ((icon = this.slotIcons[n]).isPlaying())
			{
				int[] pos = this.spriteData[n];
				icon.paint(g, pos[0] + dx, pos[1] + dy);
			}
		}
	}

	// Same as paintSlotsAt, but positions are stored in 16.16 fixed point.
	private void paintSlotsFixed(Graphics g, int from, int dx, int dy)
	{
		for (int n = from; n < 24; n++)
		{
			Animator icon;
			if ((icon = this.slotIcons[n]).isPlaying())
			{
				int[] pos = this.spriteData[n];
				icon.paint(g, (pos[0] >> 16) + dx, (pos[1] >> 16) + dy);
			}
		}
	}

	/**
	 * Advances every slot animation from from on.
	 */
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
		// Clipped to the rectangle, so edge tiles are cut.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(x, y, w, h);
		int tileW = Skin.frameWidth(imageId, 0);
		int tileH = Skin.frameHeight(imageId, 0);
		for (int ty = 0; ty < h; ty += tileH)
		{
			for (int tx = 0; tx < w; tx += tileW)
			{
				Skin.drawFrame(g, imageId, 0, x + tx, y + ty);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Bar game on skill 0: 2 to 4 bars and a round of 20 to 40 s by level. Levels run 0 to 100 in
	 * 16.16; rate is fill per ms (655 about 0.01, 983 about 0.015), and a press drains 25
	 * (1638400). Each bar starts between 25 and 75.
	 */
	private void initActionMode()
	{
		this.level = 0;
		int rank = this.world.getLevel(0);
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
		this.counter = 0;
		AppEngine sc = this.screen;
		for (int n = 0; n < this.wellCount; n++)
		{
			int startLevel = sc.randomRange(1638400, 4915200);
			this.barLevels[n] = startLevel;
			this.shownLevels[n] = startLevel;
			// Slot icons are laid out in bands: 0..gridColumns-1 animate each well's fill,
			// gridColumns..2*gridColumns-1 animate the well bodies, and spawned effects use the rest
			// of the 24. With at most 4 wells, 8 slots are reserved.
			this.slotIcons[this.wellCount + n].setSequence(619, 20);
			this.barIcons[n] = (byte) sc.randomRange(0, 3);
		}
	}

	/**
	 * Draws bars centred, pitch frame width + 40, fill height fillH * level / 100, the selected
	 * bar in frame 617, and an icon while the level is between 0 and 100. Touch areas 8 onward
	 * select bars.
	 */
	private void paintSlotRow(Graphics g)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int centerX = this.areaX + (this.viewWidth >> 1);
		int pitch = Skin.frameWidth(617, 0) + 40;
		int wellH = Skin.frameHeight(618, 0);
		int startX = centerX - (pitch * this.wellCount >> 1) + (pitch >> 1);
		int baseY = (this.aiPriority + this.footerTop + wellH) >> 1;
		int fillH = Skin.frameHeight(619, 0);
		int[] box = this.menuBuffer;
		int px = startX;
		for (int n = 0; n < this.wellCount; n++)
		{
			int frameId = 618;
			int anim = this.slotIcons[this.wellCount + n].index;
			int frame = this.slotIcons[this.wellCount + n].frame;
			if (this.modeIndex == 5)
			{
				anim = 620;
				frame = 0;
			}
			if (n == this.selectedBar)
			{
				frameId = 617;
				if (anim != 621)
				{
					anim = 619;
				}
			}
			int shown = this.shownLevels[n];
			Skin.drawFrame(g, frameId, 0, px, baseY);
			int filled = fillH * (shown >> 16) / 100;
			g.setClip(cx, baseY - filled, cw, filled);
			Skin.drawFrame(g, anim, frame, px, baseY);
			g.setClip(cx, cy, cw, ch);
			Skin.drawFrame(g, 622, 0, px, baseY);
			if (shown > 0 && shown < 6553600)
			{
				Skin.getPoint(box, 618, 0, 0);
				Skin.drawFrame(g, 615, this.barIcons[n], px + box[0], baseY + box[1]);
			}
			AppEngine.registerHitbox(8 + n, px - (pitch >> 1), baseY - wellH, pitch, wellH);
			px += pitch;
		}
		g.setClip(cx, cy, cw, ch);
		this.paintSlots(g, this.wellCount << 1);
	}

	/**
	 * Bar game tick: state 5 waits 3200 ms then wins, state 6 waits for the fail effect then
	 * loses; otherwise bars fill, animate and are checked.
	 */
	private void updateSlots(int dt)
	{
		// Ticking starts at gridColumns, so the fill animations (0..gridColumns-1) are advanced only
		// by the per-well loop below.
		this.tickSlots(dt, this.wellCount);
		if (this.modeIndex == 5)
		{
			this.slotIcons[0].advance(dt);
			if (this.phaseTime > 3200)
			{
				this.advanceState(2);
			}
			return;
		}
		if (this.modeIndex == 6)
		{
			if (!this.slotIcons[this.failIcon].isPlaying())
			{
				this.advanceState(3);
			}
			return;
		}
		this.counter += dt;
		// Surviving past the round duration wins, after the state 5 animation has run for over
		// 3200 of previousState.
		if (this.counter > this.maxThresholds)
		{
			this.advanceState(5);
			return;
		}
		int centerX = this.areaX + (this.viewWidth >> 1);
		int wellW = Skin.frameWidth(617, 0);
		int wellH = Skin.frameHeight(618, 0);
		int startX = centerX - (wellW * this.wellCount >> 1) + (wellW >> 1);
		int baseY = (this.aiPriority + this.footerTop + wellH) >> 1;
		int[] box = this.menuBuffer;
		int px = startX;
		for (int n = 0; n < this.wellCount; n++)
		{
			int amount;
			// Only non-empty bars keep filling; at 100 or below, the animations follow thresholds
			// 25 and 75.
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
				(fill = this.slotIcons[n]).setSequence(fillAnim, 4);
				// When the fill animation steps and its collision box returns true, effect 42
				// spawns at the box point.
				if (fill.advance(dt) && fill.collides(box, 0))
				{
					this.spawnSlot(42, px + box[0], baseY + box[1], 16);
				}
				this.slotIcons[this.wellCount + n].setSequence(wellAnim, 4);
			}
			this.shownLevels[n] = MenuScreen2.approach(this.shownLevels[n], amount, dt, 8);
			// Overflowing or emptied well ends the round.
			if (amount > 6553600 || this.shownLevels[n] < 65536)
			{
				Skin.getPoint(box, 618, 0, 0);
				this.failIcon = this.spawnSlot(616, px + box[0], baseY + box[1], 16);
				this.screen.vibrate();
				this.advanceState(6);
			}
			px += wellW;
		}
	}

	/**
	 * Bar game keys: the arrow masks move between bars within the ends, select drains the selected
	 * bar by drainAmount but not below 0, and the cheat key sets the clock just short of the round
	 * length.
	 */
	private void handleDirectionKeys(int clientX, int clientY)
	{
		int count = this.wellCount;
		int selected = this.selectedBar;
		if (this.handleInput(clientX, clientY, 32784, 0) && selected > 0)
		{
			selected = (selected + count - 1) % count;
		}
		if (this.handleInput(clientX, clientY, 65600, 0) && selected < count - 1)
		{
			selected = (selected + 1) % count;
		}
		if (this.handleInput(clientX, clientY, 4128, 0))
		{
			int drained = Math.max(this.barLevels[selected] - this.drainAmount, 0);
			this.barLevels[selected] = drained;
		}
		this.selectedBar = selected;
		if (this.screen.cheatsOn && this.handleInput(clientX, clientY, 1, 0))
		{
			this.counter = this.maxThresholds - 1;
		}
	}

	/**
	 * Meter game on skill 2: item 30 to 34 by level, with level 5 rerolling once below 32. Higher
	 * items move faster (catchSpeed per ms) with shorter legs (catchWindow). Slots 0 and 1 are the
	 * target and badge animations.
	 */
	private void initTugGame()
	{
		AppEngine sc = this.screen;
		this.level = 2;
		this.leftHeld = false;
		this.rightHeld = false;
		this.lastUnit.raise();
		int rank;
		int item;
		switch (rank = this.world.getLevel(2))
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
		this.meter = 0;
		this.playerPos = 65536;
		this.targetPos = this.screen.randomRange(0, 131071);
		this.meterSprite = this.slotIcons[0];
		this.meterSprite.setSequence(624, 20);
		this.badgeAnim = this.slotIcons[1];
		this.badgeAnim.setSequence(627, 20);
		this.pickNextTarget();
	}

	/**
	 * Draws the meter with its side keys, touch areas 5 (centre), 8 (left half) and 9 (right half)
	 * when no menu is open, the player marker, and the target.
	 */
	private void paintMeter(Graphics g)
	{
		if (this.modeIndex != 0 && this.modeIndex != 7)
		{
			int centerX = this.areaX + (this.viewWidth >> 1);
			int meterY = this.footerTop + 18;
			Skin.drawFrame(g, 629, 0, centerX, meterY);
			Skin.drawAnim(g, this.iconLeft, 10, meterY + 5);
			Skin.drawAnim(g, this.iconRight, this.screen.getWidth() - 47, meterY + 5);
			if ((this.paused || !this.blocked) && (this.paused || !this.commandsOpen) && !this.dialogOpen)
			{
				AppEngine.registerHitbox(5, (((Displayable) this.screen).getWidth() >> 1) - 30, meterY - 10, 60,
						((Displayable) this.screen).getHeight() - meterY);
				AppEngine.registerHitbox(8, 0, meterY - 10, ((Displayable) this.screen).getWidth() >> 1,
						((Displayable) this.screen).getHeight() - meterY);
				AppEngine.registerHitbox(9, ((Displayable) this.screen).getWidth() >> 1, meterY - 10,
						((Displayable) this.screen).getWidth() >> 1, ((Displayable) this.screen).getHeight() - meterY);
			}
			int[] box;
			Skin.getFrameBounds(box = this.menuBuffer, 629, 0, 0);
			int rowY = meterY + box[1] + box[3];
			int left = centerX + box[0];
			int span = box[2];
			// Positions are 0..131072 across the meter span.
			int markerX = left + FixedMath.mul(span, FixedMath.div(this.playerPos, 131072));
			if (this.isInZone())
			{
				int frame = -1;
				// Below 58982 (0.9) the zone marker shows fill frames of 626; above it the badge
				// animation.
				if (this.meter < 58982)
				{
					int step = 65536 / Skin.frameCount(626);
					frame = this.meter / step;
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
					Skin.drawAnim(g, this.badgeAnim, markerX, rowY);
				}
				g.setClip(cx, cy, cw, ch);
			}
			if (this.meter > -16384 && this.meter < 65536)
			{
				Skin.drawFrame(g, 628, 0, markerX, rowY);
			}
			int targetX = left + FixedMath.mul(span, FixedMath.div(this.targetPos, 131072));
			Skin.drawAnim(g, this.meterSprite, targetX, rowY);
		}
	}

    /**
     * Meter game tick: states 7 and 8 wait for the leader's pose to end. Otherwise the player
     * moves 131 per ms (the full 131072 in about 1 s), the meter fills 196 a frame in the zone and
     * drains 262 outside, and the target walks its leg.
     */
    private void updateTugGame(int dt) {
        Actor actor = this.board;
        if (modeIndex == 7) {
            if (!actor.isBusy()) {
                advanceState(1);
            }
            return;
        }
        if (modeIndex == 8) {
            if (!actor.isBusy()) {
                advanceState(isTugWon() ? 2 : 3);
            }
            return;
        }
        int move = 0;
        if (leftHeld) {
            move = 0 - dt;
        }
        if (rightHeld) {
            move += dt;
        }
        if (move != 0) {
            playerPos = Math.max(Math.min(playerPos + move * 131, 131072), 0);
        }
        meterSprite.advance(dt);
        badgeAnim.advance(dt);
        if (meter >= 65536) {
            if (!meterSprite.isPlaying()) {
                advanceState(8);
                return;
            }
        } else {
            // the meter fills while the player stays near the target and drains otherwise
            int change = isInZone() ? 196 : -262;
            meter += change;
            if (meter <= -16384) {
                super.screen.vibrate();
                advanceState(8);
                return;
            }
            // The meter stops at 65535 by filling, so only the select press or the cheat sets
            // 65536 and wins.
            if (meter >= 65536) {
                meter = 65535;
            }
            int sequence = 624;
            if (meter > 32768) {
                sequence = 625;
            }
            meterSprite.setSequence(sequence, 4);
        }
        if (meter > -16384 && meter < 65536) {
            int descending;
            int step = (descending = targetTo < targetFrom ? 1 : 0) != 0 ? -dt : dt;
            targetPos += catchSpeed * step;
            // An overshoot is clamped to resultLine, and the next leg starts from there.
            if (descending != 0 && targetPos < targetTo || descending == 0 && targetPos > targetTo) {
                targetPos = targetTo;
                pickNextTarget();
            }
        }
        int pose = 24;
        if (meter > 32768) {
            pose = 25;
        }
        actor.clearFlagBits(128);
        actor.setPoseIndex(pose);
    }

    /**
     * True only at exactly 65536, set by a timed select in the zone.
     */
    private boolean isTugWon() {
        if (meter == 65536) {
            return true;
        }
        return false;
    }

    /**
     * Within 26214 (0.4 in 16.16) of the target, a fifth of the span.
     */
    private boolean isInZone() {
        int distance;
        if ((distance = Math.abs(playerPos - targetPos)) < 26214) {
            return true;
        }
        return false;
    }

    /**
     * Leg length is random between catchWindow and the larger room. It goes down when going up
     * would leave the span, up when there is too little room below, else 50/50. From 100000 with
     * length 50000: 100000 > 81072, so it goes down to 50000.
     */
    private void pickNextTarget() {
        int from;
        int max = Math.max(from = this.targetPos, 131072 - from);
        int distance = super.screen.randomRange(catchWindow, max);
        int down = from > 131072 - distance ? 1 : from < distance || super.screen.randomPercent() >= 50 ? 0 : 1;
        targetFrom = from;
        targetTo = from + (down != 0 ? -distance : distance);
    }

    /**
     * Meter game keys: held directions move the player only while the meter runs; select at 58982
     * or more wins in the zone and loses outside it.
     */
    private void handleTugInput(int keys, int changed) {
        if (meter > -16384 && meter < 65536) {
            leftHeld = (keys & 0x8010) != 0;
            rightHeld = (keys & 0x10040) != 0;
        } else {
            leftHeld = false;
            rightHeld = false;
        }
        if (handleInput(keys, changed, 4128, 0) && meter >= 58982) {
            if (isInZone()) {
                playerPos = targetPos;
                meterSprite.setSequence(623, 16);
                meter = 65536;
            } else {
                super.screen.vibrate();
                advanceState(8);
            }
        }
        if (super.screen.cheatsOn && handleInput(keys, changed, 1, 0)) {
            playerPos = targetPos;
            meterSprite.setSequence(623, 16);
            meter = 65536;
        }
    }

    /**
     * Reads four lane patterns (a length byte and that many piece bytes) and four exit bytes; a
     * read error clears both arrays, and the stream is closed either way.
     */
    private void loadLanePatterns(int resourceId) {
        DataInputStream stream = new DataInputStream(super.screen.resources.openStream(resourceId));
        try {
            byte[][] patterns = new byte[4][];
            for (int lane = 0; lane < 4; lane++) {
                byte length;
                byte[] pattern = new byte[length = stream.readByte()];
                for (int n = 0; n < length; n++) {
                    pattern[n] = stream.readByte();
                }
                patterns[lane] = pattern;
            }
            lanePatterns = patterns;
            // mapRow is reused across loads, while mapTiles is replaced.
            if (this.laneExits == null) {
                this.laneExits = new byte[4];
            }
            byte[] laneExits = this.laneExits;
            for (int lane = 0; lane < 4; lane++) {
                laneExits[lane] = stream.readByte();
            }
            return;
        } catch (IOException e1) {
            lanePatterns = (byte[][]) null;
            this.laneExits = null;
            return;
        } finally {
            try {
                stream.close();
            } catch (IOException e2) {}
        }
    }

    /**
     * Lane game on skill 3: 3 lanes below level 3, else 4. Runners are 10 times 1 + stat / 4; with
     * stat 65536 that is 12. Geometry per lane holds start x, y, end x, y and the turn x (the last
     * piece 1 or 2).
     */
    private void initLaneGame() {
        AppEngine screen;
        (screen = super.screen).randomRange(0, 4);
        loadLanePatterns(49);
        level = 3;
        int scale = (world.statValue(3) >> 2) + 65536;
        cursorSprite = slotIcons[0];
        int lanes = world.getLevel(3) < 3 ? 3 : 4;
        laneCount = lanes;
        runnersLeft = 10 * scale >> 16;
        maxThresholds = runnersLeft;
        cursorPos = 65536;
        laneGeometry = new short[lanes][5];
        int tileSize;
        int unit;
        // unit is half a tile, because ITEM_SIZES[0] is 2, and lanes are four units apart.
        int laneSpacing = (unit = (tileSize = Skin.frameWidth(637, 0)) / STEP_X[0]) << 2;
        for (int lane = 0; lane < lanes; lane++) {
            byte[] pattern = lanePatterns[lane];
            short[] geometry = laneGeometry[lane];
            int length = pattern.length;
            int posX = 0;
            int posY = lane * laneSpacing;
            geometry[0] = 0;
            geometry[1] = (short) posY;
            for (int n = 0; n < length; n++) {
                byte piece = pattern[n];
                posX += STEP_X[piece] * unit;
                posY += STEP_Y[piece] * unit;
                if (piece == 1 || piece == 2) {
                    geometry[4] = (short) posX;
                }
            }
            geometry[2] = (short) posX;
            geometry[3] = (short) posY;
        }
        // The first runner spawns on the first tick.
        spawnTimer = 1;
        cursorSprite.setSequence(631, 20);
    }

    /**
     * Draws the border, each lane's pieces from its start frame, the cursor at unit 11 right of
     * the lanes, and the runners, whose positions are stored in 16.16.
     */
    private void paintLaneGame(Graphics graphics) {
        int tileSize;
        int unit;
        int laneSpacing;
        int totalHeight = (laneSpacing = (unit = (tileSize = Skin.frameWidth(637, 0)) / STEP_X[0]) << 2) * laneCount;
        int startY;
        int firstLaneY = (startY = aiPriority + footerTop - totalHeight >> 1) + laneSpacing;
        int laneX;
        int markerX = (laneX = areaX + (viewWidth >> 1) - (viewWidth >> 2)) + unit * 11;
        MenuScreen2.drawBorder(graphics, areaX + 10, aiPriority + 0, viewWidth - 20, footerTop - aiPriority - 0, 630, -1);
        for (int lane = 0; lane < laneCount; lane++) {
            int pieceX = laneX;
            int pieceY = firstLaneY + lane * laneSpacing;
            Skin.drawFrame(graphics, 634, 0, pieceX, pieceY);
            byte[] pattern = lanePatterns[lane];
            for (int n = 0; n < pattern.length; n++) {
                byte piece = pattern[n];
                Skin.drawFrame(graphics, 637, piece, pieceX, pieceY);
                pieceX += STEP_X[piece] * unit;
                pieceY += STEP_Y[piece] * unit;
            }
        }
        // mapWidth / 131072 is the fraction of totalHeight, so 65536 puts the marker halfway
        // down.
        int markerY = startY + FixedMath.mul(totalHeight, FixedMath.div(cursorPos, 131072));
        cursorSprite.paint(graphics, markerX, markerY);
        paintSlotsFixed(graphics, 1, laneX, firstLaneY);
    }

    /**
     * Lane keys: select snaps the cursor to a lane while its sequence loops; the cheat key wins.
     */
    private void handleLaneInput(int keys, int changed) {
        setInputFlags(keys);
        if (cursorSprite.isLooping() && handleInput(keys, changed, 4128, 0)) {
            snapCursorToLane();
        }
        if (super.screen.cheatsOn && handleInput(keys, changed, 1, 0)) {
            advanceState(2);
        }
    }

    private void updateLaneGame(int dt) {
        switch (modeIndex) {
            case 1:
                {
                    cursorSprite.advance(dt);
                    // The skill stat speeds runners and shortens the spawn wait.
                    int speedBonus = world.statValue(3) / 5;
                    // When the launch sequence ends, the cursor loops again and a runner leaves
                    // from its lane's end.
                    if (!cursorSprite.isPlaying()) {
                        cursorSprite.setSequence(631, 20);
                        launchFromCursor();
                    }
                    tickSlots(dt, 1);
                    if (cursorSprite.isLooping()) {
                        // While looping, the cursor moves 65 per ms over 0..131072.
                        int down = downHeld ? 65 : 0;
                        int up = this.animating ? -65 : 0;
                        int pos;
                        if ((pos = cursorPos + dt * (down + up)) < 0) {
                            pos = 0;
                        } else if (pos > 131072) {
                            pos = 131072;
                        }
                        cursorPos = pos;
                    }
                    int anyActive = 0;
                    for (int slot = 1; slot < 24; slot++) {
                        Animator runner;
                        if ((runner = slotIcons[slot]).isPlaying()) {
                            anyActive = 1;
                            int[] data;
                            int route;
                            // iconPositions[slot] holds x and y as 16.16 pixels, plus a route. The
                            // route keeps the lane in the low 16 bits, sets bit 16 for runners
                            // going from end to start, and becomes -1 once the runner stops
                            // moving.
                            if ((route = (data = spriteData[slot])[2]) != -1) {
                                int reversed = (route & 0x10000) != 0 ? 1 : 0;
                                int lane = route & 0xffff;
                                short[] geometry = laneGeometry[lane];
                                int startX;
                                int startY;
                                int endX;
                                int endY;
                                if (reversed != 0) {
                                    startX = geometry[2] << 16;
                                    startY = geometry[3] << 16;
                                    endX = geometry[0] << 16;
                                    endY = geometry[1] << 16;
                                } else {
                                    startX = geometry[0] << 16;
                                    startY = geometry[1] << 16;
                                    endX = geometry[2] << 16;
                                    endY = geometry[3] << 16;
                                }
                                int turnX = geometry[4] << 16;
                                int curX = data[0];
                                int curY = data[1];
                                int dirX;
                                int dirY;
                                // at the turn the runner moves vertically, elsewhere horizontally
                                if (curX == turnX) {
                                    dirX = 0;
                                    dirY = FixedMath.sign(endY - startY);
                                } else {
                                    dirX = FixedMath.sign(endX - startX);
                                    dirY = 0;
                                }
                                // Step is 0.02 px per ms (1310) scaled by 1 + speedBonus / 2, in
                                // 16.16.
                                int stepLength = FixedMath.mul(dt * 1310, (speedBonus >> 1) + 65536);
                                int nextX = curX + dirX * stepLength;
                                int nextY = curY + dirY * stepLength;
                                // Crossing the turn snaps onto it; reaching the end horizontally
                                // loses; finishing the vertical leg sets x one 16.16 unit past the
                                // turn, so the next frame moves horizontally again.
                                if (dirX > 0 && curX < turnX && nextX > turnX || dirX < 0 && curX > turnX && nextX < turnX) {
                                    nextX = turnX;
                                } else {
                                    if (dirX > 0 && curX < endX && nextX >= endX || dirX < 0 && curX > endX && nextX <= endX) {
                                        runner.setPlaying(false);
                                        super.screen.vibrate();
                                        advanceState(3);
                                        return;
                                    }
                                    if (dirY > 0 && curY < endY && nextY >= endY || dirY < 0 && curY > endY && nextY <= endY) {
                                        nextY = endY;
                                        nextX = turnX + FixedMath.sign(endX - startX);
                                    }
                                }
                                // two runners meeting on the same lane cancel each other
                                for (int other = 1; other < 24; other++) {
                                    Animator otherRunner = slotIcons[other];
                                    int[] otherData;
                                    int otherLane;
                                    int gap;
                                    // Runners closer than 3 px (196608, Manhattan) on one lane
                                    // both stop; the one moving plays hit sequence 636.
                                    if (other != slot && otherRunner.isPlaying() && (otherLane = (otherData = spriteData[other])[2] & 0xffff) == lane
                                            && (gap = Math.abs(otherData[0] - nextX) + Math.abs(otherData[1] - nextY)) < 196608) {
                                        runner.setSequence(636, 16);
                                        data[2] = -1;
                                        otherRunner.setPlaying(false);
                                        otherData[2] = -1;
                                    }
                                }
                                data[0] = nextX;
                                data[1] = nextY;
                            }
                        }
                    }
                    if (runnersLeft > 0) {
                        spawnTimer -= dt;
                        if (spawnTimer <= 0) {
                            spawnRunner(super.screen.randomRange(0, laneCount - 1), false);
                            runnersLeft--;
                            counter++;
                            // The next spawn waits 1000 ms plus a random share of 5000 scaled by 1
                            // - speedBonus / 2.
                            spawnTimer = 1000 + super.screen.randomRange(0, 5000 * (65536 - (speedBonus >> 1)) >> 16);
                            return;
                        }
                        break;
                    }
                    // With all runners spawned and none moving, the game is won.
                    if (anyActive == 0) {
                        advanceState(2);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void snapCursorToLane() {
        int laneHeight = 131072 / laneCount;
        int lane;
        // Example with three lanes: laneHeight is 43690, and mapWidth 100000 falls in lane 2,
        // snapping to 87380 + 21845 = 109225. The min keeps mapWidth 131072 on the last lane.
        cursorPos = (lane = Math.min(cursorPos / laneHeight, laneCount - 1)) * laneHeight + (laneHeight >> 1);
        cursorSprite.setSequence(632, 16);
    }

    private void launchFromCursor() {
        int laneHeight = 131072 / laneCount;
        int lane;
        // The lane under the cursor is passed through AppEngine.lookup with mapRow, and the
        // runner starts at that lane's end.
        spawnRunner(AppEngine.indexOfByte(lane = Math.min(cursorPos / laneHeight, laneCount - 1), laneExits), true);
    }

    /**
     * Runners use slots 1 to 23, since slot 0 is the cursor; the route value keeps the lane and
     * the direction bit.
     */
    private void spawnRunner(int lane, boolean fromEnd) {
        short[] geometry = laneGeometry[lane];
        short startX;
        short startY;
        int sequence;
        if (fromEnd) {
            startX = geometry[2];
            startY = geometry[3];
            sequence = 635;
        } else {
            startX = geometry[0];
            startY = geometry[1];
            sequence = 633;
        }
        int slot;
        if ((slot = spawnSlot(sequence, startX << 16, startY << 16, 20)) != -1) {
            spriteData[slot][2] = lane | (fromEnd ? 65536 : 0);
        }
    }

    /**
     * Net game on skill 1: five targets in slots 2 to 6 at random spots inside the grid, and the
     * net at 262144, the middle of 0..524288.
     */
    private void initCatchGame() {
        AppEngine screen = super.screen;
        level = 1;
        int level;
        int speed;
        int amount;
        int timeLimit;
        // Levels 4 and 5 share the hardest settings, and any other level falls to the default.
        // speed and amount are 16.16 scales, and timeLimit is compared against gridX, which
        // grows by dt.
        switch (level = world.getLevel(1)) {
            case 1:
                speed = 32768;
                amount = 29491;
                timeLimit = 40000;
                break;
            case 2:
                speed = 39321;
                amount = 39321;
                timeLimit = 40000;
                break;
            case 3:
                speed = 49152;
                amount = 52428;
                timeLimit = 35000;
                break;
            case 4:
            case 5:
                speed = 65536;
                amount = 65536;
                timeLimit = 30000;
                break;
            default:
                speed = 32768;
                amount = 19660;
                timeLimit = 45000;
                break;
        }
        wobbleSpeed = speed;
        wobbleAmount = amount;
        maxThresholds = timeLimit;
        netSprite = slotIcons[1];
        netSprite.setSequence(612, 20);
        int tileSize = Skin.frameWidth(610, 0);
        int gridWidth = 4 * tileSize;
        int gridHeight = 4 * tileSize;
        int iconWidth = Skin.frameWidth(613, 0);
        int iconHeight = Skin.frameHeight(613, 0);
        int minX = iconWidth;
        int minY = iconHeight;
        int maxX = gridWidth - iconWidth;
        int maxY = gridHeight - iconHeight;
        for (int n = 0; n < 5; n++) {
            int[] data;
            (data = spriteData[n + 2])[0] = screen.randomRange(minX, maxX);
            data[1] = screen.randomRange(minY, maxY);
            data[2] = 0;
        }
        resetTargets();
        netX = 262144;
        netY = 262144;
        nearestTarget = -1;
        wobbleTimeX = FixedMath.mul(1966, wobbleSpeed);
        wobbleTimeY = FixedMath.mul(1638, wobbleSpeed);
        wobbleX = 0;
        wobbleY = 0;
        counter = 0;
    }

    private void paintCatchGame(Graphics graphics) {
        int tileSize = Skin.frameWidth(610, 0);
        int gridWidth = 4 * tileSize;
        int gridHeight = 4 * tileSize;
        MenuScreen2.drawBorder(graphics, areaX + 15, aiPriority + 5, viewWidth - 30, footerTop - aiPriority - 10, 610, -1);
        int centerX;
        int gridX = (centerX = areaX + (viewWidth >> 1)) - (gridWidth >> 1);
        int gridY = aiPriority + footerTop - gridHeight >> 1;
        for (int slot = 2; slot < 24; slot++) {
            int[] data;
            int frame;
            if ((frame = (data = spriteData[slot])[2]) != -1) {
                Skin.drawFrame(graphics, 613, frame, gridX + data[0], gridY + data[1]);
            }
        }
        // Example: mapCursorX 262144 with no wobble gives 32768, which is half the grid width.
        int fractionX = netX + wobbleX >> 3;
        int fractionY = netY + wobbleY >> 3;
        int offsetX = FixedMath.mul(fractionX, gridWidth);
        int offsetY = FixedMath.mul(fractionY, gridHeight);
        netSprite.paint(graphics, gridX + offsetX, gridY + offsetY);
        paintSlotsAt(graphics, 2, gridX, gridY);
    }

    /**
     * Net keys: select swings (sequence 611) unless a swing is running; the cheat key wins.
     */
    private void handleCatchInput(int keys, int changed) {
        setInputFlags(keys);
        if (netSprite.index != 611 && handleInput(keys, changed, 4128, 0)) {
            netSprite.setSequence(611, 16);
        }
        if (super.screen.cheatsOn && handleInput(keys, changed, 1, 0)) {
            advanceState(2);
        }
    }

    /**
     * Net game tick: when a swing ends the nearest target is hit. Between swings the net moves 229
     * per ms per axis (the span in about 2.3 s) and wobbles.
     */
    private void updateCatchGame(int dt) {
        switch (modeIndex) {
            case 1:
                {
                    tickSlots(dt, 2);
                    netSprite.advance(dt);
                    if (!netSprite.isPlaying()) {
                        netSprite.setSequence(612, 20);
                        hitTarget(nearestTarget);
                    }
                    if (netSprite.index != 611) {
                        int dx = dt * ((rightHeld ? 229 : 0) + (leftHeld ? -229 : 0));
                        int dy = dt * ((downHeld ? 229 : 0) + (this.animating ? -229 : 0));
                        netX = Math.max(0, Math.min(524288, netX + dx));
                        netY = Math.max(0, Math.min(524288, netY + dy));
                        wobbleTimeX += dt;
                        wobbleTimeY += dt;
                        int periodX = FixedMath.mul(wobbleSpeed, 1966);
                        int periodY = FixedMath.mul(wobbleSpeed, 1638);
                        // triangle wave around the net position on each axis
                        if (wobbleTimeX > periodX) {
                            wobbleTimeX = 0;
                        }
                        // The rising half goes from 0 to mapScrollY and the falling half back to
                        // 0.
                        if (wobbleTimeX > periodX >> 1) {
                            int fraction = FixedMath.smoothstep(periodX >> 1, periodX, wobbleTimeX);
                            wobbleX = wobbleAmount - FixedMath.mul(fraction, wobbleAmount);
                        } else {
                            wobbleX = FixedMath.mul(FixedMath.smoothstep(0, periodX >> 1, wobbleTimeX), wobbleAmount);
                        }
                        // Subtracting half the amount centres the wave, so the offset stays within
                        // plus or minus mapScrollY / 2.
                        wobbleX -= wobbleAmount >> 1;
                        if (wobbleTimeY > periodY) {
                            wobbleTimeY = 0;
                        }
                        if (wobbleTimeY > periodY >> 1) {
                            int fraction = FixedMath.smoothstep(periodY >> 1, periodY, wobbleTimeY);
                            wobbleY = wobbleAmount - FixedMath.mul(fraction, wobbleAmount);
                        } else {
                            wobbleY = FixedMath.mul(FixedMath.smoothstep(0, periodY >> 1, wobbleTimeY), wobbleAmount);
                        }
                        wobbleY -= wobbleAmount >> 1;
                    }
                    int tileSize = Skin.frameWidth(610, 0);
                    int gridWidth = 4 * tileSize;
                    int gridHeight = 4 * tileSize;
                    int fractionX = netX + wobbleX >> 3;
                    int fractionY = netY + wobbleY >> 3;
                    int netPixelX = FixedMath.mul(fractionX, gridWidth);
                    int netPixelY = FixedMath.mul(fractionY, gridHeight);
                    int allCleared = 1;
                    int nearest = -1;
                    int nearestDistance = -1;
                    for (int slot = 2; slot < 24; slot++) {
                        int[] data;
                        int frame;
                        if ((frame = (data = spriteData[slot])[2]) != -1) {
                            allCleared = 0;
                            int distX = data[0] - netPixelX;
                            int distY = data[1] - netPixelY;
                            int distance = distX * distX + distY * distY;
                            if (nearest == -1 || distance < nearestDistance) {
                                nearest = slot;
                                nearestDistance = distance;
                            }
                        }
                    }
                    // Only a target within 15 px (225 squared) counts as in reach.
                    if (nearestDistance > 225) {
                        nearest = -1;
                    }
                    nearestTarget = nearest;
                    if (nearestTarget != -1) {
                        // A target in reach simulates a press and release of key code 53.
                        super.screen.keyPressed(53);
                        super.screen.keyReleased(53);
                    }
                    // Clearing every target moves to phase 9 with gridX still within the limit,
                    // which phase 9 then counts as a win.
                    if (allCleared != 0) {
                        advanceState(9);
                        return;
                    }
                    counter += dt;
                    if (counter > maxThresholds) {
                        super.screen.vibrate();
                        advanceState(9);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    tickSlots(dt, 2);
                    slotIcons[0].advance(dt);
                    // Once previousState passes 3200, the round is won if time did not run out.
                    if (phaseTime > 3200) {
                        if (counter <= maxThresholds) {
                            advanceState(2);
                            return;
                        }
                        advanceState(3);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Each hit steps the target's frame; past the last frame of 613 it is cleared and plays
     * removal 614.
     */
    private void hitTarget(int slot) {
        if (slot != -1) {
            int[] data;
            int frame = (data = spriteData[slot])[2];
            frame++;
            if (frame >= Skin.frameCount(613)) {
                frame = -1;
                slotIcons[slot].setSequence(614, 16);
            }
            data[2] = frame;
        }
    }

    private void resetTargets() {
        // Only the five targets just placed stay: the later target slots start empty, and no
        // slot from 2 on plays a removal sequence yet.
        for (int slot = 2; slot < 24; slot++) {
            slotIcons[slot].setPlaying(false);
            if (slot > 6) {
                spriteData[slot][2] = -1;
            }
        }
    }

    public final void openItemDialog(Entity2 entity) {
        int id;
        // Item 114 is refused with a message until markQuit has set optionE.
        if ((id = entity.id) == 114 && !super.screen.optionE) {
            beginCommandDefault(785, 784);
            return;
        }
        itemId = id;
        bestScore = 0;
        enterMode(17);
        setDialogPage(0);
    }

    /**
     * Page 0 lists the item's entries; page 1 returns to play.
     */
    private void setDialogPage(int page) {
        this.energyF = page;
        switch (page) {
            case 0:
                showItemDescription();
                break;
            case 1:
                enterMode(5);
                break;
            default:
                break;
        }
        applyKeyMask();
    }

    private void paintDialog(Graphics graphics) {
        switch (energyF) {
            case 0:
                paintTradePage(graphics);
                break;
            default:
                break;
        }
        drawHud(graphics);
    }

    /**
     * Trade page: name, buy and sell prices (711 when none), "owned / max", the quantity and the
     * signed total.
     */
    private void paintTradePage(Graphics graphics) {
        AppEngine screen = super.screen;
        Region region = this.deck;
        ItemModel itemModel = this.world;
        int index = region.findIndex(itemId, super.selected);
        setSlotValue(1, this.deck.nameOf(itemId));
        int buyPrice;
        if ((buyPrice = region.buyPrice(index)) > 0) {
            Icon mark = screen.beginString();
            screen.appendSigned(buyPrice);
            screen.setTextSlotDirect(-9, mark);
            setSlotValue(2, -9);
        } else {
            setSlotValue(2, 711);
        }
        int sellPrice;
        if ((sellPrice = region.sellPrice(index)) > 0) {
            Icon mark = screen.beginString();
            screen.appendSigned(sellPrice);
            screen.setTextSlotDirect(-8, mark);
            setSlotValue(3, -8);
        } else {
            setSlotValue(3, 711);
        }
        // a positive count buys, a negative one sells
        int total;
        if (bestScore >= 0) {
            total = bestScore * buyPrice;
        } else {
            total = -bestScore * sellPrice;
        }
        Icon countMark = screen.beginString();
        screen.appendInt(itemModel.countOf(index));
        screen.appendValue(27);
        screen.appendInt(region.maxAmount(index));
        screen.setTextSlotDirect(-7, countMark);
        setSlotValue(4, -7);
        Icon tradeMark = screen.beginString();
        screen.appendInt(bestScore);
        screen.setTextSlotDirect(-6, tradeMark);
        setSlotValue(5, -6);
        Icon totalMark = screen.beginString();
        screen.appendSigned(total);
        screen.setTextSlotDirect(-5, totalMark);
        setSlotValue(6, -5);
        paintRegion(graphics, 22);
    }

    /**
     * The item's list in 36 px rows from row 0.
     */
    private void showItemDescription() {
        setRange(deck.indexFor(itemId), 36, 0);
    }

    /**
     * Only statsIndex == 0 handles input. Left and right do not return, so both can apply in one
     * call.
     */
    private void handleMainInput(int i, int i1) {
        ItemModel world = this.world;
        Region deck = this.deck;
        switch (energyF) {
            case 0:
                if (handleInput(i, i1, 0, 4)) {
                    setDialogPage(1);
                    return;
                }
                if (handleScroll(i, i1)) {
                    adjustSelection(0);
                    return;
                }
                // A positive statsLines buys at the buy price and a negative one sells at the sell
                // price. Funds change by -(statsLines * price): selling 2 at 30 gives i3 = -60, so
                // funds rise by 60.
                if (handleInput(i, i1, 4128, 12288) && bestScore != 0) {
                    int j = deck.findIndex(itemId, super.selected);
                    int i3 = bestScore * (bestScore > 0 ? deck.buyPrice(j) : deck.sellPrice(j));
                    world.addItem(j, bestScore);
                    if (bestScore > 0) world.markBought(j);
                    world.addCoins(-i3);
                    adjustSelection(0);
                    return;
                }
                if (handleInput(i, i1, 32784, 0)) {
                    adjustSelection(bestScore - 1);
                    activateLeftKey();
                }
                if (handleInput(i, i1, 65600, 0)) {
                    adjustSelection(bestScore + 1);
                    activateRightKey();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clamps the trade quantity. The upper bound is the room left, what the coins afford, and the
     * maximum; the lower bound sells everything owned; a side with no price gives 0. Example: max
     * 5, own 2, 100 coins, buy 30: min(3, 3, 5) = 3; with a sell price the range is -2 to 3.
     */
    private void adjustSelection(int i) {
        ItemModel world1 = this.world;
        Region deck1;
        int j = (deck1 = this.deck).findIndex(itemId, super.selected);
        int funds = world1.coins;
        int x = deck1.buyPrice(j);
        int y = deck1.sellPrice(j);
        int i1;
        if (x <= 0) {
            i1 = 0;
        } else {
            i1 = Math.min(Math.min(deck1.maxAmount(j) - world1.countOf(j), funds / x), deck1.maxAmount(j));
        }
        int i2;
        if (y <= 0) {
            i2 = 0;
        } else {
            i2 = -world1.countOf(j);
        }
        bestScore = FixedMath.clamp(i, i2, i1);
        applyKeyMask();
    }

    /**
     * Opens the cheat page in play when it is not already shown.
     */
    private void switchToState5() {
        if (mode != 5 || (dialogOpen && comboCount == 5)) return;
        clearPending();
        openDialog();
        setMode(5);
    }

    /**
     * Rows 0 to 15 carry 0; with a selected character, rows 16 to 24 carry the values 3 to 11 that
     * handleCheatMenuInput passes to setValue.
     */
    private void buildCheatMenu() {
        AppEngine AppEngine2 = super.screen;
        ItemModel world8 = this.world;
        short[] word0 = new short[35];
        Icon[] iconArray = new Icon[35];
        AppEngine.initScrollState(word0, 123, AppEngine2.rowHeight - 4);
        AppEngine.appendShort(word0, 0);
        iconArray[0] = AppEngine.newString("Give Money");
        AppEngine.appendShort(word0, 0);
        iconArray[1] = AppEngine.newString("Advance 1 hour");
        AppEngine.appendShort(word0, 0);
        iconArray[2] = AppEngine.newString("Advance 1 day");
        AppEngine.appendShort(word0, 0);
        iconArray[3] = AppEngine.newString("Clear Motives");
        AppEngine.appendShort(word0, 0);
        iconArray[4] = AppEngine.newString("Get Friends");
        AppEngine.appendShort(word0, 0);
        iconArray[5] = AppEngine.newString("Break everything");
        AppEngine.appendShort(word0, 0);
        iconArray[6] = AppEngine.newString("Fix everything");
        AppEngine.appendShort(word0, 0);
        iconArray[7] = AppEngine.newString("Dirty everything");
        AppEngine.appendShort(word0, 0);
        iconArray[8] = AppEngine.newString("Clean everything");
        AppEngine.appendShort(word0, 0);
        iconArray[9] = AppEngine.newString("Unlock bonus");
        AppEngine.appendShort(word0, 0);
        iconArray[10] = AppEngine.newString("Give all");
        AppEngine.appendShort(word0, 0);
        iconArray[11] = AppEngine.newString(new StringBuffer().append("< Cooking: ").append(world8.getLevel(0)).append(" >").toString());
        AppEngine.appendShort(word0, 0);
        iconArray[12] = AppEngine.newString(new StringBuffer().append("< Cleaning: ").append(world8.getLevel(1)).append(" >").toString());
        AppEngine.appendShort(word0, 0);
        iconArray[13] = AppEngine.newString(new StringBuffer().append("< Fishing: ").append(world8.getLevel(2)).append(" >").toString());
        AppEngine.appendShort(word0, 0);
        iconArray[14] = AppEngine.newString(new StringBuffer().append("< Repairing: ").append(world8.getLevel(3)).append(" >").toString());
        AppEngine.appendShort(word0, 0);
        iconArray[15] = AppEngine.newString(new StringBuffer().append("< Gardening: ").append(world8.getLevel(4)).append(" >").toString());
        int i2;
        if ((i2 = world8.selectedIndex) != -1) {
            String string = AppEngine2.getString(world8.nameOf(i2)).toString();
            AppEngine.appendShort(word0, 3);
            iconArray[16] = AppEngine.newString(new StringBuffer().append(string).append(": Friends").toString());
            AppEngine.appendShort(word0, 4);
            iconArray[17] = AppEngine.newString(new StringBuffer().append(string).append(": Disliked").toString());
            AppEngine.appendShort(word0, 5);
            iconArray[18] = AppEngine.newString(new StringBuffer().append(string).append(": Romance").toString());
            AppEngine.appendShort(word0, 6);
            iconArray[19] = AppEngine.newString(new StringBuffer().append(string).append(": Good Friends").toString());
            AppEngine.appendShort(word0, 7);
            iconArray[20] = AppEngine.newString(new StringBuffer().append(string).append(": Enemies").toString());
            AppEngine.appendShort(word0, 8);
            iconArray[21] = AppEngine.newString(new StringBuffer().append(string).append(": Date").toString());
            AppEngine.appendShort(word0, 9);
            iconArray[22] = AppEngine.newString(new StringBuffer().append(string).append(": Best Friends").toString());
            AppEngine.appendShort(word0, 10);
            iconArray[23] = AppEngine.newString(new StringBuffer().append(string).append(": Nemesis").toString());
            AppEngine.appendShort(word0, 11);
            iconArray[24] = AppEngine.newString(new StringBuffer().append(string).append(": Partner").toString());
        }
        fuelCosts = word0;
        effects = iconArray;
        fuelCosts[2] = 0;
    }

    /**
     * Cheat keys: select runs the row; rows 11 to 15 change a skill level with the arrow masks and
     * refresh their label.
     */
    private void handleCheatMenuInput(int i, int i1) {
        AppEngine AppEngine1;
        (AppEngine1 = super.screen).moveSelection(fuelCosts, i);
        ItemModel world1 = this.world;
        short j = fuelCosts[2];
        if (handleInput(i, i1, 4128, 16)) {
            switch (j) {
                case 0:
                    world1.addCoins(1000);
                    return;
                case 1:
                    world1.setValue(0);
                    return;
                case 2:
                    world1.setValue(1);
                    return;
                case 3:
                    world1.setValue(2);
                    stopPlacing();
                    return;
                case 4:
                    world1.setValue(12);
                    stopPlacing();
                    return;
                case 5:
                    Entity2 ai[] = getObjects();
                    for (int i5 = 0; i5 < ai.length; i5++) {
                        if (ai[i5].accepts(0x4000000) && !ai[i5].hasFlag(Entity2.FLAG_BROKEN))
                            ai[i5].breakDown();
                    }

                    stopPlacing();
                    return;
                case 6:
                    Entity2 ai1[] = getObjects();
                    for (int j5 = 0; j5 < ai1.length; j5++) {
                        if (ai1[j5].accepts(0x4000000) && ai1[j5].hasFlag(Entity2.FLAG_BROKEN))
                            ai1[j5].repair();
                    }

                    stopPlacing();
                    return;
                case 7:
                    Entity2 ai2[] = getObjects();
                    for (int k5 = 0; k5 < ai2.length; k5++) {
                        if (ai2[k5].accepts(0x8000000) && !ai2[k5].hasFlag(Entity2.FLAG_DIRTY))
                            ai2[k5].soil();
                    }

                    stopPlacing();
                    return;
                case 8:
                    Entity2 ai4[] = getObjects();
                    for (int l5 = 0; l5 < ai4.length; l5++) {
                        if (ai4[l5].accepts(0x8000000) && ai4[l5].hasFlag(Entity2.FLAG_DIRTY))
                            ai4[l5].clean();
                    }

                    stopPlacing();
                    return;
                case 9:
                    world1.setValue(24);
                    stopPlacing();
                    return;
                case 10:
                    world1.setValue(25);
                    stopPlacing();
                    return;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return;
                default:
                    world1.setValue(fuelCosts[5 + j]);
                    stopPlacing();
                    return;
            }
        }
        if (handleInput(i, i1, 98384, 0)) {
            int j1 = (i & 0x8010) == 0 ? 0 : 1;
            int k1 = 0;
            if (j == 11) {
                world1.setValue(j1 == 0 ? 14 : 13);
                effects[11] = AppEngine.newString(new StringBuffer().append("< Cooking: ").append(world1.getLevel(0)).append(" >").toString());
            } else {
                if (j == 12) {
                    world1.setValue(j1 == 0 ? 16 : 15);
                    effects[12] = AppEngine.newString(new StringBuffer().append("< Cleaning: ").append(world1.getLevel(1)).append(" >").toString());
                    return;
                }
                if (j == 13) {
                    world1.setValue(j1 == 0 ? 18 : 17);
                    effects[13] = AppEngine.newString(new StringBuffer().append("< Fishing: ").append(world1.getLevel(2)).append(" >").toString());
                    return;
                }
                if (j == 14) {
                    world1.setValue(j1 == 0 ? 20 : 19);
                    effects[14] = AppEngine.newString(new StringBuffer().append("< Repairing: ").append(world1.getLevel(3)).append(" >").toString());
                    return;
                }
                if (j == 15) {
                    world1.setValue(j1 == 0 ? 22 : 21);
                    effects[15] = AppEngine.newString(new StringBuffer().append("< Gardening: ").append(world1.getLevel(4)).append(" >").toString());
                    return;
                }
            }
        } else if (handleInput(i, i1, 0, 4)) {
            stopPlacing();
        }
    }

    private void drawCheatMenu(Graphics g) {
        paintEntriesWith(g, fuelCosts, 0, effects);
    }

    /**
     * Releases any key a touch holds and clears the bits.
     */
    public final void releaseAllKeys() {
        simulateDirectionKeys(0, 0, false);
        arrowPhase = 0;
    }

    /**
     * Touch to keys. Inside the centre zone key 53 is pressed. Otherwise the screen's diagonals
     * split it into top, left, right and bottom triangles for 50, 52, 54 and 56, but 53 is pressed
     * instead when the cursor lies in that triangle beyond the zone's edge. Each press sets an
     * arrowPhase bit, so release lets go of the same key.
     */
    private void simulateDirectionKeys(int i, int i1, boolean flag) {
        int k = (camX >> 16) - (deck.scrollX >> 16) + (viewWidth >> 1);
        int l = (camY >> 16) - (deck.scrollY >> 16) + (animTick >> 1);
        if (!flag) {
            if ((arrowPhase & 0x10) != 0) {
                super.screen.keyReleased(53);
                arrowPhase &= -17;
            }
            if ((arrowPhase & 4) != 0) {
                super.screen.keyReleased(50);
                arrowPhase &= -5;
            }
            if ((arrowPhase & 1) != 0) {
                super.screen.keyReleased(52);
                arrowPhase &= -2;
            }
            if ((arrowPhase & 2) != 0) {
                super.screen.keyReleased(54);
                arrowPhase &= -3;
            }
            if ((arrowPhase & 8) != 0) {
                super.screen.keyReleased(56);
                arrowPhase &= -9;
            }
        } else {
            int i1a = (-(((Displayable) super.screen).getHeight() * i) / ((Displayable) super.screen).getWidth()) + ((Displayable) super.screen).getHeight();
            int j1a = ((Displayable) super.screen).getHeight() * i / ((Displayable) super.screen).getWidth();
            int k1 = (-(((Displayable) super.screen).getHeight() * k) / ((Displayable) super.screen).getWidth()) + ((Displayable) super.screen).getHeight();
            int l1 = ((Displayable) super.screen).getHeight() * k / ((Displayable) super.screen).getWidth();
            if (i > leftBound && i1 > menuTop && i < menuRight && i1 < bottomBound) {
                super.screen.keyPressed(53);
                arrowPhase |= 0x10;
            } else if (i1 < i1a && i1 < j1a) {
                if (l < k1 && l < l1 && l < menuTop) {
                    super.screen.keyPressed(53);
                    arrowPhase |= 0x10;
                } else {
                    super.screen.keyPressed(50);
                    arrowPhase |= 4;
                }
            } else if (i1 < i1a && i1 >= j1a) {
                if (l < k1 && l >= l1 && k < leftBound) {
                    super.screen.keyPressed(53);
                    arrowPhase |= 0x10;
                } else {
                    super.screen.keyPressed(52);
                    arrowPhase |= 1;
                }
            } else if (i1 >= i1a && i1 < j1a) {
                if (l >= k1 && l < l1 && k > menuRight) {
                    super.screen.keyPressed(53);
                    arrowPhase |= 0x10;
                } else {
                    super.screen.keyPressed(54);
                    arrowPhase |= 2;
                }
            } else if (i1 >= i1a && i1 >= j1a) {
                if (l >= k1 && l >= l1 && l > bottomBound) {
                    super.screen.keyPressed(53);
                    arrowPhase |= 0x10;
                } else {
                    super.screen.keyPressed(56);
                    arrowPhase |= 8;
                }
            }
        }
    }

    /**
     * Touch down: an open list takes it first, then the mode's handler.
     */
    public final void onPress(int i, int j, int k) {
        if (k == -1 && mode != 5 && mode != 7) return;
        if (dialogOpen) {
            if (super.screen.menuState != -1) {
                super.screen.menuPressed(i, j, k);
            } else {
                super.screen.setScrollPos(keyScriptB, k);
            }
            return;
        }
        if (!paused && blocked) {
            super.screen.setScrollPos(commandList, k);
            return;
        }
        if (fading) return;
        switch (mode) {
            case 1:
            case 3:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 6:
            default:
                break;

            case 17:
                if (selectAt(k))
                    adjustSelection(0);
                break;

            case 7:
                switch (lastState) {
                    case 2:
                        selectAt(k);
                        break;

                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        simulateDirectionKeys(i, j, true);
                        break;
                }
                break;

            case 8:
                switch (currentMode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        break;

                    case 0:
                    case 6:
                        if (selectAt(k))
                            applyKeyMask();
                        break;

                    case 9:
                    case 10:
                    default:
                        break;
                }
                break;

            case 16:
                System.out.println("STATE_MINIGAME");
                switch (slotCount) {
                    case 0:
                        // Buttons from 8 to 8 + gridColumns map to 0-based grid columns.
                        if (AppEngine.touchedButton >= 8
                                && AppEngine.touchedButton < 8 + wellCount)
                            selectedBar = k - 8;
                        break;

                    case 1:
                        // Buttons 8 and 9 hold left and right. onRelease releases both when
                        // the touch ends.
                        if (k == 8)
                            super.screen.keyPressed(52);
                        else if (k == 9)
                            super.screen.keyPressed(54);
                        break;
                }
                break;

            case 5:
                if (!paused && blocked) {
                    super.screen.setScrollPos(commandList, k);
                    return;
                }
                if (fading)
                    return;
                if (!paused && commandsOpen) {
                    super.screen.setScrollPos(buildCommands, k);
                    return;
                }
                simulateDirectionKeys(i, j, true);
                break;

            case 11:
                break;
        }
    }

    /**
     * Touch up: open lists take it, list taps that end on the touched button act as select, and
     * held keys are released.
     */
    public final void onRelease(int i, int j, int k) {
        if (dialogOpen) {
            super.screen.menuReleased(i, j, k);
            return;
        }
        if (!paused && blocked) {
            super.screen.menuReleased(i, j, k);
            return;
        }
        if (fading) return;
        switch (mode) {
            case 1:
            case 3:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 6:
            default:
                break;

            case 7:
                switch (lastState) {
                    case 2:
                        if (AppEngine.touchedButton != -1 && AppEngine.hitTestId(i, j) == AppEngine.touchedButton) {
                            super.screen.keyPressed(53);
                            super.screen.keyReleased(53);
                        }
                        break;

                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        simulateDirectionKeys(i, j, false);
                        break;
                }
                break;

            case 8:
                switch (currentMode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        break;

                    case 0:
                    case 6:
                        if (AppEngine.touchedButton >= 8
                                && AppEngine.touchedButton < 38
                                && AppEngine.hitTestId(i, j) == AppEngine.touchedButton) {
                            super.screen.keyPressed(53);
                            super.screen.keyReleased(53);
                        }
                        break;

                    case 9:
                    case 10:
                    default:
                        break;
                }
                break;

            case 16:
                switch (slotCount) {
                    case 1:
                        super.screen.keyReleased(54);
                        super.screen.keyReleased(52);
                        break;

                    case 0:
                        if (AppEngine.touchedButton >= 8
                                && AppEngine.touchedButton < 8 + wellCount
                                && AppEngine.hitTestId(i, j) == AppEngine.touchedButton) {
                            super.screen.keyPressed(53);
                            super.screen.keyReleased(53);
                        }
                        break;

                    case 2:
                        // A release within 7 px of where the touch began, on the cursor's handle
                        // area, acts as select.
                        if (AppEngine.inRect(i, j, AppEngine.pointerDownX - 7, AppEngine.pointerDownSlot - 7, 15, 15)) {
                            int gridSize, cellSize, gridH;
                            // The shift applies to the whole difference, so the bar of height
                            // gridH is centred vertically in tradeIndex + tradeCount.
                            int startY = (aiPriority
                                    + footerTop
                                    - (gridH = (cellSize =
                                    (gridSize = Skin.frameWidth(637, 0))
                                            / STEP_X[0]) * 4
                                    * laneCount)) >> 1;
                            // Hit box of the bar's handle
                            if (AppEngine.inRect(
                                    i,
                                    j,
                                    areaX + (viewWidth >> 1) - (viewWidth >> 2) + cellSize * 11
                                            - 10,
                                    startY
                                            + FixedMath.mul(gridH, FixedMath.div(cursorPos, 0x20000))
                                            - 15, 50, 30)) {
                                super.screen.keyPressed(53);
                                super.screen.keyReleased(53);
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                if (!paused && blocked) {
                    super.screen.menuReleased(i, j, k);
                    return;
                }
                if (fading)
                    return;
                if (!paused && commandsOpen) {
                    super.screen.menuReleased(i, j, k);
                    return;
                }
                simulateDirectionKeys(i, j, false);
                break;

            case 11:
                break;
        }
    }

    /**
     * Drag: moves the open list, the lane cursor or the net, and otherwise scrolls by key steps.
     */
    public final void onDrag(int i, int j, int k) {
        boolean flag = true;
        if (dialogOpen) {
            // Engine menu state 4 scrolls its text; other states take the drag.
            if (super.screen.menuState == 4)
                tickScroll();
            else if (super.screen.menuState != -1)
                super.screen.menuDragged(i, j, k);
            else
                AppEngine.scrollStep(keyScriptB);
            flag = false;
        } else if ((paused || !blocked) && !fading) {
            switch (mode) {
                case 5:
                    if (!paused && blocked) {
                        AppEngine.scrollStep(commandList);
                        flag = false;
                        break;
                    }
                    if (fading)
                        break;
                    if (!paused && commandsOpen) {
                        AppEngine.scrollStep(buildCommands);
                        flag = false;
                        break;
                    }
                    if (arrowPhase != 0)
                        flag = false;
                    break;

                case 7:
                    switch (lastState) {
                        case 1:
                        case 4:
                        case 6:
                        case 11:
                            if (arrowPhase != 0)
                                flag = false;
                            break;

                        default:
                            break;
                    }
                    break;

                case 8:
                    switch (currentMode) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                            autoScroll();
                            flag = false;
                            break;

                        default:
                            break;
                    }
                    break;

                case 16:
                    switch (slotCount) {
                        case 2: {
                            int gridSize, cellSize, gridH;
                            gridH = (cellSize = (gridSize = Skin.frameWidth(637, 0)) / STEP_X[0]) * 4
                                    * laneCount;
                            // mapWidth is the pointer's offset along the bar as a fraction, with
                            // 0x20000 for the full length. For gridH 200, a point 100 px below the
                            // bar top gives 0x10000.
                            cursorPos = 0x20000 * (j - (aiPriority + footerTop - gridH >> 1)) / gridH;
                            flag = false;
                            break;
                        }

                        case 3: {
                            int width = Skin.frameWidth(610, 0);
                            int boxW = 4 * width;
                            int boxH = 4 * width;
                            int centerX;
                            // The box is a 4 * width square, centred horizontally on the view and
                            // vertically in tradeIndex + tradeCount.
                            int left = (centerX = areaX + (viewWidth >> 1)) - (boxW >> 1);
                            int top = aiPriority + footerTop - boxH >> 1;
                            // The position in the box is scaled to 0..1 << 19. The centre gives 1
                            // << 18 = 0x40000, and statsScroll and statsCount are then subtracted.
                            netX = (i - left << 19) / boxW - wobbleX;
                            netY = (j - top << 19) / boxH - wobbleY;
                            flag = false;
                            break;
                        }

                        default:
                            break;
                    }
                    break;

                case 17:
                    if (autoScroll())
                        adjustSelection(0);
                    flag = false;
                    break;

                default:
                    break;
            }
        }
        // Dragging on empty space scrolls by one key step per 30 pixels
        if (flag)
            if (AppEngine.hitTestId(AppEngine.pointerDownX,
                    AppEngine.pointerDownSlot) == -1) {
                int l = (AppEngine.pointerDownY - AppEngine.pointerY) / 30;
                if (l < 0) {
                    for (int i1 = 0; i1 < -l; i1++) {
                        super.screen.keyPressed(56);
                        super.screen.keyReleased(56);
                    }

                } else {
                    for (int j1 = 0; j1 < l; j1++) {
                        super.screen.keyPressed(50);
                        super.screen.keyReleased(50);
                    }

                }
                if (l != 0)
                    AppEngine.pointerDownY = AppEngine.pointerY;
            }
    }
}
