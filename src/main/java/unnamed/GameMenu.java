package unnamed;

public class GameMenu extends Panel {
	public List cursor;
	public GameMenu nextItem;
	public Container owner;
	public short state;
	public boolean active;
	public boolean visible;
	public int selectedIndex;
	public Block[] children;
	public short spare;
	public long[] timestamps;
	public int scale;
	public boolean paused;
	public int posX;
	public int posY;
	public int span;
	private int elapsed;
	public int velocity;
	public int scrollX;
	public boolean looping;
	private int delay;
	public byte flagBits;

	// The helpers' names for the layout parts readFields sets: children, the two options and
	// the owner container (kept pointing at the same objects).
	public Block[] items;
	public Element forwardArrow;
	public Element backArrow;
	public Element upArrow;
	public Element downArrow;
	public Entity surface;
	// Card sets: the card arrows, the rows, the scroll step and the card slots.
	public Element leftArrow;
	public Element rightArrow;
	public int rowCount;
	public short scrollStep;
	public int scrollOffset;
	public Block[] slots;
	public Block block;
	public Entity header;
	public GameMenu options;
	public Container previousParent;
	public int frame;
	// A growable list of blocks (ActionProcessor.ensureCapacity): capacity slots, count used.
	public Block[] blocks;
	public int capacity;
	public int count;
	// Key routing of the scene root: keyMap translates key codes (0 = unchanged), heldKey is
	// the key down, exclusive mode lets a new key release the held one, target takes the keys.
	// The key map is the menu's cell values (setCellValue), whose writing resets changeCount.
	public int[] keyMap = new int[64];
	public int[] values = keyMap;
	public int changeCount;
	public int heldKey;
	public boolean exclusive;
	// A node moving across another (CityFileWriter.startMove): start position, direction (0
	// horizontal, 1 vertical), speed and distance in 1/1024 units; snap stops the animation.
	public short startX;
	public short startY;
	public int direction;
	public int speed;
	public int distance;
	public boolean snap;
	public boolean animating;
	public boolean finished;
	// List layout: inner is the scrolled content, orientation 0/2 horizontal and 1/3
	// vertical, padding the space kept free; the layout code sets fitsFully and needsScroll,
	// and pendingSelection is the selection applied on the next step.
	public Container inner;
	public byte orientation;
	public short padding;
	public boolean alwaysScroll;
	public boolean fitsFully;
	public boolean needsScroll;
	public int pendingSelection;
	// The item count of a list built in code (the pages of the more-games menu set it and the
	// list code loops over it); readFields sets it with phase, the count of loaded children.
	public int itemCount;
	// flagBits under the other name the list code reads (bit 0 selectable options only, bit 1
	// wrap around); copied wherever the menu sets flagBits.
	public byte flags;
	// The kind (state) under the names the card and list code compare it by; state is fixed
	// when the menu is built.
	public short mode;
	public short style;
	// The selection a reset list starts with: the one the menu was built with (-1 for kind 4).
	public int defaultMenuMode;
	// The menu's caption: the first Label among its loaded children (null when it has none).
	public Label label;
	// The scene root's parts (kind 1, the start-up screen that stays the root): layer is the top
	// container panels and pop-ups are shown in, board the save slots of the root script
	// (script.cityState), session the game state of the root script (script.state), skin the
	// soft-key bar of the root.
	public Entity layer;
	public CityState board;
	public SessionState session;
	public Skin skin;
	// The drawing parts of a strip menu (its scroller and tool bar).
	public MenuRenderer renderer = new MenuRenderer();
	// The node of the screen that takes the pointer (the map view; the drag handler of a menu
	// with a pursuit tests the pressed node against it): set by whoever builds the screen, null
	// = no map.
	public Block map;
	// The screen's list menu (the menu whose chosen option the commands act on; a menu is its
	// own list menu unless the screen sets another) and its chosen option (list.selection).
	public GameMenu menu;
	public OptionChoice list = new OptionChoice();
	// The map layer the screen shows (CityFileWriter.currentLayer as of the last update).
	public byte currentLayer;
	// Set while a modal step runs on the screen (lock()/unlock()): nodes waiting to be detached
	// stay attached until it ends.
	public boolean locked;
	// The node that has the keys (the scene root's focus as the screens read it): target when
	// one is set, else the active child; null when that is the menu itself. Block's own focused
	// flag is ((Block) menu).focused. Refreshed by syncNames (every update, draw and event).
	public Widget focused;
	// selectedIndex under the name the list-stepping code reads and commits it by (an int;
	// Block's own selected flag is ((Block) menu).selected). syncNames copies a new value of
	// either to the other; when both changed, selectedIndex (the selection code's) wins.
	public int selected;
	private int syncedSelection;

