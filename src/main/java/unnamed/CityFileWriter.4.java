package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

public final class CityFileWriter
{
	public static PolyData polyData;
	public static byte[][] tileData;
	public static short[][] tileOffsets;
	public static byte[] tileSlots;
	public static byte[] tileFlags;
	public static byte loadMode;
	public static short[][] tileSizes;
	public static short[] tileCounts;
	public static short[] slotDataSizes;
	public static short[] slotOffsetCounts;
	public static byte[] loadedTiles;
	public static String[] tileSetNames;
	public static byte tileSetIndex;
	private static byte[] readBuffer;
	private static boolean forceReload;
	public static simcitydeluxe midlet;
	public static int[] intTable;
	public static int[] intTable2;

	/**
	 * 画城市地形
	 */
	public static final void drawTileArea(PolyData g,int i,int j,byte byte0,RenderContext renderctx)
	{
		Cursor2 textbox = renderctx.cursor;
		if(canBeUsed(textbox))
			return;

		int k = 23;
		int l = 0;
		boolean useLargeMap = false;
		// A sheet with 32 data bytes (length >> 3 == 4) selects the large-map style, which skips
		// the mid-range sprite choices and the fill pass.
		if(renderctx.sheet.data.length >> 3 == 4)
			useLargeMap = true;
		if(!useLargeMap && ActionProcessor.isMidRange(textbox))
			if(ActionProcessor.canMoveTo(textbox))
			{
				k = byte0 != 0 ? 23 : 20;
				l = 4;
			} else
			{
				k = byte0 != 0 ? 23 : 21;
				l = 12;
			}
		int i1 = textbox.getWidth();
		int j1 = textbox.getHeight();
		int k1 = 0;
		int i2 = 0;
		// Screen origin of the area in isometric form: x grows 8 per width step and shrinks 8 per
		// height step, y grows 4 for each.
		int j2 = (i1 << 3) - (j1 << 3) - i - 56;
		int k2 = (i1 << 2) + (j1 << 2) - j - 207;
		int l2 = textbox.getMoveCost() - 1;
		int j3 = textbox.getMoveCost() - 1;
		// A negative extent moves into the start index and the end becomes 0, so the loops still
		// run from the smaller value to the larger.
		if(l2 < 0)
		{
			k1 = l2;
			l2 = 0;
		}
		if(j3 < 0)
		{
			i2 = j3;
			j3 = 0;
		}
		Sheet sprite = renderctx.sheet;
		boolean useLargeMap1 = false;
		if(renderctx.sheet.data.length >> 3 == 4)
			useLargeMap1 = true;
		if(!useLargeMap1 && k != 23)
		{
			for(int l3 = k1; l3 <= l2; l3++)
			{
				for(int i4 = i2; i4 <= j3; i4++)
					drawSprite(k, g, (short)(j2 + ActionProcessor.computeOffset(l3, i4)), (short)(k2 + computeOffsetY(l3, i4)), (short)0, (short)0, false, false, sprite);
				
			}
			
		}
		int j4 = l;
		int k3 = j3;
		int l3 = k1;
		Sheet sprite1 = renderctx.sheet;
		// Draws the edges: with byte0 set, the row at i2 and the column at l3 use sprites +2 and
		// +3; otherwise the far row k3 and the far column l2 use the base sprite and +1.
		for(; k1 <= l2; k1++)
			if(byte0 != 0)
				drawSprite(j4 + 2, g, (short)(j2 + ActionProcessor.computeOffset(k1, i2)), (short)(k2 + computeOffsetY(k1, i2)), (short)0, (short)0, false, false, sprite1);
			else
				drawSprite(j4, g, (short)(j2 + ActionProcessor.computeOffset(k1, k3)), (short)(k2 + computeOffsetY(k1, k3)), (short)0, (short)0, false, false, sprite1);
		
		// i2 still holds its start value here because the first edge loop advances only k1.
		for(; i2 <= k3; i2++)
			if(byte0 != 0)
				drawSprite(j4 + 3, g, (short)(j2 + ActionProcessor.computeOffset(l3, i2)), (short)(k2 + computeOffsetY(l3, i2)), (short)0, (short)0, false, false, sprite1);
			else
				drawSprite(j4 + 1, g, (short)(j2 + ActionProcessor.computeOffset(l2, i2)), (short)(k2 + computeOffsetY(l2, i2)), (short)0, (short)0, false, false, sprite1);
		
		ActionProcessor.processCommand(g);
	}

