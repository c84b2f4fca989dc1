package unnamed;

public final class CityFileWriter {
	public static Catalog catalog;
	public static boolean active;
	public static short[] codes;
	public static byte[][] byteTables;
	public static short[][] shortTables;
	public static byte[] bytes;
	public static short[][] tables;
	public static short[] offsets;
	public static short[] values;
	public static int count;
	public static byte[] buffer;
	private static boolean ready;
	public static int maxDistance;
	public static GameMidlet midlet;
	public static GameMenu gameMenu;

	/**
	 * Recomputes the code of each step's neighbour cell from the tile code there; data 1 also
	 * marks placement and sets flags, data 2 takes a separate rewrite path.
	 */
	public static final void applyTransitions(ItemSlots slots, int startX, int startY, byte data, Context ctx) {
		boolean applyFlags = data == 1;

		for(int i = 0; i < slots.slotCount; ++i) {
			Step step = slots.slots[i];
			int x = startX;
			int y = startY;
			short direction = step.direction;
			// Directions are bit values: 1 and 2 move along y, 16 and 32 along x; any other value
			// leaves the step on the start cell.
			switch (direction) {
				case 1:
					y = startY + 1;
					break;
				case 2:
					y = startY - 1;
					break;
				case 16:
					x = startX + 1;
					break;
				case 32:
					x = startX - 1;
					break;
			}

			int ptrnDir;
			// Only tile codes 0 to 15 have a pattern; anything else maps to -1.
			switch (tileCodeAt(x, y, ctx.map) & 255) {
				case 0:
					ptrnDir = 0;
					break;
				case 1:
					ptrnDir = 40;
					break;
				case 2:
					ptrnDir = 38;
					break;
				case 3:
					ptrnDir = 36;
					break;
				case 4:
					ptrnDir = 41;
					break;
				case 5:
					ptrnDir = 129;
					break;
				case 6:
					ptrnDir = 130;
					break;
				case 7:
					ptrnDir = 70;
					break;
				case 8:
					ptrnDir = 73;
					break;
				case 9:
					ptrnDir = 68;
					break;
				case 10:
					ptrnDir = 72;
					break;
				case 11:
					ptrnDir = 31;
					break;
				case 12:
					ptrnDir = 28;
					break;
				case 13:
					ptrnDir = 29;
					break;
				case 14:
					ptrnDir = 30;
					break;
				case 15:
					ptrnDir = 67;
					break;
				default:
					ptrnDir = -1;
			}

			short code = step.code;
			if (data == 2) {
				// Bit 128 and bit 16 of the step code choose the rewrite family; bit 64 of the
				// pattern marks the 67 to 73 group.
				if ((code & 128) == 128) {
					if ((ptrnDir & 64) == 64) {
						code = 67;
					} else {
						switch (direction) {
							case 1:
								code = 73;
								break;
							case 2:
								code = 72;
								break;
							case 16:
								code = 68;
								break;
							case 32:
								code = 70;
								break;
						}
					}
				} else if ((code & 16) == 16) {
					if (isPassableCode((short)ptrnDir)) {
						byte axis;
						if (direction != 32 && direction != 16) {
							axis = 2;
						} else {
							axis = 1;
						}

						code = ActionProcessor.transformCode(code, axis);
					} else {
						switch (direction) {
							case 1:
							case 2:
								if ((ptrnDir & 2) == 2) {
									code = 68;
								} else {
									code = 70;
								}
								break;
							case 16:
							case 32:
								if (ActionProcessor.isOdd((short)ptrnDir)) {
									code = 72;
								} else {
									code = 73;
								}
						}
					}
				} else if (isPassableCode(code)) {
					if (ptrnDir == 0) {
						switch (direction) {
							case 1:
								code = 40;
								break;
							case 2:
								code = 41;
								break;
							case 16:
								code = 38;
								break;
							case 32:
								code = 36;
								break;
						}
					} else {
						switch (direction) {
							case 1:
							case 2:
								code = 130;
								break;
							case 16:
							case 32:
								code = 129;
						}
					}
				}
			} else if (ptrnDir != code) {
				if (ptrnDir == 0) {
					code = 0;
				} else if ((code & 128) == 128 && ptrnDir == 67) {
					switch (direction) {
						case 1:
							code = 72;
							break;
						case 2:
							code = 73;
							break;
						case 16:
							code = 70;
							break;
						case 32:
							code = 68;
					}
				} else if ((code & 128) == 128 && (ptrnDir & 64) == 64) {
					switch (direction) {
						case 1:
							if (ptrnDir == 72) {
								code = (short)ptrnDir;
							}
							break;
						case 2:
							if (ptrnDir == 73) {
								code = (short)ptrnDir;
							}
							break;
						case 16:
							if (ptrnDir == 70) {
								code = (short)ptrnDir;
							}
							break;
						case 32:
							if (ptrnDir == 68) {
								code = (short)ptrnDir;
							}
					}
				} else if (isPassableCode(code) && isPassableCode((short)ptrnDir)) {
					code = 0;
				} else if ((code & 16) == 16 && isPassableCode((short)ptrnDir)) {
					code = (short)ptrnDir;
				} else if ((code & 16) == 16 && (ptrnDir & 16) == 16) {
					if (ActionProcessor.isOdd(code) && ActionProcessor.isOdd((short)ptrnDir)) {
						code = 41;
					} else if ((code & 2) == 2 && (ptrnDir & 2) == 2) {
						code = 38;
					} else if (ActionProcessor.isOdd(code) || ActionProcessor.isOdd((short)ptrnDir)) {
						code = 36;
					} else {
						code = 40;
					}
				}
			}

			short newCode = code;
			Counter counter = ctx.counter;
			boolean markPlaced;
			// Placement is marked only when flags apply and the tile at the target is not
			// blocking.
			if (applyFlags && !isBlockingCode(tileCodeAt(x, y, ctx.map))) {
				markPlaced = true;
			} else {
				markPlaced = false;
			}

			placeStep(newCode, x, y, markPlaced, counter);
			ActionProcessor.setFlagsFor(ctx.counter, applyFlags, ctx.map);
		}

	}

