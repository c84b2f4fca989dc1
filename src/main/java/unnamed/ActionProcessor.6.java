package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

/**
 * Static helpers that act on game, media and layout objects passed in, or reached through
 * GameCore.gameState.activeScreen, which is cast to GameMenu.
 */
public final class ActionProcessor
{
	public Model model;
	public Sheet sheet;

	public static int sumByType(byte queueIndex, byte buffType, ItemBuffer buffer)
	{
		final Queue queue;
		// Any queueIndex other than 0 or 1 uses queue 2.
		if(queueIndex == 0) queue = buffer.queues[0];
		else if(queueIndex == 1) queue = buffer.queues[1];
		else queue = buffer.queues[2];

		final QueueCursor cursor = new QueueCursor(queue);
		int sum = 0;
		while(GameCore.hasMore(cursor.node))
		{
			final Rect item = (Rect) GameCore.loadResource(cursor.node);
			if(item.kind == buffType) sum += item.amount;
		}
		return sum;
	}

	public static void refresh(Refresher refresher)
	{
		getSessionState().progress.marker.flag = 1;
		final Route route = GameCore.getActiveRoute();
		if(route.header != null) removeAt(refresher, route.header.index);
		GameCore.getActiveRoute().entry.phase = 4;
	}

	public static void setPosition(int x, int y, Cursor cursor)
	{
		cursor.x = x;
		cursor.y = y;
		if(cursor.owner != null) updateBounds((Block) cursor.owner.target);
	}

	public static void stop(GameScreen screen)
	{
		final SessionState state = ((GameMenu) GameCore.gameState.activeScreen).script.state;
		GameCore.setActive(true, screen.controller);
		GameCore.clearEntityView(screen);
		screen.leftPane.animator.setRunning(false);
		state.player.paused = true;
		state.selection.cursor.index = 0;
	}

	public static void closeStream(Mode stream)
	{
		final short mode = stream.mode;
		// Mode 2 does nothing here. Mode 3 goes to finishStream and keeps its buffer and target.
		// Every other mode drops both references.
		if(mode != 2)
		{
			if(mode != 3)
			{
				if(stream.dirty != 0)
				{
					// The int kept in the last 4 bytes of the buffer is read first, then written
					// again from offset 0. This happens only when the stream is dirty.
					final int stringIndex = (int) GameCore.readValue(stream.buffer, stream.size - 4);
					stream.offset = 0;
					GameCore.writeInt(stringIndex, stream);
					GameCore.writeBytes(stream.target, stream.buffer, stream.size, true);
				}
				stream.buffer = null;
				stream.target = null;
			}
			else finishStream(stream);
		}
	}

	public static Rect createItem(byte itemType, byte activationType, int reqSlot, int reqValue, int reqColor, int rankBonus, ItemBuffer buffer)
	{
		final Rect item;
		switch(itemType)
		{
			case 0:
			item = new PrimaryRect(activationType, reqSlot, reqValue, reqColor, rankBonus);
			break;

			case 1:
			item = new SecondaryRect(activationType, reqSlot, reqValue, reqColor, rankBonus);
			break;

			case 2:
			item = new TertiaryRect(activationType, reqSlot, reqValue, reqColor, rankBonus);
			break;

			default:
			item = null;
			break;
		}
		// An unknown itemType leaves item null, so this line throws NullPointerException. A serial
		// is used up only when an item is actually built.
		item.serial = buffer.nextSerial++;
		return item;
	}

	public static int computeDamage(Status status)
	{
		final int level = GameCore.scoreLevel((byte) 0, GameCore.getLevelData().levels);
		int penalty = 0;
		// The else belongs to the inner if. The penalty can only become 5 when the state is
		// scripted and the record header type is 1.
		if(GameCore.isScripted(((GameMenu) GameCore.gameState.activeScreen).script.state))
			if(getRecord().header.type == 1) penalty = 5;
			else penalty = 0;
		// Example: level 40, rate 500, no penalty gives 15 * 40 * 500 / 10000 = 30. With a penalty
		// of 5 the factor becomes 10 and the result is 20. Integer division truncates toward zero.
		return ((15 - penalty) * level * status.rate) / 10000;
	}

	public static void initEffect(int layer, int columns, int verticalGap, int cellSize, ScreenControl control)
	{
		GameCore.bindControl(950301, control);
		control.columns = columns;
		control.rows = -1;
		control.count = cellSize;
		control.layer = createPanel(layer, (short) 11, 0, getLayout());
		control.panel = createPanel( verticalGap, (short) 11, 0, getLayout());
	}

