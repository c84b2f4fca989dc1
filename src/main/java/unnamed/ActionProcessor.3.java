package unnamed;

public final class ActionProcessor {
	public Transaction board;
	public Sheet tileTable;
	public Entity renderer;

	public static boolean handleCommand(Block block, int commandId, int value, GameScreen screen) {
		switch (commandId) {
			case -118: {
				break;
			}

			case -117: {
				// The value packs two 14-bit fields: x in bits 18-31 and y in bits 4-17, so (100
				// << 18) | (50 << 4) gives x = 100 and y = 50. The low 4 bits are ignored.
				short x = (short) (value >> 18 & 0x3fff);
				short y = (short) (value >> 4 & 0x3fff);
				if (screen.kind == 4) {
					boolean handled =false;
					// While actions are queued, the tap is consumed but nothing is placed.
					if (screen.pendingActions.count > 0)
						handled = true;
					else {
						boolean foundIcon = false;
						NameList iconBox = screen.controller;
						for (int i = 0;i < 3;i++) {
							if (block == iconBox.board.slots[i].owner) {
								foundIcon = true;
								// Adding 18 and then subtracting it leaves index equal to the slot
								// number i (0 to 2).
								int index = i + 18;
								index -= 18;
								// Tapping a different icon moves the cursor there. Tapping the
								// current one only toggles or clears the unit state.
								if (index != iconBox.board.lo) {
									CityFileWriter.resetUnit(false,iconBox);
									Cursor cursor = iconBox.board;
									if (index != cursor.lo) {
										cursor.lo = index;
										CityFileWriter.updateSlot(cursor);
									}
									cursor.enabled = false;
									CityFileWriter.resetCounter(cursor);
									((GameMenu)CityFileWriter.game.target).renderer.scroll.focus.slot = index;
								} else if (iconBox.board.enabled==false)
									CityFileWriter.resetUnit(true,iconBox);
								else
									CityFileWriter.resetUnit(false,iconBox);
								// The action 7 dispatch runs only when the cursor ends up disabled
								// after the toggle.
								if (iconBox.board.enabled==false)
									dispatchAction((byte)7, iconBox.target);
								break;
							}
						}
						if (foundIcon) {
							handled = true;
						} else if (block == screen.host) {
							// A tap on the host surface, with no icon hit, is treated as a
							// placement at the decoded coordinates.
							handled = tryPlaceAt(x, y, screen);
						}
					}
					return handled?true:false;
				}
				break;
			}

			case -116: {
				short x = (short) (value >> 18 & 0x3fff);
				short y = (short) (value >> 4 & 0x3fff);
				if (screen.kind == 4) {
					boolean handled = false;

					if (screen.pendingActions.count > 0) handled = true;
					else if (block == screen.host) {
						handled = tryPlaceAt(x, y, screen);
					}
					return handled?true:false;
				}
				break;
			}

		}
		return false;
	}

