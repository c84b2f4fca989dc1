package unnamed;
import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ItemPainter extends MenuScreen2 implements Runnable {

   private int[] menuBuffer = new int[10];

   private int mode;

   private int cursorX;
   private int cursorPosition;
   private int scrollX;
   private int cursorX2;
   private int cursorY2;
   private byte phase;
   private boolean paused;
   private int bottomMargin;
   private int areaX;
   private int barTop;
   private int viewWidth;
   private int viewHeight;

   private short defaultCommand;
   private int drawX;
   private Thread thread;
   private int drawY;
   private int currentSlot;
   private int currentValue;
   private int[] entryX = new int[32];
   private byte bandIndex;
   private byte[] saveBuffer;
   private Animator bannerSprites;
   private Animator buttonSpritesA;
   private Animator buttonSpritesB;
   private int displayScale;
   private int gameState;
   private int currentStage;
   private int cooldownTick;
   private short colorIndex;
   private int iconElapsed;
   private int frameTimer;

   private Entity2 currentTarget;
   private int targetY;
   private boolean hasTarget2;
   private int pendingCount;
   private Animator cursorSprite;
   private int cursorStep;
   private int lastSelected;
   private boolean downHeld;

   private boolean animating;
   private int barFill;
   private int attackTimer;

   private int barStep;
   private int reelOffset;

   private boolean isAnimating;

   public Actor board;

   private Stack actorStack;

   private boolean hasChanged;
   private boolean specialChanged;
   private boolean blocked;
   private boolean inSubMenu;
   private short savedCursor;
   private short[] commandList;
   private short[] commandIds;
   private short[] commandBackup;
   public Entity2 activeItem;
   private boolean dialogOpen;
   private short[] keyScriptB;
   private int comboCount;
   private boolean commandsOpen;
   private boolean buildOpen;
   private short[] buildCommands;
   private boolean cameraFixed;
   private short[] eventQueue;
   private int lastState;
   private int eventTimer;
   private Entity2 activeDeal;
   private int attackCount;
   private int druarkTurn;
   private int treantTurn;
   private int turnCounter;
   private Animator[] iconSprites;
   private int queueSize;
   private int[] queueKinds;
   private Entity2[] queueObjects;
   public ItemModel world;
   private Region deck;
   private int aiState;
   private byte[][] backupData;
   private int spareCount;

   // Searches the cells around the origin until a free one is found and spawns there.
   public final Entity2 spawnNear(int kind, Entity2 origin, int arg) {
      // pos aliases menuBuffer, so the shared scratch array is overwritten. step only grows, and
      // the loop ends only once deck.isFree accepts a position.
      int[] pos = this.menuBuffer;
      int step = 0;
      do {
         origin.getAdjacent(pos, step);
         step++;
      } while (!deck.isFree(pos[0], pos[1]));
      return spawn(kind, pos[0], pos[1], 0, arg);
   }

   public final Entity2 spawnAtCell(int kind, int cellX, int cellY, int flags, int arg) {
      return spawn(kind, Region.cellX(cellX), Region.cellY(cellY), flags, arg);
   }

   public final void spawnEffect(int x, int y, int first, int second) {
      Entity2 spawned;
      // No parameters are set when spawn returns null.
      if ((spawned = spawn(7, x, y, 3, -1)) != null) {
         spawned.setParams(first, second);
      }
   }

   public final void spawnNumber(int x, int y, int value) {
      Entity2 spawned;
      if ((spawned = spawn(8, x, y, 3, -1)) != null) {
         spawned.setValue(value);
      }
   }

   private void addActor(Entity2 entity) {
      entity.setActive(true);
      actorStack.addElement(entity);
      hasChanged = true;
      // Every addition marks hasChanged, and specialChanged is marked only for entities with flag
      // 16384.
      if (entity.hasFlag(16384)) {
         specialChanged = true;
      }
   }

   public final void removeItem(Entity2 entity) {
      // References to the entity are dropped first: the current target and, if its command menu is
      // open, the menu itself. This happens before the entity leaves the actor stack.
      if (currentTarget == entity) {
         setTarget((Entity2) null);
      }
      if (blocked && activeItem == entity) {
         clearTarget();
      }
      int typeId = -1;
      if (entity.hasFlag(16384)) {
         typeId = entity.typeId;
      }
      entity.setActive(false);
      actorStack.removeElement(entity);
      hasChanged = true;
      if (typeId != -1) {
         specialChanged = true;
         int index;
         // Only entities with flag 16384 get here. The slot is set to -1 after posting, so
         // removing the same type twice posts the event once. The event is 0x4000 combined with
         // 512 when world.valueAt(typeId, 0) is 0, and with 256 otherwise.
         if ((index = Screen.findByte(typeId, saveBuffer)) != -1) {
            int eventType = world.valueAt(typeId, 0) == 0 ? 512 : 256;
            super.screen.postEvent(eventType | 0x4000, index);
            saveBuffer[index] = -1;
         }
      }
   }

   private void broadcastState(int elapsed) {
      Entity2[] entities;
      if ((entities = getEntities()) != null) {
         for (int k = 0; k < entities.length; k++) {
            Entity2 entity;
            (entity = entities[k]).update(elapsed);
         }
      }
   }

   private void broadcastStateTo(int elapsed, int kind) {
      Entity2[] entities;
      if ((entities = getEntities()) != null) {
         for (int k = 0; k < entities.length; k++) {
            Entity2 entity;
            if ((entity = entities[k]).kindId == kind) {
               entity.update(elapsed);
            }
         }
      }
   }

   public final void refreshFlagged() {
      Entity2[] entities = getEntities();
      for (int k = 0; k < entities.length; k++) {
         Entity2 entity;
         if ((entity = entities[k]).hasFlag(4)) {
            entity.refresh();
         }
      }
   }

   /**
    * Builds the command menu for one entity. Entries start at index 5 and index 2 holds the
    * cursor, as handleCommandKey reads them. commandIds runs parallel to commandList.
    */
   public final void openCommandMenu(Entity2 item) {
      ItemModel world = this.world;
      if (commandsOpen) {
         clearInputMask();
      }
      clearInputFlags();
      short[] commandList = this.commandList;
      short[] commandIds = this.commandIds;
      world.setFocus(-1);
      blocked = true;
      inSubMenu = false;
      savedCursor = -1;
      this.activeItem = item;
      // In mode 7 the ids are a copy of the entries, and confirming passes the entry straight to
      // handleKeyAction.
      if (mode == 7) {
         item.writeCommands(commandList);
         commandList[4] = defaultCommand;
         Screen.copyShorts(commandIds, commandList);
      } else {
         int index;
         // An entity already in the action queue gets only entry 113 with id -3, unless its queued
         // kind is 2. Confirming id -3 in handleCommandKey uses the item and closes the menu.
         if ((index = Screen.findEntity(this.activeItem, queueObjects)) != -1 && queueKinds[index] != 2) {
            int title;
            if (this.activeItem.hasFlag(16384)) {
               title = this.world.nameOf(this.activeItem.typeId);
            } else {
               title = this.activeItem.getSlot();
            }
            Screen.resetScroll(commandList, title);
            Screen.resetScroll(commandIds, title);
            Screen.appendShort(commandList, 113);
            Screen.appendShort(commandIds, -3);
         } else {
            world.fillCommands(this.activeItem, commandList, commandIds);
         }
         // commandBackup keeps the full id list from before paging, so pageCommands and
         // openSubCommands can rebuild pages from it.
         Screen.copyShorts(commandBackup, commandIds);
         if (commandList[0] > defaultCommand) {
            world.pageCommands(commandList, commandIds, commandBackup);
         }
         commandList[4] = defaultCommand;
      }
      refreshScreen();
   }

   /**
    * Closes the command menu and re-applies currentTarget, which removeItem may have cleared to
    * null.
    */
   private void clearTarget() {
      blocked = false;
      inSubMenu = false;
      savedCursor = -1;
      activeItem = null;
      refreshScreen();
      setTarget(currentTarget);
   }

   private void drawCommandMenu(Graphics graphics) {
      boolean special = activeItem != null && activeItem.hasFlag(16384);
      int style = special ? 2 : 4;
      paintEntries(graphics, commandList, style);
   }

   private int getInfoTypeId() {
      ItemModel world = this.world;
      if (!paused && blocked) {
         if (activeItem != null && activeItem.hasFlag(16384)) {
            return ((Actor) activeItem).typeId;
         }
      } else if (world.hasSelection()) {
         return world.selectedId;
      }
      return -1;
   }

   private void drawInfoPanel(Graphics graphics) {
      ItemModel world = this.world;
      int typeId = getInfoTypeId();
      // The header is hidden only while the command menu is open and the game is not paused. A
      // world selection forces it on.
      int showHeader = blocked && !paused ? 0 : 1;
      if (!paused && blocked) {
         if (activeItem != null && activeItem.hasFlag(16384)) {
            typeId = ((Actor) activeItem).typeId;
         }
      } else if (world.hasSelection()) {
         showHeader = 1;
         typeId = world.selectedId;
      }
      if (typeId != -1) {
         Screen screen = super.screen;
         int[] stats = this.menuBuffer;
         world.getStats(typeId, stats);
         // stats holds (id, value) pairs at 0-1 and 2-3, and -1 as an id marks an absent pair.
         // Example: screen height 320, bottomMargin 0 and both pairs present give bottom 286 and
         // top 286 - 18 * 3 = 232. The rows then sit at 232, 250 and 268.
         int statCount = (stats[0] != -1 ? 1 : 0) + (stats[2] != -1 ? 1 : 0);
         int left = areaX + 10;
         int width = ((Displayable) screen).getWidth() >> 1;
         int gap = Skin.metric(677, 0);
         int bottom;
         int top = (bottom = ((Displayable) screen).getHeight() - 34 - bottomMargin) - 18 * (statCount + 1);
         if (colorIndex != -1) {
            top -= gap;
         }
         int rowY = top;
         drawStatLine(graphics, left, rowY, width, world.labelOf(typeId), 65536, true);
         rowY += 18;
         int statId;
         for (int k = 0; k < 4 && (statId = stats[k]) != -1; k += 2) {
            drawStatLine(graphics, left, rowY, width, statId, stats[k + 1], false);
            rowY += 18;
         }
         if (showHeader != 0) {
            int actionLabel = -1;
            Entity2 selected;
            if ((selected = board.getSelected()) != null && selected.typeId == typeId) {
               actionLabel = world.actionLabel(board.actionIndex);
            }
            // Label 24 is treated as no action label.
            if (actionLabel == 24) {
               actionLabel = -1;
            }
            // The 14-pixel name box sits 4 pixels above the rows. A further 12 pixels above it are
            // reserved for the action box when there is one.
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
               screen.drawWrapped(graphics, actionLabel, 1, left + 2, actionY + 2, textWidth, 17);
            }
         }
      }
   }

   /**
    * Cancel inside a sub menu returns to the parent page and its cursor, and cancel at top level
    * closes the menu. Confirm dispatches on the id: -4 closes, -3 uses the item and closes, and -2
    * opens a sub menu. 136, 137, 111 and 126 open further menus. Any other id is queued against
    * currentTarget while the menu stays open.
    */
   private void handleCommandKey(int key, int mode) {
      if (handleInput(key, mode, 0, 4)) {
         resetCommandCursor();
         if (inSubMenu) {
            // leave the sub menu and restore the saved page and cursor
            world.pageCommands(this.commandList, commandIds, commandBackup);
            this.commandList[4] = defaultCommand;
            inSubMenu = false;
            // The cursor is restored only after pageCommands has rebuilt the list it indexes.
            // fixSelection then runs on the result.
            this.commandList[2] = savedCursor;
            Screen.fixSelection(this.commandList);
            return;
         }
         clearTarget();
         return;
      }
      if (handleInput(key, mode, 4128, 16)) {
         int index = 5 + this.commandList[2];
         if (this.mode == 7) {
            handleKeyAction(this.commandList[index]);
         } else {
            short command;
            if ((command = commandIds[index]) == -4) {
               clearTarget();
            } else if (command == -3) {
               useItem(activeItem);
               clearTarget();
            } else if (command == -2) {
               // Saved before openSubCommands replaces the list, so cancel can return to this
               // entry.
               savedCursor = this.commandList[2];
               inSubMenu = true;
               short entry = this.commandList[index];
               world.openSubCommands(this.commandList, commandIds, commandBackup, entry);
               this.commandList[4] = defaultCommand;
            } else if (command != 137 && command != 136) {
               if (command == 111) {
                  openItemCommand();
               } else {
                  if (command != 126) {
                     prepareAction();
                     enqueue(command, currentTarget, 0, 0);
                     return;
                  }
                  openSkillCommand();
               }
            } else {
               openPartyCommand();
            }
         }
      } else {
         super.screen.moveSelection(this.commandList, key);
      }
   }

   /**
    * comboCount selects what handleModeKey and drawMode dispatch on: 0 is the entry list, 1 to 4
    * are prompts, and 5 is the cheat menu.
    */
   private void setMode(int value) {
      this.comboCount = value;
      switch (value) {
      case 1:
         this.setPrompt(77, 76);
         break;
      case 2:
         this.setPrompt(71, 69);
         break;
      case 3:
         this.setPrompt(73, 69);
         break;
      case 4:
         this.setPrompt(75, 69);
         break;
      case 5:
         this.buildCheatMenu();
         break;
      default:
         break;
      }
      this.refreshScreen();
   }

   /**
    * Closes the command and build menus before opening, so only one of them is up.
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
      this.refreshScreen();
   }

   private void stopPlacing() {
      dialogOpen = false;
      this.refreshScreen();
   }

   private void handleModeKey(int key, int mode) {
      Screen screen;
      // While the screen's own menu is up, it receives every key.
      if ((screen = super.screen).menuState != -1) {
         screen.handleAction(key, mode);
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
         // Confirm in modes 2 and 3 saves first. Modes 1 and 3 then enter mode 1, while mode 2
         // only closes the dialog.
         if (this.handleInput(key, mode, 4128, 256)) {
            if (comboCount != 1) {
               screen.writeSaveData();
               screen.writeGameData();
            }
            if (comboCount != 2) {
               this.enterMode(1, -1);
               return;
            }
            this.stopPlacing();
            return;
         }
         if (this.handleInput(key, mode, 0, 516)) {
            this.setMode(0);
            return;
         }
         break;
      case 4:
         if (this.handleInput(key, mode, 4128, 256)) {
            screen.writeSaveData();
            screen.writeGameData();
            this.startPhase(4);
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

   private void drawMode(Graphics graphics) {
      Screen screen;
      (screen = super.screen).drawBackdrop(graphics);
      int mode = this.comboCount;
      if (screen.menuState != -1) {
         screen.paintMenu(graphics);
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
      this.drawCommandBar(graphics);
   }

   private void fillInputMask() {
      buildOpen = false;
      if (blocked) {
         this.clearTarget();
      }
      this.clearInputFlags();
      short[] commands = this.buildCommands;
      this.commandsOpen = true;
      Screen.fillShortsAt(commands, 35, super.screen.rowHeight);
      // 113 is offered only while actions are queued.
      if (queueSize > 0) {
         Screen.appendShort(commands, 113);
      }
      if (this.world.hasPending(null, 0)) {
         Screen.appendShort(commands, 327);
      }
      // 328 or 124 is listed depending on auto play. 114 replaces 329 only when not auto playing
      // and the deck is empty.
      if (!this.isModeAutoPlay()) {
         Screen.appendShort(commands, 328);
      } else {
         Screen.appendShort(commands, 124);
      }
      if (!this.isModeAutoPlay() && this.deck.count() == 0) {
         Screen.appendShort(commands, 114);
      } else {
         Screen.appendShort(commands, 329);
      }
      Screen.appendShort(commands, 116);
      Screen.appendShort(commands, 115);
      Screen.appendShort(commands, 117);
      Screen.appendShort(commands, 118);
      Screen.appendShort(commands, 119);
      Screen.appendShort(commands, 120);
      Screen.appendShort(commands, 122);
      if (super.screen.toggleFlag) {
         Screen.appendShort(commands, 123);
      }
      this.refreshScreen();
   }

   private void clearInputMask() {
      this.commandsOpen = false;
      this.refreshScreen();
   }

   private void handleMenuKey2(int key, int flags) {
      Screen screen = super.screen;
      // Cancel also clears screen actions before closing.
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

   private void openUpgradeMenu() {
      this.clearFocus();
      this.cameraFixed = true;
      short[] queue;
      // After the header, the queue holds the deck indices that world.isUnlocked accepts.
      Screen.resetScroll(queue = this.eventQueue, 24);
      int to = this.deck.size();
      for (int i = 0; i < to; ++i) {
         if (this.world.isUnlocked(i)) {
            Screen.appendShort(queue, i);
         }
      }
      this.selectUpgrade(this.eventQueue[2]);
      this.refreshScreen();
   }

   private void closeUpgradeMenu() {
      this.cameraFixed = false;
      this.refreshScreen();
   }

   private void handleUpgradeKey(int key, int mask) {
      if (this.handleInput(key, mask, 0, 4)) {
         this.closeUpgradeMenu();
      } else if (this.handleInput(key, mask, 4128, 16)) {
         this.closeUpgradeMenu();
         this.processPointerAction();
      } else if (super.screen.moveSelectionWrap(this.eventQueue, key)) {
         this.selectUpgrade(this.eventQueue[2]);
      }
      // The primary and secondary keys are checked after the other handling, so they still act
      // when the same press closed the menu or moved the cursor.
      if (this.handleInput(key, mask, 32784, 0)) {
         this.triggerPrimary();
         return;
      }
      if (this.handleInput(key, mask, 65600, 0)) {
         this.triggerSecondary();
      }
   }

   private void selectUpgrade(int index) {
      // eventQueue entries start at index 5, and index is the cursor taken from eventQueue[2].
      this.setTarget(this.findObjectOfKind(this.eventQueue[5 + index]));
   }

   private void drawUpgradePanel(Graphics graphics) {
      Screen s = super.screen;
      int gap = Skin.metric(589, 0);
      int textY = this.barTop + (gap >> 1);
      int barY = this.barTop + this.viewHeight - (gap >> 1);
      MenuScreen2.drawBorder(graphics, this.areaX, this.barTop, this.viewWidth, this.viewHeight, 589, -1);
      s.drawText(124, 0, 1, textY, 2);
      int key = this.eventQueue[2] + 5;
      Entity2 sp;
      int gid = (sp = this.findObjectOfKind(this.eventQueue[key])).getSpriteIndex();
      Icon is = s.beginString();
      // The position shown is 1-based.
      s.appendInt(this.eventQueue[2] + 1);
      s.appendValue(29);
      s.appendValue(gid);
      s.drawTextLine(is, 1, 1, barY, 2);
      Skin.metric(557, 0);
      ((Displayable) s).getWidth();
   }

   private void drawSelectedIcon(Graphics graphics, int x, int y) {
      Screen s = super.screen;
      Skin.drawGlyph(graphics, 660, 0, x, y);
      int[] size;
      Skin.fillPair(size = this.menuBuffer, 660, 0, 0);
      Icon is = s.beginString();
      // The 1-based position is drawn at the offset that fillPair gives for glyph 660.
      s.appendInt(this.eventQueue[2] + 1);
      s.drawTextLine(is, 0, x + size[0], y + size[1], 17);
   }

   /**
    * lastState is written after the switch, so each case still sees the previous state.
    */
   private void setState(int state) {
      Region region = this.deck;
      switch (state) {
      case 0:
         this.switchPanel(5);
         break;
      case 1:
         this.selectTarget(2);
         break;
      case 2:
         // Returning to state 2 from states 3, 4, 6, 7 or 8 keeps the list without reopening the
         // dialog.
         if (this.lastState != 7 && this.lastState != 8 && this.lastState != 3 && this.lastState != 4 && this.lastState != 6) {
            this.showDialog();
         }
         break;
      case 3:
         this.setPrompt(749, 748);
         break;
      case 4:
         // Coming back from state 5 keeps the current target and panel.
         if (this.lastState != 5) {
            this.selectTarget(4);
            this.resetPanel();
         }
         break;
      case 5:
         this.setPrompt(752, region.valueOf(this.eventTimer));
         break;
      case 6:
         this.cursorX = 0;
         break;
      case 7:
         this.setPrompt(750, region.valueOf(this.eventTimer));
         break;
      case 8:
         this.setPrompt(751, region.valueOf(this.eventTimer));
         break;
      case 9:
         this.setPrompt(753, this.currentTarget.getSlot());
         break;
      case 10:
         // Prompt 772 when gold covers the region total, 773 otherwise.
         if (region.total() <= this.world.gold) {
            this.setPrompt(772, 771);
            break;
         }
         this.setPrompt(773, 771);
         break;
      case 11:
         {
            // The deal is taken off the board. Its kind becomes eventTimer, then the entity is
            // deactivated and released.
            this.eventTimer = this.currentTarget.kindId;
            this.activeDeal = this.currentTarget;
            this.activeDeal.setActive(false);
            this.activeDeal.release();
            region.countOf(this.eventTimer);
            this.selectTarget(4);
            this.resetPanel();
            break;
         }
      default:
         break;
      }
      this.lastState = state;
      this.refreshScreen();
   }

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

   private void updateState(int elapsed) {
      switch (this.lastState) {
      case 1:
      case 4:
      case 6:
      case 11:
         this.advanceIconTimer(elapsed);
         this.updateCursor2(elapsed);
         this.scrollView(elapsed);
         // Only kind 8 entities, the kind spawnNumber creates, are updated here.
         this.broadcastStateTo(elapsed, 8);
         // State 6 zeroes cursorX on entry and falls back to state 2 once cursorX passes 1500.
         if (this.lastState == 6 && this.cursorX > 1500) {
            this.setState(2);
            return;
         }
         break;
      case 2:
         this.updateCursor2(elapsed);
         break;
      default:
         break;
      }
   }

   private void drawState(Graphics graphics) {
      Screen s = super.screen;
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
         this.drawCommandBar(graphics);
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
               nameId = this.deck.valueOf(this.currentTarget.kindId);
               labelId = 710;
               amount = this.deck.iconOf(this.currentTarget.kindId);
            }
            this.setLabel(1, nameId);
            this.setLabel(2, labelId);
            Icon amountText = s.beginString();
            s.appendSigned(amount);
            s.setIconSlot(-9, amountText);
            this.setLabel(3, -9);
            this.drawWorld(graphics);
            s.drawBackdrop(graphics);
            this.paintRegion(graphics, 20);
            this.drawHud(graphics);
            break;
         }
      case 10:
         this.drawDetails(graphics);
         break;
      default:
         break;
      }
      this.drawHud(graphics);
   }

   private void handleIdleKey(int key, int mode) {
      if (this.handleInput(key, mode, 0, 4)) {
         this.switchPanel(5);
      }
      this.updateInputFlags(key);
      if (this.handleInput(key, mode, 4128, 16)) {
         this.processPointerAction();
      }
   }

   private void handleSelectKey(int key, int mode) {
      if (this.handleInput(key, mode, 0, 4)) {
         this.switchPanel(5);
         return;
      }
      if (this.handleInput(key, mode, 4128, 16)) {
         int row = super.selected;
         int id = this.deck.slotIdAt(row);
         this.eventTimer = id;
         // Checks run in order: unavailable slots go to state 8 and unaffordable ones to 7.
         // Affordable ones go to 4 when countOf is positive, else to 3.
         if (!this.deck.isAvailable(id)) {
            this.setState(8);
         } else {
            int cost = this.deck.costOf(this.eventTimer);
            if (this.world.gold >= cost) {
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

   private void drawSelectionPanel(Graphics graphics) {
      Screen s = super.screen;
      Region r;
      int slot = (r = this.deck).slotIdAt(super.selected);
      if (!r.isAvailable(slot)) {
         this.setLabel(1, 711);
      } else {
         Icon costText = s.beginString();
         s.appendSigned(r.costOf(slot));
         s.setIconSlot(-9, costText);
         this.setLabel(1, -9);
      }
      this.paintRegion(graphics, 23);
      this.drawHud(graphics);
   }

   // Draws the selected slot's icon in the right part of the box and narrows the box for the text.
   public final void drawCenteredIcon(Graphics graphics, int[] box) {
      // Example: box width 200 gives statusW 120 and an icon area starting at box[0] + 80. box[2]
      // is then narrowed to 200 - 120 - 3 = 77.
      int totalW = box[2];
      int statusW = totalW * 3 / 5;
      if (graphics != null) {
         int sx = box[0] + totalW - statusW;
         int sy = box[1];
         int h = box[3];
         this.fillBox(graphics, sx, sy, statusW, h);
         Region r;
         int slot = (r = this.deck).slotIdAt(super.selected);
         int t = r.typeOf(slot);
         int child = r.childOf(slot, 0);
         // Type 195 is resolved through the first child: slot value 1, and if that is 195 too,
         // slot value 2.
         if (t == 195 && child != 0 && (t = r.slotValue(child, 1)) == 195) {
            t = r.slotValue(child, 2);
         }
         int iconW = Skin.glyphWidth(t, 0);
         int iconH = Skin.glyphHeight(t, 0);
         Skin.drawGlyph(graphics, t, 0, sx + (statusW >> 1) - iconW - (Skin.glyphOffsetX(t, 0) >> 1), sy + (h >> 1) - iconH - (Skin.metric(t, 0) >> 1));
      }
      // Narrowed even when graphics is null, so a call without graphics only sizes the text area.
      box[2] = totalW - statusW - 3;
   }

   private void showDialog() {
      this.showDialogEntry(this.deck.getPending(), 30, 0);
   }

   public final void drawScrollThumb(Graphics graphics, int x, int y, int width, int height) {
      Screen s = super.screen;
      Region r = this.deck;
      int textX = x + 3;
      int rowY = y;
      int i = super.scrollTop;
      int sel = super.selected;
      int row = 0;
      // Rows are 30 pixels high and stop at the box bottom or at itemCount. Each drawn row sets
      // row slot 8 plus its row number.
      while (rowY < y + height && i < super.itemCount) {
         Screen.setRowSlot(8 + row, x, rowY, width, 30);
         ++row;
         int nameId = r.valueOf(r.slotIdAt(i));
         int fg = 1;
         if (i == sel) {
            this.paintListRow(graphics, x, rowY, width, 30, y + height, 82, i);
            // The selected row is drawn highlighted, with text colour 0 instead of 1.
            fg = 0;
         }
         s.drawText(nameId, fg, textX, rowY + 15, 6);
         rowY += 30;
         ++i;
         MenuScreen2.drawSeparator(graphics, x, rowY, width);
      }
   }

}