	private static int readCell(Sheet sheet, byte encodedValue, boolean skipExtra, boolean align, Table lookup)
	{
		final short[] table = sheet.values;
		int originX;
		final int boundsIndex = lookupByte(GameCore.codeOf(encodedValue), lookup);
		if(boundsIndex == 255) originX = 0;
		else
		{
			// Each entry takes 8 shorts. Slot 2 or slot 6 gives the base, and slot 4 is an
			// optional addition. A lookup result of 255 means there is no entry.
			final int offset = boundsIndex << 3;
			if(align)
			{
				originX = table[offset + 2];
			}
			else
			{
				originX = table[offset + 6];
			}
			if(!skipExtra)
			{
				originX += table[offset + 4];
			}
		}
		return originX;
	}

	public static void updateSprite(Region region, boolean apply, boolean fill, Battle battle)
	{
		if(apply && fill)
		{
			final DungeonGenerator generator = battle.world.generator;
			GameCore.fillRegion(((Span) region).x, ((Span) region).y, region.size(), true, generator);
		}
		applyDamage(region, apply, battle.world);
		final Cursor2 cursor = battle.world.generator.cursor;
		if(!GameCore.isLocked(cursor))
		{
			cursor.state = 1;
			GameCore.resetTarget(cursor);
		}
	}

	public static Region spawnSprite(int x, int y, byte size, boolean flag, Rect item)
	{
		final Region region = GameCore.makeRegion(size, x, y, item.session);
		GameCore.resetCounter(item.session.selection.cursor);
		markRange(region, item.area);
		for(int i = 0; i <= 1; i++)
			item.offsets[i] -= region.origin[(byte) i];
		return region;
	}

	public static void resetGame(GameScreen screen)
	{
		screen.focus = null;
		screen.mode = 13;
		final CityState city = ((GameMenu) GameCore.gameState.activeScreen).script.city;
		syncPage(city);
		syncQueue(city);
		city.page.current = null;
		if(screen.contextRef != null)
		{
			handleAction(screen.contextRef);
			screen.contextRef = null;
		}
		releaseResources(screen);
	}

	public static void setPlayerLoop(boolean loop, Link clip)
	{
		while(clip.state == 3) clip = clip.next;
		GameCore.acquireLock();
		clip.looping = loop;
		// Any exception from setLoopCount is swallowed. The lock is still released because nothing
		// escapes the try.
		if(clip.current != null && clip.current.player != null) try
		{
			// In MMAPI, -1 means loop indefinitely and 1 means play once.
			clip.current.player.setLoopCount(loop ? -1 : 1);
		}
		catch(Exception e)
		{
		}
		releaseLock();
	}

	public static void markTile(int face, int gx, int gy, DungeonGenerator generator)
	{
		final int raw = GameCore.getCellCode(gx, gy, generator);
		if((raw & 0xff00) != 0x2A00 || (raw & 0xff) != face) return;
		GameCore.setCellFlag(gx, gy, false, generator);
		GameCore.setCellState(gx, gy, 1, !isReadyAt(gx, gy, ((GameMenu) GameCore.gameState.activeScreen).script.state.map.layer), generator);
		generator.dirty = true;
	}

	public static void fillBuffer(Move target)
	{
		final Move move = ((GameMenu) GameCore.gameState.activeScreen).script.moves.current;
		int i = 0;
		int offset;
		int pinnedIndex;
		while(i < 10)
		{
			offset = i + 17;
			if(isSpecialState(move)) offset += 13;
			pinnedIndex = GameCore.getValueFor(offset, move);
			// The value -127 is stored as 0. Offsets run 17..26, or 30..39 when the move is in its
			// special state.
			if(pinnedIndex == -127) pinnedIndex = 0;
			target.values[i] = pinnedIndex;
			i++;
		}
	}

	public static void syncScore(ScoreLabel label)
	{
		final Status status = ((GameMenu) GameCore.gameState.activeScreen).script.state.progress.score;
		// The label text is reset only when the value changes, which avoids redundant setText
		// calls.
		int currentScore = status.total - status.spent;
		if(currentScore != label.value)
		{
			label.view.field.setText(GameCore.formatInt(currentScore, true));
			label.value = currentScore;
		}
	}