	/**
	 * Read order must match the stream layout exactly: base fields, two options, owner, two flags,
	 * two ints, a short, then the children.
	 */
	private void readFields(ScriptContext context) {
		super.load(context);
		this.firstOption = (Element) CityFileWriter.readValue((byte) 97, true, context);
		this.secondOption = (Element) CityFileWriter.readValue((byte) 97, true, context);
		this.owner = (Container) CityFileWriter.readValue((byte) 68, true, context);
		this.reversed = CityFileWriter.readByte(context.input) != 0;
		this.looping = CityFileWriter.readByte(context.input) != 0;
		this.phase = GameHelper.readInt(context.input);
		this.subMode = GameHelper.readInt(context.input);
		this.spare = CityFileWriter.readVarShort(context);
		// The array is sized by subMode but filled up to phase, so phase must not exceed subMode
		// or the loop overruns.
		this.children = new Block[this.subMode];

		for (int i = 0; i < this.phase; ++i) {
			Block child = (Block) CityFileWriter.readValue((byte) 67, true, context);
			this.children[i] = child;
		}

		// the owner is the item the menu shows in, under the name alignElement reads
		this.ownerItem = this.owner instanceof Entity ? (Entity) this.owner : null;
		GameHelper.alignElement(this);
		this.items = this.children;
		// the entries under the name the card and list code reads them by (getSlotBlock), and the
		// scrolling content (Frame.content) under the name the scroll code moves (setOffset)
		this.slots = this.children;
		this.block = this.content;
		this.forwardArrow = this.upArrow = this.firstOption;
		this.backArrow = this.downArrow = this.secondOption;
		// the owner is also the window the list shows through, which MenuScreen sizes as its header
		this.header = this.surface = this.owner instanceof Entity ? (Entity) this.owner : null;
		this.itemCount = this.phase;
		this.label = null;
		for (int i = 0; i < this.phase && this.label == null; ++i) {
			if (this.children[i] instanceof Label) {
				this.label = (Label) this.children[i];
			}
		}
	}

	/**
	 * The kind becomes state and picks the behaviour of every later switch: 1 startup sequence, 2
	 * stacked item, 3 and 4 option menus, 5 scrolling view.
	 */
	public GameMenu(int kind) {
		this.state = (short) kind;
		switch (kind) {
			case 1:
				GameHelper.initState(this);
				long now = System.currentTimeMillis();
				CityFileWriter.gameState.startTime = (int) now;
				this.script = new GameMidlet(1);
				GameHelper.removeAt(this, ((GameMenu) CityFileWriter.gameState.currentScreen).cursor);
				GameHelper.autoMoveCard(13, 0, this);
				GameHelper.autoMoveCard(14, 0, this);
				this.initRoot();
				break;
			case 2:
				break;
			case 3:
				this.reversed = true;
				break;
			case 4:
				this.reversed = true;
				this.selectedIndex = -1;
				this.scrollX = -1;
				this.flagBits = 1;
				// Ends with reversed false despite the earlier assignment, so kind 4 starts
				// non-reversed with no selection (-1).
				this.reversed = false;
				break;
			case 5:
				this.phase = 0;
				this.subMode = 0;
				this.delay = 50;
				this.visible = true;
				this.active = true;
				break;
			default:
				GameHelper.initState(this);
		}

		this.menu = this;
		this.flags = this.flagBits;
		this.mode = this.style = this.state;
		this.defaultMenuMode = this.selectedIndex;
		this.selected = this.selectedIndex;
		this.syncedSelection = this.selectedIndex;
	}