	public static void configureOutput(GameScreen screen) {
		Cursor2 cursor = CityFileWriter.getSizeOrOneSource();
		// Special cursor kinds leave the current icons and enabled states untouched.
		if (isSpecialType(cursor.kind)) return;

		Selection widget = getActiveScreen();
		int disabledOther = 192;
		boolean leftBusy = CityFileWriter.isVisibleNode(screen.rightPane.canvas);
		boolean rightBusy = CityFileWriter.isVisibleNode(screen.leftPane.parent);
		int primary = 1;
		if (screen.activeDialog != null) {
			setEnabled(false, screen.activeDialog);
		}
		int iconMode = 0;
		int cancelIcon;
		if (screen.caption != null) {
			disabledOther = 186;
			cancelIcon = 192;
		} else if (screen.pendingDialog != null) {
			disabledOther = 186;
			switch(screen.pendingDialog.kind) {
				case 0:
				case 1: {
					cancelIcon = 187;
					break;
				}

				case 4: {
					cancelIcon = 192;
					break;
				}

				default: {
					if (CityFileWriter.isVisibleNode(getActiveProfile())) {
						cancelIcon = 187;
					} else {
						cancelIcon = 192;
					}
				}
			}
		} else if (rightBusy || leftBusy) {
			disabledOther = 184;
			cancelIcon = 187;
			if (rightBusy) {
				Unit active = screen.leftPane.parent;
				int width = active.getWidth();
				int height = CityFileWriter.getLayoutValue(active);
				boolean flag = false;
				if (width != -1 && height != -1) {
					boolean flag2 = active.move(width, height) == 1?true:false;
					flag = active.speed == 6 && flag2 == false;
				}

				// The primary action stays allowed only when the left pane's unit cannot move to
				// its own layout position and its speed is 6.
				if (!flag) primary = 0;
			}
			// the right pane is only checked while the left pane still allows the action
			if (leftBusy && primary != 0) {
				if (!isPlacedBuilding(screen.rightPane.canvas) && !CityFileWriter.isFilled(screen.rightPane.canvas)) primary = 0;
			}
		} else if (4 == widget.height) {
			cancelIcon = 194;
			disabledOther = 190;
		} else if (canMoveTo(widget)) {
			cancelIcon = 194;
			disabledOther = 190;
			if (isSelectable(widget) == false) disabledOther = 192;
		} else if (6 == widget.height) {
			cancelIcon = 194;
			disabledOther = 188;
			if (isSelectable(widget) == false) disabledOther = 192;
		} else if (CityFileWriter.isActiveTarget(widget)) {
			cancelIcon = 194;
			CostTable table = getCostTable();
			// The mask 65280 keeps only bits 8-15 of the cost, so the comparisons below ignore the
			// low byte.
			int cost = CityFileWriter.getCostForType(widget.getWidth(),widget.getHeight(),table) & 65280;
			if (cost == 9984 || cost == 26368) {
				disabledOther = 192;
			} else if (isSelectable(widget) == false) {
				disabledOther = 192;
			} else {
				disabledOther = 188;
			}
		} else if (screen.choiceList != null) {
			disabledOther = 184;
			cancelIcon = 187;
		} else if (isInRegionCheck(cursor.target)) {
			cancelIcon = 193;
		} else {
			cancelIcon = 193;
			disabledOther = 183;
			GameMenu strip = (GameMenu)CityFileWriter.game.target;
			Scroller scroll = strip.renderer.scroll;
			Badge badge = scroll.badge;
			if (isEligibleBlock((byte)2,badge)) {
				iconMode = 1;
			} else if (isEligibleBlock((byte)4,badge)) {
				iconMode = 2;
			}
		}

		// Slot 34 holds the primary action and slot 35 the cancel action. Each keeps its previous
		// value in delay and countdown.
		screen.delay = pickSlotIndex(screen.sceneView, screen.actions, screen.delay, disabledOther, 34);
		screen.countdown = pickSlotIndex(screen.sceneView, screen.cancelCommand, screen.countdown, cancelIcon, 35);
		updateIcon((byte)iconMode, screen);
		Slot actions = screen.actions;
		// An icon value of 192 always disables the slot, whatever primary says.
		CityFileWriter.setActive(primary != 0 && disabledOther != 192?true:false, actions);
		Slot cancel = screen.cancelCommand;
		CityFileWriter.setActive(cancelIcon != 192?true:false, cancel);
	}