	/**
	 * 保存或读取城市存档
	 */
	public static final boolean persistCity(int i,SaveFile citysection)
	{
		// A non-zero i saves; zero loads. Both paths return true whatever happens.
		if(i != 0)
		{
			boolean flag = false;
			// Writes only when at least one section is marked changed, so an unchanged city costs
			// no record-store write.
			for(int k2 = 0;k2 < citysection.count;k2++)
			if(citysection.entries[k2].changed)
			{
				flag = true;
				break;
			}

			if(flag)
			{
				int k = computeSaveSize(citysection);
				Mode savegame = new Mode(citysection.name, (byte)1, k);
				// The file starts with a fixed magic int, then the revision, then per section a
				// has-value int followed by its raw bytes; loading reads in exactly this order.
				writeInt(0xC00A841C, savegame);
				// The revision is bumped before writing, so each save stores a higher number than
				// the last.
				citysection.revision++;
				writeInt(citysection.revision, savegame);
				for(int l2 = 0;l2 < citysection.count;l2++)
				{
					Mode section = citysection.entries[l2];
					section.mark = 1;
					section.pos = 0;
					writeInt(section.hasValue ? 1 : 0, savegame);
					writeBytes(section.bytes, section.length, savegame);
					section.changed = false;
				}

				ActionProcessor.closeStream(savegame);
			}
			return true;
		}
		boolean flag1 = true;
		RecordStore record = null;
		try
		{
			// Opening without create only checks that the store exists; any failure means no save
			// to load.
			record = RecordStore.openRecordStore(ActionProcessor.decodeString(citysection.name), false);
		}
		catch(Exception exception)
		{
			flag1 = false;
		}
		try
		{
			if(record != null)
				record.closeRecordStore();
		}
		catch(Exception exception1)
		{
			flag1 = false;
		}
		if(flag1)
		{
			int i1 = computeSaveSize(citysection);
			Mode savecheck = new Mode(citysection.name, (byte)0, i1);
			resetSaveBlocks(citysection);
			boolean flag2 = savecheck.kind == 2 || (savecheck.kind == 3 ? savecheck.payload != null : savecheck.hasValue);
			if(flag2)
			{
				int i2 = ActionProcessor.readInt(savecheck);
				// Data is accepted only behind the expected magic value; otherwise the sections
				// keep the state resetSaveBlocks gave them.
				if(i2 == 0xC00A841C)
				{
					citysection.revision = ActionProcessor.readInt(savecheck);
					for(int k1 = 0;k1 < citysection.count;k1++)
					{
						Mode section1 = citysection.entries[k1];
						section1.mark = 0;
						section1.pos = 0;
						boolean flag3 = ActionProcessor.readInt(savecheck) == 1;
						setHasValue(flag3, section1);
						// Each section copies exactly its own length, so section lengths must
						// match those used when saving, or later sections shift.
						System.arraycopy(savecheck.bytes, savecheck.offset, section1.bytes, 0, section1.length);
						savecheck.offset += section1.length;
						section1.changed = false;
					}

				}
			}
			ActionProcessor.closeStream(savecheck);
		}
		return true;
	}