	/**
	 * The scene root's parts, built once with the root script: the top layer (attached as the
	 * last child, so what is shown in it lies over the screens), the save slots, the game state
	 * and the soft-key bar.
	 */
	private void initRoot() {
		this.world = this.script;
		this.board = this.script.cityState;
		this.session = this.script.state;
		this.skin = new Skin();
		// The layer covers the whole screen but is no target itself: a point over none of its
		// pop-ups goes to the screens below.
		this.layer = new Entity() {
			public Block findTarget(short x, short y) {
				Block hit = super.findTarget(x, y);
				return hit == this ? null : hit;
			}
		};
		this.layer.width = Short.MAX_VALUE;
		this.layer.height = Short.MAX_VALUE;
		this.layer.setParent(this);
		// The root covers the screen and shows its backdrop (the one frame of a plain picture) under
		// the screens, so that each pass paints over what the screen before left.
		this.width = CityMidlet.WIDTH;
		this.height = CityMidlet.HEIGHT;
		this.syncPosition();
		this.sheet = TileSet.plainSheet("/bg.png", 1, 0, 0);
		// the label the key-sequence scanner shows its move's value on (refreshTimer)
		this.label = new Label();
	}

	public void syncNames() {
		super.syncNames();
		if (this.selectedIndex != this.syncedSelection) {
			this.selected = this.selectedIndex;
		} else if (this.selected != this.syncedSelection) {
			this.selectedIndex = this.selected;
		}
		this.syncedSelection = this.selectedIndex;
		Block chosen = this.children != null && this.selectedIndex >= 0 && this.selectedIndex < this.children.length ? this.children[this.selectedIndex] : null;
		this.list.selection = chosen instanceof Button ? (Button) chosen : null;
		Block keys = this.target;
		if (keys == null && (this.state != 4 || (this.children != null && this.selectedIndex >= 0 && this.selectedIndex < this.children.length && this.children[this.selectedIndex] != null))) {
			keys = this.getActiveChild();
		}
		this.focused = keys != this && keys instanceof Widget ? (Widget) keys : null;
	}

	public void lock() {
		this.locked = true;
	}

	public void unlock() {
		this.locked = false;
	}

	/**
	 * The node at the point (x, y) of the screen (findTarget), null when there is none.
	 */
	public Block getTile(short x, short y) {
		return this.findTarget(x, y);
	}

	public final void load(ScriptContext context) {
		switch ((short) this.state) {
			case 3:
				this.readFields(context);
				break;
			case 4:
				this.readFields(context);
				// Kind 4 also stores the selected index and flag bits; a negative index leaves
				// nothing selected.
				int selected = GameHelper.readInt(context.input);
				this.flagBits = CityFileWriter.readByte(context.input);
				this.flags = this.flagBits;
				if (selected >= 0) {
					CityFileWriter.selectItem(selected, false, this);
				}
				break;
			default:
				super.load(context);
		}

	}