	private static void loadPanel(Link link) {
		while (true) {
			// Links of kind 3 are skipped by following next until another kind is found. Only that
			// one link is processed.
			if (link.kind == 3) {
				link = link.next;
				continue;
			}
			Link holder = link.holder;
			if (getSocketState(holder) == 200) {
				if (holder.player != null || createPlayer(holder)) {
					CityState panel = getSharedPage();
					boolean ready = true;
					boolean done = false;
					// reserve a player slot, evicting the oldest player when no free slot may be used
					while (done == false) {
						CityFileWriter.enterLock();
						try {
							if (holder.player.getState() != 300) {
								int exactIndex = -1;
								int fallbackIndex = -1;
								// The stamps come from an increasing counter, so the smallest
								// stamp is the oldest entry.
								int earliest = 2147483647;
								int earliestExact = earliest;
								boolean hasMatch = false;
								CityState pool = panel.pending;
								String dataType = holder.mime;
								short sameTypeCount = 0;
								Link[] items = pool.slots;
								int slotIndex = -1;
								boolean foundEmpty = false;
								CityFileWriter.enterLock();
								for (int i = 0;i < CityFileWriter.maxRoads;i++) {
									if (items[i] == null) {
										// Once a pass has thrown, ready is false and free slots
										// are no longer taken, so the retry goes through eviction
										// instead. Reaching 15 entries of the same type also stops
										// free-slot use.
										if (ready && hasMatch == false) {
											releaseLock();
											slotIndex = i;
											foundEmpty = true;
											break;
										}
									} else if (items[i].mime == dataType) {
										sameTypeCount++;
									}
									// Each of the three audio types is capped at 15 entries.
									// Beyond that, the oldest entry of the same type is evicted
									// rather than the oldest overall.
									if (dataType.equals("audio/midi")) {
										if (sameTypeCount == 15) hasMatch = true;
									} else if (dataType.equals("audio/x-wav")) {
										if (sameTypeCount == 15) hasMatch = true;
									} else if (dataType.equals("audio/amr")) {
										if (sameTypeCount == 15) hasMatch = true;
									}
									// The mime strings are compared by reference here, not with
									// equals.
									if (items[i] != null && items[i].mime == dataType) {
										if (pool.stamps[i] < earliestExact) {
											earliestExact = pool.stamps[i];
											fallbackIndex = i;
										}
									}
									if (pool.stamps[i] < earliest && hasMatch == false && items[i] != null) {
										earliest = pool.stamps[i];
										exactIndex = i;
									}
								}
								if (foundEmpty == false) {
									// With the per-type cap reached, the oldest entry of the same
									// type is the eviction target. Otherwise it is the oldest
									// entry of any type.
									if (hasMatch) exactIndex = fallbackIndex;
									if (exactIndex != -1) {
										Link share = items[exactIndex];
										for (int j = 0;;j++) {
											if (j > 0) {
												CityFileWriter.closeStream(share);
												break;
											}
											if (getSharedPage().ports[j].owner.target.victim == share) {
												CityFileWriter.removeNode(share);
												break;
											}
										}
									}
									releaseLock();
									slotIndex = exactIndex;
								}
								// Storing a stamp from counter marks this holder as the newest
								// entry in the pool.
								if (slotIndex != -1) {
									holder.player.prefetch();
									CityState pend = panel.pending;
									CityFileWriter.enterLock();
									pend.slots[slotIndex] = holder;
									int counter = pend.counter;
									pend.counter = counter + 1;
									pend.stamps[slotIndex] = counter;
									releaseLock();
								} else done = true;
							} else done = true;
						} catch(Throwable ex) {
							// The exception is swallowed and the loop repeats, now with ready
							// false.
							ready = false;
						}
						releaseLock();
					}
				}
			}
			CityFileWriter.enterLock();
			try {
				if (getSocketState(holder) == 300) {
					getSharedPage();
					if (getSharedPage().busy == false) {
						CityFileWriter.popStack(link);
						if (link.pending) link.pending = false;
						holder.player.start();
					}
				}
			} catch (Throwable ex) {
				// Each failure retries recursively, up to 20 times for this link, through the
				// retryCount field.
				if (link.retryCount < 20) {
					link.retryCount++;
					loadPanel(link);
				}
			}
			releaseLock();
			return;
		}
	}