	public static void clearList(boolean reset, SeqState state)
	{
		final Bag bag;
		for(int i = 0; i < state.cells.size; i++)
		{
			final Cell cell = (Cell) GameCore.getItem(i, state.cells);
			cell.content = null;
			if(reset) cell.state = 1;
		}
		bag = state.cells;
		for(int i = 0; i < bag.size; i++) bag.items[i] = null;
		bag.size = 0;
	}

	public static void linkNodes(ScreenControl control)
	{
		setPosition(((Block) control.entity).x, ((Block) control.entity).y, (Block) control);
		GameCore.moveRange(((Block) control.target).x, ((Block) control.target).y, (Block) control);
	}

	private static void computeOffsets(Task task)
	{
		OffsetTable table = task.offsets;
		final int xOfs = table.values[GameCore.randomInRange(table)];
		table = task.offsets;
		final int yOfs = table.values[GameCore.randomInRange(table)] + table.base;
		task.target.offsetX = xOfs;
		task.target.offsetY = yOfs;
	}

	public static void setAllFlags(boolean f, Pursuit pursuit)
	{
		for(int i = 0; i < pursuit.group.count; i++) ((Block) pursuit.group.blocks[i]).marked = f;
	}

	public static void setVolume(byte ch, int vol, Counter counter)
	{
		// Channel 0 has no upper limit, while other channels are capped at 255. Negative volumes
		// become 0.
		if(vol < 0) vol = 0;
		else if(ch != 0 && vol > 255) vol = 255;
		counter.channels[ch].reset();
		counter.channels[ch].set(vol);
		if(GameCore.isScripted(((GameMenu) GameCore.gameState.activeScreen).script.state) && ch == 0) decayStat(ch, counter);
	}

	public static void readBlock(Element element, Block block)
	{
		Object holder = null;
		block.baseX = GameCore.readVarShort(element);
		block.baseY = GameCore.readVarShort(element);
		block.x = GameCore.readVarShort(element);
		block.y = GameCore.readVarShort(element);
		final byte flags;
		block.active = ((flags = GameCore.readByte(element.input)) & 1) != 0;
		block.marked = (flags & 2) != 0;
	}

	public static int scaleValue(int baseValue, int maxValue)
	{
		// Example: base 10, max 100 gives (800 - 40) * 1024 = 778240, and >> 16 yields 11. Because
		// * binds tighter than >>, the shift is applied after the multiply.
		return 1024 * ((maxValue << 3) - (baseValue << 2)) >> 16;
	}

	private static void rebuildEffect(ScreenControl control)
	{
		if(control.anchor != null) GameCore.releaseEntity(control.anchor);
		final Element element = control.source.element;
		element.offset = 0;
		control.entity = (Entity) parseEntity(-1, element);
		control.anchor.attach(control.entity);
		GameCore.resetLink(control.link);
		control.link.entity = control.entity;
	}

	public static void releaseResources(GameScreen screen)
	{
		resetFlags(GameCore.getFlagTable());
		if(screen.savedBlock != null) restoreBlock(screen.savedBlock, GameCore.gameState.activeScreen.root);
		screen.primaryView.content = null;
		screen.secondaryView.content = null;
		if(screen.anchor != null)
		{
			screen.anchor.attach((Entity) null);
			screen.anchor = null;
		}
		if(screen.ruleSource != null)
		{
			clearCache(screen.rule);
			screen.rule = null;
			screen.ruleSource = null;
		}
	}

	public static void advanceCursor(Cursor2 cursor)
	{
		int rowDelta = 0;
		int colDelta = 0;
		final int spawnRadius = cursor.radius();
		final DungeonGenerator generator = cursor.generator;
		boolean free;
		do
		{
			rowDelta = 0;
			// Scans rows 0..radius-1 in each column before moving to the next column. If no free
			// cell is found, the cursor still moves by the last deltas checked, not by zero.
			while(!(free = GameCore.isFree(cursor.row + rowDelta, cursor.column + colDelta, spawnRadius, generator)))
			{
				++rowDelta;
				if(rowDelta >= spawnRadius) break;
			}
			if(free) break;
			++colDelta;
		}
		while(colDelta < spawnRadius);
		cursor.row += rowDelta;
		cursor.column += colDelta;
	}

