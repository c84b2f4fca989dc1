package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class CityFileWriter {
	public static GameMidlet gameState;
	public static PolyData canvas;
	
	public static byte currentLayer;
	
	public static byte currentLang;
	
	public static byte[] buffer, bitBuffer;
	
	public static GameCanvas cfHolder;
	
	public static short[] charWidths;
	
	public static short[][] tileOffsets;
	
	public static byte[][] tileData;
	
	public static byte[] byteBuffer;
	
	
	public static Thread[] workerThreads;
	
	public static boolean active;
	
	public static short[] dirOffsets;
	
	public static short[] cellMasks;
	
	private static byte[] buffer2;
	
	public static short maxRoads;
	
	public static final void runScript(ScriptContext context) {
		CityState state = context.page;
		
		loadHeader(state);
		
		
		Mode parser = state.reader;
		
		if(context.stage == 1) {			
			ActionProcessor.loadInto(state.sources[context.index], parser);
		}
		
		context.reader = parser;
				
		int count = 0;
		
		if(context.stage == 1) {
			// A nonzero flag leaves stage 2 for later calls; only stage 3 continues into parsing
			// here.
			context.stage = (byte) (readFlag(context.reader) != 0 ? 2 : 3);
		}
		
		// Stage 3 reads the declarations, stage 4 the values.
		if(context.stage == 3) {		
			for(int i = 0, length = ActionProcessor.readInt(context.reader); i < length; i++) {
				readVarShort(context);
			}
			
			count = context.valueCount = ActionProcessor.readInt(context.reader);
			context.values = new Object[count];
		
			context.poolSize = ActionProcessor.readInt(context.reader);
			context.pool = new Object[context.poolSize];
			context.poolIndex = 0;
		
			context.valueIndex = 0;
			
			context.stage = 4;
		}
		
		if(context.stage == 4) {
			// The values loop resumes at valueIndex, so a stage-4 call can pick up after an
			// earlier partial run.
			while(context.valueIndex < count) {
				context.values[context.valueIndex] = readValue((byte) 0, true, context);
				
				context.valueIndex++;
			}
			
			context.cursor = 0;
			context.pool = null;
			
			context.stage = 6;
		}
		
		context.reader = null;
		
		// A collection is requested only while active, after the reader and the pool have been
		// dropped.
		if(active) {
			Runtime.getRuntime().gc();
		}
	}
	
	public static final boolean processEntry(int index, int count, boolean dir, Context context) {
		boolean delta = false;
		
		if(ActionProcessor.isInRegion(index, count, context)) {
			
			ItemSlots object = findItemSlot(findPlaceable(context.map, (byte) 1, index, count), context);
			
			applySlot(object.slots, index, count, false, context.cursor);
			
			if(dir) {
				int horizontal = tileCodeAt(index, count, context.map);
				
				horizontal &= 0xFF00;
				
				// These two prefixes are treated as road tiles and skip the zero padding.
				boolean left = horizontal == 11264;
				
				if(!left) {
					left = horizontal == 11520;
				}
				
				
				if(!left && !isInRect(tileCodeAt(index, count, context.map))) {
					ActionProcessor.appendZeros(10, context.stats);
				}
				
				Buffer2 buffer = context.stats;
				
				// Only the part of the buffer not yet pending is committed, and pending is cleared
				// first.
				int length = (buffer.total - buffer.pending);
				
				buffer.pending = 0;
				
				commitBuffer(length, buffer);
			}
			
			Counter state = context.cursor;
			
			int x = state.x;
			int y = state.y;
			
			int side = state.flipped ? 1 : 0;
			
			if(!state.flipped) {
				markCell(x, y, true, true, context.layer);
			}
			
			if(ActionProcessor.canProceed(state, true, context.map)) {
				applyTransitions(object, x, y, (byte) side, context);
				
				delta = true;
			}			
		}
		
		// The counter goes up on every call, even when the entry is outside the region.
		context.stats.counters[4]++;
		
		return delta;
	}
	
	public static void openRecord(Font backedUp, byte state, int size, Mode buffer) {
		buffer.header = new byte[4];
		buffer.accessMode = state;
		
		buffer.recordSize = -1;
		buffer.name = new Font(backedUp);
		
		switch(buffer.accessMode) {
			case 1:
			case 2:
				// Four extra bytes are reserved ahead of the payload for the checksum header, so
				// position and length start at 4.
				buffer.capacity = (size + 4);
				buffer.data = new byte[buffer.capacity];
				
				buffer.recordSize = 4;
				buffer.position = 4;
				buffer.length = 4;
				
				buffer.valid = true;
				
				break;
			
			case 0:
				
				// recordSize was set to -1 above, so in mode 0 this branch always runs and sizes
				// the buffer from the newest record in the store.
				if(buffer.recordSize < 0) {
					int g = 0;
					RecordStore store = null;
					
					try {
						RecordStore opened = RecordStore.openRecordStore(ActionProcessor.recordName(buffer.name), true);
						store = opened;
						// Only the last record id is measured; if the store is empty or the call
						// throws, g stays 0 and recordSize keeps -1.
						g = opened.getRecordSize(opened.getNextRecordID() - 1);
					} catch(Exception e) {}
					
					try {
						if(store != null) {
							store.closeRecordStore();
						}
					} catch(Exception e) {}
					
					// A size of 0 or less leaves capacity non-positive, so no data array is
					// allocated and the buffer is left invalid.
					if(g > 0) {
						buffer.recordSize = g;
					}
				}
				
				buffer.capacity = buffer.recordSize;
				
				if(buffer.capacity > 0) {
					buffer.data = new byte[buffer.capacity];
				}
				
				boolean f = false;
				
				if(buffer.data != null) {
					buffer.data = readWriteRecord(buffer.name, null, 0, false);
					
					int u;
					
					if(buffer.data == null) {
						u = -1;
					} else {
						buffer.capacity = buffer.data.length;
						buffer.recordSize = buffer.capacity;
						buffer.length = u = buffer.capacity;
						buffer.position = 4;
					}
					
					// Compare the checksum stored at the start with the one computed over the data.
					if(u != -1 && buffer.recordSize > 4) {
						// The first four bytes hold a stored checksum, so the CRC runs over length
						// - 4 bytes; a record of 4 bytes or less is never marked valid.
						int g = (int) crc32(buffer.data, buffer.length - 4);
						
						buffer.position = 0;
						int j = ActionProcessor.readInt(buffer);
						buffer.position = 4;
						
						if(g == j) {
							f = true;
						}
					}
				}
				
				buffer.valid = f;
				
				break;
		}
		
	}
	
	public static final void drawTile(PolyData canvas, int i, int j, int g, int h, DrawContext context) {
		short data = tileCodeAt(i, j, context.map);
		
		// Isometric projection: each tile step moves 8 pixels across and 4 down. Example: i=2, j=1
		// gives x = 16 - 8 - g and y = 8 + 4 - h.
		int x = ((i << 3) - (j << 3)) - g;
		int y = ((i << 2) + (j << 2)) - h;
		
		if(data != 0) {
			// The tile's high byte selects the palette.
			byte cat = 16;
			
			switch(data & 0xFF00) {
				case 10752:
					// For this prefix the palette is the low byte plus 5, so the low byte must
					// keep the index inside context.palettes.
					cat = (byte) ((data & 0xFF) + 5);
					
					break;
					
				
				case 29952:
					cat = 0;
					break;
				
				case 12032:
					cat = 0xE;
					break;
				
				case 34304:
				case 42496:
				case 11264:
				case 11520:
					cat = 2;
					break;
					
				case 26368:
					cat = 4;
					break;
				
				case 9984:
					cat = 3;
					break;
		
				case 13568:
					cat = 1;
					break;
			}
			
			
			byte pal = cat;
			
			short p = data;
			
			int prefix = data & 0xFF00;
			
			if(cat == 0) {
				p = (prefix == 29952 || prefix == 13568) ? data : 29952;
			}
			
			// Tiles with this prefix always draw sprite 0 from their own palette.
			p = (prefix == 10752) ? 0 : p;
			
			p &= 0xFF;
			
			// After masking with 0xFF, p is never -1, so every nonzero tile is drawn.
			if(-1 != p) {
				drawSprite(p, canvas, (short) x, (short) y, (short) 0, (short) 0, false, false, context.palettes[pal]);
			}
		}
	}
	
	public static final void computeOffset(short[] offset, Block start, boolean scale, Entity end) {
		int x = 0;
		int y = 0;
		
		int dx = 0;
		int dy = 0;
		
		Entity iterator = start.parent;
		
		// Sum the scrolled positions of the parents up to the end entity.
		while(iterator != null && iterator != end) {
			dx += (((Block) iterator).x - iterator.scrollX);
			dy += (((Block) iterator).y - iterator.scrollY);
			
			iterator = iterator.parent;
		}
		
		if(iterator == null) {
			offset[0] = 0;
			offset[1] = 0;
		}
			else {
				dx = ((dx + start.x) - end.scrollX);
				dy = ((dy + start.y) - end.scrollY);
				
				int ox = ((dx + start.width) - ((Block) end).width);
				int oy = ((dy + start.height) - end.height);
				
				boolean sx = start.width > ((Block) end).width ? true : false;
				boolean sy = start.height > end.height ? true : false;
			
				// When start is wider than end, one edge is chosen by scale; otherwise only an
				// overflow past either edge is kept, and the right edge wins when both overflow.
				if(sx) {
					x = (!scale) ? dx : ox;
				}
					else {
						x = 0;
						
						if(dx < 0) {
							x = dx;
						}
						
						if(ox > 0) {
							x = ox;
						}
					}
				
				if(sy) {
					y = (scale) ? oy : dy;
				}
					else {
						y = 0;
						
						if(dy < 0) {
							y = dy;
						}
						
						if(oy > 0) {
							y = oy;
						}
					}
				
				offset[0] = (short) x;
				offset[1] = (short) y;
			}
	}
	
	
	public static boolean isComplete(Move target) {
		boolean result = false;
		
		if(target.kind != 1) {
			result = isInRectState(target.area);
		}
			else {
				if(target.status != 5 && (!hasFlag((byte) 4, target) || ActionProcessor.isSatisfied((byte) 4, (byte) -1, target)) && (!hasFlag((byte) 8, target) || ActionProcessor.isSatisfied((byte) 8, (byte) -1, target))) {
					result = true;
					
					int j = 0;
					
					// All 13 kinds that the target has must be satisfied; the first one that fails
					// returns false.
					while(j < 13) {
						if(hasKind(toKindCode((byte) j), target)) {
							if(ActionProcessor.isSatisfied((byte) 1, (byte) j, target)) {
								j++;
									continue;
							}
							
							return false;
						}
						
						j++;
					}
					
					// When flag 2 is set it alone decides the result, after the kind checks have
					// passed.
					if(hasFlag((byte) 2, target)) {
						if(ActionProcessor.isSatisfied((byte) 2, (byte) -1, target)) return true;
							else return false;
					}
				}
			}
		
		return result;
	}
	
	public static void setPaused(boolean paused, GameScreen screen) {
		if(screen.pursuit != null) {
			Pursuit mixer = screen.pursuit;
			
			if(mixer.state != 0) {
				if(mixer.state == 4 || mixer.state == 3) {
					// A step of 3 or less does not ramp and ends the pursuit directly.
					if(mixer.step > 3) {
						int g = (mixer.state == 4 ? -1 : 1) * mixer.step * 40;
						
						Mixer player = mixer.channel;
						
						ActionProcessor.attachMixer(player, gameState.engine.clock);
						
						int magnitude = g;
						
						if(g < 0) magnitude = -g;
						
						// Sign of the movement.
						player.direction = magnitude / g;
						
						int rate = g;
						
						if(g < 0) rate = -g;
						
						player.speed = (int) (rate << 16);
						// Speed is in 16.16 fixed point; shifting again and dividing by 48000
						// gives a per-sample step. Example: step 4 in state 3 gives g = 160, speed
						// = 160 << 16, rate = (speed << 16) / 48000.
						player.rate = (int) (((long) player.speed << 16) / 48000L);
					}
						else {
							endPursuit(mixer);
						}
				}
				
				mixer.elapsed = 0;
				mixer.targetIndex = -1;
				mixer.state = 0;
			}
		}
		
		screen.paused = paused;
	}
	
	public static final void drawText(PolyData p, Font name, short x, short y, int offset, int length, Message message) {
		Table table = message.table;
		Sheet glyphs = message.sheet;
		
		if(length != 0) {
			if(length < 0) {
				length = ActionProcessor.textLength(name.chars) - offset;
			}
			
			short cl = x;
			
			int i = offset;
			boolean g = true;
			
			// Tables of this format also carry kerning pairs.
			if(table.header[0] > 3) {
				int cr = i++;
								
				byte cc = decodeByte(name.chars[cr]);
				byte pc = -1;
				
				for(; length > 1; length--) {
					pc = cc;
					
					int col = i++;
					cc = decodeByte(name.chars[col]);
					
					int char_indexr;
					
					if(pc != 0 && (char_indexr = ActionProcessor.charIndex(pc, table)) != 0xFF) {
						cl = ActionProcessor.drawGlyph(glyphs, p, char_indexr, cl, y, g);
						
						g = false;
						
						int kerning = kerningIndex((short) pc, (short) cc, table);
						
						if(kerning != -1) {
							kerning = table.kerning[kerning][1];
							
							cl += kerning;
						}
					}
				}
		
				int char_index;
							
				if(cc != 0 && (char_index = ActionProcessor.charIndex(cc, table)) != 0xFF) {
					ActionProcessor.drawGlyph(glyphs, p, char_index, cl, y, g);
				}
			}
				else {
					int j = offset;
					
					do {
						int score = j++;
						
						byte cc = decodeByte(name.chars[score]);
						
						int char_index;
						
						if(cc != 0 && (char_index = ActionProcessor.charIndex(cc, table)) != 0xFF) {
							cl = ActionProcessor.drawGlyph(glyphs, p, char_index, cl, y, g);
							
							g = false;
						}
					} while(--length != 0);
				}
		}
	}

	public static final void handleKey(int key, boolean released, GameMenu menu) {
		if(key != 0) {
			if(key == 12) {
				if(!released) {
					CityState p = gameState.page;
					
					ActionProcessor.setOffset((short) (p.offset - 51), p);
				}
					
				return;
			}
			
			if(key == 11) {
				if(!released) {
					CityState p = gameState.page;
					
					ActionProcessor.setOffset((short) (p.offset + 51), p);
				}
				
				return;
			}
			
			// A zero entry in keyMap means the key is passed through unchanged.
			int j = menu.keyMap[key] != 0 ? menu.keyMap[key] : key;
			
			int x = menu.heldKey;
			Block capturedMover = menu.target;
			
			if(!released) {
				// A new key first releases the one still held.
				if(x != 0) {
					// The held key is released first. In non-exclusive mode the new press is then
					// replayed, now with no key held.
					handleKey(x, true, menu);
					
					if(!menu.exclusive) {
						handleKey(key, false, menu);
					}
							
					return;
				}
					
				menu.heldKey = key;
					
				menu.direction = Integer.MAX_VALUE;
					
				handleEvent(menu.target, -120, j, menu.target);
					
				// Event -119 is sent only if handling -120 left the same target in place.
				if(menu.target == capturedMover) {
					handleEvent(menu.target, -119, j, menu.target);
				}
			}
				else {
					// Releasing a key that is not the held one is ignored, except in exclusive
					// mode, where it also drops the held key.
					if(x != key) {									
						if(menu.exclusive) {
							handleKey(x, true, menu);
						}
								
						return;
					}
							
					menu.heldKey = 0;
					handleEvent(menu.target, -121, j, menu.target);
				}
		}
	}

	public static void postEvent(short type, short g, short flags, simcitydeluxe target) {
		int i;
		
		boolean hasIt = target.paused || target.busy;
		
		// While paused or busy only type 6 is accepted, so a resume can always get through.
		if(!hasIt || type == 6) {
			switch(type) {
				case 0x05:
					target.paused = true;
					
					ActionProcessor.getSharedPage();
					
					target.savedMode = ActionProcessor.getSharedPage().mode;
					ActionProcessor.getSharedPage();
					
					setBusyFlag(true);
					
					if(gameState.notifier == null) gameState.notifier = new Notifier(7);
					
					if(gameState.notifier.vibrationEnabled) {
						Display.getDisplay(gameState.midlet).vibrate(0);
						
						System.currentTimeMillis();
					}
					
					acquireLock();
					
					target.eventCount = 0;
	
					ActionProcessor.releaseLock();
					
					break;
					
				case 0x06:
					ActionProcessor.getSharedPage();
					
					CityState z = ActionProcessor.getSharedPage();
					
					while(z.type != 11) z = z.next;
					
					acquireLock();
					
					i = 0;
							
					while(i < 1) {
						Link link = ActionProcessor.getSharedPage().channels[i++];
						
						if(link.parent.source != null) {
							finishClose(link.parent);
						}
					}
					
					i = 0;
					
					while(i < maxRoads) {
						Link link = z.tracks[i++];
						
						if(link != null) {
							detachTrack(link);
						}
					}
					
					ActionProcessor.releaseLock();
					
					ActionProcessor.getSharedPage();
					setBusyFlag(false);
					
					break;
			}
			
			boolean addIt = true;
			
			acquireLock();
			
			// Each event type has its own queue limit: types 1 and 9 stop at 5 entries, 5 and 6 at
			// 8, all others at 6, so pause and resume still fit when the queue is busy.
			switch(type) {
				case 1:
				case 0x09:
					if(target.eventCount >= 5) addIt = false;
					
					break;
					
				case 0x05:
				case 0x06:
					if(target.eventCount >= 8) addIt = false;
					
					break;
					
				default: 
					if(target.eventCount >= 6) addIt = false;
					
					break;
			}
			
			// Type, g and flags are packed into one entry.
			if(addIt) target.events[target.eventCount++] = (((long) type << 48) | ((long) g << 32 & 0xFFFF00000000L) | ((long) flags << 16 & 0xFFFF0000L));
			
			ActionProcessor.releaseLock();
		}
	}

	public static void startMove(Block entity, Block from, int distance, int direction, int speed, GameMenu to) {
		final short DX = entity.width;
		final short DY = entity.height;
		
		final short W = from.width;
		
		to.startX = entity.x;
		to.startY = entity.y;
		
		to.direction = direction;
		to.speed = speed;
		to.distance = distance;
		to.finished = false;
		
		ActionProcessor.setNodeValues(W, from.height, (Block) to);
		
		((Entity) to).dirty = true;
		to.target = entity;
		
		updateFlags(to);
		
		if(to.snap) to.animating = false;
		
		int movement = (to.speed * to.distance) >> 10;
		
		if(direction == 0) {
			to.offsetX = -(DX + movement);
		} else if(direction == 1) {
			to.offsetY = -(DY + movement);
		}
		
		updateActorPosition(to);
	}
	
	// Maps a device key code to the game's key index.
	public static int mapKeyCode(int code) {
		if (code == -9996) return 1;
		else if (code == -9997) return 2;
		else if (code == -9998) return 3;
		else if (code == -9999) return 4;
		else if (code == -16) return 9;
		else if (code == 99999) return 10;
		else if (code == Canvas.KEY_STAR) return 16;
		else if (code == Canvas.KEY_POUND) return 15;
		else if (code == -5) return 7;
		else if (code == -6) return 13;
		else if (code == -7) return 14;
		else if (code == -10) return 0;
		else if (code == 99999) return 0;
		else if (code == 99999) return 0;
		else if (code == 99999) return 0;
		else if (code == 99999) return 0;
		else if (code == 99999) return 0;
		else {
			int result;
			if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
				// Number keys 0 to 9 map to indexes 17 to 26.
				result = code - Canvas.KEY_NUM0 + 17;
			} else {
				switch (code) {
				case 0:
					result = 0;
					break;
				case Canvas.KEY_POUND:
					result = 15;
					break;
				case Canvas.KEY_STAR:
					result = 16;
					break;
				default:
					int mapped;
					if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
						mapped = code - Canvas.KEY_NUM0 + 17;
					} else {
						switch (code) {
						case 8:
							mapped = 10;
							break;
						case Canvas.KEY_POUND:
							mapped = 15;
							break;
						case Canvas.KEY_STAR:
							mapped = 16;
							break;
						default:
							mapped = 0;
							break;
						}
					}
					int action = mapped;
					if (mapped != 0) {
						result = mapped;
						break;
					}
					// Game-action lookup is only tried for codes with no direct mapping; if it
					// throws, the result stays 0.
					try {
						switch (((Canvas) cfHolder).getGameAction(code)) {
						case Canvas.UP:
							action = 1;
							break;
						case Canvas.LEFT:
							action = 3;
							break;
						case Canvas.RIGHT:
							action = 4;
							break;
						case Canvas.DOWN:
							action = 2;
							break;
						case Canvas.FIRE:
							action = 7;
							break;
						}
					} catch (Exception e) {
					}
					result = action;
					break;
				}
			}
			return result;
		}
	}
	
	public static void dispatchEvent(Element source, int index) {
		Transaction info = ActionProcessor.getOrCreateNode(1441836, (short) 11, 0, ActionProcessor.getBufferB());
		
		ScriptContext context = info.context;
		
		Message add = (Message) ActionProcessor.nextOrIndexed(3, context);
		Message toggle = (Message) ActionProcessor.nextOrIndexed(1, context);
		
		
		byte s = ((Entity) source).kind;
		
		GameMenu menu = null;
		Cursor3 cursor;
		
		if(s != -12 && s != -13) {
			cursor = (Cursor3) ActionProcessor.elementAt(index, source);
		} else {
			menu = (GameMenu) ActionProcessor.elementAt(index, source);
			cursor = (Cursor3) ActionProcessor.nodeAt(0, (Entity) menu);
		}
		
		if(source.enabled) {
			if(source.selected) {
				if((s == -12 || s == -13) && menu.expanded) ActionProcessor.updateState(menu);
				
				cursor.setMessage(toggle);
			} else {
				if((s == -12 || s == -13) && menu.expanded) {
					menu.heldKey = 0;
					
					ActionProcessor.layoutCards(menu, gameState.engine.clock);
					
					resetState(menu);				
				}
				
				cursor.setMessage(add);
			}
		}
		
		ActionProcessor.releaseRef(info);
	}
	
	
	public static void updateTrack(Link driver) {
		// Climbs past type-3 links to the owning driver before reading its track.
		while(driver.type == 3) {
			driver = driver.parent;
		}
		
		Link track = driver.track;
		
		if(track != null && track.player != null) {
			// Every path below releases this lock once before returning, and nested acquires are
			// released separately, so the counts match.
			acquireLock();
			
			if(ActionProcessor.isSupportedMime((byte) 0, track)) {
				if(!isConnected(driver)) {
					acquireLock();
					
					boolean playing = driver.playing;
					
					ActionProcessor.releaseLock();
					
					if(!playing) {
						ActionProcessor.releaseLock();
						
						return;
					}
				}
				
				if(ActionProcessor.isSupportedMime((byte) 1, track)) {
					finishClose(driver);
				} else {
					stopTrack(track);
					
					driver.playing = false;
				}
			} else {
				acquireLock();
				
				stopping: {
					try {
						// If the driver is not connected, the lock is released here and the stop
						// is skipped, but the media time is still reset to 0.
						if(!isConnected(driver)) {
							ActionProcessor.releaseLock();
							
							break stopping;
						}
						
						driver.track.player.stop();
						
						driver.playing = true;
					} catch(Throwable e) {}
					
					ActionProcessor.releaseLock();
				}
				
				try {
					driver.playing = false;
					
					track.player.setMediaTime(0L);
				} catch(Throwable e) {}
			}
			
			ActionProcessor.releaseLock();
		}
	}
}