	public static void addDirtyRegion(short x, short y, short width, short height, PolyData data) {
		// Empty or negative rectangles are ignored.
		if (width <= 0 || height <= 0) return;

		int bestIndex = 0;
		int secondBestIndex = 1;
		short otherBestX = 0;
		short otherBestY = 0;
		short otherBestWidth = 0;
		short otherBestHeight = 0;
		int bestScore = 2000000;
		boolean foundPair=false;
		// The int product keeps the area from wrapping, but the corner sums below are done in
		// short and wrap above 32767.
		int area = width * height;

		int[] areaArray = data.areas;
		int counter = data.size;
		for (int i = 0;i < counter;i++) {
			short currX = data.xs[i];
			short currY = data.ys[i];
			short currWidth = data.widths[i];
			short currHeight = data.heights[i];

			short mergeX = currX < x ? currX : x;
			short mergeY = currY < y ? currY : y;
			short mergeWidth = (short)(((short)(currX + currWidth) > (short)(x + width) ? (short)(currX + currWidth) : (short)(x + width)) - mergeX);
			short mergeHeight = (short)(((short)(currY + currHeight) > (short)(y + height) ? (short)(currY + currHeight) : (short)(y + height)) - mergeY);

			int mergedArea = mergeWidth * mergeHeight;
			// The score is the wasted area of a merge. Regions (0,0,10,10) and (10,0,10,10) merge
			// into 20x10 = 200, so the score is 200 - (100 + 100) = 0.
			int score = mergedArea - (data.areas[i] + area);

			// merge into an existing region when the wasted area stays small enough
			if (score <= data.maxArea) {
				data.xs[i] = mergeX;
				data.ys[i] = mergeY;
				data.widths[i] = mergeWidth;
				data.heights[i] = mergeHeight;
				areaArray[i] = mergedArea;
				return;
			} else {
				// The smallest merged bounding box is remembered in case no slot is free later.
				if (mergedArea < bestScore) {
					bestScore = mergedArea;
					bestIndex = i;
					otherBestX = mergeX;
					otherBestY = mergeY;
					otherBestWidth = mergeWidth;
					otherBestHeight = mergeHeight;
				}
			}
		}

		// At most 3 regions are kept in data.
		if (counter < 3) {
			data.xs[counter] = x;
			data.ys[counter] = y;
			data.widths[counter] = width;
			data.heights[counter] = height;
			areaArray[counter] = area;
			data.size++;
			return;
		}

		// all slots used: merge the cheapest pair of existing regions to free one
		for (int i = 0;i < 2;i++) {
			for (int j = i + 1;j < 3;j++) {
				short firstX = data.xs[i];
				short firstY = data.ys[i];
				short firstWidth = data.widths[i];
				short firstHeight = data.heights[i];
				short otherXA = data.xs[j];
				short otherYA = data.ys[j];
				short otherWidthA = data.widths[j];
				short otherHeightA = data.heights[j];

				short mergeX = otherXA < firstX ? otherXA : firstX;
				short mergeY = otherYA < firstY ? otherYA : firstY;
				short mergeWidth = (short)(((short)(firstX + firstWidth) > (short)(otherXA + otherWidthA) ? (short)(firstX + firstWidth) : (short)(otherXA + otherWidthA)) - mergeX);
				short mergeHeight = (short)(((short)(firstY + firstHeight) > (short)(otherYA + otherHeightA) ? (short)(firstY + firstHeight) : (short)(otherYA + otherHeightA)) - mergeY);
				int mergedArea = mergeWidth * mergeHeight;
				// bestScore already holds the best merge with the new rectangle. A pair of
				// existing regions only wins when its merged area is smaller than that.
				if (mergedArea < bestScore) {
					bestScore = mergedArea;
					bestIndex = i;
					otherBestX = mergeX;
					otherBestY = mergeY;
					otherBestWidth = mergeWidth;
					otherBestHeight = mergeHeight;
					secondBestIndex = j;
					foundPair = true;
				}
			}
		}

		// Either the chosen pair is merged into bestIndex, freeing secondBestIndex for the new
		// rectangle, or the new rectangle is merged into bestIndex.
		data.xs[bestIndex] = otherBestX;
		data.ys[bestIndex] = otherBestY;
		data.widths[bestIndex] = otherBestWidth;
		data.heights[bestIndex] = otherBestHeight;
		areaArray[bestIndex] = bestScore;
		if (foundPair) {
			data.xs[secondBestIndex] = x;
			data.ys[secondBestIndex] = y;
			data.widths[secondBestIndex] = width;
			data.heights[secondBestIndex] = height;
			areaArray[secondBestIndex] = area;
		}
		return;
	}