	public static int countVisible(Battle battle)
	{
		int count = 0;
		for(SpanIterator iterator = new SpanIterator(battle.world.sprites); GameCore.hasMore(iterator.node); )
		{
			final Region region;
			final Span span = (Span) GameCore.loadResource(iterator.node);
			if(span.isVisible() && !GameCore.isRemoved((region = (Region) span)) && !region.isHidden()) ++count;
		}
		return count;
	}

	private static void insertIntoBucket(Span span, HashTable table)
	{
		// A negative toIndex result would give a negative bucket index. New spans are appended at
		// the tail, so insertion order is kept within a bucket.
		final int idx = toIndex(span.x, span.y) % table.capacity;
		Span bucket = table.buckets[idx];
		// Clears any old link so a reused span does not drag its former chain into this bucket.
		span.next = null;
		if(bucket == null)
		{
			table.buckets[idx] = span;
			return;
		}
		while(bucket.next != null) bucket = bucket.next;
		bucket.next = span;
	}

	public static int findLocaleIndex()
	{
		final ByteText english = new ByteText(stringToBytes("en"));
		for(int i = 0; i < GameCore.labelNames.length; i++)
			if(sameBytes(substring(0, 2, stringToBytes(GameCore.labelNames[i])), english)) return i;
		return -1;
	}

	public static void layoutRow(int index, RowLayout row)
	{
		// Example: index 9 gives x 37, and the label and value follow at offsets of 4 and 8.
		final short originX = (short) (index * 37 / 9);
		setPosition(originX, ((Block) row.icon).y, row.icon);
		GameCore.placeAt((short) (originX + 4), ((Block) row.label).baseY, row.label);
		setBounds((short) (originX + 4 + 4), (short) 10, row.value);
	}

	public static void propagate(Block block, byte eventId, int intParam, byte mode, NodeGroup group)
	{
		if((mode == 0 || mode == 2) && block != null && group.enabled) GameCore.sendEvent(block, eventId, intParam, block);
		if(mode != 0 && mode != 1) return;
		// Mode 0 or 2 sends to the block itself, and only when the group is enabled. Mode 0 or 1
		// sends to each child. Mode 0 does both.
		for(int i = 0; i < group.children.items.size(); i++) GameCore.sendEvent(block, eventId, intParam, (Block) group.children.items.elementAt(i));
	}

	public static boolean containsPoint(int px, int py, Rect item)
	{
		// The box is half-open: its left and top edges are excluded, its right and bottom edges
		// are included.
		return px > item.right - item.width && px <= item.right && py > item.bottom - item.height && py <= item.bottom;
	}

	public static boolean canFit(GameMenu menu, int thresholdOffset)
	{
		return GameCore.getHighValue(menu) > (short) (GameCore.getWidthOf(menu) - (getCurrentCost(menu) - thresholdOffset));
	}

	public static void silence(GameScreen screen)
	{
		final Scrollable controller = screen.controller;
		if(!controller.owner.screen.active)
		{
			setPaused(true, controller.owner.screen);
			GameCore.refreshView(controller.view);
		}
	}

	// The comparisons have no effect; only kind 0 is accepted.
	public static boolean isSupportedMime(byte kind, Link clip)
	{
		if(kind == 1)
		{
			clip.mimeType.equals("audio/x-wav");
			clip.mimeType.equals("audio/midi");
			if(clip.mimeType.equals("audio/amr"))
			{
			}
		}
		else if(kind == 0)
		{
			clip.mimeType.equals("audio/x-wav");
			clip.mimeType.equals("audio/midi");
			clip.mimeType.equals("audio/amr");
			return true;
		}
		return false;
	}

	public static Cell getCellAt(int px, int py, TileGrid grid)
	{
		// Integer division truncates toward zero, so points just left of or above the origin map
		// to cell 0 instead of -1.
		return grid.cells[GameCore.cellIndex((px - grid.originX) / grid.cellSize, (py - grid.originY) / grid.cellSize, grid)];
	}

	public static void appendInt(int value, ByteText text)
	{
		// Digits are written backward from index 14, and index 15 holds a 0 terminator that is not
		// copied. For Integer.MIN_VALUE, -value stays negative, and the % 10 step produces
		// non-digit bytes.
		final byte[] chars = new byte[16];
		boolean negative = false;
		int val = value;
		if(value < 0)
		{
			negative = true;
			val = -value;
		}
		chars[15] = 0;
		int index = 15;
		do
		{
			--index;
			chars[index] = (byte) (48 + val % 10);
			val /= 10;
		}
		while(val != 0);
		if(negative)
		{
			--index;
			chars[index] = 45;
		}
		// The appended length includes the trailing zero byte. For -42 the bytes copied are '-',
		// '4', '2', 0, which is 4 bytes starting at index 11.
		GameCore.appendBytes(chars, index, 16 - index, text);
	}