	public static final void arrangeSlots(RandomState pl, byte byte0, byte c, Bitmap2 picturewell)
	{
		ActionProcessor.drawAllTriples(picturewell);
		resetPanel(picturewell);
		int ai[] = new int[3];
		int ai1[] = new int[3];
		for(int k1 = 0; k1 < 3; k1++)
		{
			ai[k1] = -1;
			ai1[k1] = 0;
		}

		int l1 = 0;
		// For byte0 40 the first entry is reserved with weight 10 and index -1, later shown via
		// mainActor.
		if(byte0 == 40)
		{
			ai1[l1] = byte0 == 40 ? 10 : 5;
			l1++;
		}
		for(int i1 = 5; i1 <= c; i1++)
		{
			int j1 = 0;
			if(i1 >= 5 && i1 <= 10)
				j1 = scoreCandidate(byte0, i1 - 5, true, pl);
			else
			if(i1 == 11)
				j1 = applyScale(byte0, 12, true, pl);
			else
			if(i1 == 12)
				j1 = applyScale(byte0, 13, true, pl);
			// Only candidates whose score magnitude exceeds 2 are kept; at most three fit because
			// the arrays hold three.
			if((j1 >= 0 ? j1 : -j1) > 2)
			{
				ai[l1] = i1;
				ai1[l1] = j1;
				l1++;
			}
		}

		int i2 = l1;
		// A fixed three-element sort into descending weight: swap the first pair, then bubble the
		// third up.
		if(l1 >= 2 && ai1[1] > ai1[0])
		{
			int i = ai[0];
			ai[0] = ai[1];
			ai[1] = i;
			int l2 = ai1[0];
			ai1[0] = ai1[1];
			ai1[1] = l2;
		}
		if(i2 == 3 && ai1[2] > ai1[1])
		{
			int j = ai[1];
			ai[1] = ai[2];
			ai[2] = j;
			int i3 = ai1[1];
			ai1[1] = ai1[2];
			ai1[2] = i3;
			if(ai1[1] > ai1[0])
			{
				int k = ai[0];
				ai[0] = ai[1];
				ai[1] = k;
				int j3 = ai1[0];
				ai1[0] = ai1[1];
				ai1[1] = j3;
			}
		}
		for(int k = 0; k < l1; k++)
		{
			ActionProcessor.setNodeEnabled(true, picturewell.widgets[k]);
			// Entries with index -1 exist only when byte0 is 40, so they show mainActor with level
			// 3 times the weight.
			if((0 | (byte0 == 40 ? 1 : 0)) != 0 && ai[k] == -1)
			{
				ActionProcessor.setNodeEnabled(true, picturewell.mainActor);
				ActorNode viewitem = picturewell.mainActor;
				Block drawable = picturewell.actorNodes[k];
				short aword0[] = pointOf(drawable.x, drawable.y);
				placeAt(aword0[0], aword0[1], viewitem);
				ActionProcessor.updateLevel((byte)1, 3 * ai1[k], k, picturewell);
			} else
			{
				ActionProcessor.updateCursor(ai[k] - 5, picturewell.actorNodes[k]);
				ActionProcessor.setNodeEnabled(true, picturewell.actorNodes[k]);
				ActionProcessor.updateLevel((byte)ai[k], ai1[k], k, picturewell);
			}
		}

	}


	public static void updatePanelState(Bitmap2 picturewell)
	{
		switch(picturewell.state)
		{
		case 1: // '\001'
			ActionProcessor.initSprites(picturewell);
			Transaction evalctx = ActionProcessor.getOrCreateNode(0x16002C, (short)11, 0, ActionProcessor.getBufferB());
			picturewell.message = (Message)ActionProcessor.nextOrIndexed(6, evalctx.context);
			ActionProcessor.releaseRef(evalctx);
			break;

		case 2: // '\002'
		{
			ActionProcessor.initSprites(picturewell);
			Transaction evalctx2 = ActionProcessor.getOrCreateNode(0x16002C, (short)11, 0, ActionProcessor.getBufferB());
			picturewell.message = (Message)ActionProcessor.nextOrIndexed(6, evalctx2.context);
			Transaction evalctx5 = ActionProcessor.getOrCreateNode(0xC8019, (short)11, 0, ActionProcessor.getBufferB());
			ScriptContext rta = evalctx5.context;
			for(int i = 0; i < 3; i++)
			{
				Sheet plantsprite = (Sheet)ActionProcessor.nextOrIndexed(230, rta);
				picturewell.actorNodes[i].model = plantsprite;
				ActionProcessor.updateCursor(picturewell.actorNodes[i].slot, picturewell.actorNodes[i]);
				plantsprite = (Sheet)ActionProcessor.nextOrIndexed(15, rta);
				picturewell.secondaryNodes[i].model = plantsprite;
				ActionProcessor.updateCursor(picturewell.secondaryNodes[i].slot, picturewell.secondaryNodes[i]);
			}

			Sheet widgetsprite = (Sheet)ActionProcessor.nextOrIndexed(237, rta);
			for(int i1 = 0; i1 < 3; i1++)
				picturewell.widgets[i1] = new Widget2(widgetsprite);

			Sheet leadersprite = (Sheet)ActionProcessor.nextOrIndexed(202, rta);
			picturewell.mainActor.model = leadersprite;
			ActionProcessor.updateCursor(picturewell.mainActor.slot, picturewell.mainActor);
			ActionProcessor.updateCursor(1, picturewell.mainActor);
			Transaction evalctx3 = ActionProcessor.getOrCreateNode(0x18003, (short)11, 0, ActionProcessor.getBufferB());
			Transaction evalctx6 = ActionProcessor.getOrCreateNode(0xF801F, (short)11, 0, ActionProcessor.getBufferB());
			picturewell.title = (Font)ActionProcessor.nextOrIndexed(0, evalctx6.context);
			ActionProcessor.releaseRef(evalctx2);
			ActionProcessor.releaseRef(evalctx5);
			ActionProcessor.releaseRef(evalctx3);
			ActionProcessor.releaseRef(evalctx6);
			break;
		}

		default:
			ActionProcessor.initSprites(picturewell);
			break;
		}
	}