	public static boolean handleEvent(Block block, int event, int param, GameScreen screen) {
		boolean result = false;
		// These five events are passed to onAction before the switch, in addition to any handling
		// below.
		if (event == -127 || event == -126 || event == -128 || event == -125 || event == -122) {
			ActionProcessor.onAction(screen, block, event, param);
		}

		switch (event) {
			case -125:
				Element element = (Element) block;
				boolean selected = false;
				if (param == 0) {
					selected = screen.select(element.itemId);
				}
				result = selected;
				break;
			case -121:
			case -120:
			case -119:
				if (screen.mode != 4) {
					result = ActionProcessor.applyCommand(event, param, screen);
					break;
				}
				result = ActionProcessor.applyCommand(event, param, screen);
				break;
			case -118:
			case -117:
			case -116:
			case -115:
				// In these screen modes the command bypasses pursuit handling and is returned
				// directly.
				switch (screen.mode) {
					case 1:
					case 2:
					case 4:
					case 5:
					case 12:
					case 14:
						result = ActionProcessor.handleCommand(block, event, param, screen);
						return result;
					default:
						break;
				}

				result = true;
				if (ActionProcessor.isPassable(screen)) {
					if (screen.pursuit != null) {
						Pursuit pursuit = screen.pursuit;
						// the event parameter packs two 14-bit coordinates
						short row = (short)(param >> 18 & 16383);
						short col = (short)(param >> 4 & 16383);
						if (event == -117) {
							if (isBlockedBy(pursuit.source, midlet.scene.map)) {
								ActionProcessor.clearBuffer(pursuit.source, midlet.scene.map);
								clampScroll(pursuit);
							}

							// Flags are cleared before the mode change and set again after it so
							// they follow the new mode.
							if (pursuit.active) {
								ActionProcessor.setAllFlags(false, pursuit);
								int mode;
								if (midlet.scene.getTile(row, col) instanceof Element) {
									mode = 1;
								} else {
									mode = 0;
								}

								pursuit.mode = mode;
								ActionProcessor.setAllFlags(true, pursuit);
								// A blocked pursuit skips the command, and mode 1 is raised to 2.
								if (!isPursuitBlocked(pursuit, midlet.scene.map)) {
									ActionProcessor.applyPursuitCommand(event, param, pursuit);
								} else if (pursuit.mode == 1) {
									pursuit.mode = 2;
								}
							} else {
								int mode;
								if (block == pursuit.actor) {
									mode = 2;
								} else {
									mode = 0;
								}

								pursuit.mode = mode;
							}

							pursuit.lastPos = col;
						} else if (pursuit.mode != 0 && (event == -115 || event == -116)) {
							moved: {
								if (pursuit.actor.count > 0 && getMoveCost(pursuit.actor) > ActionProcessor.getCurrentCost(pursuit.actor) - pursuit.speed) {
									int delta = col - pursuit.lastPos;
									if (pursuit.mode == 1) {
										int distance = delta;
										if (delta < 0) {
											distance = -delta;
										}

										// In mode 1 a jump of more than 3 columns switches to mode
										// 2 and rebases lastPos without moving the actor on this
										// event.
										if (distance > 3) {
											pursuit.mode = 2;
											pursuit.lastPos = col;
											break moved;
										}
									}

									if (pursuit.mode >= 2) {
										int distance = delta;
										if (delta < 0) {
											distance = -delta;
										}

										if (distance > 0) {
											if (ActionProcessor.isNegativeCost(pursuit.actor) || ActionProcessor.canFit(pursuit.actor, pursuit.speed)) {
												if ((delta & 1) == 1) {
													int sign;
													if (delta > 0) {
														sign = 1;
													} else {
														sign = -1;
													}

													if (pursuit.carry == 0) {
														pursuit.carry = sign;
													} else {
														// An odd delta leaves half a step over; the first
														// one is kept in carry and the next odd delta of
														// either sign absorbs it, so halving loses no motion
														// over two moves, e.g. deltas 3 then 5 move 1 then
														// 3.
														delta += sign + pursuit.carry;
														pursuit.carry = 0;
													}
												}

												// Halving only applies when the actor has negative
												// cost or can fit at its speed; otherwise the full
												// column delta is applied.
												delta /= 2;
											}

											int magnitude = delta;
											if (delta < 0) {
												magnitude = -delta;
											}

											pursuit.magnitude = magnitude;
											// The offset is the negated delta, and the sign of
											// delta picks mode 4 for negative and mode 3 for
											// positive, which then suppresses the pursuit command
											// below.
											ActionProcessor.applyOffset(pursuit.actor, (short)(-delta));
											int mode;
											if (delta < 0) {
												mode = 4;
											} else {
												mode = 3;
											}

											pursuit.mode = mode;
											if (pursuit.active) {
												releaseResource(pursuit);
											}

											pursuit.lastPos = col;
										}
									}
								}
							}

							if (pursuit.active && pursuit.mode != 4 && pursuit.mode != 3) {
								ActionProcessor.applyPursuitCommand(event, param, pursuit);
							}
						} else if (event == -118 && pursuit.active) {
							ActionProcessor.applyPursuitCommand(event, param, pursuit);
							// The held item is released only when it is an Element in state 0;
							// otherwise the reference is dropped.
							if (pursuit.held != null && pursuit.held instanceof Element && ((Entity)pursuit.held).state == 0) {
								releaseResource(pursuit);
							} else {
								pursuit.held = null;
							}
						}
					}

					boolean handled;
					if (ActionProcessor.handleCommand(block, event, param, screen)) {
						handled = true;
					} else {
						handled = false;
					}

					result = handled;
				}
				return result;
			default:
				break;
		}

		return result;
	}