	public static void resetSlot(Task task)
	{
		if(task.kind == 4)
		{
			task.target = null;
			if(task.city != null)
			{
				drainQueue(task.city);
				task.city = null;
			}
			task.count = 0;
		}
		else
		{
			if(task.city != null)
			{
				drainQueue(task.city);
				task.city = null;
			}
			task.count = 0;
		}
	}

	public static int indexOfType(GameMenu menu, int typeId)
	{
		final int count = menu.count;
		for(int i = 0; i < count; i++)
			if(getSlotBlock(i, menu).type == typeId) return i;
		return -1;
	}

	public static void rebuildView(GameScreen screen)
	{
		clearScreen(screen);
		if(screen.parentRef != null) clearBlock((Block) screen.menu);
		moveNode(screen.menu);
		final GameMenu menu = screen.menu;
		clearAttachment(screen);
		screen.pursuit = new Pursuit(menu, screen.side);
	}

	public static boolean createPlayer(Link clip)
	{
		// The Throwable catch makes sure releaseLock always runs. A player that fails to realize
		// is closed and cleared, so the return value shows whether creation succeeded.
		GameCore.acquireLock();
		try
		{
			clip.player = Manager.createPlayer(new ByteArrayInputStream(clip.resource.data), clip.mimeType);
			clip.player.realize();
		}
		catch(Throwable t)
		{
			if(clip.player != null) clip.player.close();
			clip.player = null;
		}
		releaseLock();
		boolean created;
		if(clip.player != null) created = true;
		else created = false;
		return created;
	}

	private static void drainQueue(CityState city)
	{
		do
		{
			flushQueue(city.queue);
		}
		while(city.queue.head != null && ((GameScreen) city.queue.head).pending != 0);
	}

	public static void updateCursor(int rowIndex, ActorNode node)
	{
		final Sheet sheet;
		if((sheet = node.sheet) == null) return;
		// Each frame uses 8 shorts in sheet.values, which is why this is >> 3. An empty sheet
		// makes frameCount 0, and the % then throws ArithmeticException.
		final int frameCount = sheet.values.length >> 3;
		// A negative rowIndex gives a negative slot, because Java % keeps the sign of the
		// dividend.
		final int clampedRow = rowIndex % frameCount;
		node.slot = clampedRow;
		short x = GameCore.frameX(clampedRow, sheet);
		short y = frameY(clampedRow, sheet);
		if(node.fixedX) x = node.x;
		if(node.fixedY) y = node.y;
		setBounds(x, y, node);
	}

	public static byte getAdjustedIndex(Tool tool)
	{
		byte col = (byte) tool.index;
		if(tool.index != -1)
		{
			byte offset;
			if(GameCore.isScripted(((GameMenu) GameCore.gameState.activeScreen).script.state)) offset = 0;
			else offset = 1;
			col = (byte) (tool.index + offset);
		}
		return col;
	}

	public static void setPaused(boolean f, GameScreen screen)
	{
		((GameMenu) GameCore.gameState.activeScreen).script.state.player.paused = false;
		setAllFlags(f, screen.leftPane);
		silence(screen);
	}

	public static void resizeArray(int newCapacity, GameMenu menu)
	{
		menu.capacity = newCapacity;
		final Block[] dest = new Block[menu.capacity];
		final int copyCount;
		// Shrinking truncates and drops blocks past the new capacity. The count is left unchanged
		// even if it now exceeds the capacity.
		if(menu.capacity < menu.count) copyCount = menu.capacity;
		else copyCount = menu.count;
		for(int i = 0; i < copyCount; i++) dest[i] = menu.blocks[i];
		menu.blocks = dest;
	}

	public static void updateSlot(byte channel, int slotIndex, IconSet icons)
	{
		final int originalRow = icons.nodes[slotIndex].slot;
		final int newRowIndex = GameCore.slotFor(channel, GameCore.getLevelData());
		final ActorNode node = icons.nodes[slotIndex];
		setVisible(newRowIndex != -1, node);
		// Visibility is updated first, so a -1 result hides the node without moving it.
		if(newRowIndex == originalRow) return;
		if(newRowIndex == -1) return;
		updateCursor(newRowIndex, icons.nodes[slotIndex]);
	}