	public static int parseHeader(byte[] data) {
		// Only format byte 1 is parsed. Any other value returns 0 without changing any state.
		if (data[0] != 0x1) return 0;

		int offset = 1;
		CityFileWriter.currentLayer = data[offset++];

		// This is a 24-bit big-endian counter. The bytes 01 02 03 give 66051.
		CityFileWriter.headerCounter = ((data[offset++] & 0xFF) << 16) |
				((data[offset++] & 0xFF) << 8) |
				(data[offset++] & 0xFF);

		short rightOffX = CityFileWriter.readVarShort(data, offset);
		offset += 2;
		// The counts are signed bytes. The tableTwo and tableThree lengths are one more than the
		// stored value.
		byte tableOne = data[offset++];
		byte lengthFour = data[offset++];
		byte infoSections = data[offset++];

		int tableTwoLen = lengthFour + 1;
		int tableThreeLen = infoSections + 1;

		CityFileWriter.levelMap = new byte[tableOne];
		CityFileWriter.labelNames = new String[tableOne];
		CityFileWriter.buffer2 = new byte[tableOne];
		CityFileWriter.busy2 = new short[tableThreeLen];
		CityFileWriter.buffer = new byte[tableThreeLen];
		CityFileWriter.byteBuffer = new byte[tableThreeLen];
		CityFileWriter.tileData = new short[tableOne][tableThreeLen];
		CityFileWriter.dataLengths = new short[tableThreeLen];
		CityFileWriter.bestDist = new short[tableThreeLen];
		CityFileWriter.headerBuffer = new byte[tableThreeLen];
		CityFileWriter.tileOffsets = new byte[tableTwoLen][];
		CityFileWriter.sectorOffsets = new short[tableTwoLen][];

		CityFileWriter.busy2[0] = rightOffX;
		short secondCounter = (short)(rightOffX + 1);
		for (int i = 0;i < tableOne;i++) {
			// Each label is a fixed 5-byte field, trimmed of padding and decoded with the platform
			// default charset.
			CityFileWriter.labelNames[i] = new String(data,offset,5).trim();

			offset += 5;
			CityFileWriter.levelMap[i] = data[offset++];
			CityFileWriter.buffer2[i] = data[offset++];
			if (rightOffX > 0) {
				if (CityFileWriter.sectorOffsets[0] == null) {
					// This is a flat array of tableOne rows with rightOffX + 1 offsets per row.
					// Entry (i, j) sits at i * (rightOffX + 1) + j.
					CityFileWriter.sectorOffsets[0] = new short[tableOne * secondCounter];
				}
				for (int j = 0;j < secondCounter;j++) {
					short val = CityFileWriter.readVarShort(data, offset);
					CityFileWriter.sectorOffsets[0][i * secondCounter + j] = val;
					offset += 2;
				}
			}
		}

		if (rightOffX > 0) {
			// the last offset is the total size of the shared data block
			short size = CityFileWriter.sectorOffsets[0][tableOne * secondCounter - 1];
			CityFileWriter.tileOffsets[0] = new byte[size];
			// Index 0 of busy2 is taken from the header, so the per-entry loop below starts at 1.
			System.arraycopy(data,offset,CityFileWriter.tileOffsets[0],0,size);
			offset += size;
		}

		for (int i = 1;i < tableThreeLen;i++) {
			// The top 2 bits of the byte are kept as flags, and the low 6 bits select the group
			// used to index bestDist and dataLengths.
			CityFileWriter.buffer[i] = (byte)(data[offset] & 0xC0);
			CityFileWriter.byteBuffer[i] = (byte)(data[offset] & 0x3F);
			offset += 1;
			CityFileWriter.busy2[i] = CityFileWriter.readVarShort(data,offset);
			offset += 2;
			// bestDist keeps the largest value + 1 seen in each group.
			if (CityFileWriter.busy2[i] + 1 > CityFileWriter.bestDist[CityFileWriter.byteBuffer[i]]) {
				CityFileWriter.bestDist[CityFileWriter.byteBuffer[i]] = (short)(CityFileWriter.busy2[i] + 1);
			}
			for (int j = 0;j < tableOne;j++) {
				CityFileWriter.tileData[j][i] = CityFileWriter.readVarShort(data,offset);
				// The comparison is unsigned, so values above 32767 count as large rather than
				// negative.
				if ((CityFileWriter.tileData[j][i]&0xFFFF) > (CityFileWriter.dataLengths[CityFileWriter.byteBuffer[i]]&0xFFFF)) {
					CityFileWriter.dataLengths[CityFileWriter.byteBuffer[i]] = CityFileWriter.tileData[j][i];
				}
				offset += 2;
			}
		}
		if (CityFileWriter.levelMap[CityFileWriter.bitBuffer] > 1)
			CityFileWriter.fillRegion(CityFileWriter.levelMap[CityFileWriter.bitBuffer]);
		return tableOne;
	}