	// Shared command handling of the option menus (states 3 and 4)
	private boolean handleOptionCommand(Block source, int command, int value) {
		if (command == -108) {
			GameHelper.alignElement(this);
			return true;
		}

		if (command == -128) {
			if (this.firstOption != null) {
				CityFileWriter.setTimerState(value != 0, false, true, this.firstOption);
				CityFileWriter.setTimerState(value != 0, false, true, this.secondOption);
			}

			return false;
		}

		if (command == -125) {
			boolean fromFirst = this.firstOption != null && GameHelper.containsNode(source, this.firstOption);
			boolean fromSecond = this.secondOption != null && GameHelper.containsNode(source, this.secondOption);
			// Values 0 or 3 from either option post -105; values 1 or 2 step forward from the
			// first and back from the second, ignored while paused.
			if ((value == 0 || 3 == value) && (fromFirst || fromSecond)) {
				CityFileWriter.postCommand(this, -105, 1, this);
			} else if ((1 == value || 2 == value) && !this.paused) {
				if (fromFirst) {
					CityFileWriter.refreshFlags(1, this);
				} else if (fromSecond) {
					CityFileWriter.refreshFlags(-1, this);
				}
			}
		} else if (command == -121 || command == -120 || command == -119) {
			int direction = 0;
			// Reversed menus step on values 1 and 2, others on 3 and 4; any other value leaves
			// direction 0 and falls to key matching.
			if (this.reversed) {
				if (value == 1) {
					direction = -1;
				} else if (value == 2) {
					direction = 1;
				}
			} else if (value == 3) {
				direction = -1;
			} else if (value == 4) {
				direction = 1;
			}

			if (direction != 0) {
				// With no children, direction keys are swallowed without effect.
				if (this.phase <= 0) {
					return true;
				}

				if (this.firstOption != null) {
					Element option = direction == 1 ? this.firstOption : this.secondOption;
					// Only -121 counts as a press; -120 and -119 release, and only -119 also moves
					// the selection.
					boolean released = -121 != command;
					this.paused = released;
					option.setPressed(released);
				} else if (-121 == command) {
					CityFileWriter.postCommand(this, -105, 1, this);
				}

				if (command == -119) {
					CityFileWriter.refreshFlags(direction, this);
				}

				return true;
			}

			if (this.state == 4) {
				// Flag bit 1 limits key matching to selectable options; the first option whose
				// keyCode equals value is activated.
				boolean selectableOnly = (this.flagBits & 1) != 0;

				for (int i = 0; i < this.phase; ++i) {
					Element option = (Element) this.children[i];
					if ((option.selectable || !selectableOnly) && value == option.keyCode) {
						GameHelper.activateSlot(i, true, true, true, this);
						boolean released = -121 != command;
						option.setPressed(released);
						return true;
					}
				}
			}
		}

		return super.handleCommand(source, command, value);
	}

	public final boolean handleCommand(Block source, int command, int value) {
		boolean handled = false;
		GameMenu item = null;
		GameMenu root;
		switch ((short) this.state) {
			case 2:
				switch (command) {
					case -112:
						source.setParent((Container) null);
						handled = true;
						break;
					case -111:
						// Root flag 1 means replace from the root's chain head, flag 2 means
						// detach the previous item; afterwards root phase and flags reset.
						root = CityFileWriter.gameState.currentScreen;
						byte rootFlags = root.flagBits;
						Block target = null;
						if (rootFlags == 1) {
							target = root.nextItem;
						} else {
							target = this.nextItem;
						}

						Block previous = target;
						Container container = null;
						if (target != null) {
							if (this.parentContainer == null) {
								container = target.parentContainer;
							}

							if (rootFlags == 1) {
								CityFileWriter.postCommand(previous, -110, -1, this);
								root.nextItem = this;
							} else if (rootFlags == 2) {
								previous.setParent((Container) null);
							}

							if (container != null) {
								this.setParent(container);
							}
						}

						root.phase = 0;
						this.reset();
						CityFileWriter.getScreen().dirty = true;
						root.flagBits = 0;
						root.flags = 0;
						handled = true;
						break;
					case -110:
						item = (GameMenu) source;

						// Walks the nextItem chain from source until reaching this, unlinking each
						// item and telling it to detach; source must be linked to this or the walk
						// never ends.
						while (item != this) {
							GameMenu next = item.nextItem;
							item.nextItem = null;
							CityFileWriter.postCommand(item, -112, -1, next);
							item = next;
						}

						handled = true;
						break;
					case -109:
						// Passes -109 down the chain; the last item becomes the root's head and,
						// if two items remain, replays -111 with value -3 on the second.
						if (this.nextItem != null) {
							this.setParent((Container) null);
							CityFileWriter.postCommand(source, command, value, this.nextItem);
						} else {
							CityFileWriter.postCommand((root = CityFileWriter.gameState.currentScreen).nextItem, -110, -1, this);
							root.nextItem = this;
							root.flagBits = 0;
						root.flags = 0;
							GameMenu currentRoot = CityFileWriter.gameState.currentScreen;
							GameMenu first = currentRoot.nextItem;
							GameMenu second = first.nextItem;
							if (second != null) {
								GameMenu activeRoot = CityFileWriter.gameState.currentScreen;
								activeRoot.flagBits = 1;
								activeRoot.flags = 1;
								activeRoot.reset();
								GameHelper.refresh(CityFileWriter.getScreen());
								CityFileWriter.postCommand(activeRoot.nextItem, -111, -3, second);
							} else {
								currentRoot.reset();
								GameHelper.refresh(CityFileWriter.getScreen());
								currentRoot.nextItem = null;
								first.setParent((Container) null);
							}
						}

						handled = true;
						break;
					default:
						handled = false;
				}
				break;
			case 3:
				handled = this.handleOptionCommand(source, command, value);
				break;
			case 4:
				if (-124 == command) {
					for (int i = 0; i < this.phase; ++i) {
						if (GameHelper.containsNode(source, GameHelper.getOption(i, this))) {
							boolean keepFlag = (this.flagBits & 4) != 0;
							CityFileWriter.selectItem(i, keepFlag, this);
							CityFileWriter.postCommand(this, -105, value, this);
							// Setting i to phase stops the loop after the first matching option.
							i = this.phase;
						}
					}
				}

				handled = this.handleOptionCommand(source, command, value);
				break;
			default:
				handled = super.handleCommand(source, command, value);
		}

		return handled;
	}