	public static void clearCache(Rule rule)
	{
		final DrawContext context;
		final int length = (context = rule.context).layers.length;
		for(int i = 0; i < length; i++) context.layers[i] = null;
		// Nested rules are cleared depth-first, then the chain continues through next by
		// recursion. A very long chain adds stack depth.
		if(context.nested != null)
		{
			clearCache(context.nested);
			context.nested = null;
		}
		context.nested = null;
		context.source = null;
		context.target = null;
		if(rule.next != null) clearCache(rule.next);
	}

	public static void advanceProgress(Rect item, Progress progress)
	{
		int delta = 0;
		switch(progress.mode)
		{
			case 0:
			delta = ((PrimaryRect) item).value;
			break;

			case 1:
			case 2:
			// Modes 1 and 2 read stats[0] and stats[1]. Any other mode adds 0 but still counts as
			// a step.
			delta = item.stats[(byte) (progress.mode - 1)];
			break;
		}
		progress.total += delta;
		++progress.steps;
	}

	public static boolean isChannelType(byte typeId)
	{
		boolean isPrimary = false;
		// Types 5..14 pass except 9. Any other type passes only if GameCore.isSpecialType accepts
		// it.
		if((typeId >= 5 && typeId <= 12) || (typeId >= 13 && typeId <= 14))
		{
			boolean exception = false;
			if(typeId == 9) exception = true;
			isPrimary = !exception;
		}
		if(!isPrimary && !GameCore.isSpecialType(typeId)) return false;
		return true;
	}

	// Maps types 5..14 to 0..9; any other type gives -7.
	private static int mapIndex(byte b)
	{
		switch(b)
		{
			case 5:
			return 6 - 6;

			case 6:
			return 7 - 6;

			case 7:
			return 8 - 6;

			case 8:
			return 9 - 6;

			case 9:
			return 10 - 6;

			case 10:
			return 11 - 6;

			case 11:
			return 12 - 6;

			case 12:
			return 13 - 6;

			case 13:
			return 14 - 6;

			case 14:
			return 15 - 6;

			default:
			return -1 - 6;
		}
	}

	public static short computeOffset(Sheet sheet, RenderTarget target, int index, short origin, short velocity, boolean subtractSize)
	{
		final short[] values = sheet.values;
		// Same 8-short layout: slot 4 is a leading size, slot 6 a width, slot 7 passed to
		// drawFrame.
		final int base = index << 3;
		final short width = values[base + 6];
		short minSize = values[base + 4];
		if(subtractSize) origin -= minSize;
		GameCore.drawFrame(index, target, origin, velocity, width, values[base + 7], false, false, sheet);
		// Returns the end position: leading size plus width plus the origin, after any shift
		// applied above.
		minSize = (short) (minSize + width + origin);
		return minSize;
	}

	public static void moveRange(Block g2, Block g3, int distance)
	{
		// Recursion walks from and to toward each other through next links. It ends only if they
		// meet, so both must be on the same chain with "to" reachable from "from".
		if(g2 == g3) return;
		Block from = g2;
		Block to = g3;
		int remaining = distance;
		// A distance of 0 enters both branches, so each call advances both ends.
		if(distance <= 0)
		{
			GameCore.setSelected(false, from);
			from = from.next;
			++remaining;
			if(from == to) GameCore.setSelected(true, to);
		}
		Block pin = null;
		if(distance >= 0)
		{
			pin = to;
			to = to.next;
			--remaining;
		}
		moveRange(from, to, remaining);
		if(pin != null) GameCore.setSelected(true, pin);
	}

	public static Rect addItem(byte itemType, byte activationType, int reqSlot, int reqValue, int reqColor, int rankBonus, ItemBuffer buffer)
	{
		final Rect item = buffer.add(createItem(itemType, activationType, reqSlot, reqValue, reqColor, rankBonus, buffer), false);
		if(item != null) registerItem(null, item);
		return item;
	}

	public static String decodeString(ByteText text)
	{
		final int length = lengthUntilZero(text.bytes);
		final char[] chars = new char[length];
		int index = 0;
		// Each byte is widened as unsigned to a char, which amounts to a Latin-1 decode up to the
		// first zero byte.
		for(int i = 0; i < length; i++) chars[i] = (char) (text.bytes[index++] & 0xFF);
		return new String(chars);
	}
}