	public static void dispatchAction(byte action, GameScreen screen) {
		// Screens of kind 14 ignore every action and skip the icon refresh.
		if (screen.kind == 14) return;
		switch (action) {
			case 2: {
				handleList(screen.pendingDialog);
				CityFileWriter.applyEntityState(screen.pendingDialog,screen);
				screen.pendingDialog = null;
				break;
			}

			case 3: {
				handleList(screen.pendingDialog);
				CityFileWriter.applyEntityState(screen.pendingDialog,screen);
				screen.pendingDialog = null;
				if (getActiveProfile().loadState() == 0) {
					updateAllIcons(screen);
				}
				break;
			}

			case 8: {
				GameScreen midlet = screen;
				CityFileWriter.refreshEntity(midlet);
				break;
			}

			case 10: {
				Scroller popSlot = ((GameMenu)CityFileWriter.game.target).renderer.scroll;
				CityFileWriter.setActive(false, CityFileWriter.findById(getCurrentPage()));
				popSlot.dirty = true;
				screen.handleAction(-84);
				break;
			}

			case 1: {
				if (isPlacedBuilding(screen.leftPane.parent) == false) {
					setPaused(false,screen);
				} else if (isPlacedBuilding(screen.rightPane.canvas) == false) {
					CityFileWriter.setFocus(false,screen);
				}
				NameList history = screen.controller;
				if (history.board.status.linked) {
					CityFileWriter.clearEntityView(screen);
				}
				break;
			}

			case 7: {
				tryEnterMode((byte)(((GameMenu)CityFileWriter.game.target).renderer.toolbar.kind == 0?0:1), screen);
				break;
			}

			case 4: {
				CityFileWriter.clearEntityView(screen);
				break;
			}

			case 0: {
				byte type = getFlagTable().mode;
				if (type == 4) {
					// The mode is switched to 8 before entering mode 4, so the original value 4 is
					// what gets passed on.
					getFlagTable().mode = 8;
					tryEnterMode(type,screen);
				}
				break;
			}

			case 9: {
				updateIcon((byte)1,screen);
				Mode table = getFlagTable();
				if (isEligible((byte)5,table)) {
					table.mode = 5;
				}
				break;
			}

			case 6: {
				Mode table = getFlagTable();
				table.count = 8;
				table.level = 1;
				CityFileWriter.triggerAction(screen);
				if (!CityFileWriter.isVisibleNode(screen.leftPane.parent)) {
					if (!CityFileWriter.isVisibleNode(screen.rightPane.canvas)) {
						updateAllIcons(screen);
					}
				}
				break;
			}

			case 11: {
				// This action does nothing while a caption is shown.
				if (screen.caption != null) break;
				byte state = getKind(screen.rightPane.canvas);
				if (state == 1) {
					if (CityFileWriter.getSizeOrOne(screen.rightPane.canvas) == 0)
						tryEnterMode((byte)2,screen);
					break;
				}
				if (state == 3) {
					tryEnterMode((byte)3,screen);
				}
				break;
			}

			case 5: {
				setAllFlags(false, false, screen);
				break;
			}
		}
		// Every handled action ends by recomputing the action and cancel icons, including unknown
		// action codes.
		configureOutput(screen);
	}

}