	// searches the grid from the start cell to the target cell and spreads the cost along the found route
	public static final int findPath(byte mode, int fromX, int fromY, int toX, int toY, int budget, BoardRenderer renderer) {
		Grid grid = renderer.grid;
		// Pixel coordinates are converted to cells by subtracting the grid origin and dividing by
		// cell size.
		int startCol = (fromX - grid.offsetX) / grid.cellSize;
		Grid grid2 = renderer.grid;
		int startRow = (fromY - grid2.offsetY) / grid2.cellSize;
		Grid grid3 = renderer.grid;
		int endCol = (toX - grid3.offsetX) / grid3.cellSize;
		Grid grid4 = renderer.grid;
		int endRow = (toY - grid4.offsetY) / grid4.cellSize;
		// Start and target in the same cell costs nothing, so the whole budget is returned without
		// searching.
		if (startCol == endCol && startRow == endRow) {
			return budget;
		}

		int result = -1;
		clearQueue(renderer.pathA);
		clearQueue(renderer.pathB);
		Grid startGrid = renderer.grid;
		Cell startCell = startGrid.cells[indexOf(startCol, startRow, startGrid)];
		addCell(startCell, renderer.pathA);
		ActionProcessor.insertEntry(startCell, renderer.queue);

		while (renderer.pathA.count > 0) {
			PathQueue open = renderer.pathA;
			Cell cell = open.head;
			// The event parameter packs two 14-bit fields: bits 18 to 31 give the row and bits 4
			// to 17 give the column; e.g. param 0x00140050 yields row 5 and column 5.
			open.head = open.head.next;
			if (open.head == null) {
				open.tail = null;
			}

			open.count--;
			open.index[indexOf(cell.x, cell.y, open.grid)] = null;
			addCell(cell, renderer.pathB);
			if (cell.x != endCol || cell.y != endRow) {
				// In mode 0 a cell whose cost already reached 8001 is closed but not expanded, so
				// saturated cells block the search.
				if (mode == 0 && cell.cost >= 8001) {
					continue;
				}

				int cols = renderer.grid.cols;
				int rows = renderer.grid.rows;
				int cellX = cell.x;
				int cellY = cell.y;
				int bestDir = 0;
				int bestDist = maxDistance;

				for(int dir = 0; dir < 4; ++dir) {
					int offset = dir << 1;
					int dx = endCol - (cellX + renderer.turnCode[offset]);
					int dy = endRow - (cellY + renderer.turnCode[offset + 1]);
					int dist = dx * dx + dy * dy;
					if (dist < bestDist) {
						bestDist = dist;
						bestDir = dir;
					}
				}

				// turnCode holds four dx,dy pairs; expansion starts one pair after the direction
				// closest to the target and wraps with & 7, visiting all four neighbours, e.g.
				// bestDir 3 gives offsets 0, 2, 4, 6.
				int firstOffset = bestDir + 1 << 1 & 7;

				for(int k = 0; k < 8; k += 2) {
					int offset = firstOffset + k & 7;
					int nextX = cellX + renderer.turnCode[offset];
					int nextY = cellY + renderer.turnCode[offset + 1];
					if (nextX >= 0 && nextX < cols && nextY >= 0 && nextY < rows) {
						Grid cellGrid = renderer.grid;
						Cell neighbour = cellGrid.cells[indexOf(nextX, nextY, cellGrid)];
						// Cells with cost 0 or less are impassable, and a cell already in either
						// queue is never re-parented.
						if (neighbour.cost > 0 && !ActionProcessor.hasEntry(neighbour, renderer.pathB) && !ActionProcessor.hasEntry(neighbour, renderer.pathA)) {
							neighbour.parent = cell;
							addCell(neighbour, renderer.pathA);
							ActionProcessor.insertEntry(neighbour, renderer.queue);
						}
					}
				}
				continue;
			}

			// The found route may add at most 8000 minus the area cost along the parent chain,
			// capped by the budget; a result of 0 or less adds nothing but is still returned.
			int remaining = 8000 - getAreaCost(renderer.grid, cell.parent);
			int amount = budget;
			if (remaining < budget) {
				amount = remaining;
			}

			result = amount;
			if (amount > 0) {
				int added = amount;
				// Walks from the target cell back through parents to the start, adding the amount
				// only to cells with no occupant at their pixel position.
				do {
					Grid gridX = renderer.grid;
					Grid gridY = renderer.grid;
					if (occupantAt(cell.x * gridX.cellSize + gridX.offsetX, cell.y * gridY.cellSize + gridY.offsetY, renderer.occupants) == null) {
						cell.cost += added;
					}
				} while ((cell = cell.parent) != null);
			}
			break;
		}

		return result;
	}