	public static void layoutRow(GameMenu partof,int i,int j,int k)
	{
		Entity highlight = (Entity)ActionProcessor.nodeAt(0, (Entity)partof);
		Entity scrolltrack = (Entity)ActionProcessor.nodeAt(1, (Entity)partof);
		Element trackheight = (Element)ActionProcessor.nodeAt(0, scrolltrack);
		Element scrollhandle = (Element)ActionProcessor.nodeAt(1, scrolltrack);
		short textW = ((Block)partof).width;
		short trackW = ((Block)trackheight).width;
		short trackH = trackheight.height;
		short handleW = ((Block)highlight).width;
		short handleH = highlight.height;
		int listH = handleH;
		short scrollH = scrolltrack.height;
		partof.firstOption = scrollhandle;
		partof.secondOption = trackheight;
		partof.ownerItem = highlight;
		int l = partof.phase;
		Block entrydrawable = ActionProcessor.getSlotBlock(0, partof);
		short rowH = entrydrawable.height;
		// Rows are rowH tall with gap i between them; only when all phase rows overflow the list
		// height is the layout trimmed.
		if(l * rowH + (l - 1) * i > listH)
		{
			int j1 = rowH + i;
			// Number of whole rows that fit, e.g. a height of 100 with rows of 18 plus a gap of 2
			// gives 5.
			int k1 = listH / j1;
			switch(k)
			{
			case 0: // '\0'
				listH = j1 * k1;
				placeAt((short)(textW - trackW), (short)0, scrolltrack);
				ActionProcessor.setNodeValues(trackW, (short)listH, (Block)scrolltrack);
				placeAt((short)0, (short)0, trackheight);
				placeAt((short)0, (short)(listH - trackH), scrollhandle);
				break;

			case 1: // '\001'
				listH = j1 * k1;
				break;

			case 2: // '\002'
			{
				listH = j1;
				int trackLen = 2 * trackheight.height + listH;
				placeAt(((Block)scrolltrack).x, (short)0, scrolltrack);
				ActionProcessor.setNodeValues(trackW, (short)trackLen, (Block)scrolltrack);
				break;
			}

			case 3: // '\003'
				// Mode 3 keeps room for the scroll track height before fitting whole rows.
				listH = j1 * ((listH - scrollH) / j1);
				break;
			}
		}
		ActionProcessor.setNodeValues(handleW, (short)listH, (Block)highlight);
		int offset = 0;
		
		for(int entryIdx = 0;entryIdx < l;entryIdx++)
		{
			entrydrawable = ActionProcessor.getSlotBlock(entryIdx, partof);
			placeAt((short)0, (short)offset, entrydrawable);
			entrydrawable.bindTo(highlight);
			offset += rowH + i;
		}

		ActionProcessor.alignElement(partof);
		scrollTo(j, false, partof);
	}