	public final void draw(PolyData clip) {
		switch ((short) this.state) {
			case 5:
				// Intersects the clip rectangle with this view; e.g. clip 0..100 and view 80..140
				// give visible 80..100, width 20. Nothing draws if either size is not positive.
				short left = (short) (clip.maxX - clip.offsetX);
				short top = (short) (clip.maxY - clip.offsetY);
				short clipWidth = clip.minX;
				short clipHeight = clip.minY;
				short visibleLeft = this.x;
				short visibleTop = this.y;
				int clipRight = left + clipWidth;
				int visibleRight = visibleLeft + this.width;
				int clipBottom = top + clipHeight;
				int visibleBottom = visibleTop + this.height;
				if (left > visibleLeft) {
					visibleLeft = left;
				}

				if (top > visibleTop) {
					visibleTop = top;
				}

				if (clipRight < visibleRight) {
					visibleRight = clipRight;
				}

				if (clipBottom < visibleBottom) {
					visibleBottom = clipBottom;
				}

				short visibleWidth = (short) (visibleRight - visibleLeft);
				short visibleHeight = (short) (visibleBottom - visibleTop);
				if (visibleWidth <= 0 || visibleHeight <= 0) {
					return;
				}

				CityFileWriter.drawAt(visibleLeft, visibleTop, visibleWidth, visibleHeight, clip);
				if (this.reversed) {
					// Each offset shift is undone right after drawing so the shared clip is
					// unchanged when this returns; the second pass draws the trailing copy.
					clip.offsetX = (short) ((short) -this.selectedIndex + clip.offsetX);
					clip.offsetY += (short) -this.posX;
					this.neighbor.draw(clip);
					clip.offsetX = (short) ((short) this.selectedIndex + clip.offsetX);
					clip.offsetY += (short) this.posX;
					if (this.subMode == 0 || this.subMode == 1) {
						clip.offsetX = (short) ((short) -this.scrollX + clip.offsetX);
						clip.offsetY += (short) -this.posY;
						this.neighbor.draw(clip);
						clip.offsetX = (short) ((short) this.scrollX + clip.offsetX);
						clip.offsetY += (short) this.posY;
					}
				} else {
					clip.offsetX = (short) (this.x + clip.offsetX);
					clip.offsetY = (short) clip.offsetY;
					this.neighbor.draw(clip);
					clip.offsetX = (short) (-this.x + clip.offsetX);
					clip.offsetY = (short) clip.offsetY;
				}

				// Restores the full clip area after drawing inside the narrowed one.
				CityFileWriter.drawAt(left, top, clipWidth, clipHeight, clip);
				break;
			default:
				super.draw(clip);
		}

	}

