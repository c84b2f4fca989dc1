package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ItemPainter
  extends MenuScreen2
  implements Runnable
{
  /**
   * Scratch buffer for Skin.getFrameOffset, reused on every paint so drawing allocates nothing.
   */
  private int[] anchorOffset = new int[10];
  private int state;
  private int previousState;
  private int stateTimer;
  private int stateFrame;
  private int queuedState;
  private int mode;
  /**
   * 0 is standard, 1 is manual and 2 is auto play; within this class it is set only in start().
   */
  private byte phase;
  private boolean paused;
  private int hudHeight;
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  private short visibleRows;
  private int step;
  private Thread thread;
  /**
   * 0 lets the loader thread run its next step, 1 means a step has been taken and it must wait,
   * and 2 ends the thread.
   */
  private int threadRunning;
  private int pendingSlot;
  private int pendingActorId;
  private int[] sourceColors = new int[32];
  private int[] targetColors = new int[32];
  private byte pendingCount;
  /**
   * Holds one actor id per recolour slot, with -1 marking a free slot. It stays null in auto play,
   * which never queues slots.
   */
  private byte[] slotActors;
  private boolean menuRequested;
  private boolean menuVisible;
  public int inputFlags;
  private Animator cursorAnim;
  private Animator selectAnim;
  private Animator focusAnim;
  private int displayScale;
  private int elapsedTime;
  private int frameCount;
  private int scrollSpeedX;
  private int scrollSpeedY;
  private short selectedRow;
  private short selectedColumn;
  private int cursorX;
  private int cursorY;
  private int cursorMoveTimer;
  private Entity2 selectedEntity;
  private int cameraX;
  private int cameraY;
  private int targetX;
  private int targetY;
  private boolean cameraMoving;
  private int cameraSpeed;
  private Animator markerAnim;
  private int markerTimer;
  private int idleTimer;
  private boolean dragging;
  private boolean dragMoved;
  private boolean keyLeftHeld;
  private boolean keyRightHeld;
  private boolean keyFireHeld;
  private int dragStartX;
  private int dragStartY;
  private int dragLastX;
  private int dragLastY;
  private int pointerX;
  private int pointerY;
  private boolean pointerDown;
  public Entity2 hoverEntity;
  private boolean hoverChanged;
  private Entity2[] entities;
  private Actor[] actors;
  public Actor leader;
  private Stack actionStack;
  private boolean redrawWorld;
  private boolean redrawHud;
  private boolean messageVisible;
  private boolean messageDone;
  private short listCount;
  private short[] listIds;
  private short[] listValues;
  private short[] listFlags;
  public Entity2 targetEntity;
  private boolean dialogOpen;
  private short[] optionIds;
  private int optionIndex;
  private boolean tooltipVisible;
  private boolean tooltipPinned;
  private short[] tooltipLines;
  private boolean scrollLocked;
  private short[] eventQueue;
  private int eventCount;
  private int eventTimer;
  private Entity2 eventEntity;
  private int eventType;
  private int eventX;
  private int eventY;
  private int effectX;
  private int effectY;
  private int effectCount;
  private int effectTimer;
  private int shakeX;
  private int shakeY;
  private int shakeTimer;
  private int flashTimer;
  private boolean alertActive;
  private boolean alertShown;
  private boolean alertSound;
  private Animator[] slotAnims;
  private int hintId;
  private int hintTimer;
  private int hintX;
  private int hintY;
  private int hintWidth;
  private int hintHeight;
  private short[] ambientTracks;
  private int ambientInterval;
  private int ambientTimer;
  private static final short[] AMBIENT_FULL = { 8, 9, 6, 7 };
  private static final short[] AMBIENT_SHORT = { 8, 9 };
  private int rewardCount;
  private int[] rewardValues;
  private Entity2[] rewardEntities;
  private int[] rewardXs;
  private int[] rewardYs;
  public ItemModel stats;
  private SimWorld world;
  private int difficulty;
  private int demoTimer;
  private Animator arrowAnim;
  private int popupX;
  private int popupY;
  private int popupWidth;
  private int popupHeight;
  private boolean popupVisible;
  private int popupTimer;
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;
  private int panelScroll;
  private Entity2 panelEntity;
  private int compareTimer;
  private Entity2 compareEntity;
  private int tradeX;
  private int tradeY;
  private int tradeIndex;
  private int tradeCount;
  private Animator[] iconAnims;
  private int[][] iconPositions;
  private int gridX;
  private int gridY;
  private int gridColumns;
  private int gridRows;
  private int gridCellWidth;
  private int gridCellHeight;
  private int[] teamXs = new int[4];
  private int[] teamYs = new int[4];
  private byte[] teamFlags = new byte[4];
  private int resultScore;
  private int resultBonus;
  private int resultTotal;
  private int resultTimer;
  private int resultLine;
  private int resultStars;
  private Animator starAnim;
  private Animator badgeAnim;
  private int badgeX;
  private int badgeY;
  private int badgeTimer;
  private Animator glowAnim;
  private static final byte[] ITEM_SIZES = { 2, 2, 2, 0, 0, 2, 2, 1 };
  private static final byte[] dirY = { 0, 1, -1, -2, 2, -1, 1, 0 };
  private byte[][] mapTiles;
  private byte[] mapRow;
  private short[][] mapLayers;
  private int mapWidth;
  private int mapHeight;
  private int mapOffsetX;
  private int mapOffsetY;
  private Animator mapCursorAnim;
  private int mapCursorX;
  private int mapCursorY;
  private int mapScrollX;
  private int mapScrollY;
  private int mapZoom;
  private int mapTimer;
  private int statsPage;
  private int statsScroll;
  private int statsCount;
  private int statsIndex;
  private int statsTimer;
  private int statsLines;
  private short[] statsIds;
  private Icon[] statsIcons;
  public int leftBound = 70;
  public int menuRight = 170;
  public int menuTop = 110;
  public int bottomBound = 210;
  public Animator iconLeft;
  public Animator iconRight;
  public Animator upArrowSprite;
  public Animator downArrowSprite;
  public Animator leftArrowAltSprite;
  public Animator rightArrowAltSprite;
  public Animator upArrowAltSprite;
  public Animator downArrowAltSprite;
  public int arrowPhase = 0;

  public ItemPainter(AppEngine paramCanvasRenderer)
  {
    super(paramCanvasRenderer);
  }
  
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
  
  private boolean isModeManual()
  {
    if (this.phase == 1) {
      return true;
    }
    return false;
  }
  
  /**
   * Creates the loader thread once. Later calls only put threadRunning back to 0. Nothing calls
   * notify, so a waiting thread picks this up when its one second wait runs out.
   */
  private void startLoop(int paramInt)
  {
    super.screen.updateTimer(paramInt);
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
   * Each pass sleeps 10 ms. One step runs only when threadRunning is 0, and it is set to 1 before
   * the step, so a second step needs threadRunning put back to 0. Step 5 sets it to 2, which ends
   * the loop.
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
      if (this.threadRunning != 0) {
        try
        {
          synchronized (this)
          {
            // The timeout lets the thread see a changed threadRunning without a notify, at worst
            // about a second later.
            wait(1000L);
            continue;
          }
        }
        catch (InterruptedException localInterruptedException) {
          continue;
        }
      }
      this.threadRunning = 1;
      runStateMachine();
    }
  }
  
  // Loads the level one step per call from the loader thread.
  private void runStateMachine()
  {
    AppEngine localCanvasRenderer = super.screen;
    switch (this.step)
    {
    case 0: 
      this.step += 1;
      return;
    case 1: 
    {
      SimWorld localSimWorld = this.world;
      localSimWorld.setViewport(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      this.redrawWorld = true;
      this.redrawHud = true;
      // The camera is centred on the leader in every mode except manual with more than one unit.
      // In that case it keeps the targetX/targetY it already holds.
      int m = 1;
      if (this.phase == 2) {
        setupAutoPlay();
      }
      else if (this.phase == 1)
      {
        setupManual();
        if (getUnits().length > 1) m = 0;
      }
      else {
        setupStandard();
      }
      if (m != 0)
      {
        Actor localLeader = this.leader;
        int j = ((Entity2)localLeader).tileX;
        int k = localLeader.tileY;
        this.targetX = localSimWorld.cameraXFor(j, k);
        this.targetY = localSimWorld.cameraYFor(j, k);
      }
      // The camera snaps to the target, so the level opens already in place and does not scroll
      // into view.
      this.cameraX = this.targetX;
      this.cameraY = this.targetY;
      centerCamera();
      buildHud();
      this.step += 1;
      
      localCanvasRenderer.requestRepaint();
      return;
    }
    case 2: 
    {
      // k is a bit mask of image groups, built from the mode, the level and the type of entity 10.
      // For example, standard mode with a type 48 entity gives 24 | 0x10000000. 0x18 equals 24, so
      // the plain assignment for type 46 acts like the OR used for the other types.
      int k = 8;
      switch (this.phase) {
      case 1: 
        if (localCanvasRenderer.levelId == 39) {
          k = 8 | 0x20000;
          break;
        }
        if (localCanvasRenderer.levelId == 41) {
          k = 8 | 0x40000;
        }
        break;
      case 2: 
        k = 40; break;
      default: 
        k = 24;
        Entity2 localEntity;
        if ((localEntity = findEntity(10)) != null)
        {
          if (localEntity.type == 46) k = 0x18 | 0x8000000;
          if (localEntity.type == 48) k |= 0x10000000;
          if (localEntity.type == 50) k |= 0x20000000;
          if (localEntity.type == 52) k |= 0x40000000;
        }
        break;
      }
      // If loading is not finished, step stays at 2 and the same request is made on the next pass.
      if (localCanvasRenderer.loadImages(k)) {
        this.step += 1;
        return;
      }
      break;
    }
    case 3: 
    {
      Painter localResources = localCanvasRenderer.resources;
      SimWorld localSimWorld = this.world;
      // Auto play uses team 0's colours as the source, and recolours sprites 35 and 38 for teams 1
      // to 4 into slots 0 to 3.
      if (isModeAutoPlay())
      {
        int[] arrayOfInt1 = localSimWorld.getTeamColors(0);
        int i = 0;
        int[] arrayOfInt2 = localSimWorld.getTeamColors(1);
        Skin.recolor(localResources, 38, arrayOfInt1, arrayOfInt2, 0);
        Skin.recolor(localResources, 35, arrayOfInt1, arrayOfInt2, 0);
        int[] arrayOfInt3 = localSimWorld.getTeamColors(2);
        Skin.recolor(localResources, 38, arrayOfInt1, arrayOfInt3, 1);
        Skin.recolor(localResources, 35, arrayOfInt1, arrayOfInt3, 1);
        int[] arrayOfInt4 = localSimWorld.getTeamColors(3);
        Skin.recolor(localResources, 38, arrayOfInt1, arrayOfInt4, 2);
        Skin.recolor(localResources, 35, arrayOfInt1, arrayOfInt4, 2);
        int[] arrayOfInt5 = localSimWorld.getTeamColors(4);
        Skin.recolor(localResources, 38, arrayOfInt1, arrayOfInt5, 3);
        Skin.recolor(localResources, 35, arrayOfInt1, arrayOfInt5, 3);
        flushPending();
        this.step += 1;
        return;
      }
      // Takes the first queued actor that has no slot yet. The loop then runs until every queued
      // slot has been loaded.
      tryStartPending();
      while (this.pendingCount > 0) {
        advanceSlot();
      }
      this.step += 1;
      return;
    }
    case 4: 
    {
      short[] arrayOfShort = null;
      // Auto play plays the full ambient set every 3000. Level 39 plays the short set every 8000,
      // and other levels the full set every 10000. Level -1 gets no tracks and an interval of 0.
      int m = 0;
      if (isModeAutoPlay()) {
        arrayOfShort = AMBIENT_FULL;
        m = 3000;
      }
      else if (localCanvasRenderer.levelId == 39) {
        arrayOfShort = AMBIENT_SHORT;
        m = 8000;
      }
      else if (localCanvasRenderer.levelId != -1) {
        arrayOfShort = AMBIENT_FULL;
        m = 10000;
      }
      this.ambientTracks = arrayOfShort;
      this.ambientInterval = m;
      this.step += 1;
      return;
    }
    case 5: 
      // The mode chosen in start() takes effect only here, once loading has finished.
      setState(this.mode);
      if (isModeAutoPlay()) {
        setControlMode((byte)1);
      } else
        setControlMode((byte)0);
      this.threadRunning = 2;
      
      localCanvasRenderer.fadeSpeed = 197379;
      localCanvasRenderer.beginTransition();
      break;
    default: 
      break;
    }
  }
  
  private void resetSlots2()
  {
    this.pendingSlot = 0;
    this.pendingActorId = 0;
    this.pendingCount = 0;
    if (!isModeAutoPlay())
    {
      // The array is kept across games and only refilled with -1, so that every slot is free.
      if (this.slotActors == null)
      {
        this.slotActors = new byte[4];
      }
      AppEngine.fillBytes(this.slotActors, -1);
    }
  }
  
  private void queueSlot(Actor paramBoid)
  {
    if (!isModeAutoPlay())
    {
      // At most four actors can be queued between resets, one per entry of slotActors.
      this.pendingCount += 1;
      int j = freeSlotIndex();
      this.slotActors[j] = ((byte)paramBoid.id);
    }
  }
  
  private void tryStartPending() {
    for (int i = 0; i < 4; i++) {
      byte b1;
      Actor localBoid;
      // A slot counts as pending only while its actor has no slot of its own (slot == -1). If no
      // slot qualifies, the pending fields keep their old values.
      if ((b1 = this.slotActors[i]) != -1 && (localBoid = getActor(b1)).slot == -1)
      {
        this.pendingSlot = i;
        this.pendingActorId = b1;
        
        this.world.copyActorColors(b1, this.sourceColors, this.targetColors);
        
        super.screen.requestRepaint();
        return;
      }
    }
  }
  
  private int freeSlotIndex() {
    return AppEngine.indexOfByte(-1, this.slotActors);
  }
  
  private void advanceSlot() {
    AppEngine localCanvasRenderer = super.screen;
    ItemModel localEntity = this.stats;
    int j = this.pendingSlot;
    int k = this.pendingActorId;
    
    // Attribute 0 picks the image size, 512 when it is 0 and 256 otherwise.
    int m = localEntity.getAttribute(k, 0) == 0 ? 512 : 256;
    AppEngine.collectGarbage();
    // If the load fails, no field changes and the same slot is tried again on the next call.
    if (localCanvasRenderer.loadRecolored(m, this.sourceColors, this.targetColors, j))
    {
      int n = slotIconFor(k);
      Skin.recolor(localCanvasRenderer.resources, n, this.sourceColors, this.targetColors, j);
      
      Actor localBoid = getActor(k);
      localBoid.slot = j;
      
      this.pendingActorId = -1;
      // This value is overwritten whenever tryStartPending finds another queued actor.
      this.pendingSlot = (j + 1);
      this.pendingCount -= 1;
      
      // Actor 0 also gets the leader image, using its own colours in slot 0.
      if (k == 0) {
        flushPending();
      }
      if (this.pendingCount > 0) {
        tryStartPending();
      }
    }
  }
  
  /**
   * Always uses actor 0's colours and slot 0. The size is 4096 when attribute 0 is 0, and 8192
   * otherwise.
   */
  private void flushPending() {
    this.world.copyActorColors(0, this.sourceColors, this.targetColors);
    int j = this.stats.getAttribute(0, 0) == 0 ? 4096 : 8192;
    super.screen.loadLeaderImage(j, this.sourceColors, this.targetColors, 0);
  }
  
  /**
   * Attribute 0 selects the range, 78 to 81 when it is 0 and 70 to 73 otherwise. Attribute 2
   * selects the entry within it. Any value other than 0, 1 or 2 takes the last one; for example
   * attribute 0 = 1 with attribute 2 = 2 gives 72.
   */
  private int slotIconFor(int paramInt)
  {
    ItemModel localEntity = this.stats;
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
  
  public final void start(int paramInt)
  {
    AppEngine localCanvasRenderer = super.screen;
    ItemModel localEntity = localCanvasRenderer.statsStore;
    
    AppEngine.log("SceneGame.starting");
    localEntity.resetSession();
    
    if (this.softKeyLeft == null) {
      this.softKeyLeft = new Animator();
      this.softKeyRight = new Animator();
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
    
    this.state = 0;
    this.previousState = 0;
    this.stateTimer = 0;
    this.stateFrame = 0;
    this.queuedState = -1;
    this.paused = false;
    this.hudHeight = Skin.frameHeight(595, 0) + Skin.frameHeight(594, 0);
    this.viewX = 0;
    this.viewY = 0;
    this.viewWidth = ((Displayable)localCanvasRenderer).getWidth() - this.viewX;
    // For example, a 320 px high screen with a 40 px HUD gives 320 - 34 - 0 - 40 + 5 = 251.
    // visibleRows is then (251 - 70) / 42 = 4.
    this.viewHeight = ((Displayable)localCanvasRenderer).getHeight() - 34 - this.viewY - this.hudHeight + 5;
    this.visibleRows = ((short)((this.viewHeight - 70) / 42));
    this.thread = null;
    this.threadRunning = 0;
    resetSlots2();
    this.menuRequested = false;
    this.menuVisible = false;
    this.inputFlags = 0;
    this.displayScale = localEntity.score;
    this.elapsedTime = 0;
    this.frameCount = 0;
    this.selectedRow = -1;
    this.selectedColumn = -1;
    this.selectedEntity = null;
    this.idleTimer = 0;
    this.dragging = false;
    this.dragMoved = false;
    this.keyLeftHeld = false;
    this.keyRightHeld = false;
    this.keyFireHeld = false;
    this.dragStartX = 0;
    this.dragStartY = 0;
    this.dragLastX = 0;
    this.dragLastY = 0;
    this.pointerX = 0;
    this.pointerY = 0;
    this.pointerDown = false;
    this.hoverEntity = null;
    this.hoverChanged = false;
    this.entities = null;
    this.actors = null;
    this.leader = null;
    // Buffers and animators are allocated on the first start only. Later starts reuse them and
    // reset only their contents.
    if (this.actionStack == null) {
      this.actionStack = new Stack<>();
    }
    this.actionStack.removeAllElements();
    this.redrawWorld = true;
    this.redrawHud = true;
    this.messageVisible = false;
    this.messageDone = false;
    this.listCount = 0;
    if (this.listIds == null)
    {
      this.listIds = new short[55];
      this.listValues = new short[55];
      this.listFlags = new short[55];
    }
    this.targetEntity = null;
    this.dialogOpen = false;
    
    if (this.optionIds == null)
    {
      short[] arrayOfShort;
      AppEngine.fillShorts(arrayOfShort = new short[15], 66, localCanvasRenderer.rowHeight);
      
      AppEngine.appendShort(arrayOfShort, 67);
      AppEngine.appendShort(arrayOfShort, 60);
      AppEngine.appendShort(arrayOfShort, 61);
      AppEngine.appendShort(arrayOfShort, 70);
      AppEngine.appendShort(arrayOfShort, 72);
      AppEngine.appendShort(arrayOfShort, 74);
      AppEngine.appendShort(arrayOfShort, 76);
      
      this.optionIds = arrayOfShort;
    }
    this.optionIndex = 0;
    this.tooltipVisible = false;
    this.tooltipPinned = false;
    if (this.tooltipLines == null) {
      this.tooltipLines = new short[20];
    }
    
    this.scrollLocked = false;
    
    if (this.eventQueue == null) {
      this.eventQueue = new short[25];
    }
    this.eventCount = 0;
    this.eventEntity = null;
    this.eventType = -1;
    this.eventX = 0;
    this.eventY = 0;
    this.effectTimer = 0;
    this.shakeX = 0;
    this.shakeY = 0;
    this.shakeTimer = 0;
    this.flashTimer = 0;
    this.alertActive = false;
    this.alertShown = false;
    this.alertSound = false;
    this.hintId = -1;
    this.hintTimer = 0;
    this.hintX = 0;
    this.hintY = 0;
    this.hintWidth = 0;
    this.hintHeight = 0;
    this.ambientTracks = null;
    this.ambientTimer = 0;
    
    resetEffects();
    this.stats = localEntity;
    this.world = localCanvasRenderer.simWorld;
    this.difficulty = localEntity.difficulty;
    this.demoTimer = 0;
    this.popupVisible = false;
    this.popupTimer = 0;
    this.panelEntity = null;
    this.compareTimer = 0;
    this.compareEntity = null;
    if (this.teamXs == null) {
      this.teamXs = new int[4];
      this.teamYs = new int[4];
      this.teamFlags = new byte[4];
    }
    this.mapTiles = null;
    this.mapRow = null;
    this.mapLayers = null;
    this.statsIndex = 0;
    if (this.cursorAnim == null) {
      this.cursorAnim = new Animator();
      this.selectAnim = new Animator();
      this.focusAnim = new Animator();
      this.markerAnim = new Animator();
      this.slotAnims = new Animator[4];
      for (int j = 0; j < 4; j++) {
        this.slotAnims[j] = new Animator();
      }
      this.arrowAnim = new Animator();
      this.iconAnims = new Animator[24];
      this.iconPositions = new int[24][3];
      for (int j = 0; j < 24; j++) {
        this.iconAnims[j] = new Animator();
      }
    }
    this.cursorAnim.setSequence(679, 20);
    this.selectAnim.setSequence(644, 20);
    this.focusAnim.setSequence(643, 20);
    this.markerAnim.setSequence(575, 20);
    this.arrowAnim.setSequence(591, 20);
    
    resetMenu();
    // 99 selects auto play and keeps 99 as the mode. 98 selects auto play and 100 selects manual,
    // both with mode 5. 97 selects standard mode 5 with a 30 demo timer, and -1 becomes mode 5.
    // Any other value is a standard game in that mode.
    this.phase = 0;
    if (paramInt == 99) {
      this.phase = 2;
    } else if (paramInt == 98) {
      this.phase = 2;
      paramInt = 5;
    } else if (paramInt == 100) {
      this.phase = 1;
      paramInt = 5;
    } else if (paramInt == 97) {
      this.demoTimer = 30;
      paramInt = 5;
    } else if (paramInt == -1) {
      paramInt = 5;
    }
    this.mode = paramInt;
    // State 1 paints the loading screen until step 5 switches to the real mode.
    setState(1);
    AppEngine.log("SceneGame.started");
  }
  
  public final void refresh()
  {
    // The pause menu opens only from state 5 or 16, and never over an open dialog.
    if (((this.state != 5) && (this.state != 16)) || (this.dialogOpen)) return;
    openPauseMenu();
  }
  
  public final void reset()
  {
    AppEngine.log("SceneGame.ending");
    
    this.world.unload();
    
    AppEngine.log("SceneGame.end: unloaded SimWorld");
    
    int j = 2013688824;
    // With memory profile 2, bit value 8 is left out of the unload mask.
    if (super.screen.memoryProfile == 2) {
      j &= ~8;
    }
    super.screen.unloadImages(j, -1);
    
    AppEngine.log("SceneGame.end: unloaded images");
    
    SoundPlayer.markPendingRelease();
    AppEngine.log("SceneGame.ended");
  }
  
  public final void paint(Graphics paramGraphics)
  {
    AppEngine localCanvasRenderer = super.screen;
    switch (this.state) {
    case 5: 
      drawWorld(paramGraphics);
      drawHud(paramGraphics);
      break;
    // States 3 and 9 draw the world dimmed under the menu. State 6 draws nothing.
    case 9: 
    case 3: 
      drawWorld(paramGraphics);
      localCanvasRenderer.dimScreen(paramGraphics);
      drawMenu(paramGraphics);
      drawHud(paramGraphics);
      break;
    case 10: 
      drawInventory(paramGraphics);
      break;
    case 7: 
      drawBriefing(paramGraphics);
      break;
    case 12: 
      drawStatsScreen(paramGraphics);
      break;
    case 13: 
      drawMapScreen(paramGraphics);
      break;
    case 14: 
      drawHelpScreen(paramGraphics);
      break;
    case 15: 
      drawOptionsScreen(paramGraphics);
      break;
    case 16: 
      drawPauseScreen(paramGraphics);
      break;
    case 17: 
      drawConfirmScreen(paramGraphics);
      break;
    case 18: 
      drawGameOverScreen(paramGraphics);
      break;
    case 19: 
      drawVictoryScreen(paramGraphics);
      break;
    case 11: 
      drawShop(paramGraphics);
      break;
    case 6: 
      break;
    case 8: 
      drawDebrief(paramGraphics);
      break;
    case 1: 
      localCanvasRenderer.drawLoading(paramGraphics);
    }
  }
  
  private void drawHud(Graphics paramGraphics)
  {
    AppEngine localCanvasRenderer = super.screen;
    localCanvasRenderer.drawStatusBar(paramGraphics);
    
    int[] arrayOfInt = this.anchorOffset;
    int k = ((Displayable)localCanvasRenderer).getWidth() >> 1;
    int m = ((Displayable)localCanvasRenderer).getHeight();
    
    // Draws frame 642 centred at the bottom of the screen. The number is then placed at that
    // frame's anchor offset.
    Skin.drawFrame(paramGraphics, 642, 0, k, m);
    Skin.getFrameOffset(arrayOfInt, 642, 0, 0);
    k += arrayOfInt[0];
    m += arrayOfInt[1];
    
    Icon ec1 = localCanvasRenderer.getHudIcon();
    localCanvasRenderer.formatNumber(this.displayScale);
    localCanvasRenderer.drawNumber(ec1, 2, k, m, 24);
  }
  
  private void drawWorld(Graphics paramGraphics)
  {
    SimWorld localSimWorld = this.world;
    localSimWorld.paint(paramGraphics);

    if (!this.scrollLocked) {
      drawGrid(paramGraphics);
    }
    if (isHighlighting())
      drawHighlight(paramGraphics);
    // Dialog, message and popup menu each return early, so no scroll arrows or tooltip are drawn
    // under them. The message is skipped while paused.
    if (this.dialogOpen) {
      drawMarkers(paramGraphics);
      drawEntities(paramGraphics);
      drawActors(paramGraphics);
      drawEffects(paramGraphics);
      drawDialog(paramGraphics);
      return;
    }
    if ((!this.paused) && (this.messageVisible)) {
      drawEntities(paramGraphics);
      drawActors(paramGraphics);
      drawEffects(paramGraphics);
      drawMessage(paramGraphics);
      return;
    }
    if (this.menuVisible) {
      drawEntities(paramGraphics);
      drawActors(paramGraphics);
      drawEffects(paramGraphics);
      super.screen.dimScreen(paramGraphics);
      drawPopupMenu(paramGraphics);
      return;
    }
    if (this.state != 16) {
      drawMarkers(paramGraphics);
      // camera position is 16.16 fixed point
      int k = (this.cameraX >> 16) - (localSimWorld.scrollX >> 16) + (this.viewWidth >> 1);
      int m = (this.cameraY >> 16) - (localSimWorld.scrollY >> 16) + (this.viewHeight >> 1);
      ((Displayable)super.screen).getHeight();
      ((Displayable)super.screen).getWidth();
      ((Displayable)super.screen).getHeight();
      ((Displayable)super.screen).getHeight();
      ((Displayable)super.screen).getWidth();

      // The arrow bounds are recomputed on every frame from the current frame sizes. For example,
      // a 240 px wide screen with a 20 px right icon gives menuRight = 240 - 20 - 42 = 178.
      this.leftBound = (42 + Skin.frameWidth(this.iconLeft.index, this.iconLeft.frame));
      this.menuRight = (((Displayable)super.screen).getWidth() - Skin.frameWidth(this.iconRight.index, this.iconRight.frame) - 28 - 14);
      this.menuTop = (42 + Skin.frameHeight(this.upArrowSprite.index, this.upArrowSprite.frame));
      // For example, a 320 px screen with a 20 px arrow gives 320 - 20 - 64 - 28 - 14 = 194.
      this.bottomBound = (((Displayable)super.screen).getHeight() - Skin.frameHeight(this.upArrowSprite.index, this.upArrowSprite.frame) - 64 - 28 - 14);

      // + binds tighter than <<, so this compares against (viewX + 60) in 16.16. With viewX 0 that
      // is 60 << 16 = 3932160.
      if (this.cameraX > this.viewX + 60 << 16) {
        // Bits 1, 2, 4 and 8 of arrowPhase switch the left, right, up and down arrows to their
        // alternate sprites.
        if ((this.arrowPhase & 0x1) == 0) {
          Skin.drawAnim(paramGraphics, this.iconLeft, 28, (((Displayable)super.screen).getHeight() - 64) / 2 - Skin.frameHeight(this.iconLeft.index, this.iconLeft.frame) / 2);
        } else {
          Skin.drawAnim(paramGraphics, this.leftArrowAltSprite, 28, (((Displayable)super.screen).getHeight() - 64) / 2 - Skin.frameHeight(this.iconLeft.index, this.iconLeft.frame) / 2);
        }
      }

      if (k <= this.menuRight + 10) {
        if ((this.arrowPhase & 0x2) == 0) {
          Skin.drawAnim(paramGraphics, this.iconRight, ((Displayable)super.screen).getWidth() - Skin.frameWidth(this.iconRight.index, this.iconRight.frame) - 28, (((Displayable)super.screen).getHeight() - 64) / 2 - Skin.frameHeight(this.iconRight.index, this.iconRight.frame) / 2);
        } else {
          Skin.drawAnim(paramGraphics, this.rightArrowAltSprite, ((Displayable)super.screen).getWidth() - Skin.frameWidth(this.iconRight.index, this.iconRight.frame) - 28, (((Displayable)super.screen).getHeight() - 64) / 2 - Skin.frameHeight(this.iconRight.index, this.iconRight.frame) / 2);
        }
      }

      // The up and down arrows are hidden while scrolling is locked. The grid is hidden as well.
      if (!this.scrollLocked) {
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

    // Entities, actors, effects and the tooltip are drawn last so they sit on top of the world,
    // grid and arrows.
    drawEntities(paramGraphics);
    drawActors(paramGraphics);
    drawEffects(paramGraphics);
    
    if ((!this.paused) && (this.tooltipVisible))
    {
      drawTooltip(paramGraphics);
    }
  }
}