	public static final void readTable(byte data[], MenuData res)
	{
		int i = 2;
		byte tabCount = data[1];
		res.labels = new String[tabCount];
		res.lefts = new short[tabCount];
		res.tops = new short[tabCount];
		res.rights = new short[tabCount];
		for(byte idx = 0; idx < tabCount; idx++)
		{
			// Lengths are signed bytes, so labels longer than 127 bytes cannot be read.
			int labelLen = data[i++];
			res.labels[idx] = new String(data, i, labelLen);
			i += labelLen;
		}

		// The lefts, tops and rights arrays are stored one after another, each tabCount shorts
		// long, so tops lie 2*tabCount bytes and rights 4*tabCount bytes past lefts.
		int secTabCount = tabCount << 1;
		int secLeftCount = tabCount << 2;
		for(byte idx = 0; idx < tabCount; idx++)
		{
			res.lefts[idx] = readShort(data, i);
			res.tops[idx] = readShort(data, i + secTabCount);
			res.rights[idx] = readShort(data, i + secLeftCount);
			i += 2;
		}

		// After the loop i points past the lefts; adding 4*tabCount skips the tops and rights.
		i += secLeftCount;
		// res.extras is filled by the length of res.slotIds, so both must exist already with
		// matching lengths.
		for(int idx = 0; idx < res.slotIds.length; idx++)
		{
			res.extras[idx] = readShort(data, i);
			i += 2;
		}

		byte catCount = data[i++];
		res.frames = new short[catCount][];
		res.frameIds = new short[catCount][];
		for(byte tIdx = 0; tIdx < tabCount; tIdx++)
		{
			for(byte cIdx = 0; cIdx < catCount; cIdx++)
			{
				short f1 = readShort(data, i);
				short f2 = readShort(data, i + 2);
				i += 4;
				// A pair with -1 marks a tab without this category, and the category array is
				// created only when first needed.
				if(f1 == -1 || f2 == -1)
					continue;
				if(res.frames[cIdx] == null)
				{
					res.frames[cIdx] = new short[tabCount];
					res.frameIds[cIdx] = new short[tabCount];
					for(byte z = 0; z < tabCount; z++)
					{
						res.frames[cIdx][z] = -1;
						res.frameIds[cIdx][z] = -1;
					}

				}
				res.frames[cIdx][tIdx] = f1;
				res.frameIds[cIdx][tIdx] = f2;
			}

		}

		byte i2 = data[i++];
		res.flags = new short[i2];
		res.variants = new short[i2][];
		res.hints = new String[i2][];
		for(byte j2 = 0; j2 < i2; j2++)
		{
			int j1 = data[i++];
			res.flags[j2] = readShort(data, i);
			i += 2;
			res.variants[j2] = new short[j1];
			res.hints[j2] = new String[j1];
			for(byte l2 = 0; l2 < j1; l2++)
			{
				res.variants[j2][l2] = readShort(data, i);
				i += 2;
				int l1 = data[i++];
				res.hints[j2][l2] = new String(data, i, l1);
				i += l1;
			}

		}

	}

	/**
	 * 读取图块数据，返回图块的偏移数量
	 */
	public static int loadTile(int i)
	{
		// Returns the cached offset count when this tile already sits in its slot; forceReload
		// bypasses the cache so the stream is read again even if the slot matches.
		if(isTileLoaded(i) && !forceReload)
			return tileCounts[i];
		InputStream stream = null;
		try
		{
			byte set;
			// Tiles with flag bit 0x40 set always come from tile set 0; all others come from the
			// current tileSetIndex.
			if((tileFlags[i] & 0x40) == 0)
				set = tileSetIndex;
			else
				set = 0;
			if(loadMode == 0)
			{
				// 所有图块在同一个文件中，跳过前面的图块
				stream = System.out.getClass().getResourceAsStream(new StringBuffer().append("/t_").append(tileSetNames[set]).toString());
				// In single-file mode each earlier tile occupies (tileCounts[j] + 1) two-byte
				// offsets followed by tileSizes[set][j] data bytes, e.g. 3 offsets and 100 data
				// bytes skip 8 + 100 = 108 bytes. Tile indices start at 1, so tile i skips tiles 1
				// to i-1.
				for(int j = 1; j < i; j++)
					if((tileFlags[j] & 0x40) == 0 || set == 0)
						skipBytes(stream, (tileCounts[j] + 1 << 1) + (tileSizes[set][j] & 0xffff));
			} else
			if(loadMode == 1)
			{
				// 每个图块一个文件
				stream = System.out.getClass().getResourceAsStream(new StringBuffer().append("/t_").append(tileSetNames[set]).append(i).toString());
			}
			// Several tiles share one slot, so loading a tile overwrites whatever tile the slot
			// held before; loadedTiles records the current owner.
			byte slot = tileSlots[i];
			if(tileOffsets[slot] == null)
				tileOffsets[slot] = new short[slotOffsetCounts[slot]];
			// Reads tileCounts[i] + 1 big-endian shorts, one more than the count, so each entry
			// has both a start and an end offset.
			for(int j = 0; j < tileCounts[i] + 1; j++)
			{
				readBuffer[0] = (byte)stream.read();
				readBuffer[1] = (byte)stream.read();
				tileOffsets[slot][j] = readShort(readBuffer, 0);
			}

			if(tileData[slot] == null)
				tileData[slot] = new byte[slotDataSizes[slot] & 0xffff];
			byte data[] = tileData[slot];
			// Sizes are stored as signed shorts and masked to read them as unsigned, allowing up
			// to 65535 bytes.
			int size = tileSizes[set][i] & 0xffff;
			int read;
			// Stops early at end of stream, leaving the rest of the buffer with old data.
			for(int j = 0; j < size && (read = stream.read()) != -1; j++)
				data[j] = (byte)read;

			loadedTiles[slot] = (byte)i;
			stream.close();
		}
		catch(IOException ioexception) { }
		return tileCounts[i];
	}