	public final boolean handleEvent(Block source, int command, int value) {
		boolean handled = false;
		switch ((short) this.state) {
			case 1:
				if (command == -103) {
					this.reset();
					CityFileWriter.handleSelection(this);
					GameHelper.finishTurn();
					handled = true;
				}
				break;
			default:
				handled = super.handleEvent(source, command, value);
		}

		return handled;
	}

	public final void update(int time, int delta) {
		this.currentLayer = CityFileWriter.currentLayer;
		if (this instanceof ListBox) {
			((ListBox) this).applyRewind();
		}
		switch ((short) this.state) {
			case 1:
				Notifier notifier = this.script.activeNotifier;
				// Runs the startup steps; each handled step pops the notifier stack so later
				// checks in the same call see the next step.
				int step = notifier.steps[notifier.stepIndex];
				int next = step;
				if (step == 2) {
					Notifier buffer = GameHelper.getSecondaryBuffer();
					if (!notifier.started) {
						buffer.pending = GameHelper.getOrCreateNode(0, (short) 11, 0, GameHelper.getBufferB());
						notifier.started = true;
					}

					if (CityFileWriter.isFinished(buffer.pending)) {
						// the buffer's parts are the loaded layout's objects 0, 1 (parts) and 2 (extra)
						buffer.bindParts(buffer.pending.cell.context);
						CityFileWriter.updateSprite(true, buffer);
						CityFileWriter.popStack(notifier);
					}
				} else if (next == 4) {
					CityState city = ((GameMenu) CityFileWriter.gameState.currentScreen).script.cityState;
					// Both save slots are persisted before comparing timestamps; slot 1 is always
					// cleared afterwards.
					CityFileWriter.persistCity(0, city.saveFiles[0]);
					CityFileWriter.persistCity(0, city.saveFiles[1]);
					// keep the newer of the two saves in the first slot
					if (city.saveFiles[1].timestamp > city.saveFiles[0].timestamp) {
						GameHelper.copyToBuffer(city.saveFiles[0].data, city.saveFiles[1].data);
						city.saveFiles[0] = city.saveFiles[1];
						city.saveFiles[1] = null;
					} else {
						GameHelper.copyToBuffer(city.saveFiles[1].data, city.saveFiles[0].data);
						city.saveFiles[1] = null;
					}

					GameHelper.readState(0, city);
					GameHelper.readState(1, city);
					next = CityFileWriter.popStack(notifier);
				}

				if (next == 7) {
					MenuState menuState = ((GameMenu) CityFileWriter.gameState.currentScreen).script.menuState;
					ProviderTags tags = new ProviderTags();
					StoreInfo impl = new StoreInfo(CityFileWriter.getProperty(GameHelper.stringToBytes("MG_Impl")));
					new StoreInfo(CityFileWriter.getProperty(GameHelper.stringToBytes("MG_Impl")));
					int length = GameHelper.lengthUntilZero(impl.bytes);
					int start = 0;
					int end = length - 1;

					// trim leading and trailing whitespace
					byte ch;
					for (; start < length; ++start) {
						ch = impl.bytes[start];
						if (ch != 32 && ch != 9 && ch != 10 && ch != 13) {
							break;
						}
					}

					// Stops at start, so an all-whitespace value trims to one byte; e.g. " wap "
					// keeps indexes 1 to 3.
					while (end > start) {
						ch = impl.bytes[end];
						if (ch != 32 && ch != 9 && ch != 10 && ch != 13) {
							break;
						}

						--end;
					}

					if (start > 0 || end < length - 1) {
						GameHelper.copyToBuffer(GameHelper.subArray(start, end - start + 1, impl), impl);
					}

					int trimmedLength = GameHelper.lengthUntilZero(impl.bytes);

					// lower-case ASCII and Latin-1 letters
					for (int i = 0; i < trimmedLength; ++i) {
						ch = impl.bytes[i];
						// Maps A-Z and Latin-1 192-214 and 216-222 down by 32; 215 is skipped
						// because it is no letter.
						if (ch >= 65 && ch <= 90) {
							impl.bytes[i] = (byte) (ch - 65 + 97);
						} else if ((ch & 255) >= 192 && (ch & 255) <= 214) {
							impl.bytes[i] = (byte) ((ch & 255) - 192 + 224);
						} else if ((ch & 255) >= 216 && (ch & 255) <= 222) {
							impl.bytes[i] = (byte) ((ch & 255) - 216 + 248);
						}
					}

					// NULL or an unknown tag gives 0; static, wap and wapstatic give 1, 2 and 3.
					int provider = !GameHelper.sameBytes(tags.nullTag, impl) ? (GameHelper.sameBytes(tags.staticTag, impl) ? 1 : (GameHelper.sameBytes(tags.wapTag, impl) ? 2 : (GameHelper.sameBytes(tags.wapStaticTag, impl) ? 3 : 0))) : 0;
					if (provider != 0) {
						StoreInfo products = new StoreInfo(CityFileWriter.getProperty(GameHelper.stringToBytes("MG_PRODUCTS")));
						boolean hasProducts = GameHelper.lengthUntilZero(products.bytes) > 0 && !GameHelper.matchesBytes(GameHelper.stringToBytes("NULL"), products);
						if (hasProducts) {
							GameHelper.parseHeader(GameHelper.loadResource(GameHelper.resolvePath(GameHelper.stringToBytes("hdr"))));
							CityFileWriter.setLang(0);
							CityFileWriter.setLayoutMode(12);
							MenuData menuData = new MenuData();
							CityFileWriter.readMenuData(GameHelper.loadResource(GameHelper.resolvePath(GameHelper.stringToBytes("moregames"))), menuData);
							GameHelper.parseMenu(menuData);
							boolean hasItems = menuData.items.length > 0;
							GameHelper.finishLoading();
							// The provider type is set only when the property and menu resource
							// both yield items.
							if (hasItems) {
								menuState.providerType = provider;
								// the main menu keeps its more-games entry (-27) for the provider found
								// (GameScreen kind 6 reads it as rules.mode), whose catalogue's link
								// keys the soft-key bar offers in its mode (MenuScreen, canScroll);
								// the links the confirmed -37 (buy, the left key's) and -38 (catalogue,
								// the right key's) open are the texts the catalogue puts on the bar
								GameMenu root = CityFileWriter.gameState.currentScreen;
								root.script.rules.mode = provider;
								root.skin.scrollable.mode = provider;
								root.script.children = new SaveEntry(root.skin.scrollable.leftText, root.skin.scrollable.rightText);
							}
						}
					}

					next = CityFileWriter.popStack(notifier);
				}

				if (next == 8) {
					GameHelper.handleEvent(-86, ((GameMenu) CityFileWriter.gameState.currentScreen).script.eventSource);
					next = CityFileWriter.popStack(notifier);
				}

				// Step 9 ends the sequence: cards are laid out and the active notifier cleared.
				boolean finished = next == 9;
				if (finished) {
					GameHelper.layoutCards(this, ((GameMenu) CityFileWriter.gameState.currentScreen).cursor);
					this.script.activeNotifier = null;
				}
				break;
			case 5:
				if (this.reversed) {
					boolean running = this.phase != 0;
					if (running) {
						if (this.phase == 2) {
							// Positions advance only once delay reaches 50; smaller deltas
							// accumulate first, and delay resets to 0 after each advance.
							if (this.delay >= 50) {
								this.velocity += this.delay;
								// Fixed point with 10 fraction bits; e.g. velocity 2048 and scale
								// 512 give distance 1024.
								int distance = this.velocity * this.scale >> 10;
								int axis;
								if ((axis = this.subMode) == 0) {
									short neighborWidth = this.neighbor.width;
									short ownWidth = this.width;
									int pause = this.span * this.scale >> 10;
									// Cycle length covers the content twice plus pauses, minus the
									// view, but at least content plus view; e.g. content 100,
									// pause 20, view 80 give 160.
									int range = 2 * (neighborWidth + pause) - ownWidth;
									int minRange = neighborWidth + ownWidth;
									if (range < minRange) {
										range = minRange;
									}

									int origin = -ownWidth;
									int wrap = range - origin;
									int trailing = distance - (neighborWidth + pause);
									this.selectedIndex = origin + distance;
									this.scrollX = origin + trailing;
									if (distance > wrap) {
										this.selectedIndex -= wrap;
									}

									// Once the trailing copy passes the wrap, velocity restarts so
									// the cycle repeats.
									if (trailing > wrap) {
										this.velocity = this.span + (neighborWidth << 10) / this.scale;
									}
								} else if (axis == 2) {
									// Axis 2 slides once toward limit, direction set by visible;
									// reaching it stops motion and switches to phase 1.
									int limit = -this.width + this.neighbor.width;
									if (this.visible) {
										if (this.looping) {
											this.selectedIndex = limit + distance;
											limit = 0;
										} else {
											this.selectedIndex = distance;
										}

										if (this.selectedIndex >= limit) {
											this.selectedIndex = limit;
											this.velocity = 0;
											this.phase = 1;
										}
									} else {
										if (this.looping) {
											this.selectedIndex = -distance;
										} else {
											this.selectedIndex = limit - distance;
											limit = 0;
										}

										if (this.selectedIndex <= limit) {
											this.selectedIndex = limit;
											this.velocity = 0;
											this.phase = 1;
										}
									}
								} else if (axis == 1) {
									short neighborHeight = this.neighbor.height;
									short ownHeight = this.height;
									int pause = this.span * this.scale >> 10;
									int range = 2 * (neighborHeight + pause) - ownHeight;
									int minRange = neighborHeight + ownHeight;
									if (range < minRange) {
										range = minRange;
									}

									int origin = -ownHeight;
									int wrap = range - origin;
									int trailing = distance - (neighborHeight + pause);
									this.posX = origin + distance;
									this.posY = origin + trailing;
									if (distance > wrap) {
										this.posX -= wrap;
									}

									if (trailing > wrap) {
										this.velocity = this.span + (neighborHeight << 10) / this.scale;
									}
								} else {
									int limit = -this.height + this.neighbor.height;
									if (this.visible) {
										if (this.looping) {
											this.posX = limit + distance;
											limit = 0;
										} else {
											this.posX = distance;
										}

										if (this.posX >= limit) {
											this.posX = limit;
											this.velocity = 0;
											this.phase = 1;
										}
									} else {
										if (this.looping) {
											this.posX = -distance;
										} else {
											this.posX = limit - distance;
											limit = 0;
										}

										if (this.posX <= limit) {
											this.posX = limit;
											this.velocity = 0;
											this.phase = 1;
										}
									}
								}

								this.delay = 0;
								GameHelper.updateBounds(this);
							} else {
								this.delay += delta;
							}
						} else if (this.phase == 1) {
							// Phase 1 waits span before moving again; the first wait only clears
							// active, later ones flip visible.
							this.elapsed += delta;
							if (this.elapsed >= this.span) {
								this.elapsed = 0;
								this.phase = 2;
								if (this.active) {
									this.active = false;
								} else {
									this.visible = !this.visible;
								}
							}
						}
					}
				}
				break;
			default:
				super.update(time, delta);
		}

	}

	/**
	 * Confirms the current choice: the menu sends itself command -105 with the selected index,
	 * the same command its options post when one of them is chosen.
	 */
	public void commit() {
		CityFileWriter.postCommand(this, -105, this.selectedIndex, this);
	}

	public final Block getActiveChild() {
		Block result = this;
		if (this.state == 4) {
			if (this.selectedIndex != -1) {
				// Assumes a non -1 selectedIndex is within children.
				result = this.children[this.selectedIndex].getActiveChild();
			}
		} else {
			result = super.getActiveChild();
		}

		return result;
	}

	public final Block findTarget(short x, short y) {
		Block found = null;
		short mode;
		if ((mode = this.state) != 0 && mode != 1) {
			found = super.findTarget(x, y);
		} else {
			short second = y;
			short first = x;
			found = super.findTarget(first, second);
		}

		return found;
	}
}
