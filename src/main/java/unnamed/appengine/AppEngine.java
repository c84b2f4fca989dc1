/*
 * Runs a MIDP full-screen canvas as the hub of the application. A background thread calls tick
 * about every 15 ms; tick drains queued key events into a held-key bitmask, advances the current
 * scene, the soft-key animations and the screen fade, and then requests a repaint that draws the
 * scene, the fade and the soft-key bar. Key presses, touches (hit-tested against registered
 * hitboxes and turned into synthetic key presses) and settings-menu choices all end up in the
 * current scene or in the menu logic kept here. It also provides services the scenes share: pooled
 * text strings and number formatting, wrapped and scrolling text, image loading by group, random
 * numbers, and settings and per-slot game data stored in RMS record stores. The constructor's
 * order matters, because each loading step uses tables or objects that an earlier step built.
 */
package unnamed.appengine;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AppEngine extends Canvas implements Scrollable, Selectable, Drawable
{
  private Random random;
  public MonkeyApp app;
  private boolean running;
  public Game game = null;
  /**
   * Set by collectGarbage(false); tick then runs gc at the end of the next frame and clears the
   * flag.
   */
  private boolean gcPending;
  /**
   * While true, the game thread skips tick and repaint. pauseGame (called from hideNotify) sets
   * it, and resumeGame or startGame clears it.
   */
  public boolean paused;
  /**
   * When true, key presses go straight to game.handleKey instead of the event queue, and pointer
   * releases are ignored.
   */
  public boolean menuOpen = false;
  /**
   * Single engine created by init; it is still null while the constructor runs, which
   * resetAllSlots checks for.
   */
  private static AppEngine instance;
  private static int logCount;
  private Thread gameThread = null;
  /**
   * The game thread sets this before a frame and paint clears it in its finally block, so no new
   * tick starts until the previous repaint has been drawn.
   */
  private boolean painting = false;
  public Resources resources = null;
  /**
   * Bitmask of the keys currently held, using the single-bit masks that mapKeyCode produces.
   */
  private int keyState;
  /**
   * Pending soft-key or select action: 4 for the select key, or the action bound to the pressed
   * soft key; 0 means none.
   */
  private int keyMode;
  /**
   * Queue of up to 8 events, filled by the key callbacks and drained by flushKeys; a press is
   * stored as its positive mask and a release as the negated mask.
   */
  private int[] keyEvents;
  private int keyEventCount;
  /**
   * Action values bound to the soft keys. keyMaskToAction turns them into label string ids, and a
   * value that maps to -1 shows no bar and takes no touch.
   */
  public int leftSoftKey;
  public int rightSoftKey;
  public static boolean soundOn = true;
  /**
   * Current music screen id, -1 when none; setScreen also queues it as the track number.
   */
  private int screenId;
  public SoundPlayer sound;
  private Object[] fonts;
  public int headerId;
  /**
   * Scratch buffer of 2600 bytes that readResource uses while loadFonts runs; it is dropped
   * afterwards, and a resource longer than the buffer is cut to 2600 bytes.
   */
  private static byte[] resourceBuffer;
  private int stringIndex;
  /**
   * Ring of 10 reusable Icons filled by getString; a returned string is overwritten 10 calls
   * later, so callers must copy any string they keep.
   */
  private Icon[] stringPool;
  /**
   * Formatted text slots, addressed by text ids -12 to -3 at index id + 12.
   */
  private Icon[] stringTable = new Icon[10];
  /**
   * Shared argument array that the setTextSlot methods pass to Icon.formatArgs.
   */
  private static final Icon[] argsTemp;
  private Icon currentString;
  /**
   * Ring of 25 builders with capacity 100, handed out by beginString; the append methods write
   * into currentString.
   */
  private Icon[] stringBuilders;
  private int builderIndex;
  /**
   * Line table from the last measureWrapped call; element 0 holds the line count, and drawString
   * and drawTextRange read the lines that follow it.
   */
  private short[] measureBuf;
  private Icon lastText;
  /**
   * Wrap cache with 20 slots for drawSlotRow; scrollIds records the text id that each slot was
   * wrapped for.
   */
  private short[][] scrollBufs;
  private Icon[] scrollTexts;
  private short[] scrollIds;
  /**
   * Marquee state for slots 0 and 1: the text id or the Icon shown, its measured width, the
   * elapsed time and the current pixel offset.
   */
  private int[] scrollIdsB = new int[2];
  private Icon[] scrollTextsB = new Icon[2];
  private int[] scrollWidths = new int[2];
  private int[] scrollTimers = new int[2];
  private int[] scrollOffsets = new int[2];
  private Fader fader = new Fader();
  /**
   * fadeLevel runs from 0 to 16777215 (0xFFFFFF) and is passed to the Fader as its colour;
   * fadeStep is +1 or -1 and fadeSpeed scales it.
   */
  private boolean fadeOn;
  public boolean fadeDone;
  private int fadeLevel;
  private int fadeStep;
  public int fadeSpeed;
  /**
   * Scene requested by requestScene, applied at the start of the next updateScene so a switch
   * never happens in the middle of a frame; -1 means none.
   */
  public int pendingScene;
  private int pendingArg;
  public boolean cheatsOn;
  /**
   * Each row holds the current match position in element 0, followed by the key masks that must be
   * entered in order.
   */
  private static final int[][] cheatSequences;
  /**
   * Milliseconds since each soft key's binding changed. They stop growing at about 400 and drive
   * the label slide-in.
   */
  private long rightSlideTime;
  private long leftSlideTime;
  /**
   * Press animations for the two ends of the pressed soft-key bar; leftPressed records which bar
   * was pressed.
   */
  private Animator animA;
  private Animator animB;
  private boolean leftPressed;
  /**
   * Pairs of (image id, group bit mask) read from resource 63; imageIndex is the entry where
   * loadImagesStep resumes.
   */
  private int[] imageTable;
  private int imageIndex;
  private boolean vibrationOn;
  public boolean optionB;
  public boolean optionC;
  public boolean optionD;
  public int fontSet;
  public int saveSlot;
  /**
   * Names of the three save slots, each held as an Icon of up to 8 characters.
   */
  private Icon[] saveNames = new Icon[3];
  /**
   * Whether each save slot holds a started game; selectSaveSlot loads game data only for a slot
   * marked done.
   */
  private boolean[] saveDone = new boolean[3];
  /**
   * Per-game bit flags, saved with the game data and tested with hasFlag.
   */
  private int flags;
  public boolean optionE;
  /**
   * Saved progress bits, written to the settings record. Ids 0 to 127 use A and B, which
   * hasProgress reads; the same ids use C and D, which hasProgressB reads.
   */
  private long progressA;
  private long progressB;
  private long progressC;
  private long progressD;
  /**
   * Progress bits collected during the current session. They are ORed into the saved fields by
   * writeGameData and cleared by resetProgressAll.
   */
  private long progressMaskA;
  private long progressMaskB;
  private long progressMaskC;
  private long progressMaskD;
  /**
   * Scrolling text effect: the text id (-1 when idle), its x position in 16.16 fixed point, and
   * its width in pixels.
   */
  private int effectId;
  private int effectPos;
  private int effectLimit;
  /**
   * Menu shown by drawMenu: -1 for none, otherwise the value last given to setMenu.
   */
  public int menuState;
  /**
   * Menu lists in the layout described at initScrollState; activeMenu is the list that moves with
   * keys and touch, or null for menus without a list.
   */
  private short[] menuA;
  private short[] menuB;
  private short[] menuC;
  private short[] activeMenu;
  /**
   * Menu that setMenu opens when the back action 4 arrives; -1 closes the menu.
   */
  private int menuArg;
  public short rowHeight;
  public ItemModel saveStore;
  public Region statsStore;
  public int scrollPos;
  public int lastScrollPos;
  /**
   * Per-id lists of (byte, short) pairs read from resource 63 and returned by getActionData.
   */
  private short[][] actionData;
  public int sourceColumn;
  public int sourceRow;
  public int targetColumn;
  public int targetRow;
  public int targetId;
  /**
   * 39 boxes are allocated, but resetAllSlots and hitTestId cover only indices 0 to 37. A box
   * counts as active only while its id equals its index.
   */
  public static Hitbox[] hitboxes;
  public static int hitboxCount;
  /**
   * Pointer position at the last press and at the latest event. scrollStep compares them to scroll
   * lists, and touchedButton keeps the hit id from the press for the release and drag handlers.
   */
  public static int pointerDownY;
  public static int pointerX;
  public static int pointerY;
  public static int pointerDownX;
  public static int pointerDownSlot;
  public static int touchedButton;
  
  public final void setScreen(int screen)
  {
    // Changing to a different screen stops the current music first; a change away from -1 has
    // nothing to stop.
    if ((this.screenId != screen) && (this.screenId != -1)) {
      this.sound.stopPlayback();
    }
    // Screen -1 means silence, so the loop count is set and no track is queued.
    this.screenId = screen;
    if (screen == -1)
    {
      this.sound.setLoopCount(1);
      return;
    }
    this.sound.setLoopCount(-1);
    this.sound.queuedTrack = screen;
  }
  
  private void preloadTracks()
  {
    // Prepares tracks 0 to 9 in a fixed order, so later playback does not have to load them.
    SoundPlayer sound = this.sound;
    sound.prepareTrack(5);
    sound.prepareTrack(4);
    sound.prepareTrack(2);
    sound.prepareTrack(3);
    sound.prepareTrack(0);
    sound.prepareTrack(1);
    sound.prepareTrack(8);
    sound.prepareTrack(9);
    sound.prepareTrack(6);
    sound.prepareTrack(7);
  }
  
  public final int getHalfWidth()
  {
    return getWidth() >> 1;
  }
  
  public final int getHalfHeight()
  {
    return getHeight() >> 1;
  }
  
  public static void init(MonkeyApp app)
  {
    instance = new AppEngine(app);
  }
  
  public static AppEngine getInstance()
  {
    return instance;
  }
  
  public static final void log(String message)
  {
    // Numbers each log line in order from 1.
    logCount += 1;
    System.out.println(new StringBuffer().append(logCount).append(". ").append(message).toString());
  }
  
  private AppEngine(MonkeyApp app)
  {
    // The engine draws its own soft-key bar in the bottom 34 px of the whole screen, and the
    // layout below reads the full height.
    setFullScreenMode(true);
    // The hitbox array must exist before resetAllSlots fills it. At this point getInstance() is
    // still null, so the held-key release in resetAllSlots is skipped.
    hitboxes = new Hitbox[39];
    resetAllSlots();
    log("AppEngine()");
    Platform.init(app);
    this.app = app;
    this.running = false;
    this.keyEvents = new int[8];
    this.keyEventCount = 0;
    this.gcPending = false;
    this.resources = new Resources();
    SoundPlayer player = new SoundPlayer();
    this.sound = player;
    // Sound starts disabled and uses the engine's Resources as its source.
    player.setEnabled(false);
    player.playMode = 1;
    player.soundSource = this.resources;
    this.screenId = -1;
    preloadTracks();
    this.random = new Random();
    // Missing skin data is only logged; construction continues.
    if (!Skin.loadSubimages(this.resources)) {
      log("Error reading subimage data");
    }
    if (!Skin.loadAnims(this.resources)) {
      log("Error reading anim data");
    }
    if (!Skin.loadColors(this.resources)) {
      log("Error reading color data");
    }
    log("loaded subimage/anim/color data");
    this.animA = new Animator();
    this.animB = new Animator();
    // initStores reads the image table that loadImages(1) uses below and creates the save and
    // stats stores that resetProgress needs.
    initStores();
    log("loaded gamedata");
    this.game = new Game(getWidth(), getHeight());
    log("created more games instance");
    // Each save name starts as 8 spaces, so a slot that loadSaveData does not fill still has a
    // name of full length.
    for (int i = 0; i < 3; i++)
    {
      Icon localIcon = new Icon(8, 0);
      localIcon.setLength(8);
      for (int k = 0; k != 8; k++) {
        localIcon.setChar(k, ' ');
      }
      this.saveNames[i] = localIcon;
    }
    // Save data must load before the fonts, because loadFonts reads the saved fontSet.
    loadSaveData();
    // initArrays must run before loadFonts, because setFontSet fills scrollIds.
    initArrays();
    log("init wraps");
    loadFonts();
    log("loaded strings");
    if (this.stringPool == null)
    {
      this.stringPool = new Icon[10];
      for (int i = 0; i < 10; i++) {
        this.stringPool[i] = new Icon();
      }
    }
    this.stringBuilders = new Icon[25];
    for (int i = 0; i < 25; i++) {
      this.stringBuilders[i] = new Icon(100, 0);
    }
    // Loads every image whose group mask contains bit 1, before the first scene starts.
    loadImages(1);
    log("loaded AppEngine images");
    // loadGameData runs after resetProgress, so a missing game record leaves the stores in their
    // reset state.
    resetProgress();
    loadGameData();
    log("loaded RMS");
  }
  
  public final synchronized void startGame()
  {
    // The menu lists depend on the screen height, so they are built here rather than in the
    // constructor.
    layoutMenu();
    int state = 5;
    // A fontSet of -1 means no font set has been chosen, so scene 1 starts with argument 4 instead
    // of 5.
    if (this.fontSet == -1) {
      state = 4;
    }
    requestScene(1, state);
    this.game.setSize(getWidth(), getHeight());
    this.paused = false;
  }
  
  public final void shutdown()
  {
    this.running = false;
    // The current scene is reset and memory collected at once rather than on a later tick, since
    // the thread is stopping.
    if (this.scene != null) {
      this.scene.reset();
    }
    collectGarbage(true);
    // flushPending runs once for each entry in Selectable.SOUND_TRACKS.
    for (int i = 0; i < Selectable.SOUND_TRACKS.length; i++) {
      this.sound.flushPending();
    }
  }
  
  public MenuScreen2 scene;
  
  public final void showNotify()
  {
    // Resumes only a game that hideNotify paused; the first showNotify does nothing.
    if (this.paused) {
      resumeGame();
    }
  }
  
  public final void hideNotify()
  {
    pauseGame();
  }
  
  public final void startThread()
  {
    this.running = true;
    this.gameThread = new Thread()
    {
      private long lastTime;
      
      {
        this.lastTime = System.currentTimeMillis();
      }
      
      public final synchronized void run()
      {
        while (AppEngine.this.running)
        {
          try
          {
            // The painting check keeps at most one frame between tick and paint. Frames that find
            // it set just sleep again.
            if ((!AppEngine.this.paused) && (!AppEngine.this.painting))
            {
              AppEngine.this.painting = true;
              long l1 = System.currentTimeMillis();
              // dt is the wall time since the last frame that ticked. After a pause it can be
              // large, which is why updateScene clamps it to 150 ms.
              AppEngine.this.tick((int)(l1 - this.lastTime));
              // Sound requests made by the scene during tick are carried out after it returns,
              // outside the scene code.
              AppEngine.this.sound.flushQueued();
              AppEngine.this.sound.releaseIfPending();
              this.lastTime = l1;
              AppEngine.this.repaint();
            }
            try
            {
              Thread.sleep(15L);
            }
            catch (InterruptedException localInterruptedException) {}
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            AppEngine.this.repaint();
          }
        }
        // When the loop ends because stopThread or shutdown cleared running, the MIDlet is
        // destroyed.
        if (!AppEngine.this.running) {
          AppEngine.this.app.destroyApp(true);
        }
      }
    };
    this.gameThread.start();
  }
  
  public final void tick(int dt)
  {
    // flushKeys must run before updateScene so the scene sees this frame's presses.
    int released = flushKeys();
    updateScene(dt);
    // Keys released this frame are cleared only after the scene has seen them, so a quick tap
    // still reaches the scene's handleKeys once.
    clearKeys(released);
    // A collection deferred by collectGarbage(false) runs here, after the frame's scene work.
    if (this.gcPending)
    {
      gc();
      this.gcPending = false;
    }
  }
  
  // key events are queued as positive masks for presses and negative masks for releases;
  // returns the keys released during this frame
  private synchronized int flushKeys()
  {
    int[] events = this.keyEvents;
    // Releases are applied before presses, so a key pressed and released within one frame still
    // reads as held during this frame's updateScene; tick clears it afterwards using the returned
    // mask.
    for (int j = this.keyEventCount - 1; j >= 0; j--) {
      if (events[j] < 0)
      {
        this.keyState &= ~-events[j];
        // Releasing the select key or either soft key cancels a pending soft-key action.
        if ((-events[j] == 131072) || (-events[j] == 262144) || (-events[j] == 524288)) {
          this.keyMode = 0;
        }
      }
    }
    for (int j = this.keyEventCount - 1; j >= 0; j--) {
      if (events[j] > 0)
      {
        this.keyState |= events[j];
        // A soft key press records which action it maps to. keyMode is consumed in updateScene and
        // startSoftKeyPress.
        if (events[j] == 524288) {
          this.keyMode = 4;
        } else if (events[j] == 262144) {
          this.keyMode = this.leftSoftKey;
        } else if (events[j] == 131072) {
          this.keyMode = this.rightSoftKey;
        }
      }
    }
    int released = 0;
    // Each queue slot is zeroed as it is read, so only the first pass of the outer loop sees
    // events; that pass ORs every release mask into the result.
    for (int bit = 1; bit <= 18; bit++) {
      for (int j = 0; j < this.keyEventCount; j++)
      {
        if (events[j] < 0) {
          released |= -events[j];
        } else if ((released == 1 << bit) && (events[j] > 0)) {
          released &= ~events[j];
        }
        events[j] = 0;
      }
    }
    this.keyEventCount = 0;
    return released;
  }
  
  public final void stopThread()
  {
    // Marks sound for release; the running thread ends after its current iteration, and the MIDlet
    // is then destroyed.
    SoundPlayer.markPendingRelease();
    this.running = false;
  }
  
  public final void pauseGame()
  {
    // Held keys and pending actions are cleared, so a key that is released while hidden does not
    // stay stuck.
    clearActions();
    resetKeys();
    if (this.scene != null) {
      this.scene.refresh();
    }
    // Sound is released at once here, since the thread stops calling releaseIfPending while
    // paused.
    SoundPlayer.markPendingRelease();
    this.sound.flushQueued();
    this.sound.releaseIfPending();
    this.paused = true;
  }
  
  public final void resumeGame()
  {
    clearActions();
    resetKeys();
    // Events queued while hidden are discarded.
    this.keyEventCount = 0;
    this.paused = false;
    // Calling setScreen again queues the current screen's music once more.
    if (this.screenId != -1) {
      setScreen(this.screenId);
    }
  }
  
  private final void updateScene(int dt)
  {
    // Clamping to 150 ms stops a long stall from moving animations and timers forward in one large
    // step.
    if (dt > 150) {
      dt = 150;
    }
    if (this.pendingScene != -1)
    {
      // A pending scene change is applied before any fade or input handling, so the new scene
      // handles this frame.
      changeScene(this.pendingScene, this.pendingArg);
      this.pendingScene = -1;
      this.pendingArg = -1;
    }
    if (this.scene != null)
    {
      if (this.fadeOn)
      {
        // The level moves by fadeStep × fadeSpeed × (dt >> 3). With dt 16 it moves 2 × fadeSpeed
        // per frame, and a dt under 8 ms moves nothing. It is then clamped to 0 or 16777215.
        this.fadeLevel += this.fadeStep * this.fadeSpeed * (dt >> 3);
        if ((this.fadeStep > 0) && (this.fadeLevel >= 16777215)) {
          this.fadeLevel = 16777215;
        } else if ((this.fadeStep < 0) && (this.fadeLevel <= 0)) {
          this.fadeLevel = 0;
        }
      }
      if (this.scene != null)
      {
        int i = 0;
        // A bare select press is passed directly to the scene as action 4 only when no soft key is
        // bound to it; otherwise it goes through the soft-key animation in startSoftKeyPress.
        if ((this.keyMode == 4) && (this.leftSoftKey != 4) && (this.rightSoftKey != 4))
        {
          i = 4;
          this.keyMode = 0;
        }
        // The scene always receives the held-key mask, together with action 4 or 0.
        this.scene.handleKeys(this.keyState, i);
        // Any remaining soft-key action starts the press animation; the action itself reaches the
        // scene from updateSoftKeys when the animation ends.
        startSoftKeyPress(this.keyMode);
        updateSoftKeys(dt);
        this.scene.update(dt);
      }
    }
  }
  
  public final void paint(javax.microedition.lcdui.Graphics g)
  {
    try
    {
      // Platform draws through the Graphics object of the current paint call.
      Platform.setGraphics(g);
      if ((this.scene != null) && (this.running)) {
        this.scene.paint(g);
      }
      if (isFading())
      {
        drawFade(g);
        // fadeDone is set only in paint, once the level drawn reaches its end value, so scenes can
        // wait until the last fade frame is on screen.
        if (((this.fadeStep > 0) && (this.fadeLevel >= 16777215)) || ((this.fadeStep < 0) && (this.fadeLevel <= 0))) {
          this.fadeDone = true;
        }
      }
    }
    catch (Throwable localThrowable)
    {
      new StringBuffer().append("EXR: ").append(localThrowable.toString()).toString();
      localThrowable.printStackTrace();
      return;
    }
    finally
    {
      // Clearing the flag lets the game thread tick the next frame, even when painting fails.
      this.painting = false;
    }
  }
  
  private int mapKeyCode(int keyCode)
  {
    // Maps raw key codes to single-bit masks. Numeric keys 0 to 9 give 1 to 512, '#' and '*' give
    // 1024 and 2048, codes -11 and -8 give the select bit and -7 and -6 give the two soft-key
    // bits. Other keys fall back to their game action (UP, LEFT, RIGHT, DOWN, FIRE). A result of 0
    // means unmapped, and such keys are never queued.
    switch (keyCode)
    {
    case -11: 
      return 524288;
    case -8: 
      return 524288;
    case -7: 
      return 262144;
    case -6: 
      return 131072;
    case 35: 
      return 1024;
    case 42: 
      return 2048;
    case 48: 
      return 1;
    case 49: 
      return 2;
    case 50: 
      return 4;
    case 51: 
      return 8;
    case 52: 
      return 16;
    case 53: 
      return 32;
    case 54: 
      return 64;
    case 55: 
      return 128;
    case 56: 
      return 256;
    case 57: 
      return 512;
    default: 
      switch (getGameAction(keyCode))
      {
      case 1: 
        return 8192;
      case 2: 
        return 32768;
      case 5: 
        return 65536;
      case 6: 
        return 16384;
      case 8: 
        return 4096;
      default: 
        return 0;
      }
    }
  }
  
  public final synchronized void keyPressed(int keyCode)
  {
    if (this.menuOpen)
    {
      // While the menu is open, keys 8 and 2 and the UP and DOWN actions toggle soundOn. The key
      // then goes to the game, and all hitboxes are cleared.
      if ((keyCode == 56) || (keyCode == 50) || (getGameAction(keyCode) == 1) || (getGameAction(keyCode) == 6)) {
        soundOn = !soundOn;
      }
      this.game.handleKey(keyCode);
      resetAllSlots();
      return;
    }
    int i = mapKeyCode(keyCode);
    if ((i != 0) && (this.keyEventCount < this.keyEvents.length))
    {
      this.keyEvents[(this.keyEventCount++)] = i;
      // Only queued presses advance the key-sequence tracking.
      trackCheatSequence(i);
    }
    // Select and soft keys clear the hitboxes, unless select is pressed while the game scene is
    // busy.
    if ((keyCode == 53) || (keyCode == -6) || (keyCode == -7) || (keyCode == -8) || (keyCode == -11))
    {
      // Select arrives as key 5 or as code -8. It keeps the hitboxes while the game scene reports
      // that it is busy.
      if (((keyCode == -8) || (keyCode == 53)) && (getGameScene() != null) && (getGameScene().isBusy())) {
        return;
      }
      resetAllSlots();
    }
  }
  
  public final void keyRepeated(int keyCode)
  {
    // A repeated key is queued as another press without a release in between.
    keyPressed(keyCode);
  }
  
  public final synchronized void keyReleased(int keyCode)
  {
    int i = mapKeyCode(keyCode);
    if ((i != 0) && (this.keyEventCount < this.keyEvents.length)) {
      this.keyEvents[(this.keyEventCount++)] = (-i);
    }
  }
  
  public final void clearKeys(int mask)
  {
    // XOR with 0xFFFFFFFF inverts the mask, so only the given bits are cleared.
    this.keyState &= (mask ^ 0xFFFFFFFF);
  }
  
  public final void resetKeys()
  {
    this.keyState = 0;
  }
  
  public final void clearActions()
  {
    this.keyMode = 0;
    // Also drops the select bit from the held keys, so the same press cannot fire again on the
    // next frame.
    clearKeys(524288);
  }
  
  public final void setSoftKeys(int left, int right)
  {
    // Rebinding a soft key restarts its label slide-in, and setting the same value again leaves
    // the animation alone.
    if (left != this.leftSoftKey)
    {
      this.leftSoftKey = left;
      this.leftSlideTime = 0L;
    }
    if (right != this.rightSoftKey)
    {
      this.rightSoftKey = right;
      this.rightSlideTime = 0L;
    }
  }
  
  private static final int keyMaskToAction(int mask)
  {
    // Returns the label string id for a soft-key action value, which is one of the single-bit key
    // masks. A value of 0 or one not listed gives -1, so drawHud draws no bar and the touch area
    // for that side is not mapped.
    int action = -1;
    if (mask == 0) {
      action = -1;
    } else if (mask == 1) {
      action = 45;
    } else if (mask == 2) {
      action = 36;
    } else if (mask == 4) {
      action = 37;
    } else if (mask == 8) {
      action = 38;
    } else if (mask == 16) {
      action = 39;
    } else if (mask == 32) {
      action = 40;
    } else if (mask == 64) {
      action = 41;
    } else if (mask == 128) {
      action = 49;
    } else if (mask == 256) {
      action = 43;
    } else if (mask == 512) {
      action = 44;
    } else if (mask == 1024) {
      action = 35;
    } else if (mask == 2048) {
      action = 46;
    } else if (mask == 4096) {
      action = 47;
    } else if (mask == 8192) {
      action = 48;
    } else if (mask == 16384) {
      action = 1;
    } else if (mask == 32768) {
      action = 2;
    }
    return action;
  }
  
  private void loadFonts()
  {
    // A temporary buffer that readResource fills; the header and every font metrics file go
    // through it.
    resourceBuffer = new byte[2600];
    this.headerId = Platform.parseHeader(readResource("/hdr1"));
    int fontIndex;
    // A negative result falls back to folder 0. fontSet is set back to this result after
    // setFontSet, so a negative value stays visible to startGame, which checks for -1.
    int requestedFontSet = fontIndex = Platform.resolveFontSet(0 + this.fontSet);
    if (fontIndex < 0) {
      fontIndex = 0;
    }
    Object[] fonts = new Object[5];
    Image[] glyphs = new Image[5];
    this.fonts = fonts;
    String folder = new StringBuffer().append("/").append(Platform.fontFolder(fontIndex)).toString();
    // A failed image load is ignored and leaves that glyph image null; the metrics file is still
    // read and passed to createFont.
    try
    {
      glyphs[0] = Image.createImage(new StringBuffer().append(folder).append("font_sims_white_outline.png").toString());
      glyphs[1] = Image.createImage(new StringBuffer().append(folder).append("font_sims_black.png").toString());
      glyphs[2] = Image.createImage(new StringBuffer().append(folder).append("font_sims_white_smallcaps.png").toString());
      glyphs[3] = Image.createImage(new StringBuffer().append(folder).append("font_the.png").toString());
      glyphs[4] = Image.createImage(new StringBuffer().append(folder).append("font_thesmall.png").toString());
    }
    catch (IOException localIOException1) {}
    byte[] arrayOfByte1 = readResource(new StringBuffer().append(folder).append("font_sims_white_outline.rff").toString());
    fonts[0] = Platform.createFont(glyphs[0], arrayOfByte1);
    byte[] arrayOfByte2 = readResource(new StringBuffer().append(folder).append("font_sims_black.rff").toString());
    fonts[1] = Platform.createFont(glyphs[1], arrayOfByte2);
    byte[] arrayOfByte3 = readResource(new StringBuffer().append(folder).append("font_sims_white_smallcaps.rff").toString());
    fonts[2] = Platform.createFont(glyphs[2], arrayOfByte3);
    byte[] arrayOfByte4 = readResource(new StringBuffer().append(folder).append("font_the.rff").toString());
    fonts[3] = Platform.createFont(glyphs[3], arrayOfByte4);
    byte[] arrayOfByte5 = readResource(new StringBuffer().append(folder).append("font_thesmall.rff").toString());
    fonts[4] = Platform.createFont(glyphs[4], arrayOfByte5);
    // The scratch buffer is released once all five fonts are built, then memory is collected.
    resourceBuffer = null;
    gc();
    setFontSet(fontIndex);
    this.fontSet = requestedFontSet;
    // The game gets its own order of font objects, made of the first two fonts only.
    Object[] gameFonts = new Object[5];
    gameFonts[0] = fonts[1];
    gameFonts[1] = fonts[0];
    gameFonts[2] = fonts[0];
    gameFonts[3] = fonts[1];
    gameFonts[4] = fonts[0];
    this.game.setFonts(gameFonts);
    try
    {
      // The game text resource is read whole into a buffer sized by Resources.getSize(52); an
      // IOException leaves the game without text.
      InputStream in = this.resources.openStream(52);
      byte[] text = new byte[Resources.getSize(52)];
      in.read(text);
      in.close();
      this.game.loadText(text);
      gc();
    }
    catch (IOException localIOException2) {}
  }
  
  public final void setFontSet(int set)
  {
    // Wrapped and measured text depends on the font, so both string banks are reloaded and every
    // wrap and marquee cache is cleared. A menu bank is loaded only while the menu scene is
    // active.
    this.fontSet = set;
    Platform.setFontSet(set);
    Platform.loadStrings(2);
    if (getMenuScene() != null) {
      Platform.loadStrings(1);
    }
    fillShorts(this.scrollIds, -1);
    fillObjects(this.scrollTexts, null);
    this.lastText = null;
    fillInts(this.scrollIdsB, -1);
    fillObjects(this.scrollTextsB, null);
  }
  
  private byte[] readResource(String path)
  {
    byte[] data = null;
    try
    {
      // Returns null when the resource is missing or reading fails.
      InputStream in = getClass().getResourceAsStream(path);
      if (in != null)
      {
        int i = in.read(resourceBuffer);
        int j = 0;
        // Reads until the stream ends or the remaining space k reaches 0; a 3000-byte resource,
        // for example, comes back as its first 2600 bytes.
        for (int k = 2600; i > 0; i = in.read(resourceBuffer, j, k))
        {
          j += i;
          k -= i;
        }
        data = new byte[j];
        // The data is copied out because the shared buffer is reused for the next file.
        System.arraycopy(resourceBuffer, 0, data, 0, j);
        in.close();
      }
    }
    catch (IOException localIOException) {}
    return data;
  }
  
  public final void drawText(int textId, int font, int x, int y, int anchor)
  {
    // Text id -1 draws nothing.
    if (textId != -1)
    {
      Icon text = getString(textId);
      Platform.setFont(this.fonts[font]);
      drawTextLine(text, font, x, y, anchor);
    }
  }
  
  public final void drawTextLine(Icon text, int font, int x, int y, int anchor)
  {
    if (text != null)
    {
      Platform.setFont(this.fonts[font]);
      Platform.setDrawMode(5);
      int i = y;
      int j = anchor;
      // A vertical-centre anchor is applied here: y moves up by half of (font height - line
      // spacing), and the bit is removed before the call to Platform.drawText.
      if ((j & 0x2) != 0)
      {
        i -= (Platform.getFontHeight() - Platform.getLineSpacing() >> 1);
        j &= 0xFFFFFFFD;
      }
      Platform.drawText(text, x, i, j);
    }
  }
  
  public final int textWidth(int font)
  {
    Platform.setFont(this.fonts[font]);
    return Platform.getFontWidth();
  }
  
  public final int textHeight(int font)
  {
    Platform.setFont(this.fonts[font]);
    return Platform.getFontHeight();
  }
  
  public final Icon getString(int id)
  {
    // ids below -2 address the formatted text slots
    if (id < -2) {
      // For example, id -12 reads slot 0 and id -3 reads slot 9. Ids -2 and -1 fall through to the
      // pooled lookup.
      return this.stringTable[(id + 12)];
    }
    // The result comes from the ring of 10 pooled Icons, so it must be copied if it is needed
    // after ten more getString calls.
    Icon out = this.stringPool[this.stringIndex];
    this.stringIndex = ((this.stringIndex + 1) % 10);
    // Ids from -2 to 3 come from the system string bank, and larger ids come from the loaded
    // string banks.
    if (id <= 3) {
      return Platform.loadBankString(Platform.getSystemStrings(), id, out);
    }
    return Platform.loadString(id, out);
  }
  
  public final int measureString(int textId, int font)
  {
    Platform.setFont(this.fonts[font]);
    Icon text = getString(textId);
    return Platform.stringWidth(text);
  }
  
  public final int measureText(Icon text, int font)
  {
    Platform.setFont(this.fonts[font]);
    return Platform.stringWidth(text);
  }
  
  public static Icon newString(String text)
  {
    return new Icon(text);
  }
  
  public final void setTextSlot(int slotId, int textId, int argId)
  {
    // Both lookups use the pool, and the formatted result is kept in the slot, which stays valid
    // after the pool wraps.
    Icon format = getString(textId);
    Icon arg = getString(argId);
    int i = slotId + 12;
    this.stringTable[i] = format.format(arg);
  }
  
  public final void setTextSlotArgs(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    Icon localIcon1 = getString(paramInt2);
    Icon localIcon2 = getString(paramInt3);
    Icon localIcon3 = getString(paramInt4);
    // The two arguments are placed in the shared array, so argsTemp must not be in use by another
    // format call at the same time.
    argsTemp[0] = localIcon2;
    argsTemp[1] = localIcon3;
    Icon localIcon4 = localIcon1.formatArgs(argsTemp);
    int i = paramInt1 + 12;
    this.stringTable[i] = localIcon4;
  }
  
  public final void setTextSlotEc(int slotId, int textId, Icon arg)
  {
    Icon format = getString(textId);
    int i = slotId + 12;
    this.stringTable[i] = format.format(arg);
  }
  
  public final void setTextSlotEc2(int paramInt1, int paramInt2, Icon paramIcon1, Icon paramIcon2)
  {
    Icon localIcon1 = getString(paramInt2);
    Icon localIcon2 = paramIcon2;
    argsTemp[0] = paramIcon1;
    argsTemp[1] = localIcon2;
    Icon localIcon3 = localIcon1.formatArgs(argsTemp);
    int i = paramInt1 + 12;
    this.stringTable[i] = localIcon3;
  }
  
  public final void setTextSlotEc3(int slotId, int textId, Icon arg1, Icon arg2, Icon arg3)
  {
    Icon format = getString(textId);
    argsTemp[0] = arg1;
    // Fills all three entries of the shared argument array.
    argsTemp[1] = arg2;
    argsTemp[2] = arg3;
    Icon result = format.formatArgs(argsTemp);
    int i = slotId + 12;
    this.stringTable[i] = result;
  }
  
  public final void setTextSlotDirect(int slotId, Icon text)
  {
    this.stringTable[(slotId + 12)] = text;
  }
  
  public final Icon beginString()
  {
    // Moves to the next of the 25 builders, wrapping to 0, and empties it. A builder stays valid
    // until 25 more beginString calls have been made.
    this.builderIndex += 1;
    if (this.builderIndex >= 25) {
      this.builderIndex = 0;
    }
    this.currentString = this.stringBuilders[this.builderIndex];
    this.currentString.setLength(0);
    return this.currentString;
  }
  
  public final void appendValue(int textId)
  {
    // Appends to the builder from the latest beginString, not to a builder chosen by the caller.
    this.currentString.append(getString(textId));
  }
  
  public final void appendText(Icon text)
  {
    this.currentString.append(text);
  }
  
  public final void appendInt(int value)
  {
    Icon out = this.currentString;
    int pos = out.length;
    // Zero needs its own case, because the loop below skips every leading zero digit.
    if (value == 0)
    {
      out.setLength(pos + 1);
      out.setChar(pos, '0');
      return;
    }
    // The minus sign is written first, and the magnitude is formatted after it.
    if (value < 0)
    {
      out.setLength(pos + 1);
      out.setChar(pos++, '-');
      value = -value;
    }
    int j = 0;
    // Digits are produced from 10^9 down to 1, and the flag j suppresses leading zeros. For
    // example, 305 writes '3', '0', '5'.
    for (int place = 1000000000; place > 0; place /= 10)
    {
      int digit = value / place;
      if ((digit != 0) || (j != 0))
      {
        j = 1;
        out.setLength(pos + 1);
        out.setChar(pos++, (char)(48 + digit));
      }
      value -= digit * place;
    }
  }
  
  private void appendIntGrouped(int value)
  {
    Icon out = this.currentString;
    int pos = out.length;
    // Zero needs its own case, because the loop below skips every leading zero digit.
    if (value == 0)
    {
      out.setLength(pos + 1);
      out.setChar(pos, '0');
      return;
    }
    if (value < 0)
    {
      out.setLength(pos + 1);
      out.setChar(pos++, '-');
      value = -value;
    }
    int j = 0;
    // Works like appendInt, but appends string 31 after the digits at the 10^9, 10^6 and 10^3
    // places once output has started. For example, 1234567 becomes 1, sep, 234, sep, 567, 5000
    // becomes 5, sep, 000, and 999 has no separator.
    for (int place = 1000000000; place > 0; place /= 10)
    {
      int digit = value / place;
      if ((digit != 0) || (j != 0))
      {
        j = 1;
        out.setLength(pos + 1);
        out.setChar(pos++, (char)(48 + digit));
        // thousands separator
        if ((place == 1000000000) || (place == 1000000) || (place == 1000))
        {
          out.append(getString(31));
          // pos is re-read because the separator string can be longer than one character.
          pos = out.length;
        }
      }
      value -= digit * place;
    }
  }
  
  public final void appendSigned(int value)
  {
    // The current builder and ring index are saved, so the magnitude can be formatted in a
    // temporary builder without disturbing the caller's string.
    int savedIndex = this.builderIndex;
    Icon saved = this.currentString;
    Icon number = beginString();
    appendIntGrouped(Math.abs(value));
    // The grouped magnitude is placed into format string 30. The sign goes in front of the
    // formatted result, not inside it.
    number = getString(30).format(number);
    if (value < 0) {
      saved.appendString("-");
    }
    saved.append(number);
    // Restoring builderIndex means the temporary builder is reused by the next beginString.
    this.currentString = saved;
    this.builderIndex = savedIndex;
  }
  
  public final void appendClock(int time)
  {
    // time is in minutes and is written as HH:MM. For example, 605 gives hours 10 and minutes 5,
    // written as "10:05", and 1439 gives "23:59".
    int hours = time / 60;
    int minutes = time - hours * 60;
    time = hours;
    Icon out = this.currentString;
    int pos = out.length;
    int tensChar = 48;
    // The tens digit of the hour is chosen by comparison rather than division: 20 or more gives
    // '2', 10 or more gives '1', and anything less gives '0'.
    if (time >= 20)
    {
      tensChar = 50;
      time -= 20;
    }
    else if (time >= 10)
    {
      tensChar = 49;
      time -= 10;
    }
    out.setLength(pos + 1);
    out.setChar(pos++, (char)tensChar);
    out.setLength(pos + 1);
    out.setChar(pos++, (char)(48 + time));
    out.setLength(pos + 1);
    out.setChar(pos++, ':');
    int minuteTens = minutes / 10;
    // The length grows by two at once, because both minute digits are written next.
    out.setLength(pos + 2);
    out.setChar(pos++, (char)(48 + minuteTens));
    out.setChar(pos, (char)(48 + (minutes - minuteTens * 10)));
  }
  
  private void initArrays()
  {
    this.measureBuf = new short[255];
    this.measureBuf[0] = 0;
    this.scrollBufs = new short[20][10];
    for (int i = 0; i < 20; i++) {
      this.scrollBufs[i][0] = 0;
    }
    this.scrollTexts = new Icon[20];
    // scrollIds starts as all zeros; setFontSet later fills it with -1 so that every slot is
    // wrapped again on first use.
    this.scrollIds = new short[20];
  }
  
  public final int measureWrapped(int textId, int font, int width)
  {
    Platform.setFont(this.fonts[font]);
    // Text id -1 gives 0 lines and leaves the previous lastText and line table in place.
    if (textId == -1) {
      return 0;
    }
    // The pooled string is copied, so the wrapped text stays valid after the pool wraps.
    this.lastText = getString(textId).copy();
    // Text 89 has the MIDlet-Version application property placed into it before wrapping.
    if (textId == 89)
    {
      String version = this.app.getAppProperty("MIDlet-Version");
      this.lastText = this.lastText.formatString(version);
    }
    Platform.wrapText(this.lastText, this.measureBuf, width, (short)124);
    // Returns the number of lines, which drawString and drawTextRange use next.
    return this.measureBuf[0];
  }
  
  public final int getLastWidth()
  {
    // Returns measureBuf[0], the line count from the last measureWrapped call.
    return this.measureBuf[0];
  }
  
  public final void drawString(int font, int x, int y, int anchor)
  {
    Platform.setFont(this.fonts[font]);
    Platform.setDrawMode(5);
    Platform.drawWrapped(this.lastText, this.measureBuf, 1, this.measureBuf[0], x, y, anchor);
  }
  
  public final void drawTextRange(int font, int x, int y, int anchor, int firstLine, int lineCount)
  {
    Platform.setFont(this.fonts[font]);
    Platform.setDrawMode(5);
    int top = y;
    int flags = anchor;
    if ((flags & 0x2) != 0)
    {
      // With VCENTER, the whole block of lineCount lines is centred: y moves up by half of lines ×
      // (height + spacing).
      top -= (lineCount * (Platform.getFontHeight() + Platform.getLineSpacing()) >> 1);
      flags ^= 0x2;
    }
    // Draws at most lineCount lines starting after firstLine lines, limited by the line count
    // stored in measureBuf[0].
    int count = Math.min(this.measureBuf[0] - firstLine, lineCount);
    Platform.drawWrapped(this.lastText, this.measureBuf, firstLine + 1, count, x, top, flags);
  }
  
  private int measureSlotText(int slot, int textId, int font, int width)
  {
    Platform.setFont(this.fonts[font]);
    // The id is stored before the -1 check, so a cleared slot also records -1.
    this.scrollIds[slot] = ((short)textId);
    if (textId == -1) {
      return 0;
    }
    this.scrollTexts[slot] = getString(textId).copy();
    Platform.wrapText(this.scrollTexts[slot], this.scrollBufs[slot], width, (short)124);
    return this.scrollBufs[slot][0];
  }
  
  public final void drawSlotRow(int slot, int textId, int font, int width, int x, int y, int anchor)
  {
    // A slot is wrapped again only when its text id changes; a change of font or width alone keeps
    // the old line breaks.
    if (textId != this.scrollIds[slot])
    {
      measureSlotText(slot, textId, font, width);
      this.scrollIds[slot] = ((short)textId);
    }
    Platform.setFont(this.fonts[font]);
    Platform.setDrawMode(5);
    Platform.drawWrapped(this.scrollTexts[slot], this.scrollBufs[slot], 1, this.scrollBufs[slot][0], x, y, anchor);
  }
  
  public final void drawScrollTextAt(javax.microedition.lcdui.Graphics g, int textId, int font, int x, int y, int width, int anchor)
  {
    drawTextAt(g, getString(textId), font, x, y, width, anchor);
  }
  
  public final void drawTextAt(javax.microedition.lcdui.Graphics g, Icon text, int font, int x, int y, int width, int anchor)
  {
    int fullWidth = measureText(text, font);
    // Text that fits is drawn whole. With a horizontal-centre anchor, x moves to the middle of the
    // box.
    if (fullWidth <= width)
    {
      int left = x;
      if ((anchor & 0x1) != 0) {
        left += (width >> 1);
      }
      drawTextLine(text, font, left, y, anchor);
      return;
    }
    // clip the text and end it with the ellipsis string
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The clip is narrowed to the box width minus the width of string 26. The text is drawn
    // left-anchored inside it, and string 26 is drawn right-anchored at the box's right edge.
    g.setClip(x, clipY, width - measureString(26, font), clipHeight);
    // The anchor mask clears the horizontal-centre and right bits and sets the left bit.
    drawTextLine(text, font, x, y, anchor & 0xFFFFFFF6 | 0x4);
    // The caller's clip is restored before drawing the ending string, so the ending is not clipped
    // away.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    drawText(26, font, x + width, y, anchor & 0xFFFFFFFA | 0x8);
  }
  
  public final void resetScrolls()
  {
    for (int i = 0; i < 2; i++)
    {
      // Clearing both ids and texts makes the next drawScrollSlot or drawScrollSlotText measure
      // again and start scrolling from offset 0.
      this.scrollIdsB[i] = -1;
      this.scrollTextsB[i] = null;
    }
  }
  
  private void initScroll(int slot, int font, int textId)
  {
    // Only slots 0 and 1 have marquee state; other slot numbers are ignored.
    if (slot < 2)
    {
      this.scrollTimers[slot] = 0;
      this.scrollIdsB[slot] = textId;
      this.scrollTextsB[slot] = null;
      if (textId != -1)
      {
        this.scrollWidths[slot] = measureString(textId, font);
        this.scrollOffsets[slot] = 0;
      }
    }
  }
  
  private void initScrollText(int slot, int font, Icon text)
  {
    if (slot < 2)
    {
      this.scrollTimers[slot] = 0;
      // Storing the id as -1 marks the slot as showing an Icon rather than a text id.
      this.scrollIdsB[slot] = -1;
      this.scrollTextsB[slot] = text;
      if (text != null)
      {
        this.scrollWidths[slot] = measureText(text, font);
        this.scrollOffsets[slot] = 0;
      }
    }
  }
  
  public final void updateScrolls(int dt)
  {
    for (int i = 0; i < 2; i++) {
      // Slots with neither an id nor a text are idle and keep their timers.
      if ((this.scrollIdsB[i] != -1) || (this.scrollTextsB[i] != null))
      {
        this.scrollTimers[i] += dt;
        // scrolling starts after a delay of 1500 ms
        if (this.scrollTimers[i] > 1500)
        {
          long l = this.scrollTimers[i] - 1500;
          // The offset grows by 20 pixels per 1024 ms after the delay. For example, a timer of
          // 2524 gives an elapsed 1024 and an offset of 20.
          this.scrollOffsets[i] = ((int)(l * 20L >> 10));
          int k = this.scrollWidths[i] + 20;
          // After one full width plus the 20-pixel gap, both offset and timer move back by one
          // cycle. For a text width of 80, k is 100, so the offset drops by 100 and the timer by
          // 5120.
          if (this.scrollOffsets[i] >= k)
          {
            this.scrollOffsets[i] -= k;
            this.scrollTimers[i] -= (k << 10) / 20;
          }
        }
      }
    }
  }
  
  public final void drawScrollSlot(int paramInt1, javax.microedition.lcdui.Graphics paramGraphics, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    // The marquee restarts when the text id changes or the measured width changes, for example
    // after a font switch.
    if ((this.scrollIdsB[paramInt1] != paramInt2) || (this.scrollWidths[paramInt1] != measureString(paramInt2, paramInt3))) {
      initScroll(paramInt1, paramInt3, paramInt2);
    }
    int i;
    // Text that fits is not scrolled; bit 1 centres it in the box and bit 8 aligns it to the right
    // edge.
    if (this.scrollWidths[paramInt1] <= paramInt6)
    {
      i = paramInt4;
      if ((paramInt7 & 0x1) != 0) {
        i += (paramInt6 >> 1);
      } else if ((paramInt7 & 0x8) != 0) {
        i += paramInt6;
      }
      drawText(paramInt2, paramInt3, i, paramInt5, paramInt7);
      return;
    }
    int j = paramGraphics.getClipX();
    int k = paramGraphics.getClipY();
    int m = paramGraphics.getClipWidth();
    int n = paramGraphics.getClipHeight();
    // The clip is set to the box. Two copies are drawn 20 pixels apart, so the second follows the
    // first and the loop has no visible jump.
    paramGraphics.setClip(paramInt4, k, paramInt6, n);
    i = paramInt7 & 0xFFFFFFF6 | 0x4;
    drawText(paramInt2, paramInt3, paramInt4 - this.scrollOffsets[paramInt1], paramInt5, i);
    drawText(paramInt2, paramInt3, paramInt4 - this.scrollOffsets[paramInt1] + this.scrollWidths[paramInt1] + 20, paramInt5, i);
    paramGraphics.setClip(j, k, m, n);
  }
  
  public final void drawScrollSlotText(int paramInt1, javax.microedition.lcdui.Graphics paramGraphics, Icon paramIcon, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    // The marquee restarts when another Icon instance is passed or its measured width changes;
    // Icons are compared by reference, not by content.
    if ((this.scrollTextsB[paramInt1] != paramIcon) || (this.scrollWidths[paramInt1] != measureText(paramIcon, paramInt2))) {
      initScrollText(paramInt1, paramInt2, paramIcon);
    }
    int i;
    // Text that fits is not scrolled; bit 1 centres it in the box and bit 8 aligns it to the right
    // edge.
    if (this.scrollWidths[paramInt1] <= paramInt5)
    {
      i = paramInt3;
      if ((paramInt6 & 0x1) != 0) {
        i += (paramInt5 >> 1);
      } else if ((paramInt6 & 0x8) != 0) {
        i += paramInt5;
      }
      drawTextLine(paramIcon, paramInt2, i, paramInt4, paramInt6);
      return;
    }
    int j = paramGraphics.getClipX();
    int k = paramGraphics.getClipY();
    int m = paramGraphics.getClipWidth();
    int n = paramGraphics.getClipHeight();
    // The clip is set to the box. Two copies are drawn 20 pixels apart, so the second follows the
    // first and the loop has no visible jump.
    paramGraphics.setClip(paramInt3, k, paramInt5, n);
    i = paramInt6 & 0xFFFFFFF6 | 0x4;
    drawTextLine(paramIcon, paramInt2, paramInt3 - this.scrollOffsets[paramInt1], paramInt4, i);
    drawTextLine(paramIcon, paramInt2, paramInt3 - this.scrollOffsets[paramInt1] + this.scrollWidths[paramInt1] + 20, paramInt4, i);
    paramGraphics.setClip(j, k, m, n);
  }
  
  // draws the text character by character with a wave running through it
  public final void drawWaveText(int slot, int textId, int font, int left, int y, int anchor)
  {
    // A new text resets the slot. The timer starts at 1500 ms, so updateScrolls moves the wave at
    // once, without the usual marquee delay.
    if (this.scrollIdsB[slot] != textId)
    {
      initScrollText(slot, font, Platform.loadString(textId, null));
      this.scrollIdsB[slot] = textId;
      this.scrollTimers[slot] = 1500;
    }
    Icon text = this.scrollTextsB[slot];
    int width = measureText(text, font);
    // The anchor positions the whole string; each glyph is then drawn left-anchored at its running
    // x.
    if ((anchor & 0x1) != 0) {
      left -= width >> 1;
    } else if ((anchor & 0x8) != 0) {
      left -= width;
    }
    int flags = anchor & 0xFFFFFFF6 | 0x4;
    // A one-character builder from the ring holds the glyph being drawn.
    Icon glyph = beginString();
    glyph.setLength(1);
    short length = text.length;
    // The wave front moves at twice the marquee offset, and it restarts at the left once it has
    // passed the text width plus 20 pixels.
    int wavePos = this.scrollOffsets[slot] << 1;
    if (wavePos > width + 20)
    {
      this.scrollTimers[slot] = 1500;
      this.scrollOffsets[slot] = 0;
      wavePos = 0;
    }
    // The window covers the 20 pixels that start 30 pixels behind the wave front.
    int waveStart = wavePos - 10 - 20;
    int waveEnd = waveStart + 20;
    int x = 0;
    for (int c = 0; c < length; c++)
    {
      glyph.setChar(0, text.charAt(c));
      if ((x >= waveStart) && (x <= waveEnd))
      {
        // The angle runs from -205887 to +205887 across the window in 16.16 fixed point. At the
        // middle of the window the angle is 0 and the cosine is 65536, so that glyph is raised by
        // 6 + 6 = 12 pixels.
        int angle = FixedMath.mul(411775, FixedMath.div(x - waveStart << 16, 1310720)) - 205887;
        drawTextLine(glyph, font, left + x, y - (FixedMath.cos(angle) * 6 >> 16) - 6, flags);
      }
      else
      {
        drawTextLine(glyph, font, left + x, y, flags);
      }
      // Glyphs are placed by their measured widths, so the string spacing matches an unbroken
      // draw.
      x += measureText(glyph, font);
    }
  }
  
  public final void setFadeIn()
  {
    // Fade-in starts at the maximum level and steps down toward 0.
    this.fadeLevel = 16777215;
    this.fadeStep = -1;
    this.fadeOn = true;
    this.fadeDone = false;
  }
  
  public final void setFadeOut()
  {
    // Fade-out starts at 0 and steps up toward the maximum.
    this.fadeLevel = 0;
    this.fadeStep = 1;
    this.fadeOn = true;
    this.fadeDone = false;
  }
  
  public final void setFadeDone()
  {
    // Ends any fade at once, leaving the level at the maximum without drawing it, since isFading
    // is then false.
    this.fadeLevel = 16777215;
    this.fadeStep = -1;
    this.fadeOn = false;
    this.fadeDone = true;
  }
  
  public final boolean isFading()
  {
    return (this.fadeOn) && (!this.fadeDone);
  }
  
  public final boolean isFadedOut()
  {
    // True only while a downward fade (step -1, started by setFadeIn) is still running.
    return (isFading()) && (this.fadeStep == -1);
  }
  
  private void drawFade(javax.microedition.lcdui.Graphics g)
  {
    // The fade covers the whole canvas, including the soft-key bar.
    this.fader.setBounds(0, 0, getWidth(), getHeight());
    this.fader.color = this.fadeLevel;
    this.fader.draw(g);
  }
  
  public final void drawFadeRegion(javax.microedition.lcdui.Graphics g, int ignored, int color, int x, int y, int width, int height)
  {
    this.fader.setBounds(x, y, width, height);
    this.fader.color = color;
    this.fader.draw(g);
  }
  
  public final void drawBackdrop(javax.microedition.lcdui.Graphics g)
  {
    // Colour 60 is drawn on every other pixel row, leaving the 34-pixel soft-key strip at the
    // bottom free.
    Skin.setColor(g, 60);
    int bottom = getHeight() - 34;
    int width = getWidth();
    for (int y = 0; y < bottom; y += 2) {
      g.fillRect(0, y, width, 1);
    }
  }
  
  public static final void gc()
  {
    // Yielding and sleeping 15 ms after System.gc gives the collector time to run.
    System.gc();
    Thread.yield();
    try
    {
      Thread.sleep(15L);
    }
    catch (InterruptedException localInterruptedException) {}
  }
  
  private void collectGarbage(boolean now)
  {
    // now collects at once; otherwise the collection waits for the end of the next tick.
    if (now)
    {
      gc();
      this.gcPending = false;
    }
    else
    {
      this.gcPending = true;
    }
  }
  
  public final ItemPainter getGameScene()
  {
    // Returns null when the current scene is not a game scene, so callers must check before use.
    if ((this.scene instanceof ItemPainter)) {
      return (ItemPainter)this.scene;
    }
    return null;
  }
  
  public final TextPainter getMenuScene()
  {
    if ((this.scene instanceof TextPainter)) {
      return (TextPainter)this.scene;
    }
    return null;
  }
  
  public final void requestScene(int sceneId, int arg)
  {
    // Only records the request; the switch happens at the start of the next updateScene.
    resetAllSlots();
    this.pendingScene = sceneId;
    this.pendingArg = arg;
  }
  
  private void changeScene(int sceneId, int arg)
  {
    resetAllSlots();
    // A request for scene 2 while a game scene is running reuses that scene instead of building a
    // new one.
    boolean reuse = (getGameScene() != null) && (sceneId == 2);
    this.effectId = -1;
    if (this.scene != null) {
      // The old scene is reset and any fade is ended before the reference is dropped, so the
      // collector can free it before the new scene allocates.
      this.scene.reset();
    }
    setFadeDone();
    if (!reuse) {
      this.scene = null;
    } else {
      log("scene recycled");
    }
    collectGarbage(true);
    log("scene GCed");
    if (!reuse)
    {
      // Ids 1 and 2 build a TextPainter or an ItemPainter.
      switch (sceneId)
      {
      case 1: 
        this.scene = new TextPainter(this);
        break;
      case 2: 
        this.scene = new ItemPainter(this);
        break;
      }
      log("scene created");
    }
    this.scene.start(arg);
    log("scene started");
    // Keys and actions are cleared after start, so input pressed during the switch does not reach
    // the new scene.
    resetKeys();
    clearActions();
    repaint();
  }
  
  public final int randomRange(int min, int max)
  {
    // Both ends are inclusive. For example, randomRange(920, 955) calls nextInt(36) and gives 920
    // to 955.
    return min + this.random.nextInt(max + 1 - min);
  }
  
  public final int randomPercent()
  {
    return randomRange(0, 99);
  }
  
  public final void vibrate()
  {
    vibrate(400);
  }
  
  private void vibrate(int durationTicks)
  {
    // Vibration happens only when the setting is on.
    if (this.vibrationOn) {
      this.sound.vibrate(durationTicks);
    }
  }
  
  // tracks progress through each key sequence; entry 0 holds the current position
  private void trackCheatSequence(int keyMask)
  {
    for (int i = 0; i < cheatSequences.length; i++)
    {
      int[] sequence = cheatSequences[i];
      // The last position equals the number of keys in the sequence, because element 0 holds the
      // position.
      int last = sequence.length - 1;
      int pos = sequence[0];
      if (sequence[(pos + 1)] == keyMask)
      {
        // Completing sequence 0 toggles cheatsOn and starts matching again from the beginning.
        if (++pos == last)
        {
          pos = 0;
          switch (i)
          {
          case 0: 
            this.cheatsOn = (!this.cheatsOn);
            break;
          default: 
            break;
          }
        }
      }
      else {
        // A wrong key resets the position to 0 without checking whether that key starts the
        // sequence.
        pos = 0;
      }
      sequence[0] = pos;
    }
  }
  
  private static int interpolate(int curve, int start, int end, long t, long duration)
  {
    // Times past the end give end and negative times give start, so callers can keep feeding a
    // growing time.
    if (t >= duration) {
      return end;
    }
    if (t < 0L) {
      return start;
    }
    int eased;
    switch (curve)
    {
    case 1: 
      {
        // overshoot then settle with a damped swing
        int half = (int)(duration >> 1);
        if (t < half)
        {
          int m = FixedMath.div(FixedMath.mul((int)t, 102944), half);
          eased = FixedMath.mul(FixedMath.sin(m), 72089);
          break;
        }
        int n = FixedMath.div((int)t - half, (int)duration - half);
        int i1 = FixedMath.mul(n, 617662);
        int i2 = 6554 - FixedMath.mul(6554, n);
        eased = FixedMath.mul(FixedMath.cos(i1), i2) + 65536;
        break;
      }
    case 2: 
      // Curve 2 uses FixedMath.smoothstep over the duration.
      eased = FixedMath.smoothstep(0, (int)duration, (int)t);
      break;
    default: 
      // Linear curve: for start 34, end 0, t 200 and duration 400, the result is 34 + 200 × (-34)
      // / 400 = 17.
      return (int)(start + t * (end - start) / duration);
    }
    // eased is a 16.16 fraction of the distance, so 65536 gives end.
    return start + (eased * (end - start) >> 16);
  }
  
  private void startSoftKeyPress(int action)
  {
    // A press is ignored while a fade runs, when there is no action, or while an earlier press
    // animation is still playing.
    if ((isFading()) || (action == 0) || (this.animA.isPlaying())) {
      return;
    }
    // The action only starts the press animation here; updateSoftKeys passes it to the scene when
    // the animation ends.
    if (action == this.rightSoftKey)
    {
      clearActions();
      this.leftPressed = false;
      this.animA.setSequence(682, 16);
      this.animA.frame = 1;
      this.animB.setSequence(684, 16);
      this.animB.frame = 1;
      return;
    }
    if (action == this.leftSoftKey)
    {
      clearActions();
      this.leftPressed = true;
      this.animA.setSequence(682, 16);
      this.animA.frame = 1;
      this.animB.setSequence(684, 16);
      this.animB.frame = 1;
    }
  }
  
  private void updateSoftKeys(int dt)
  {
    // Slide-in timers grow only when no fade runs. A fade resets both, so labels slide in again
    // after it.
    if (!isFading())
    {
      if (this.rightSlideTime < 400L) {
        this.rightSlideTime += dt;
      }
      if (this.leftSlideTime < 400L) {
        this.leftSlideTime += dt;
      }
    }
    else
    {
      this.rightSlideTime = 0L;
      this.leftSlideTime = 0L;
    }
    if (this.animA.isPlaying())
    {
      Animator anim = this.animA;
      anim.advance(dt);
      this.animB.advance(dt);
      // When animA finishes, the action of the pressed side reaches the scene as handleKeys(0,
      // action).
      if (!this.animA.isPlaying())
      {
        int action = this.leftPressed ? this.leftSoftKey : this.rightSoftKey;
        if (this.scene != null) {
          this.scene.handleKeys(0, action);
        }
      }
    }
  }
  
  public final void drawDefaultFrame(javax.microedition.lcdui.Graphics g)
  {
    drawFrame(g, 0);
  }
  
  public final void drawFrame(javax.microedition.lcdui.Graphics g, int yOffset)
  {
    int height = getHeight();
    int width = getWidth();
    int tileWidth = Skin.frameWidth(681, 0);
    // The frame strip is tiled across the full width at height + yOffset.
    for (int x = 0; x < width; x += tileWidth) {
      Skin.drawFrame(g, 681, 0, x, height + yOffset);
    }
    // The soft-key labels are hidden while a fade runs.
    if (!isFading()) {
      drawHud(g, yOffset);
    }
  }
  
  private void drawHud(javax.microedition.lcdui.Graphics g, int yOffset)
  {
    Icon label = null;
    // The right soft-key bar is drawn at the left edge of the screen and the left soft-key bar at
    // the right edge, matching the touch areas in handlePointerDown.
    int rightAction = keyMaskToAction(this.rightSoftKey);
    int leftAction = keyMaskToAction(this.leftSoftKey);
    if (rightAction >= 0)
    {
      label = getString(rightAction);
      // The label bar slides up from 34 pixels below its rest position over 400 ms after the soft
      // key changes. Both setSoftKeys and fading reset both slide times so the slide replays.
      int slide = interpolate(1, 34, 0, this.rightSlideTime, 400L);
      int left = 11;
      int barY = getHeight() + slide + yOffset;
      int textY = barY - 17;
      // The bar is at least 40 pixels wide. For a label 30 pixels wide, right is 47 and the text
      // centre is (47 + 11) >> 1 = 29.
      int right = 11 + Math.max(40, measureText(label, 0)) - 4;
      int textX = right + 11 >> 1;
      // While this side's press animation plays, animated end frames and the pressed middle are
      // drawn instead of the still frames.
      if ((this.animA.isPlaying()) && (!this.leftPressed))
      {
        Skin.drawAnim(g, this.animA, left, barY);
        Skin.drawAnim(g, this.animB, right, barY);
        drawClipBar(g, left + 2, barY, right - left - 4, true);
        drawTextLine(label, 0, textX, textY, 3);
      }
      else
      {
        Skin.drawFrame(g, 684, 0, right, barY);
        Skin.drawFrame(g, 682, 0, left, barY);
        drawClipBar(g, left + 2, barY, right - left - 4, false);
        drawTextLine(label, 0, textX, textY, 3);
      }
    }
    if (leftAction >= 0)
    {
      label = getString(leftAction);
      int slide = interpolate(1, 34, 0, this.leftSlideTime, 400L);
      int barY = getHeight() + slide + yOffset;
      int textY = barY - 17;
      // The bar is right-aligned 11 pixels from the edge. For a 240-pixel screen and a 40-pixel
      // label, right is 229, left is 193 and the text centre is 211.
      int labelWidth = Math.max(40, measureText(label, 0));
      int right = getWidth() - 11;
      int left = right - labelWidth + 4;
      int textX = left + right >> 1;
      if ((this.animA.isPlaying()) && (this.leftPressed))
      {
        Skin.drawAnim(g, this.animA, left, barY);
        Skin.drawAnim(g, this.animB, right, barY);
        drawClipBar(g, left + 2, barY, right - left - 4, true);
        drawTextLine(label, 0, textX, textY, 3);
        return;
      }
      Skin.drawFrame(g, 684, 0, right, barY);
      Skin.drawFrame(g, 682, 0, left, barY);
      drawClipBar(g, left + 2, barY, right - left - 4, false);
      drawTextLine(label, 0, textX, textY, 3);
    }
  }
  
  private static void drawClipBar(javax.microedition.lcdui.Graphics g, int x, int y, int width, boolean pressed)
  {
    int frame = pressed ? 1 : 0;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The middle frame is clipped horizontally to the bar's width, so one image serves bars of any
    // width.
    g.setClip(x, clipY, width, clipHeight);
    Skin.drawFrame(g, 683, frame, x, y);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public final void restartImageLoad()
  {
    this.imageIndex = 0;
  }
  
  public final boolean loadImagesStep(int group)
  {
    return loadImagesStep(group, null, null, 0);
  }
  
  // loads at most two matching images per call; returns true once the whole table is done
  public final boolean loadImagesStep(int group, int[] src, int[] dst, int variant)
  {
    Resources resources = this.resources;
    int count = 0;
    int entry;
    // The table holds pairs of (image id, group mask). At most two matching images load per call,
    // so a loading screen can call this step by step; imageIndex keeps the position between
    // calls.
    for (entry = this.imageIndex; (entry << 1 < this.imageTable.length) && (count < 2); entry++) {
      if ((this.imageTable[((entry << 1) + 1)] & group) != 0)
      {
        int attempts = 1;
        boolean loaded;
        // A failed load is tried once more after gc, and an Error is thrown if that second attempt
        // also fails.
        while ((!(loaded = Skin.loadImage(resources, this.imageTable[(entry << 1)], src, dst, variant))) && (attempts < 2))
        {
          attempts++;
          gc();
        }
        if (!loaded) {
          throw new Error("OOM");
        }
        count++;
      }
    }
    // Saves the position, so the next call continues with the next entry.
    this.imageIndex = entry;
    if (entry << 1 == this.imageTable.length) {
      return true;
    }
    return false;
  }
  
  public final void loadImages(int group)
  {
    loadImages(group, null, null, 0);
  }
  
  public final void loadImages(int group, int[] src, int[] dst, int variant)
  {
    restartImageLoad();
    // Loops until loadImagesStep reports the table is finished, loading every image of the group
    // in one call.
    while (!loadImagesStep(group, src, dst, variant)) {}
  }
  
  public final void unloadImages(int group, int variant)
  {
    int[] table = this.imageTable;
    for (int i = 0; i << 1 < table.length; i++) {
      if ((table[((i << 1) + 1)] & group) != 0)
      {
        int imageId = table[(i << 1)];
        // A variant of -1 unloads variants 0 to 3 of each matching image.
        if (variant == -1) {
          for (int v = 0; v < 4; v++) {
            Skin.unloadImage(imageId, v);
          }
        } else {
          Skin.unloadImage(imageId, variant);
        }
      }
    }
    gc();
  }
  
  public static final void fillObjects(Object[] paramArrayOfObject, Object paramObject)
  {
    for (int i = 0; i < paramArrayOfObject.length; i++) {
      paramArrayOfObject[i] = paramObject;
    }
  }
  
  public static final void fillBytes(byte[] paramArrayOfByte, int paramInt)
  {
    for (int i = 0; i < paramArrayOfByte.length; i++) {
      paramArrayOfByte[i] = ((byte)paramInt);
    }
  }
  
  public static final void fillShorts(short[] paramArrayOfShort, int paramInt)
  {
    for (int i = 0; i < paramArrayOfShort.length; i++) {
      paramArrayOfShort[i] = ((short)paramInt);
    }
  }
  
  public static final void fillInts(int[] paramArrayOfInt, int paramInt)
  {
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      paramArrayOfInt[i] = paramInt;
    }
  }
  
  public static final void fillIntRows(int[][] paramArrayOfInt, int paramInt)
  {
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      fillInts(paramArrayOfInt[i], paramInt);
    }
  }
  
  public static final void fillShortRows(short[][] paramArrayOfShort, int paramInt)
  {
    for (int i = 0; i < paramArrayOfShort.length; i++) {
      fillShorts(paramArrayOfShort[i], paramInt);
    }
  }
  
  public static final int indexOfInt(int paramInt, int[] paramArrayOfInt)
  {
    return indexOfIntFrom(paramInt, paramArrayOfInt, 0);
  }
  
  public static final int indexOfShort(int paramInt, short[] paramArrayOfShort)
  {
    return indexOfShortFrom(paramInt, paramArrayOfShort, 0);
  }
  
  public static final int indexOfByte(int paramInt, byte[] paramArrayOfByte)
  {
    return indexOfByteFrom(paramInt, paramArrayOfByte, 0);
  }
  
  public static final int indexOfObject(Object paramObject, Object[] paramArrayOfObject)
  {
    return indexOfObjectFrom(paramObject, paramArrayOfObject, 0);
  }
  
  private static int indexOfIntFrom(int paramInt1, int[] paramArrayOfInt, int paramInt2)
  {
    for (int i = paramInt2; i < paramArrayOfInt.length; i++) {
      if (paramArrayOfInt[i] == paramInt1) {
        return i;
      }
    }
    return -1;
  }
  
  public static final int indexOfShortFrom(int paramInt1, short[] paramArrayOfShort, int paramInt2)
  {
    for (int i = paramInt2; i < paramArrayOfShort.length; i++) {
      if (paramArrayOfShort[i] == paramInt1) {
        return i;
      }
    }
    return -1;
  }
  
  public static final int indexOfByteFrom(int paramInt1, byte[] paramArrayOfByte, int paramInt2)
  {
    for (int i = paramInt2; i < paramArrayOfByte.length; i++) {
      if (paramArrayOfByte[i] == paramInt1) {
        return i;
      }
    }
    return -1;
  }
  
  private static int indexOfObjectFrom(Object paramObject, Object[] paramArrayOfObject, int paramInt)
  {
    for (int i = paramInt; i < paramArrayOfObject.length; i++) {
      if (paramArrayOfObject[i] == paramObject) {
        return i;
      }
    }
    return -1;
  }
  
  public static final int findMaskShort(int paramInt, short[] paramArrayOfShort)
  {
    return findMaskShortFrom(paramInt, paramArrayOfShort, 0);
  }
  
  private static int findMaskShortFrom(int paramInt1, short[] paramArrayOfShort, int paramInt2)
  {
    for (int i = paramInt2; i < paramArrayOfShort.length; i++) {
      if ((paramArrayOfShort[i] & paramInt1) != 0) {
        return i;
      }
    }
    return -1;
  }
  
  public static final int findNthByte(int paramInt1, byte[] paramArrayOfByte, int paramInt2)
  {
    int i = 0;
    for (int j = 0; j < paramArrayOfByte.length; j++) {
      // Returns the index of the n-th element (counting from 0) that differs from the given value,
      // or -1 if there are fewer. For example, n 1 in {5, 0, 7} with value 0 gives index 2.
      if ((paramArrayOfByte[j] != paramInt2) && (i++ == paramInt1)) {
        return j;
      }
    }
    return -1;
  }
  
  public static final int findNthShort(int paramInt1, short[] paramArrayOfShort, int paramInt2)
  {
    int i = 0;
    for (int j = 0; j < paramArrayOfShort.length; j++) {
      if ((paramArrayOfShort[j] != paramInt2) && (i++ == paramInt1)) {
        return j;
      }
    }
    return -1;
  }
  
  public static final int findNthMaskedShort(int paramInt1, short[] paramArrayOfShort, int paramInt2)
  {
    int i = 0;
    for (int j = 0; j < paramArrayOfShort.length; j++) {
      // Returns the index of the n-th element (counting from 0) that shares a bit with the mask,
      // or -1 if there are fewer.
      if (((paramArrayOfShort[j] & paramInt2) != 0) && (i++ == paramInt1)) {
        return j;
      }
    }
    return -1;
  }
  
  public static final int findNthMaskedInt(int paramInt1, int[] paramArrayOfInt, int paramInt2)
  {
    int i = 0;
    for (int j = 0; j < paramArrayOfInt.length; j++) {
      if (((paramArrayOfInt[j] & paramInt2) != 0) && (i++ == paramInt1)) {
        return j;
      }
    }
    return -1;
  }
  
  public static final int countShorts(int paramInt, short[] paramArrayOfShort)
  {
    int i = 0;
    for (int j = 0; j < paramArrayOfShort.length; j++) {
      if (paramArrayOfShort[j] == paramInt) {
        i++;
      }
    }
    return i;
  }
  
  public static final int countBytes(int paramInt, byte[] paramArrayOfByte)
  {
    int i = 0;
    for (int j = 0; j < paramArrayOfByte.length; j++) {
      if (paramArrayOfByte[j] == paramInt) {
        i++;
      }
    }
    return i;
  }
  
  public static final int countMaskedInts(int paramInt, int[] paramArrayOfInt)
  {
    return countMaskedIntsFrom(paramInt, paramArrayOfInt, 0);
  }
  
  private static int countMaskedIntsFrom(int paramInt1, int[] paramArrayOfInt, int paramInt2)
  {
    int i = 0;
    for (int j = paramInt2; j < paramArrayOfInt.length; j++) {
      if ((paramArrayOfInt[j] & paramInt1) != 0) {
        i++;
      }
    }
    return i;
  }
  
  public static final int countMaskShorts(int paramInt, short[] paramArrayOfShort)
  {
    return countMaskShortsFrom(paramInt, paramArrayOfShort, 0);
  }
  
  public static final int countMaskShortsFrom(int paramInt1, short[] paramArrayOfShort, int paramInt2)
  {
    int i = 0;
    for (int j = paramInt2; j < paramArrayOfShort.length; j++) {
      if ((paramArrayOfShort[j] & paramInt1) != 0) {
        i++;
      }
    }
    return i;
  }
  
  public static void resetScroll(short[] list, int title)
  {
    // Rows -1 turns clampScroll off for this list.
    initScrollState(list, title, -1);
  }
  
  // list layout: [0] item count, [1] title, [2] selection, [3] first visible, [4] visible rows, [5..] items
  public static void initScrollState(short[] list, int title, int rows)
  {
    // The item count is set last, which empties the list while keeping its array.
    list[1] = ((short)title);
    list[2] = 0;
    list[3] = 0;
    list[4] = ((short)rows);
    list[0] = 0;
  }
  
  public static void appendShort(short[] list, int item)
  {
    // No bounds check: the array must have room for 5 + count + 1 entries.
    short count = list[0];
    list[(5 + count)] = ((short)item);
    list[0] = ((short)(count + 1));
  }
  
  public static boolean contains(short[] list, int item)
  {
    int end = list[0] + 5;
    for (int index = 5; index < end; index++) {
      if (item == list[index]) {
        return true;
      }
    }
    return false;
  }
  
  public static void copyShorts(short[] dst, short[] src)
  {
    // Copies the header and the used items only; dst must have room for 5 + src[0] entries.
    System.arraycopy(src, 0, dst, 0, 5 + src[0]);
  }
  
  public static void clampScroll(short[] list)
  {
    short rows = list[4];
    // A list without a row limit never scrolls.
    if (rows <= 0) {
      return;
    }
    short selection = list[2];
    int first = list[3];
    // The window moves just enough to show the selection. For example, with 6 rows, first 0 and
    // selection 7, first becomes 2.
    if (selection < first) {
      first = selection;
    } else if (selection >= first + rows) {
      first = Math.max(0, selection - rows + 1);
    }
    list[3] = ((short)first);
  }
  
  public final boolean moveSelection(short[] list, int keys)
  {
    short count = list[0];
    short selection = list[2];
    // Up (the UP action or key 2) moves back and down (DOWN or key 8) moves forward, both wrapping
    // around. count must be nonzero, since it is the modulus. For example, count 7 and selection 0
    // moving up gives 6.
    if ((keys & 0x2004) != 0)
    {
      // The handled keys are cleared, so one press moves the selection only once.
      clearKeys(8196);
      list[2] = ((short)((selection + count - 1) % count));
    }
    if ((keys & 0x4100) != 0)
    {
      clearKeys(16640);
      list[2] = ((short)((selection + 1) % count));
    }
    if (list[2] != selection)
    {
      clampScroll(list);
      // Track 0 is queued only inside the game scene.
      if (getGameScene() != null) {
        this.sound.queuedTrack = 0;
      }
      return true;
    }
    return false;
  }
  
  public final boolean moveSelectionWrap(short[] list, int keys)
  {
    short count = list[0];
    short selection = list[2];
    // Uses LEFT or key 4 and RIGHT or key 6, wraps like moveSelection, and also restarts both
    // marquees, since the selected text changes.
    if ((keys & 0x8010) != 0)
    {
      clearKeys(32784);
      list[2] = ((short)((selection + count - 1) % count));
    }
    if ((keys & 0x10040) != 0)
    {
      clearKeys(65600);
      list[2] = ((short)((selection + 1) % count));
    }
    if (list[2] != selection)
    {
      clampScroll(list);
      resetScrolls();
      if (getGameScene() != null) {
        // Track 1 is queued only inside the game scene.
        this.sound.queuedTrack = 1;
      }
      return true;
    }
    return false;
  }
  
  public static void findShort(short[] list, int item)
  {
    // An item that is not found leaves the selection unchanged.
    for (int index = 5; index < list.length; index++) {
      if (list[index] == item)
      {
        list[2] = ((short)(index - 5));
        return;
      }
    }
  }
  
  private void resetSettings()
  {
    // These are the defaults used when the settings record is missing or has the wrong header;
    // fontSet -1 marks that no font set has been chosen.
    this.vibrationOn = true;
    this.optionB = true;
    this.optionC = true;
    this.optionD = true;
    this.optionE = false;
    this.progressA = 0L;
    this.progressB = 0L;
    this.progressC = 0L;
    this.progressD = 0L;
    this.fontSet = -1;
    clearSaveFlags();
  }
  
  private void loadSaveData()
  {
    RecordStore localRecordStore = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    DataInputStream localDataInputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("sim3set", false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);
      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);
      // The record starts with 86 and 3; any other header resets the settings and writes a fresh
      // record.
      int j = localDataInputStream.readInt();
      int k = localDataInputStream.readInt();
      if ((j == 86) && (k == 3))
      {
        this.vibrationOn = localDataInputStream.readBoolean();
        this.optionB = localDataInputStream.readBoolean();
        this.optionC = localDataInputStream.readBoolean();
        this.optionD = localDataInputStream.readBoolean();
        this.optionE = localDataInputStream.readBoolean();
        this.progressA = localDataInputStream.readLong();
        this.progressB = localDataInputStream.readLong();
        this.progressC = localDataInputStream.readLong();
        this.progressD = localDataInputStream.readLong();
        this.fontSet = localDataInputStream.readByte();
        // Each slot holds 8 chars followed by its done flag.
        for (int m = 0; m != 3; m++)
        {
          // names are stored padded with spaces to 8 characters
          int i1 = 0;
          Icon localIcon = this.saveNames[m];
          for (int i2 = 0; i2 < 8; i2++)
          {
            char c = localDataInputStream.readChar();
            // A name is cut at its first space, and later chars in the field are read but ignored.
            if (c == ' ')
            {
              i1 = 1;
            }
            else if (i1 == 0)
            {
              localIcon.setLength(i2 + 1);
              localIcon.setChar(i2, c);
            }
          }
          // A name with no space keeps all 8 chars.
          if (i1 == 0) {
            localIcon.setLength(8);
          }
          this.saveDone[m] = localDataInputStream.readBoolean();
        }
      }
      else
      {
        resetSettings();
        writeSaveData();
      }
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
      // A missing store only resets the defaults; nothing is written until a setting changes.
      resetSettings();
    }
    catch (Exception localException2) {}
    try
    {
      if (localDataInputStream != null) {
        localDataInputStream.close();
      }
      if (localByteArrayInputStream != null) {
        localByteArrayInputStream.close();
      }
      if (localRecordStore != null) {
        localRecordStore.closeRecordStore();
      }
      return;
    }
    catch (Exception localException3) {}
  }
  
  public final boolean writeSaveData()
  {
    try
    {
      // The store is deleted and built again, so it always holds exactly one record.
      RecordStore.deleteRecordStore("sim3set");
    }
    catch (Exception localException1) {}
    int k = 0;
    RecordStore localRecordStore = null;
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      localDataOutputStream.writeInt(86);
      localDataOutputStream.writeInt(3);
      localDataOutputStream.writeBoolean(this.vibrationOn);
      localDataOutputStream.writeBoolean(this.optionB);
      localDataOutputStream.writeBoolean(this.optionC);
      localDataOutputStream.writeBoolean(this.optionD);
      localDataOutputStream.writeBoolean(this.optionE);
      localDataOutputStream.writeLong(this.progressA);
      localDataOutputStream.writeLong(this.progressB);
      localDataOutputStream.writeLong(this.progressC);
      localDataOutputStream.writeLong(this.progressD);
      localDataOutputStream.writeByte(this.fontSet);
      for (int l = 0; l != 3; l++)
      {
        Icon localIcon = this.saveNames[l];
        for (int i1 = 0; i1 != 8; i1++)
        {
          // Names shorter than 8 chars are padded with spaces, which loadSaveData uses as the end
          // marker.
          char c = ' ';
          if (i1 < localIcon.length) {
            c = localIcon.charAt(i1);
          }
          localDataOutputStream.writeChar(c);
        }
        localDataOutputStream.writeBoolean(this.saveDone[l]);
      }
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore = RecordStore.openRecordStore("sim3set", true);
      if (localRecordStore.getNumRecords() == 0) {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      } else {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
    }
    catch (Exception localException2)
    {
      k = 1;
    }
    try
    {
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      // If opening the store failed, the close fails too and the result is false.
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException3)
    {
      k = 1;
    }
    // Returns true only if writing and closing both succeeded.
    if (k == 0) {
      return true;
    }
    return false;
  }
  
  public final void resetProgress()
  {
    // Clears the game flags, the session progress masks and both stores; the saved progress bits
    // stay untouched.
    this.flags = 0;
    resetProgressAll();
    this.saveStore.reset();
    this.statsStore.reset();
  }
  
  private void loadGameData()
  {
    RecordStore localRecordStore = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    DataInputStream localDataInputStream = null;
    try
    {
      // Each save slot has its own store, named by the slot number.
      localRecordStore = RecordStore.openRecordStore(new StringBuffer().append("sim3dat").append(this.saveSlot).toString(), false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);
      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);
      // Layout: the marker 86, the flags, then the save store and the stats store in that order;
      // writeGameData writes the same order.
      if (localDataInputStream.readInt() == 86)
      {
        this.flags = localDataInputStream.readInt();
        this.saveStore.load(localDataInputStream);
        this.statsStore.load(localDataInputStream);
        this.scrollPos = 0;
      }
      else
      {
        // A bad header or any read error resets the game and writes a fresh record for this slot.
        resetProgress();
        writeGameData();
      }
    }
    catch (Exception localException2)
    {
      resetProgress();
      writeGameData();
    }
    try
    {
      if (localDataInputStream != null) {
        localDataInputStream.close();
      }
      if (localByteArrayInputStream != null) {
        localByteArrayInputStream.close();
      }
      if (localRecordStore != null) {
        localRecordStore.closeRecordStore();
      }
      return;
    }
    catch (Exception localException3) {}
  }
  
  public final boolean writeGameData()
  {
    String str = new StringBuffer().append("sim3dat").append(this.saveSlot).toString();
    try
    {
      RecordStore.deleteRecordStore(str);
    }
    catch (Exception localException1) {}
    // Session progress is merged into the saved bits, and the settings record is written before
    // the game record.
    this.progressA |= this.progressMaskA;
    this.progressB |= this.progressMaskB;
    this.progressC |= this.progressMaskC;
    this.progressD |= this.progressMaskD;
    writeSaveData();
    int i = 0;
    RecordStore localRecordStore = null;
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      localDataOutputStream.writeInt(86);
      localDataOutputStream.writeInt(this.flags);
      this.saveStore.save(localDataOutputStream);
      this.statsStore.save(localDataOutputStream);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore = RecordStore.openRecordStore(str, true);
      // The first save adds record 1; later saves overwrite it.
      if (localRecordStore.getNumRecords() == 0) {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      } else {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
    }
    catch (Exception localException2)
    {
      i = 1;
    }
    try
    {
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      if (localRecordStore != null) {
        localRecordStore.closeRecordStore();
      }
    }
    catch (Exception localException3)
    {
      i = 1;
    }
    // Returns true only if writing and closing both succeeded.
    if (i == 0) {
      return true;
    }
    return false;
  }
  
  public final int toggleText(int item)
  {
    // Items 79 to 83 show string 87 when their setting is on and 88 when it is off; other items
    // give -1.
    if (item == 79)
    {
      if (this.sound.enabled) {
        return 87;
      }
      return 88;
    }
    if (item == 80)
    {
      if (this.vibrationOn) {
        return 87;
      }
      return 88;
    }
    if (item == 81)
    {
      if (this.optionB) {
        return 87;
      }
      return 88;
    }
    if (item == 82)
    {
      if (this.optionC) {
        return 87;
      }
      return 88;
    }
    if (item == 83)
    {
      if (this.optionD) {
        return 87;
      }
      return 88;
    }
    return -1;
  }
  
  public final int saveNameLength()
  {
    return this.saveNames[this.saveSlot].length;
  }
  
  public final void clearSaveName()
  {
    Icon name = this.saveNames[this.saveSlot];
    name.setLength(0);
  }
  
  public final void setSaveChar(int index, char c)
  {
    this.saveNames[this.saveSlot].setChar(index, c);
  }
  
  public final char getSaveChar(int index)
  {
    // The character is read through a String copy of the name.
    return this.saveNames[this.saveSlot].toString().toCharArray()[index];
  }
  
  public final void insertSaveChar(int paramInt, char paramChar)
  {
    Icon localIcon = this.saveNames[this.saveSlot];
    // Characters from the index onward move one place right. For example, inserting 'X' at 1 in
    // "ABC" gives "AXBC".
    int i = localIcon.length;
    localIcon.setLength(localIcon.length + 1);
    for (; paramInt < i; i--) {
      localIcon.setChar(i, localIcon.charAt(i - 1));
    }
    localIcon.setChar(paramInt, paramChar);
  }
  
  public final void removeSaveChar(int paramInt)
  {
    Icon localIcon = this.saveNames[this.saveSlot];
    // Characters after the index move one place left, and the freed last place is set to a space
    // before the length drops by one. For example, removing index 1 from "AXBC" gives "ABC".
    int i = localIcon.length - 1;
    for (; paramInt != i; paramInt++) {
      localIcon.setChar(paramInt, localIcon.charAt(paramInt + 1));
    }
    localIcon.setChar(paramInt, ' ');
    localIcon.setLength(i);
  }
  
  public final void selectSaveSlot(int slot)
  {
    this.saveSlot = slot;
    // Only a slot marked done has game data to load; other slots keep the current state.
    if (currentSaveDone()) {
      loadGameData();
    }
  }
  
  public final Icon currentSaveName()
  {
    return this.saveNames[this.saveSlot];
  }
  
  public final Icon saveNameAt(int slot)
  {
    return this.saveNames[slot];
  }
  
  public final boolean currentSaveDone()
  {
    return this.saveDone[this.saveSlot];
  }
  
  public final boolean saveDoneAt(int slot)
  {
    return this.saveDone[slot];
  }
  
  private void clearSaveFlags()
  {
    for (int slot = 0; slot < 3; slot++) {
      markSaveUndone(slot);
    }
  }
  
  public final void markSaveUndone(int slot)
  {
    this.saveDone[slot] = false;
  }
  
  public final void startNewGame()
  {
    // The slot is marked done and saved in the settings record before the new game record is
    // written.
    this.saveDone[this.saveSlot] = true;
    this.flags = 0;
    writeSaveData();
    this.saveStore.startNew();
    writeGameData();
  }
  
  public final void reloadGame()
  {
    loadGameData();
    this.scrollPos = 0;
  }
  
  public final boolean hasFlag(int bit)
  {
    // bit must be 0 to 31 for the int flags.
    if ((1 << bit & this.flags) != 0) {
      return true;
    }
    return false;
  }
  
  public final void setFlag(int bit)
  {
    this.flags |= 1 << bit;
  }
  
  public final void markQuit()
  {
    // Saved at once, so the value survives even if the application is closed right after.
    this.optionE = true;
    writeSaveData();
  }
  
  private void resetSaveFlags()
  {
    // Clears the saved progress; the session masks are cleared separately by resetProgressAll.
    this.optionE = false;
    this.progressA = 0L;
    this.progressB = 0L;
    this.progressC = 0L;
    this.progressD = 0L;
  }
  
  public final void resetProgressAll()
  {
    this.progressMaskA = 0L;
    this.progressMaskB = 0L;
    this.progressMaskC = 0L;
    this.progressMaskD = 0L;
  }
  
  public final boolean hasProgress(int id)
  {
    // Ids below 64 use the A fields and ids from 64 use the B fields, shifted down by 64. Saved
    // and session bits both count.
    if (id < 64)
    {
      if (((this.progressA | this.progressMaskA) & 1L << id) != 0L) {
        return true;
      }
      return false;
    }
    if (((this.progressB | this.progressMaskB) & 1L << id - 64) != 0L) {
      return true;
    }
    return false;
  }
  
  public final void setProgress(int id)
  {
    // Only the session mask changes; the bit is saved when writeGameData merges it.
    if (id < 64)
    {
      this.progressMaskA |= 1L << id;
      return;
    }
    this.progressMaskB |= 1L << id - 64;
  }
  
  public final int countProgressA()
  {
    long low = this.progressA | this.progressMaskA;
    long high = this.progressB | this.progressMaskB;
    int count = 0;
    for (int i = 0; i != 64; i++) {
      // Counts the set bits in both halves at once, giving a total between 0 and 128.
      count = (int)((int)(count + (low >> i & 1L)) + (high >> i & 1L));
    }
    return count;
  }
  
  public final boolean hasProgressB(int id)
  {
    if (id < 64)
    {
      if (((this.progressC | this.progressMaskC) & 1L << id) != 0L) {
        return true;
      }
      return false;
    }
    if (((this.progressD | this.progressMaskD) & 1L << id - 64) != 0L) {
      return true;
    }
    return false;
  }
  
  public final void setProgressB(int id)
  {
    // Setting a B id also sets the same id in the A fields.
    setProgress(id);
    if (id < 64)
    {
      this.progressMaskC |= 1L << id;
      return;
    }
    this.progressMaskD |= 1L << id - 64;
  }
  
  public final int countProgressB()
  {
    long low = this.progressC | this.progressMaskC;
    long high = this.progressD | this.progressMaskD;
    int count = 0;
    for (int i = 0; i != 64; i++) {
      count = (int)((int)(count + (low >> i & 1L)) + (high >> i & 1L));
    }
    return count;
  }
  
  public final void setEffect(int dt)
  {
    // Starting picks a random text from 920 to 955 and places it at the right edge in 16.16 fixed
    // point.
    if (this.effectId == -1)
    {
      this.effectId = randomRange(920, 955);
      this.effectPos = (getWidth() << 16);
      this.effectLimit = measureString(this.effectId, 0);
      return;
    }
    // 4915 per millisecond in 16.16 fixed point is about 75 pixels per second, moving to the left.
    this.effectPos -= dt * 4915;
    // The effect ends once the text has moved fully past the left edge, and the next call picks a
    // new text.
    if (this.effectPos < -(this.effectLimit << 16)) {
      this.effectId = -1;
    }
  }
  
  public final void drawEffect(javax.microedition.lcdui.Graphics g)
  {
    Skin.setColor(g, 77);
    g.fillRect(0, 0, getWidth(), getHeight());
    // The scene's slot 0 is drawn over a full-screen fill of colour 77, and the moving text is
    // drawn 40 pixels above the bottom.
    this.scene.paintSlot(g, 0, 0, 0, getWidth(), getHeight());
    if (this.effectId != -1)
    {
      int y = getHeight() - 40;
      drawText(this.effectId, 0, this.effectPos >> 16, y, 20);
    }
  }
  
  private void layoutMenu()
  {
    // Visible rows are what fits between the 34-pixel bar and 22 pixels of heading, at 42 pixels
    // per row. For example, a 320-pixel screen gives (320 - 56) / 42 = 6.
    this.rowHeight = ((short)((getHeight() - 34 - 22) / 42));
    short[] arrayOfShort = new short[12];
    initScrollState(arrayOfShort, 60, this.rowHeight);
    appendShort(arrayOfShort, 79);
    appendShort(arrayOfShort, 80);
    appendShort(arrayOfShort, 81);
    appendShort(arrayOfShort, 82);
    appendShort(arrayOfShort, 83);
    // menuB holds only the first five items, copied before the two extra items are added to the
    // array that becomes menuA.
    this.menuB = new short[arrayOfShort[0] + 5];
    copyShorts(this.menuB, arrayOfShort);
    // menuA adds items 3 and 85, which makes seven items and fills the 12-entry array.
    appendShort(arrayOfShort, 3);
    appendShort(arrayOfShort, 85);
    this.menuA = arrayOfShort;
    arrayOfShort = new short[12];
    initScrollState(arrayOfShort, 61, this.rowHeight);
    appendShort(arrayOfShort, 62);
    appendShort(arrayOfShort, 90);
    appendShort(arrayOfShort, 94);
    appendShort(arrayOfShort, 96);
    appendShort(arrayOfShort, 98);
    appendShort(arrayOfShort, 100);
    appendShort(arrayOfShort, 105);
    this.menuC = arrayOfShort;
    this.menuState = -1;
  }
  
  public final void setMenu(int menu)
  {
    short[] arrayOfShort = null;
    int arg = -1;
    // Most menus bind action 4 (back) and action 16 (select) to the soft keys; some cases change
    // them.
    int leftKey = 4;
    int rightKey = 16;
    switch (menu)
    {
    case 0: 
      arrayOfShort = this.menuA;
      break;
    case 1: 
      arrayOfShort = this.menuB;
      break;
    case 2: 
      // Menu 2 binds actions 256 and 512, which handleMenuKeys treats as confirm and cancel, and
      // it returns to menu 0.
      rightKey = 256;
      leftKey = 512;
      arg = 0;
      this.scene.selectRow(86, 85);
      break;
    case 3: 
      arrayOfShort = this.menuC;
      break;
    case 4: 
      // Menu 4 has no right soft-key action and goes back to menu 3.
      rightKey = 0;
      arg = 3;
      break;
    case 5: 
      leftKey = 32768;
      rightKey = 16384;
      break;
    default: 
      break;
    }
    // The selection is reset only when a menu opens from the closed state, so returning from a
    // submenu keeps the position.
    if ((this.menuState == -1) && (arrayOfShort != null)) {
      arrayOfShort[2] = 0;
    }
    this.activeMenu = arrayOfShort;
    this.menuArg = arg;
    this.menuState = menu;
    setSoftKeys(leftKey, rightKey);
  }
  
  public final void drawMenu(javax.microedition.lcdui.Graphics paramGraphics)
  {
    MenuScreen2 localScene = this.scene;
    switch (this.menuState)
    {
    case -1: 
      return;
    case 0: 
      localScene.paintEntries(paramGraphics, this.menuA, 1);
      return;
    case 1: 
      localScene.paintEntries(paramGraphics, this.menuB, 1);
      return;
    case 2: 
      localScene.paintBody(paramGraphics);
      return;
    case 3: 
      localScene.paintEntries(paramGraphics, this.menuC, 1);
      return;
    case 4: 
      localScene.paintAlt(paramGraphics);
      return;
    default: 
      return;
    }
  }
  
  private static void setShortSlot(short[] arrayOfShort, int paramInt)
  {
    arrayOfShort[2] = ((short)paramInt);
  }
  
  public final void setScrollPos(short[] arrayOfShort, int hitId)
  {
    if (hitId != -1) {
      // Hitbox ids from 8 map to visible rows. For example, hit id 10 with first row 3 selects
      // item 5.
      setShortSlot(arrayOfShort, hitId - 8 + arrayOfShort[3]);
    }
  }
  
  public final void checkHit(int x, int y, int id)
  {
    // A release on the same box that was pressed is sent as a press and release of key 5, which
    // the menu treats as select.
    if ((id != -1) && (hitTestId(x, y) == id))
    {
      keyPressed(53);
      keyReleased(53);
    }
  }
  
  public static void scrollStep(short[] arrayOfShort)
  {
    // Each event compares the current position with the press position, so a drag of 30 pixels or
    // more keeps scrolling by one row per drag event.
    int i = (pointerDownY - pointerY) / 30;
    if ((i > 0) && (arrayOfShort[3] > 0))
    {
      arrayOfShort[3] = ((short)(arrayOfShort[3] - 1));
      // Dragging up moves the window toward the top, and the selection is pulled back inside it.
      if (arrayOfShort[2] >= arrayOfShort[3] + arrayOfShort[4]) {
        arrayOfShort[2] = ((short)(arrayOfShort[2] - 1));
      }
    }
    // Dragging down scrolls only while rows remain below the window.
    if ((i < 0) && (arrayOfShort[3] + arrayOfShort[4] < arrayOfShort[0]))
    {
      arrayOfShort[3] = ((short)(arrayOfShort[3] + 1));
      if (arrayOfShort[2] < arrayOfShort[3]) {
        arrayOfShort[2] = ((short)(arrayOfShort[2] + 1));
      }
    }
  }
  
  public final void menuPressed(int x, int y, int id)
  {
    setScrollPos(this.activeMenu, id);
  }
  
  public final void menuReleased(int x, int y, int id)
  {
    checkHit(x, y, id);
  }
  
  public final void menuDragged(int x, int y, int id)
  {
    scrollStep(this.activeMenu);
  }
  
  public final void handleMenuKeys(int keys, int action)
  {
    if (this.activeMenu != null) {
      // Action 16, FIRE or key 5 runs the selected item; any other input moves the selection.
      if ((action != 16) && ((keys & 0x1020) == 0))
      {
        moveSelection(this.activeMenu, keys);
      }
      else
      {
        clearActions();
        clearKeys(4128);
        int i = 5 + this.activeMenu[2];
        handleMenuCommand(this.activeMenu[i]);
      }
    }
    // Menu 4 has no list, so the keys scroll the scene's text instead.
    if (this.menuState == 4) {
      this.scene.scrollByKey(keys);
    } else if (this.menuState == 2) {
      // Confirming in menu 2 clears every slot flag and all saved and session progress, writes
      // both records, and returns to the settings menu.
      if (action == 256)
      {
        clearActions();
        clearSaveFlags();
        resetSaveFlags();
        writeSaveData();
        resetProgress();
        writeGameData();
        setMenu(this.menuArg);
        getMenuScene().enterState(60);
      }
      else if (action == 512)
      {
        clearActions();
        setMenu(this.menuArg);
      }
    }
    // The back action opens the menu stored as menuArg, which is -1 (closed) for the top-level
    // lists.
    if (action == 4)
    {
      clearActions();
      setMenu(this.menuArg);
    }
  }
  
  private void handleMenuCommand(int item)
  {
    MenuScreen2 localScene = this.scene;
    switch (item)
    {
    case 3: 
      setMenu(5);
      return;
    case 62: 
      localScene.resetRow(89, 62);
      setMenu(4);
      return;
    case 79: 
      try
      {
        // A 100 ms pause comes before the sound is toggled.
        Thread.sleep(100L);
      }
      catch (Exception localException1) {}
      this.sound.setEnabled(!this.sound.enabled);
      // Turning sound on restarts the screen music in the menu scene, or queues track 3 anywhere
      // else.
      if (this.sound.enabled)
      {
        if (getMenuScene() != null)
        {
          setScreen(this.screenId);
          return;
        }
        this.sound.queuedTrack = 3;
        return;
      }
      break;
    case 80: 
      // Turning vibration on gives a 400-tick vibration as feedback; every option change is saved
      // at once.
      this.vibrationOn = (!this.vibrationOn);
      if (this.vibrationOn) {
        vibrate(400);
      }
      writeSaveData();
      return;
    case 81: 
      this.optionB = (!this.optionB);
      writeSaveData();
      return;
    case 82: 
      this.optionC = (!this.optionC);
      writeSaveData();
      return;
    case 83: 
      this.optionD = (!this.optionD);
      writeSaveData();
      return;
    case 85: 
      setMenu(2);
      return;
    case 90: 
      // Each of these items resets a scene row with its own pair of text ids and opens the text
      // view, menu 4.
      localScene.resetRow(91, 90);
      setMenu(4);
      return;
    case 94: 
      localScene.resetRow(95, 94);
      setMenu(4);
      return;
    case 96: 
      localScene.resetRow(97, 96);
      setMenu(4);
      return;
    case 98: 
      localScene.resetRow(99, 98);
      setMenu(4);
      return;
    case 100: 
      localScene.resetRow(101, 100);
      setMenu(4);
      return;
    case 105: 
      localScene.resetRow(106, 105);
      setMenu(4);
      break;
    default: 
      break;
    }
  }
  
  private void initStores()
  {
    // The image table and action data are read first, before the stores are created.
    loadImageTable();
    this.statsStore = new Region(this);
    this.saveStore = new ItemModel(this);
    this.scrollPos = 0;
    this.lastScrollPos = -1;
    this.targetId = -1;
  }
  
  public final void setPosition(int paramInt)
  {
    this.scrollPos = paramInt;
    // lastScrollPos -1 differs from any valid position, so users of the pair see a change.
    this.lastScrollPos = -1;
  }
  
  public final void setTarget(Actor paramActor)
  {
    // The source is the game scene's board position; a null actor leaves the old target
    // coordinates and sets targetId to -1.
    Point localPoint = getGameScene().board;
    this.sourceColumn = localPoint.column;
    this.sourceRow = localPoint.row;
    if (paramActor != null)
    {
      this.targetColumn = ((Point)paramActor).column;
      this.targetRow = ((Point)paramActor).row;
      this.targetId = paramActor.id;
    }
    else
    {
      this.targetId = -1;
    }
    this.scrollPos = -1;
  }
  
  private static final short readShort(DataInputStream paramDataInputStream)
    throws IOException
  {
    return paramDataInputStream.readShort();
  }
  
  private void loadImageTable()
  {
    Resources resources = this.resources;
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(resources.openStream(63));
      // Layout: a byte count of lists, each a byte count followed by (byte, short) pairs; then a
      // byte count of (short id, int group mask) image entries.
      byte j = localDataInputStream.readByte();
      short[][] arrayOfShort1 = new short[j][];
      for (int k = 0; k < j; k++)
      {
        byte n = localDataInputStream.readByte();
        short[] arrayOfShort2 = new short[n << 1];
        int i1 = 0;
        for (int i2 = 0; i2 < n; i2++)
        {
          arrayOfShort2[i1] = ((short)localDataInputStream.readByte());
          arrayOfShort2[(i1 + 1)] = readShort(localDataInputStream);
          i1 += 2;
        }
        arrayOfShort1[k] = arrayOfShort2;
      }
      byte n = localDataInputStream.readByte();
      int[] arrayOfInt = new int[n << 1];
      int i3 = 0;
      for (int i4 = 0; i4 < n; i4++)
      {
        arrayOfInt[i3] = readShort(localDataInputStream);
        arrayOfInt[(i3 + 1)] = localDataInputStream.readInt();
        i3 += 2;
      }
      this.imageTable = arrayOfInt;
      // An IOException leaves both tables unset.
      localDataInputStream.close();
      this.actionData = arrayOfShort1;
    }
    catch (IOException localIOException) {}
  }
  
  public final short[] getActionData(int paramInt)
  {
    return this.actionData[paramInt];
  }
  
  public final void pointerPressed(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    pointerDownY = y;
    pointerDownX = x;
    // pointerDownSlot gets the y of the press.
    pointerDownSlot = y;
    try
    {
      // Exceptions from the handlers are swallowed, so a touch error never reaches the platform's
      // event thread.
      handlePointerDown(x, y);
    }
    catch (Exception localException) {}
  }
  
  public final void pointerReleased(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    try
    {
      handlePointerUp(x, y);
    }
    catch (Exception localException) {}
  }
  
  public final void pointerDragged(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    try
    {
      handlePointerDrag(x, y);
    }
    catch (Exception localException) {}
  }
  
  public static void resetAllSlots()
  {
    // Clears ids 0 to 37 and creates any missing boxes; each screen registers its boxes again
    // after a reset.
    hitboxCount = 0;
    for (int j = 0; j < 38; j++)
    {
      if (hitboxes[j] == null) {
        hitboxes[j] = new Hitbox();
      }
      hitboxes[j].id = -1;
    }
    if (getInstance() == null) {
      return;
    }
    // Keys held by touch in the game scene are released together with the boxes.
    ItemPainter localItemPainter = getInstance().getGameScene();
    if (localItemPainter != null) {
      localItemPainter.releaseAllKeys();
    }
  }
  
  public static void registerHitbox(int id, int x, int y, int width, int height)
  {
    // id must be 0 to 37 to match the boxes that resetAllSlots creates and hitTestId checks.
    hitboxes[id].id = id;
    hitboxes[id].x = x;
    hitboxes[id].y = y;
    hitboxes[id].width = width;
    hitboxes[id].height = height;
    hitboxCount += 1;
  }
  
  private static boolean isHitboxActive(int id)
  {
    if (hitboxes[id].id == id) {
      return true;
    }
    return false;
  }
  
  public static boolean inRect(int px, int py, int x, int y, int width, int height)
  {
    // Edges are exclusive, so a touch exactly on a border misses.
    if ((px > x) && (px < x + width) && (py > y) && (py < y + height)) {
      return true;
    }
    return false;
  }
  
  public static int hitTestId(int x, int y)
  {
    // The lowest active id whose box contains the point wins.
    for (int i = 0; i < 38; i++) {
      if ((isHitboxActive(i)) && (x > hitboxes[i].x) && (x < hitboxes[i].x + hitboxes[i].width) && (y > hitboxes[i].y) && (y < hitboxes[i].y + hitboxes[i].height)) {
        return hitboxes[i].id;
      }
    }
    return -1;
  }
  
  private void handlePointerDown(int x, int y)
  {
    touchedButton = hitTestId(x, y);
    if (this.menuOpen)
    {
      // In the menu, the bottom-left and bottom-right areas of 50 × 34 pixels always act as
      // buttons 6 and 7.
      if (inRect(x, y, 0, getHeight() - 34, 50, getHeight())) {
        touchedButton = 6;
      }
      if (inRect(x, y, getWidth() - 50, getHeight() - 34, getWidth(), getHeight())) {
        touchedButton = 7;
      }
      // Boxes 9 and 8 send key 8 or key 2 depending on soundOn, and keyPressed then toggles
      // soundOn while the menu is open.
      if ((soundOn) && (touchedButton == 9))
      {
        keyPressed(56);
        keyReleased(56);
        return;
      }
      if ((!soundOn) && (touchedButton == 8))
      {
        keyPressed(50);
        keyReleased(50);
        return;
      }
    }
    else
    {
      int rightAction = keyMaskToAction(this.rightSoftKey);
      int leftAction = keyMaskToAction(this.leftSoftKey);
      // Outside the menu, a corner area counts only when its soft key shows a label.
      if ((rightAction >= 0) && (inRect(x, y, 0, getHeight() - 34, 50, getHeight()))) {
        touchedButton = 6;
      }
      if ((leftAction >= 0) && (inRect(x, y, getWidth() - 50, getHeight() - 34, getWidth(), getHeight()))) {
        touchedButton = 7;
      }
    }
    // Buttons 1 to 5 send number keys 4, 6, 2, 8 and 5; buttons 6 and 7 send the soft-key codes -6
    // and -7. Any other hit goes to the scene with the id found.
    switch (touchedButton)
    {
    case 1: 
      keyPressed(52);
      keyReleased(52);
      return;
    case 2: 
      keyPressed(54);
      keyReleased(54);
      return;
    case 3: 
      keyPressed(50);
      keyReleased(50);
      return;
    case 4: 
      keyPressed(56);
      keyReleased(56);
      return;
    case 5: 
      keyPressed(53);
      keyReleased(53);
      return;
    case 6: 
      keyPressed(-6);
      keyReleased(-6);
      return;
    case 7: 
      keyPressed(-7);
      keyReleased(-7);
      return;
    default: 
      this.scene.onPress(x, y, touchedButton);
      return;
    }
  }
  
  private void handlePointerUp(int x, int y)
  {
    // Releases are not delivered while the menu is open.
    if (this.menuOpen) {
      return;
    }
    this.scene.onRelease(x, y, touchedButton);
  }
  
  private void handlePointerDrag(int x, int y)
  {
    this.scene.onDrag(x, y, touchedButton);
  }
  
  static
  {
    instance = null;
    logCount = 0;
    argsTemp = new Icon[3];
    // One sequence; element 0 is its match position, starting at 0.
    cheatSequences = new int[][] { { 0, 2048, 2048, 16, 64, 128, 8 } };
    hitboxCount = 0;
    pointerDownY = -1;
    pointerX = -1;
    pointerY = -1;
    pointerDownX = -1;
    pointerDownSlot = -1;
    touchedButton = -1;
  }
  
  // touch area registered by the current screen
  public static final class Hitbox
  {
    public int id = -1;
    public int x = -1;
    public int y = -1;
    public int width = -1;
    public int height = -1;
  }
}