	public static void updateScene(Entity ds, ScreenControl ef)
	{
		Bitmap2 picturewell = ef.anchor;
		drawPanel(ef.flags, picturewell);
		clearPanel(picturewell);
		ActionProcessor.relinkNode((Block)picturewell);
		updatePanelState(ef.renderer);
		ActionProcessor.clearScreen(false, ef);
		ef.owner.onAttach(ef);
		ef.attach(ds);
		switch(ef.mode)
		{
		case 3: // '\003'
			ActionProcessor.finishScreen(ef);
			break;

		default:
			ActionProcessor.prepareScreen(ef);
			break;
		}
		switch(ef.mode)
		{
		case 4: // '\004'
			Transaction evalctx1 = ActionProcessor.getOrCreateNode(0x140028, (short)11, 0, ActionProcessor.getBufferB());
			drawText((Font)ActionProcessor.nextOrIndexed(169, evalctx1.context), ef.anchor);
			ActionProcessor.releaseRef(evalctx1);
			ef.animator.start(ef.target);
			ef.target.bind(ef.anchor);
			ef.animator.finish();
			break;

		case 5: // '\005'
			Bitmap2 picturewell2 = (Bitmap2)ef.anchor;
			ActionProcessor.setNodeEnabled(false, picturewell2.listCursor);
			ActionProcessor.setNodeEnabled(false, picturewell2.optionCursor);
			byte byte1 = (byte)ActionProcessor.mapIndex(ActionProcessor.getRecord().code);
			Transaction evalctx2 = ActionProcessor.getOrCreateNode(0x140028, (short)11, 0, ActionProcessor.getBufferB());
			RandomState plantentry = ActionProcessor.getPrimaryTable();
			drawPanel(getItem(evalctx2, byte1, 0), picturewell2);
			layoutEntry(getItem(evalctx2, byte1, 1), picturewell2);
			arrangeSlots(plantentry, byte1, (byte)10, picturewell2);
			ActionProcessor.releaseRef(evalctx2);
			break;

		default:
			break;
		}
	}

	public static void layoutColumn(GameMenu partof,int i)
	{
		Entity highlight = partof.ownerItem;
		Entity scrollbar = (Entity)ActionProcessor.nodeAt(1, (Entity)partof);
		Block entrydrawable = ActionProcessor.getSlotBlock(i, partof);
		Block trackdrawable = (Element)ActionProcessor.nodeAt(0, scrollbar);
		Element handledrawable = (Element)ActionProcessor.nodeAt(1, scrollbar);
		short listW = ((Block)partof).width;
		short listH = ((Block)partof).height;
		short entryW = entrydrawable.width;
		short entryH = entrydrawable.height;
		short iconY = entrydrawable.y;
		short trackW = trackdrawable.width;
		// Vertical position that centres the arrows on the entry row.
		int iconOffsetX = iconY + ((entryH - trackdrawable.height) / 2);
		int iconX = ((listW - entryW) / 2);
		placeAt((short)iconX, (short)0, highlight);
		ActionProcessor.setNodeValues(entryW, entryH, (Block)highlight);
		partof.ownerItem = highlight;
		ActionProcessor.setNodeValues(listW, listH, (Block)scrollbar);
		placeAt((short)0, (short)0, scrollbar);
		placeAt((short)(iconX - trackW), (short)iconOffsetX, trackdrawable);
		placeAt((short)(iconX + entryW), (short)iconOffsetX, handledrawable);
		//l是菜单数量
		int l = partof.phase;
		int offset = 0;
		// Entries are laid out side by side, each entryW wide, so only the highlight-sized window
		// shows at once.
		for(int entryIdx = 0;entryIdx < l;entryIdx++)
		{
			Element entryitem = ActionProcessor.getSlotBlock(entryIdx, partof);
			entryitem.bindTo(highlight);
			placeAt((short)offset, (short)iconY, entryitem);
			offset += entryW;
			if(ActionProcessor.childAt(0, entryitem) instanceof Cursor3)
			{
				Block iconActor = (Cursor3)ActionProcessor.childAt(0, entryitem);
				placeAt(iconActor.x, (short)((entryH - iconActor.height) / 2), iconActor);
			}
		}

	}