	public static final void buildRoutes(Battle battle) {
		Buffer buffer = battle.buffer;
		DungeonGenerator map;
		buffer.grid = map = battle.config.map;
		buffer.renderer = new BoardRenderer(buffer, map);
		Buffer routeBuffer = battle.buffer;
		Holder holder = battle.holder;
		holder.renderState = ActionProcessor.getRenderState();
		holder.buffer = routeBuffer;
		Context context = battle.context;
		Config config = battle.config;
		Buffer contextBuffer = battle.buffer;
		context.map = config.map;
		ItemSlots slots = context.slots;
		slots.current = 0;
		slots.previous = -1;
		Step[] steps = new Step[4];

		for(int i = 0; i < 4; ++i) {
			steps[i] = new Step();
		}

		// Route data is a flat list: start code, start direction, step count, then that many code
		// and direction pairs.
		int pos = 0;
		while (pos < context.data.count) {
			short startCode = (short)context.data.values[pos];
			short startDir = (short)context.data.values[pos + 1];
			int stepCount = context.data.values[pos + 2];
			pos += 3;

			// steps holds four entries, so a record with more than four steps overflows it.
			for(int i = 0; i < stepCount; ++i) {
				short code = (short)context.data.values[pos];
				steps[i] = new Step(code, (short)context.data.values[pos + 1]);
				pos += 2;
			}

			Sink sink = context.sink;
			ItemSlots route = new ItemSlots();
			ActionProcessor.initArray(startCode, startDir, steps, stepCount, route);
			ActionProcessor.sumLengths(route, sink);
			short[] variantCodes = new short[7];
			byte[] variants = new byte[7];
			variants[0] = 1;
			variants[1] = 2;
			variants[2] = 3;
			variants[3] = 4;
			variants[4] = 5;
			variants[5] = 6;
			variants[6] = 7;

			// Each of the seven variants is summed only when it yields a code differing from the
			// start code and from every earlier variant, so duplicates are skipped.
			for(int v = 0; v < 7; ++v) {
				int unique = 1;
				variantCodes[v] = lookupCode(route.current, variants[v]);
				if (startCode != variantCodes[v]) {
					for(int j = 0; j < v; ++j) {
						if (variantCodes[v] == variantCodes[j]) {
							unique = 0;
							break;
						}
					}
				} else {
					unique = 0;
				}

				if (unique != 0) {
					byte variant = variants[v];
					ItemSlots variantRoute = new ItemSlots();
					short current = lookupCode(route.current, variant);
					short previous = ActionProcessor.transformCode(route.previous, variant);
					Step[] variantSteps = new Step[4];
					int slotCount;
					// A route with no slots keeps just the transformed current and previous codes.
					if ((slotCount = route.slotCount) > 0) {
						for(int j = 0; j < route.slotCount; ++j) {
							Step step = route.slots[j];
							short code = ActionProcessor.transformCode(step.code, variant);
							short direction = lookupCode(step.direction, variant);
							variantSteps[j] = new Step(code, direction);
						}

						ActionProcessor.initArray(current, previous, variantSteps, slotCount, variantRoute);
					} else {
						variantRoute.current = current;
						variantRoute.previous = previous;
					}

					ActionProcessor.sumLengths(variantRoute, sink);
				}
			}
		}

		context.state = getCurrentRecord().state;
		context.buffer = contextBuffer;
		ActionProcessor.setTarget(battle, getCurrentRecord().session.target);
	}

	public static boolean dispatchCommand(Command command) {
		switch (command.code) {
			case 3:
				command.plan.state.mode = 9;
				return true;
			case 7:
				Move move;
				// Command 7 picks mode 15 only for a non-special selected move of kind 3,
				// otherwise mode 10.
				if (isNotSpecial(move = ((GameMenu)midlet.scene).menu.list.selection.move) && move.kind == 3) {
					command.plan.state.mode = 15;
				} else {
					command.plan.state.mode = 10;
				}

				return true;
			case 9:
				command.plan.state.mode = 5;
				return true;
			case 11:
				command.plan.state.mode = 3;
				return true;
			case 13:
				command.plan.state.mode = 0;
				// Command 13 also sets the current record's session status to 5.
				ActionProcessor.getRecord().session.status = 5;
				return true;
			case 14:
				command.plan.state.mode = 8;
				return true;
			case 15:
				command.plan.state.mode = 0;
				return true;
			case 16:
				command.plan.state.mode = 14;
				return true;
			case 19:
				command.plan.state.mode = 7;
				return true;
			default:
				return handleDefault(command);
		}
	}
}
