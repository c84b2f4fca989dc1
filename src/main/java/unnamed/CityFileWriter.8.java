package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class CityFileWriter {
   public static PolyData canvas;
   public static boolean active;
   public static byte[][] tileData;
   public static short[][] tileOffsets;
   public static byte[] byteBuffer;
   public static byte[] buffer;
   public static byte currentLayer;
   public static short[] dirOffsets;
   public static short[] dataLengths;
   public static short[] cellMasks;
   public static byte[] buffer2;
   public static byte currentLang;
   private static byte[] bitBuffer;
   public static int frameCounter;
   public static boolean autoSave;
   public static simcitydeluxe game;
   public static Thread[] workerThreads;
   private static boolean[] busy;
   public static GameCanvas cfHolder;
   public static simcitydeluxe mainGame;
   public static GameMidlet gameState;

   public static void drawRegionTile(Wrapper source, int x, int y, int srcX, int srcY, int width, int height, int transform, PolyData target) {
      // Runs before the draw so the target is updated for the same rectangle.
      drawAt(x, y, width, height, target);
      Image image = ((Image2)source).image;
      // Bits 16 to 18 of transform select the Sprite transform. Anchor 20 is TOP | LEFT, so x and
      // y are the top-left corner.
      target.graphics.drawRegion(image, srcX, srcY, width, height, (transform & 458752) >>> 16, x, y, 20);
   }

   public static void updateSprite(boolean enabled, Notifier notifier) {
      if(notifier.state != 3) {
         for(int index = 0; index < 2; ++index) {
            ActionProcessor.setEnabled(enabled, notifier.parts[index]);
         }

         ActionProcessor.setNodeEnabled(enabled, notifier.extra);
      } else {
         Block block = (Frame)ActionProcessor.nodeAt(0, notifier.data.target);
         if(enabled) {
            block.attach((Panel)gameState.currentScreen);
         } else {
            block.attach((Entity)null);
         }
      }
   }

   public static final boolean tryPlace(int x, int y, boolean refresh, boolean flag, Buffer buffer) {
      Rect rect = findPlaceable(x, y, buffer);
      boolean placeable = rect != null && !isBlockedCell(x, y, rect);

      if(placeable) {
         if(!isBlockedCell(x, y, rect)) {
            rect.set(x, y, flag);
            if(refresh) {
               updatePlaceable(x, y, true, rect);
            }
         }

         if(refresh) {
            ActionProcessor.updateIcon((byte)rect.kind * 3 + rect.count, x, y, buffer.target);
         }
      }

      return placeable;
   }

   public static final void loadSlots(Plan plan) {
      plan.slotsA[0] = (TileBounds)ActionProcessor.nodeAt(0, plan.owner.target);
      plan.slotsA[1] = (TileBounds)ActionProcessor.nodeAt(1, plan.owner.target);
      plan.slotsB[0] = (TileBounds)ActionProcessor.nodeAt(2, plan.owner.target);
      plan.slotsB[1] = (TileBounds)ActionProcessor.nodeAt(3, plan.owner.target);
   }

   /**
    * The sprite is disabled and cleared while session.data still holds its reference; releaseRef
    * comes only after that.
    */
   public static void releaseScreen(GameScreen screen) {
      if(screen.session != null) {
         Notifier session;
         if((session = screen.session).data != null) {
            if(ActionProcessor.hasLoadedData(session.data) && session.extra != null) {
               updateSprite(false, session);
               clearSprite(null, session);
            }

            ActionProcessor.releaseRef(session.data);
            session.data = null;
         }

         session.extra = null;
      }

      if(screen.progressBar != null) {
         screen.progressBar.attach((Entity)null);
         ActionProcessor.releaseResources(screen.progressBar);
         screen.progressBar = null;
         screen.icon = null;
      }

      if(isMenuKind(screen)) {
         ActionProcessor.releaseResources(screen.menuHolder);
      }

      ActionProcessor.clearAttachment(screen);
      // Resets busy and pendingState before disposal.
      screen.busy = false;
      screen.pendingState = -1;
      ActionProcessor.disposeScreen(screen);
   }

   /**
    * Kind -27 copies the menu text, then builds the same screen as kind -32. Unlisted kinds return
    * null.
    */
   private static GameScreen createEntity(int kind, CityState state) {
      GameScreen screen = null;
      if(kind == -30) {
         screen = new Banner(19, 11);
      } else if(kind != -35 && kind != -36) {
         if(kind == -32) {
            screen = new MenuScreen();
         } else if(kind == -27) {
            Font text = ((Panel)gameState.currentScreen).owner.label.text;
            ActionProcessor.copyToBuffer(ActionProcessor.readState("mnu"), text);
            screen = createEntity(-32, state);
         }
      } else {
         int offset = -37;
         if(kind == -36) {
            offset = -38;
         }

         screen = new GameScreen(23, offset, -73, 20);
      }

      return screen;
   }

   /**
    * Builds the standard reflected CRC-32 table on every call (3988292384 is the polynomial
    * 0xEDB88320), so each call pays for 256 x 8 table steps before hashing.
    */
   public static long crc32(byte[] data, int length) {
      long[] table = new long[256];

      for(int index = 0; index < '\u0100'; ++index) {
         long value = (long)index;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1L) != 0L) {
               value = 3988292384L ^ value >> 1;
            } else {
               value >>= 1;
            }
         }

         table[index] = value;
      }

      // The register starts at all ones and the result is inverted at the end, as standard CRC-32
      // does; dropping either changes every checksum.
      long crc = 4294967295L;

      // the first four bytes are skipped
      for(int index = 4; index < length + 4; ++index) {
         // data must hold at least length + 4 bytes. A negative byte sign-extends into the high
         // bits of the XOR, but the & 255 keeps only the low eight bits, so the index stays in
         // 0..255.
         int tableIndex = (int)(crc ^ (long)data[index]) & 255;
         crc = table[tableIndex] ^ crc >> 8;
      }

      long result = crc ^ 4294967295L;
      return result;
   }

   /**
    * Reads one to three bytes. Bit 0 of the first two bytes means another byte follows. Example:
    * bytes 0x05 then 0x04 give 2 from the first byte and 256 from the second, so the result is
    * 258.
    */
   public static short readVarShort(Cell cell) {
      byte first = readByte(cell.input);
      // Arithmetic shift, so a first byte with its top bit set yields a negative start value; the
      // masks below keep only its low 7 or 14 bits once more bytes follow.
      int value = first >> 1;
      if((first & 1) != 0) {
         byte second = readByte(cell.input);
         value = second << 6 & -128 | value & 127;
         if((second & 1) != 0) {
            byte third = readByte(cell.input);
            value = third << 13 & -16384 | value & 16383;
         }
      }

      // Bits above 15 from the third byte are dropped by the cast.
      return (short)value;
   }

   public static void refreshSession() {
      Move move;
      if((move = ((Panel)gameState.currentScreen).owner.cursor.move).kind == 2 && !isMovePending(move)) {
         ActionProcessor.setEnabled(true, ((Panel)gameState.currentScreen).owner.controller.session.data);
      }

   }

   public static void enterScreen(GameScreen screen) {
      GameMidlet controller = ((Panel)gameState.currentScreen).owner.controller;
      updateSprite(true, screen.controller);
      closeController(screen);
      screen.rightPane.cursor.setVisible(false);
      controller.cursor.changed = true;
      controller.tracker.timer.delay = 0;
   }

   /**
    * Chunks of mode.chunkSize each. Any index at or past the last full chunk gets the remainder:
    * totalSize 1000 with chunkSize 300 gives sizes 300, 300, 300, then 100. A chunkSize of 0 or
    * less leaves currentSize unchanged.
    */
   public static void openChunk(int index, Mode mode) {
      int chunkSize;
      if((chunkSize = mode.chunkSize) > 0) {
         int fullChunks = mode.totalSize / chunkSize;
         int size = 0;
         if(index < fullChunks) {
            size = chunkSize;
         } else {
            size = mode.totalSize - fullChunks * chunkSize;
         }

         mode.currentSize = size;
      }

      mode.position = 0;
      String path = ActionProcessor.decodeString(mode.pathBuilder.resolve(new Font(index)));

      // any system class serves to reach the application's resources
      InputStream stream = System.out.getClass().getResourceAsStream(path);
      // A missing resource is reported through status 1 with a null stream instead of an
      // exception.
      if (stream == null) {
            mode.stream = null;
            mode.status = 1;
      } else {
            mode.stream = stream;
            mode.status = 0;
      }
   }

   public static void updateScrollArrows(Panel panel) {
      if(panel.firstOption != null && panel.phase > 0) {
         short[] offsets = new short[2];
         short[] result;
         measureOffset(result = offsets, getPhaseOffset(panel), false, panel.ownerItem);
         panel.secondOption.setActive(result[1] < 0);
         measureOffset(offsets, getForwardOffset(panel), true, panel.ownerItem);
         panel.firstOption.setActive(offsets[1] > 0);
      }

   }

   /**
    * Toggles between heights 46 and 158; y = 265 - height keeps the block's bottom edge at 265 in
    * both states.
    */
   public static final void layoutToggle(ToggleView view) {
      int height = 46;
      if(!view.expanded) {
         height = 158;
      }

      ActionProcessor.setNodeEnabled(!view.expanded, view.header.node);
      Block block = view.block;
      ActionProcessor.setSize(block.width, (short)height, block);
      layoutEntry(block.x, (short)(265 - height), block);
   }

   /**
    * Needs a selection on both axes; with either coordinate at -1 it returns false without calling
    * lookup.
    */
   public static final boolean isEventReady(Task task) {
      if(task.selectionX != -1 && task.selectionY != -1) {
         byte index = ActionProcessor.getAdjustedIndex(task);
         int turns = getTurnCount(task);
         boolean waiting = task.state == 6;
         boolean blocked = task.lookup(index, turns) == 1;
         return waiting && !blocked && (index == 5 || index == 3 || index == 6 || checkAutoSave() && index == 0 && turns == 1 || index == 2 && turns != 0);
      } else {
         return false;
      }
   }

   /**
    * font[0] is the header length, font[1] the values per row and font[2] the cell size. Glyph
    * data starts at font[0] + 8.
    */
   public static void readGlyphRow(int glyph, int[] out, int offset, short[] font) {
      short header = font[0];
      short cellSize = font[2];
      short rowLength = font[1];
      int dataStart = header + 8;
      int position = ActionProcessor.lookupGlyph(glyph, font) * cellSize * rowLength;
      // With two-byte cells the position becomes a short index. With one-byte cells it stays a
      // byte offset, and the loop adds dataStart itself.
      if(cellSize > 1) {
         position = (position >> 1) + dataStart;
      }

      for(int index = 0; index < rowLength; ++index) {
         short value;
         if(cellSize == 2) {
            value = font[position];
         } else {
            // two bytes are packed into each short, high byte first
            short packed = font[dataStart + (position >> 1)];
            // An even position shifts by 8 to take the high byte, an odd one by 0. The byte cast
            // then sign-extends the value.
            packed = (short)(packed >> ((~position & 1) << 3));
            value = (byte)packed;
         }

         ++position;
         out[index + offset] = value;
      }

   }

   public static final void resetFirstSlot(Plan plan) {
      ActionProcessor.resetSlot(plan.viewsA[0], gameState.currentScreen.target);
      plan.viewsA[0].active = false;
      if(plan.secondary != null) {
         ActionProcessor.resetSlot(plan.viewsB[0], gameState.currentScreen.target);
         plan.viewsB[0].active = false;
      }

   }

   public static void resetExtent(Extent extent) {
      extent.bottom = 0;
      extent.right = 0;
      extent.width = 0;
      extent.height = 0;
      extent.count = 0;
   }

   /**
    * Marks the size by size square whose bottom-right cell is (right, bottom), inclusive. Cells
    * are indexed column + row * 168, so columns must stay below 168.
    */
   public static final void markArea(int right, int bottom, int size, boolean flag, DungeonGenerator generator) {
      int left = right - size + 1;

      for(int row = bottom - size + 1; row <= bottom; ++row) {
         for(int column = left; column <= right; ++column) {
            ActionProcessor.addDirtyRegion(column + row * 168, flag, generator.tileFlags);
         }
      }

      generator.lit = true;
   }

   /**
    * With a nonzero offsetMode, each of the four values has the value four places later added to
    * it.
    */
   public static final short[] getBounds(TileBounds bounds) {
      int[] values = bounds.values;
      return bounds.offsetMode != 0?makeShortArray((short)(values[0] + values[4]), (short)(values[1] + values[5]), (short)(values[2] + values[6]), (short)(values[3] + values[7])):makeShortArray((short)values[0], (short)values[1], (short)values[2], (short)values[3]);
   }

   /**
    * Types 9, 12 and any unlisted type share position (5, 87).
    */
   public static final void layoutItem(Bitmap2 item) {
      short x;
      switch(item.type) {
      case 4:
         x = 0;
         break;
      case 5:
      case 8:
         x = 4;
         break;
      case 6:
         x = 0;
         break;
      case 7:
         x = 13;
         break;
      case 9:
      case 12:
      default:
         x = 5;
         break;
      case 10:
      case 11:
      case 13:
      case 14:
         x = 13;
      }

      short y;
      switch(item.type) {
      case 4:
      case 6:
      case 7:
         y = 0;
         break;
      case 5:
      case 8:
         y = 4;
         break;
      case 9:
      case 12:
      default:
         y = 87;
         break;
      case 10:
      case 11:
      case 13:
      case 14:
         y = 245;
      }

      layoutEntry((short)x, (short)y, item);
      layoutEntry((short)7, (short)6, item.label);
   }

   /**
    * A missing property, or an exception from the lookup, yields the text "NULL" instead of null.
    */
   public static Font readAppProperty(Font key) {
      PropertyHolder holder = new ResourceResolver();
      String name = ActionProcessor.decodeString(key);
      Font value = holder.font;
      String property = null;

      try {
         property = ((MIDlet)mainGame).getAppProperty(name);
      } catch (Exception e) {
         ;
      }

      if(property == null) {
         property = "NULL";
      }

      ActionProcessor.copyToBuffer(ActionProcessor.readState(property), value);
      return holder.font;
   }

   public static final void updateEdgeTile(int x, int y, boolean flag, DungeonGenerator generator) {
      // Row 28 and column 56 always get tile 13568.
      boolean atEdge = y == 28 || x == 56;
      int tile;
      if(!atEdge && !isPassableCell(x, y + 1) && !ActionProcessor.isInPanelRange(x + 1, y)) {
         tile = 29952;
      } else {
         tile = 13568;
      }

      setTile((short)tile, x, y, generator);
   }

   /**
    * Returns 55 when no value below 55 passes isCandidate.
    */
   private static byte findMinCandidate(byte key, byte listIndex, RandomState state) {
      Bytes list = state.lists[listIndex + 0];
      byte best = 55;

      for(int index = 0; index < ActionProcessor.lengthOf(list); ++index) {
         byte value;
         if((value = (byte)list.values[index]) < best && isCandidate(value, key, state)) {
            best = value;
         }
      }

      return best;
   }

   public static boolean isMenuKind(GameScreen screen) {
      int kind = screen.kind;
      return kind == 14 || kind == 15 || kind == 38 || kind == 16 || kind == 17 || kind == 7 || kind == 8 || kind == 23 || kind == 19 || kind == 24 || kind == 25 || kind == 26 || kind == 27 || kind == 28 || kind == 29 || kind == 30 || kind == 31 || kind == 32 || kind == 33 || kind == 34 || kind == 35 || kind == 36 || kind == 37;
   }

   public static final void resetSecondSlot(Plan plan) {
      ActionProcessor.resetSlot(plan.viewsA[1], gameState.currentScreen.target);
      plan.viewsA[1].active = false;
      if(plan.secondary != null) {
         ActionProcessor.resetSlot(plan.viewsB[1], gameState.currentScreen.target);
         plan.viewsB[1].active = false;
      }

   }

   /**
    * With an indirect search and a target other than 8, a positive factor multiplies the result by
    * 3 * factor squared. Example: factor 2 multiplies it by 12.
    */
   public static final int findPathWeighted(byte key, int offset, boolean direct, RandomState state) {
      int target = offset + 6;
      int result = findPath(key, target, direct, state);
      int factor;
      if(!direct && target != 8 && (factor = findPath(key, 17, false, state)) > 0) {
         result *= factor * 3 * factor;
      }

      return result;
   }

   public static final void setDirty(boolean dirty, Move move) {
      move.dirty = dirty;
      Move current;
      if(isDoneMove(current = ((Panel)gameState.currentScreen).owner.controller.activeMove) && dirty) {
         current.state.flags |= 2;
      }

   }

   public static final boolean isSequenceActive(SeqState seq) {
      return seq.kind != 8 || getSeqKind(seq) != 8;
   }

   /**
    * Only the previous link and tail are set here. A later entry with the same slot index replaces
    * the earlier one in queue.slots.
    */
   private static void append(QueueEntry entry, Queue queue) {
      if(queue.head == null) {
         entry.previous = null;
         queue.head = entry;
         queue.tail = entry;
      } else {
         entry.previous = queue.tail;
         queue.tail = entry;
      }

      queue.slots[slotIndex(entry.keyA, entry.keyB, queue.table)] = entry;
      ++queue.size;
   }

   /**
    * Equals floor((2 * second + first) / 16). Example: first 16, second 8 gives 131072 >> 16 = 2.
    * The 1024 multiply overflows once 8 * second + 4 * first exceeds about two million.
    */
   public static int computeRatio(int first, int second) {
      return 1024 * ((second << 3) + (first << 2)) >> 16;
   }

   /**
    * Writing deletes the store first, so it holds exactly one record afterwards. A length of -1
    * means the whole array.
    */
   public static byte[] accessRecord(Font name, byte[] data, int length, boolean write) {
      String storeName = ActionProcessor.decodeString(name);
      RecordStore store = null;
      if(write) {
         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Exception e) {
            ;
         }
      }

      try {
         store = RecordStore.openRecordStore(storeName, write);
         if(write) {
            if(length == -1) {
               length = data.length;
            }

            store.addRecord(data, 0, length);
         } else {
            // Reads the record with the highest id, which is the one most recently added.
            data = store.getRecord(store.getNextRecordID() - 1);
         }
      } catch (Exception e) {
         // A failed write returns null. A failed read returns the data array that was passed in,
         // so callers cannot tell a failed read from a successful one by null alone.
         if(write) {
            data = null;
         }
      }

      // Closing runs whether or not the access failed; a close error is ignored.
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      return data;
   }

   public static final void refreshInfoPanel(Rule rule) {
      Object unused = null;
      MenuBoard board = ((LayeredView)rule).layers;
      ActionProcessor.setBounds((short)0, (short)0, ((Block)board.parent).width, ((Block)board.parent).height, board);
      Route route = currentRoute();
      Counter counter = route.counter;
      int index = counter.count % 12;
      board.sink.set(board.tiles[index]);
      ActionProcessor.layoutRow(counter.value, board);
      Range range = route.range;
      int span = range.end - range.start;
      board.source.set(formatAmount(span, true));
      layoutCards(currentRoute().counter.cards, board);
      rule.header.flags = ActionProcessor.getFlagTable();
      rule.header.entity = rule.entity;
      ResCommand command = rule.command;
      Entity entity = rule.entity;
      command.first.entity = entity;
      command.second.entity = entity;
      rule.footer.entity = rule.entity;
      ActionProcessor.resetSlot(rule, gameState.currentScreen.target);
   }

   public static Entity getEntity(Link link) {
      return link.kind != 4?((Rule)link.header.owner).entity:link.header.entity;
   }

   private static void layoutNeighbor(Panel panel) {
      short x = panel.width;
      short y = panel.gap;
      if(panel.reversed) {
         x = ((Block)panel).x;
         if(panel.subMode != 0 && panel.subMode == 1) {
            y = ((Block)panel).y;
         }
      }

      layoutEntry((short)x, (short)y, panel.neighbor);
   }

   /**
    * Insertion sort over the linked list. A node moves in front of every predecessor that compares
    * greater or equal, so equal values do not keep their original order.
    */
   public static final void sortList(Comparer comparer, SortedList list) {
      if(list.size > 1) {
         Node node = list.sentinel.next;

         while(node != null) {
            Node following = node.next;
            Node previous = node.previous;

            while(previous != null && comparer.compare(previous.value, node.value) >= 0) {
               unlink(node, list);
               ActionProcessor.linkNode(previous, node, list);
               previous = node.previous;
            }

            node = following;
         }

      }
   }

   /**
    * Moves the three items to y 245 before disabling them. The signal is sent before the selection
    * is cleared to -1.
    */
   public static final void resetSelection(boolean notify, Widget widget) {
      Layout layout = widget.layout;

      for(int index = 0; index < 3; ++index) {
         Bitmap2 item;
         layoutEntry(((Block)(item = layout.items[index])).x, (short)245, item);
         ActionProcessor.setNodeEnabled(false, item);
      }

      widget.state = 0;
      if(notify) {
         ActionProcessor.sendSignal((byte)8, widget.view);
      }

      widget.selectionX = -1;
      widget.selectionY = -1;
      widget.view.reset();
   }

   /**
    * imageData must be at least 41 + chunk.length bytes long. A null chunk decodes imageData
    * unchanged.
    */
   public static final void decodeImage(byte[] imageData, byte[] chunk, Image2 target) {
      if(chunk != null) {
         // patches the chunk header at offset 33 before the chunk data is copied in
         int length = chunk.length - 4;
         imageData[33] = 0;
         imageData[34] = 0;
         // The big-endian length written here is chunk.length - 4. Only the low 16 bits fit, and
         // bytes 33 and 34 are zeroed.
         imageData[35] = (byte)(length >>> 8);
         imageData[36] = (byte)length;
         ActionProcessor.writeUtf16("\u504c\u5445", imageData, 37);
         System.arraycopy(chunk, 0, imageData, 41, chunk.length);
      }

      // Throws if the bytes do not form a decodable image; width and height are read from the
      // decoded result.
      Image image = Image.createImage(imageData, 0, imageData.length);
      target.width = (short)image.getWidth();
      target.height = (short)image.getHeight();
      target.image = image;
   }

   public static void closeController(GameScreen screen) {
      Controller controller = screen.controller;
      if(controller.view.overlay.visible) {
         ActionProcessor.setNodeEnabled(false, controller.view.overlay);
         closeChild(controller.child);
      }

   }

   public static boolean tryAdvance(GameScreen screen) {
      GameMidlet controller = ((Panel)gameState.currentScreen).owner.controller;
      boolean advanced = false;
      Cursor2 cursor;
      if(ActionProcessor.canProceed(cursor = ActionProcessor.getActiveScreen()) || isKindOne(cursor)) {
         initChild(screen);
         ActionProcessor.releaseLock(screen);
         ActionProcessor.clearSlots((Block)screen.canvas);
         advanced = true;
         controller.session.counter.value = 0;
      }

      ActionProcessor.clearBuffer(screen.navigator);
      return advanced;
   }

   /**
    * Clears every entry, the first 10 lists and the resource reference before detaching the state
    * from the midlet.
    */
   public static void releaseRandomState(GameMidlet midlet) {
      if(midlet.randomState != null) {
         RandomState state = midlet.randomState;

         int index;
         for(index = 0; index < state.entries.length; ++index) {
            state.entries[index] = null;
         }

         if(state.resource != null) {
            ActionProcessor.releaseRef(state.resource);
            state.resource = null;
         }

         for(index = 0; index < 10; ++index) {
            state.lists[index] = null;
         }

         state.current = null;
         midlet.randomState = null;
      }

   }

   /**
    * The nested loops run exactly once, so only the cell at (x, y) is checked.
    */
   public static Span findActiveSpan(int x, int y) {
      Config config = createDefaultBuffers();

      for(int row = 0; row <= 0; ++row) {
         for(int column = 0; column <= 0; ++column) {
            Span span;
            if(ActionProcessor.isInRect(x, y, 1, 1) && (span = findCell(x, y, config)) != null && span.isReady() && !span.isBusy()) {
               return span;
            }
         }
      }

      return null;
   }

   public static void disposeControl(ScreenControl control) {
      Pool pool;
      if((pool = getPool()).dirty) {
         ActionProcessor.clearSlots(pool);
         pool.dirty = true;
      }

      ((Block)control).disposed = true;
      if(control.popup != null) {
         control.popup.attach((Entity)null);
         control.popup = null;
      }

      control.attach((Entity)null);
      if(control.resource != null) {
         ActionProcessor.releaseRef(control.resource);
         control.resource = null;
      }

   }

   public static final boolean isSpecialMove(byte side, int action, int step, Move move) {
      boolean result = false;
      byte kind = (byte)move.state.kind;
      if(side == 0) {
         if(kind == 0 && (byte)action == 4 && step == 4) {
            result = true;
         }
      } else if((byte)action == 2 && step == 0) {
         result = true;
      }

      return result;
   }

   public static boolean isOptionAvailable(int option, GameScreen screen) {
      return option == 34?screen.accepts(ActionProcessor.getSlotBlock(screen.host.host, screen.host).value):ActionProcessor.isFlagSet(option);
   }

   public static boolean hasPendingWork(Step step) {
      return step.result == null && (step.next != null || step.pending != null);
   }

   /**
    * Binary search; table.rows must be sorted ascending by column 0 as signed ints for the first
    * table.size rows. Returns -1 when the key is absent.
    */
   public static int indexOf(short high, short low, Table table) {
      // low is taken unsigned and high fills the upper half. Example: high 1, low 2 gives key
      // 65538.
      int key = low & '\uffff' | high << 16 & -65536;
      int lower = 0;
      int upper = table.size - 1;

      while(lower <= upper) {
         int middle = lower + upper >> 1;
         int value = table.rows[middle][0];
         if(key == value) {
            return middle;
         }

         if(key < value) {
            upper = middle - 1;
            continue;
         }

         lower = middle + 1;
      }

      return -1;
   }

   /**
    * The -127 event fires only when the checked state changes. The -124 event fires on every call
    * with checked and notify set, even if nothing changed. Nothing fires while the element is
    * disabled.
    */
   public static final void setToggleState(boolean checked, boolean notify, boolean value, Element element) {
      if(element.enabled) {
         if(checked != element.checked) {
            element.checked = checked;
            fireEvent(element, -127, checked?1:0, element);
         }

         if(checked && notify) {
            fireEvent(element, -124, value?1:0, element);
         }
      }

   }
}