	public static void drawPanel(short byte1, Bitmap2 picturewell)
	{
		byte panelWidth = 47;
		byte panelHeight = 23;
		byte marginX = 7;
		byte marginY = 120;
		switch(picturewell.state)
		{
		case 1: // '\001'
			layoutEntry(byte1, picturewell);
			Cursor3 titlebar = picturewell.listCursor;
			titlebar.bindTo(picturewell);
			titlebar.bindTo(picturewell.message);
			titlebar.refresh();
			placeAt((short)(marginX + 0), (short)34, titlebar);
			ActionProcessor.setNodeValues((short)(byte1 - 2 * titlebar.x), titlebar.height, titlebar);
			return;

		case 2: // '\002'
			layoutEntry(byte1, picturewell);
			Widget2 widget;
			for(int j = 0; j < 3; j++)
			{
				widget = picturewell.widgets[j];
				widget.bindTo(picturewell);
				ActionProcessor.setNodeValues(panelWidth, panelHeight, widget);
				// Three widgets sit 77 pixels apart starting at marginX.
				placeAt((short)(marginX + 0 + j * 77), marginY, widget);
				ActionProcessor.setNodeEnabled(false, widget);
			}

			for(int k = 0; k < 3; k++)
			{
				ActorNode viewitem = picturewell.actorNodes[k];
				ActionProcessor.setNodeEnabled(false, viewitem);
				viewitem.bindTo(picturewell);
				placeAt((short)(4 + 0 + 7 + k * 77), (short)122, viewitem);
				viewitem = picturewell.secondaryNodes[k];
				ActionProcessor.setNodeEnabled(false, viewitem);
				viewitem.bindTo(picturewell);
				placeAt((short)(32 + 0 + 7 + k * 77), (short)122, viewitem);
			}

			ActionProcessor.setNodeEnabled(false, picturewell.mainActor);
			picturewell.mainActor.bindTo(picturewell);
			titlebar = picturewell.listCursor;
			titlebar.bindTo(picturewell);
			titlebar.bindTo(picturewell.message);
			// Bounds are recalculated only when the state really changes.
			if(titlebar.state != 0)
			{
				titlebar.state = 0;
				ActionProcessor.updateBounds(titlebar);
			}
			placeAt((short)(marginX + 0), (short)33, titlebar);
			ActionProcessor.setNodeValues((short)100, (short)15, titlebar);
			titlebar = picturewell.optionCursor;
			titlebar.bindTo(picturewell);
			titlebar.bindTo(picturewell.message);
			if(titlebar.state != 2)
			{
				titlebar.state = 2;
				ActionProcessor.updateBounds(titlebar);
			}
			placeAt((short)((marginX + 0) + 100), (short)33, titlebar);
			ActionProcessor.setNodeValues((short)100, (short)15, titlebar);
			Cursor3 contenttext = picturewell.footerCursor;
			contenttext.bindTo(picturewell);
			contenttext.bindTo(picturewell.message);
			contenttext.refresh();
			placeAt((short)(marginX + 0), (short)54, contenttext);
			ActionProcessor.setNodeValues((short)200, (short)60, contenttext);
			break;

		default:
			layoutEntry(byte1, picturewell);
			break;
		}
	}
}
