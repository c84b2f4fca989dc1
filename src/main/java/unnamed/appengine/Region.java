package unnamed.appengine;
import unnamed.Flags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The current lot, read from /lot.dat: a grid of 16-px tiles with their flags, the objects placed
 * on it, path finding, the actor pose tables and the view (viewport and scrolling). World
 * positions are 16.16 pixels.
 */
public final class Region {

	/** Tile size in pixels (a power of two: 1 << TILE_SHIFT). */
	public static final int TILE = 16;
	/**
	 * TILE_SHIFT must stay log2 of TILE. The shift by 16 + TILE_SHIFT turns a 16.16 position into
	 * a tile index.
	 */
	private static final int TILE_SHIFT = 4;

	/** Tile flag bits: 2, 4 and 8 are the walk classes a path search may use, 16 an entry tile. */
	private static final int WALK_BITS = 0x0e;

	private final AppEngine app;

	// Lot tables (see /lot.dat for the columns).
	private int lotId;
	public int cols;
	public int rows;
	private int tileSprite;
	private int[] tileTypes;
	private int[] tiles;
	/** Objects on the lot: kind, column, row, facing, id, argument. */
	public int[][] objects;
	private int[][] lotObjects;
	private int[][] catalog;
	private int[][] kinds;
	private int[] phaseBase;
	private int[][] poses;
	private int[][] overlays;
	private int[][] palettes;
	private int[][] shop;
	private int[] shopNames;
	private int[] entry;
	private int icon;
	private int[] houses;
	private int[] statuses;
	/** Kind of the mail box, where the bills come. */
	private static final int MAILBOX = 7;

	private boolean[] blocked;
	/** Unpaid bills. */
	private int reserve;

	/** Camera step of the manual scroll keys, and whether the player steers the view. */
	private int scrollSpeed;
	private boolean interactive;

	/** The viewport on screen, in pixels. */
	public int x;
	public int y;
	public int width;
	public int height;
	/** The world point (16.16) shown at the centre of the viewport. */
	public int scrollX;
	public int scrollY;

	public Region(AppEngine app) {
		this.app = app;
		Hashtable t = ItemModel.readTables("/lot.dat");
		int[] lot = ((int[][]) t.get("lot"))[0];
		lotId = lot[0];
		cols = lot[1];
		rows = lot[2];
		tileSprite = lot[3];
		entry = new int[] { lot[4], lot[5] };
		icon = lot[6];
		houses = column((int[][]) t.get("houses"), 0);
		statuses = column((int[][]) t.get("statuses"), 0);
		tileTypes = column((int[][]) t.get("tiletypes"), 0);
		int[][] grid = (int[][]) t.get("tiles");
		tiles = new int[cols * rows];
		for (int r = 0; r < rows; r++) {
			// The grid is flattened row-major at row * cols + col. Each row of "tiles" needs at
			// least cols entries.
			System.arraycopy(grid[r], 0, tiles, r * cols, cols);
		}
		lotObjects = (int[][]) t.get("objects");
		catalog = (int[][]) t.get("catalog");
		kinds = (int[][]) t.get("kinds");
		phaseBase = ((int[][]) t.get("phases"))[0];
		poses = (int[][]) t.get("poses");
		overlays = (int[][]) t.get("overlays");
		palettes = (int[][]) t.get("palettes");
		shop = (int[][]) t.get("shop");
		shopNames = column((int[][]) t.get("shops"), 0);
		blocked = new boolean[cols * rows];
		x = 0;
		y = 0;
		width = app.getWidth();
		height = app.getHeight();
		reset();
	}

	private static int[] copy(int[] a) {
		int[] b = new int[a.length];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	private static int[] column(int[][] rows, int k) {
		int[] a = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			a[i] = rows[i][k];
		}
		return a;
	}

	// ---------------------------------------------------------------- life cycle and records

	/** Back to the lot as loaded: its objects, no bills, no blockers, the view on the entry tile. */
	public final void reset() {
		// Rows are copied, so moving or arguing objects never alters lotObjects, which every reset
		// copies again.
		objects = new int[lotObjects.length][];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = copy(lotObjects[i]);
		}
		reserve = 0;
		clearBlocks();
		scrollX = cameraXFor(entry[0], entry[1]);
		scrollY = cameraYFor(entry[0], entry[1]);
	}

	/**
	 * Fields are read in the order save writes them, so a change to one needs the same change to
	 * the other.
	 */
	public final void load(DataInputStream in) throws IOException {
		lotId = in.readInt();
		scrollX = in.readInt();
		scrollY = in.readInt();
		reserve = in.readInt();
		objects = new int[in.readInt()][];
		for (int i = 0; i < objects.length; i++) {
			// The width of a row comes from the lot's own objects, so /lot.dat must list at least
			// one object.
			objects[i] = new int[lotObjects[0].length];
			ItemModel.readInts(in, objects[i]);
		}
	}

	public final void save(DataOutputStream out) throws IOException {
		out.writeInt(lotId);
		out.writeInt(scrollX);
		out.writeInt(scrollY);
		out.writeInt(reserve);
		out.writeInt(objects.length);
		for (int i = 0; i < objects.length; i++) {
			ItemModel.writeInts(out, objects[i]);
		}
	}

	public final int regionId() {
		return lotId;
	}

	/** The tile where the people of the lot come in. */
	public final int entryColumn() {
		return entry[0];
	}

	public final int entryRow() {
		return entry[1];
	}

	// ---------------------------------------------------------------- tiles and positions

	public static int toCol(int x) {
		// The shift is arithmetic: 40 px (40 << 16) gives column 2, and a negative x gives a
		// negative column.
		return x >> (16 + TILE_SHIFT);
	}

	public static int toRow(int y) {
		return y >> (16 + TILE_SHIFT);
	}

	public static int colCenter(int col) {
		// TILE << 15 is half a tile in 16.16. Column 2's centre is 40 px.
		return (col << (16 + TILE_SHIFT)) + (TILE << 15);
	}

	public static int rowCenter(int row) {
		return (row << (16 + TILE_SHIFT)) + (TILE << 15);
	}

	/** Flags of the tile at (col, row); 0 outside the lot. */
	public final int tileFlags(int col, int row) {
		if (col < 0 || row < 0 || col >= cols || row >= rows) {
			return 0;
		}
		return tileTypes[tiles[row * cols + col]];
	}

	/** Whether the world point (16.16) lies on a tile of any walk class. */
	public final boolean isWalkable(int x, int y) {
		return (tileFlags(toCol(x), toRow(y)) & WALK_BITS) != 0;
	}

	public final void clearBlocks() {
		for (int i = 0; i < blocked.length; i++) {
			blocked[i] = false;
		}
	}

	public final void block(int col, int row) {
		if (col >= 0 && row >= 0 && col < cols && row < rows) {
			blocked[row * cols + col] = true;
		}
	}

	private boolean passable(int col, int row, int mask) {
		// tileFlags is 0 outside the lot, so the blocked array is only read for tiles inside it.
		// Mask bit value 1 adds the blocked test.
		return (tileFlags(col, row) & mask & WALK_BITS) != 0
				&& ((mask & 1) == 0 || !blocked[row * cols + col]);
	}

	/**
	 * Breadth-first search over the tiles whose flags share a walk class with {@code mask} (bit 1
	 * of the mask also avoids blocked tiles). Returns the x,y pairs (16.16) of the tile centres
	 * after the start tile, the last pair being the goal itself; an empty array when the goal
	 * cannot be reached.
	 */
	public final int[] findPath(int x0, int y0, int x1, int y1, int mask) {
		// Only the goal is range-checked. The start must lie inside the lot, and its own tile is
		// never tested for passability.
		int start = toRow(y0) * cols + toCol(x0);
		int gc = toCol(x1);
		int gr = toRow(y1);
		if (gc < 0 || gr < 0 || gc >= cols || gr >= rows) {
			return new int[0];
		}
		int goal = gr * cols + gc;
		// -2 marks an unvisited tile and -1 the start, which ends the walk back along prev.
		int[] prev = new int[tiles.length];
		for (int i = 0; i < prev.length; i++) {
			prev[i] = -2;
		}
		int[] queue = new int[tiles.length];
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		prev[start] = -1;
		// Breadth-first order makes the path one of fewest steps. The search stops as soon as the
		// goal is reached.
		while (head < tail && prev[goal] == -2) {
			int cell = queue[head++];
			int c = cell % cols;
			int r = cell / cols;
			for (int d = 0; d < 4; d++) {
				int nc = c + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int nr = r + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (nc >= 0 && nr >= 0 && nc < cols && nr < rows) {
					int next = nr * cols + nc;
					if (prev[next] == -2 && passable(nc, nr, mask)) {
						// A tile is queued only when first seen, so a queue of tiles.length
						// entries never overflows.
						prev[next] = cell;
						queue[tail++] = next;
					}
				}
			}
		}
		if (prev[goal] == -2) {
			return new int[0];
		}
		int n = 0;
		for (int cell = goal; cell != start; cell = prev[cell]) {
			n++;
		}
		// Start and goal share a tile: the path is just the exact goal point.
		if (n == 0) {
			return new int[] { x1, y1 };
		}
		// A goal two tiles east gives n = 2: four ints, the next tile's centre, then the goal
		// point.
		int[] path = new int[n << 1];
		int i = n - 1;
		for (int cell = goal; cell != start; cell = prev[cell]) {
			path[i << 1] = colCenter(cell % cols);
			path[(i << 1) + 1] = rowCenter(cell / cols);
			i--;
		}
		// The last pair is the exact goal point rather than its tile centre.
		path[(n << 1) - 2] = x1;
		path[(n << 1) - 1] = y1;
		return path;
	}

	/** Places a floor mark (an object of {@code kind}) at a world point; returns its object id. */
	public final int placeMark(int kind, int x, int y, int facing) {
		return resultOf(kind, x, y, facing);
	}

	// ---------------------------------------------------------------- object kinds

	/** The commands that use an object of {@code kind}; [0] is the default one. */
	public final int[] entryPoses(int kind) {
		int[] row = kinds[kind];
		int n = 0;
		// Commands start at column 9 and end at -1 or at the last column, which holds the kind's
		// name.
		while (9 + n < row.length - 1 && row[9 + n] != -1) {
			n++;
		}
		int[] a = new int[n];
		System.arraycopy(row, 9, a, 0, n);
		return a;
	}

	/** Type flags of {@code kind}: 0x4000 made as an Actor, 0x2000 as a plain object, and abilities. */
	public final int typeFlags(int kind) {
		return kinds[kind][1];
	}

	/** The autonomy step flags an object of {@code kind} satisfies. */
	public final int flagsFor(int kind) {
		return kinds[kind][2];
	}

	/** The need rate (16.16 per game minute) that using an object of {@code kind} gives. */
	public final int rateFor(int kind) {
		// The table holds whole units. A 3 becomes 3 << 16.
		return kinds[kind][3] << 16;
	}

	/** The region mark bits earned by using an object of {@code kind}. */
	public final int rewardFor(int kind) {
		return kinds[kind][4];
	}

	/** Name of object kind {@code kind} (24 = no label). */
	public final int kindName(int kind) {
		return kinds[kind][kinds[kind].length - 1];
	}

	/** The object kind through which the people of region {@code region} come (their house). */
	public final int typeOf(int region) {
		return houses[region];
	}

	/** The object kind that is built by the catalog name {@code name}, or -1. */
	public final int costIndex(int name) {
		for (int i = 0; i < catalog.length; i++) {
			if (catalog[i][1] == name) {
				return catalog[i][0];
			}
		}
		return -1;
	}

	/** Sets the argument of lot object {@code id} (what it was set to by the player). */
	public final void setPick(int id, int value) {
		objects[indexOfId(id)][5] = value;
	}

	/** Number of lot objects of {@code kind}. */
	public final int countOf(int kind) {
		int n = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][0] == kind) {
				n++;
			}
		}
		return n;
	}

	/** Icon sprite of {@code kind}. */
	public final int getIcon(int kind) {
		return kinds[kind][5];
	}

	/** Animation of {@code kind} in object state 0 (idle), 1 (on) or 2 (open); -1 none. */
	public final int animOf(int kind, int state) {
		return kinds[kind][6 + state];
	}

	/** Index of the first lot object of {@code kind}, or -1. */
	public final int lookup(int kind) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][0] == kind) {
				return i;
			}
		}
		return -1;
	}

	/** String id of item {@code item}'s name. */
	public final int itemName(int item) {
		return ItemModel.items[item][0];
	}

	// ---------------------------------------------------------------- poses

	/**
	 * The pose to use instead of {@code pose} when facing up or left ({@code upLeft}); column 2 of
	 * the pose row.
	 */
	public final int mapPose(int pose, boolean upLeft) {
		return upLeft ? poses[pose][2] : pose;
	}

	/**
	 * Body animation of {@code pose} for actor phase {@code phase} (0 resident, 1 visitor, 2
	 * explore), or with {@code overlay} the pose's overlay (1-based row of "overlays", 0 none).
	 */
	public final int poseFor(int phase, int pose, boolean overlay) {
		if (overlay) {
			return poses[pose][1];
		}
		return phaseBase[phase] + poses[pose][0];
	}

	/** The frame set of overlay {@code overlay} for {@code facing} (195 = nothing to draw). */
	public final int poseFrame(int overlay, int facing) {
		return overlays[overlay - 1][facing];
	}

	/** Team {@code team}'s recolour table; team 0 holds the source colours. */
	public final int[] getTeamColors(int team) {
		return palettes[team];
	}

	/** Fills {@code src} with the source colours and {@code dst} with actor {@code id}'s palette. */
	public final void copyActorColors(int id, int[] src, int[] dst) {
		// to.length entries are copied from both rows, so team 0's row and both arrays must be at
		// least that long.
		int[] to = palettes[app.saveStore.colorsOf(id)];
		System.arraycopy(palettes[0], 0, src, 0, to.length);
		System.arraycopy(to, 0, dst, 0, to.length);
	}

	// ---------------------------------------------------------------- build mode

	/** Number of object kinds. */
	public final int size() {
		return kinds.length;
	}

	/** Rows of the build catalog. */
	public final int getPending() {
		return catalog.length;
	}

	/** Object kind on catalog row {@code row}. */
	public final int slotIdAt(int row) {
		return catalog[row][0];
	}

	private int[] catalogRow(int kind) {
		for (int i = 0; i < catalog.length; i++) {
			if (catalog[i][0] == kind) {
				return catalog[i];
			}
		}
		return null;
	}

	/** Name of catalog kind {@code kind}. */
	public final int valueOf(int kind) {
		return catalogRow(kind)[1];
	}

	/** Price of catalog kind {@code kind}. */
	public final int costOf(int kind) {
		return catalogRow(kind)[2];
	}

	/** Money back for selling an object of catalog kind {@code kind}. */
	public final int refundOf(int kind) {
		return catalogRow(kind)[3];
	}

	/** Whether one more object of {@code kind} may be placed (fewer than the catalog's most). */
	public final boolean isAvailable(int kind) {
		return countOf(kind) < catalogRow(kind)[4];
	}

	/** The bills not paid yet. */
	public final int reserveAmount() {
		return reserve;
	}

	public final void payReserve() {
		reserve = 0;
	}

	/** Whether bills are waiting. */
	public final boolean hasPending() {
		return reserve > 0;
	}

	/** The bills to pay at the mail box: -1 when the lot has no mail box. */
	public final int availableCards() {
		// -1 tells "no mail box" apart from zero bills.
		return lookup(MAILBOX) == -1 ? -1 : reserve;
	}

	/** A day's bills: a twentieth of the catalog price of every object on the lot. */
	final void chargeDay() {
		for (int i = 0; i < objects.length; i++) {
			int[] row = catalogRow(objects[i][0]);
			if (row != null) {
				// Integer division: a price of 50 adds 2 and a price under 20 adds nothing. Kinds
				// not in the catalog add nothing.
				reserve += row[2] / 20;
			}
		}
	}

	/** Places a new object of {@code kind} at a world point; returns its id. */
	public final int resultOf(int kind, int x, int y, int facing) {
		// The new id is one past the highest id on the lot, 0 on an empty lot. Only a removed
		// highest id can come back.
		int id = 0;
		for (int i = 0; i < objects.length; i++) {
			id = Math.max(id, objects[i][4] + 1);
		}
		int[][] grown = new int[objects.length + 1][];
		System.arraycopy(objects, 0, grown, 0, objects.length);
		// The row has the same layout as objects: kind, column, row, facing, id, and argument 0.
		grown[objects.length] = new int[] { kind, toCol(x), toRow(y), facing, id, 0 };
		objects = grown;
		return id;
	}

	private int indexOfId(int id) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][4] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Moves object {@code id} to a world point. */
	public final void placeCell(int id, int x, int y, int facing) {
		// id must be on the lot.
		int[] o = objects[indexOfId(id)];
		o[1] = toCol(x);
		o[2] = toRow(y);
		o[3] = facing;
	}

	/** Takes object {@code id} off the lot. */
	public final void releaseCell(int id) {
		int i = indexOfId(id);
		// id must be on the lot. The rows after it move down one place, so indices from lookup
		// change.
		int[][] shrunk = new int[objects.length - 1][];
		System.arraycopy(objects, 0, shrunk, 0, i);
		System.arraycopy(objects, i + 1, shrunk, i, shrunk.length - i);
		objects = shrunk;
	}

	// ---------------------------------------------------------------- shop

	/** Name of shop table {@code table}. */
	public final int nameOf(int table) {
		return shopNames[table];
	}

	/** Number of entries of shop table {@code table}. */
	public final int indexFor(int table) {
		int n = 0;
		for (int i = 0; i < shop.length; i++) {
			if (shop[i][0] == table) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The {@code row}-th entry of shop {@code table}, or -1. Shop entries are indexed by item, so
	 * the result is the item id.
	 */
	public final int findIndex(int table, int row) {
		for (int i = 0; i < shop.length; i++) {
			// row counts down only on rows of this table. The result is the index into shop, not
			// the position within the table.
			if (shop[i][0] == table && row-- == 0) {
				return i;
			}
		}
		return -1;
	}

	/** Flags of {@code item} (1 tradeable, 0x800 has a list). */
	public final int getFlags(int item) {
		return ItemModel.items[item][3];
	}

	/** The list (shop table) of {@code item}, or -1. */
	public final int listFor(int item) {
		return ItemModel.items[item][5];
	}

	/** The item whose list is shop table {@code table}, or -1. */
	public final int hintOf(int table) {
		for (int i = 0; i < ItemModel.items.length; i++) {
			if (ItemModel.items[i][5] == table) {
				return i;
			}
		}
		return -1;
	}

	/** The item whose name is {@code name}, or -1. */
	public final int kindIndex(int name) {
		for (int i = 0; i < ItemModel.items.length; i++) {
			if (ItemModel.items[i][0] == name) {
				return i;
			}
		}
		return -1;
	}

	/** Text of a job's status in the career list (ItemModel.rankOf). */
	public final int statusIcon(int rank) {
		return statuses[rank];
	}

	public final int buyPrice(int item) {
		return shop[item][1];
	}

	public final int sellPrice(int item) {
		return shop[item][2];
	}

	/** The most of {@code item} the household may own (the items table of the model). */
	public final int maxAmount(int item) {
		return ItemModel.items[item][4];
	}

	// ---------------------------------------------------------------- view

	/** Centres the view on lot object {@code i} (as found by lookup); -1 leaves the view alone. */
	public final void setScrollSlot(int i) {
		if (i != -1) {
			scrollX = cameraXFor(objects[i][1], objects[i][2]);
			scrollY = cameraYFor(objects[i][1], objects[i][2]);
		}
	}

	public final void setScrollSpeed(int speed) {
		scrollSpeed = speed;
	}

	public final void setInteractive(boolean on) {
		interactive = on;
	}

	/** The lot's icon sprite. */
	public final int currentIcon() {
		return icon;
	}

	public final void setViewport(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	/** Camera centre (16.16) that shows tile column {@code col}, kept inside the lot. */
	public final int cameraXFor(int col, int row) {
		return clamp(colCenter(col), width, cols);
	}

	public final int cameraYFor(int col, int row) {
		return clamp(rowCenter(row), height, rows);
	}

	private static int clamp(int v, int view, int tilesAcross) {
		// min is half the view in 16.16 and max is the lot size less that. A 128 px view over 20
		// tiles (320 px) keeps the centre within 64..256 px.
		int min = view << 15;
		int max = (tilesAcross * TILE << 16) - min;
		// A lot narrower than the view is centred on its middle instead.
		return max < min ? tilesAcross * TILE << 15 : v < min ? min : v > max ? max : v;
	}

	/** Screen x of the world origin: add screenX(x, y) to place a world point. */
	public final int scrollX() {
		// Viewport left plus half its width, less the camera in pixels. With x 0, width 128 and
		// camera at 100 px, world pixel 100 lands at 64.
		return x + (width >> 1) - (scrollX >> 16);
	}

	public final int scrollY() {
		return y + (height >> 1) - (scrollY >> 16);
	}

	/** World pixel x of the centre of tile (col, row). */
	public final int toScreenX(int col, int row) {
		return colCenter(col) >> 16;
	}

	public final int toScreenY(int col, int row) {
		return rowCenter(row) >> 16;
	}

	public final int screenX(int x, int y) {
		// This returns the world pixel. Add scrollX() for the screen position.
		return x >> 16;
	}

	public final int screenY(int x, int y) {
		return y >> 16;
	}

	/**
	 * Draws the link between actors {@code a} and {@code b}: a line from one to the other and the
	 * link sprite anchored at the world point (x, y) (16.16).
	 */
	public final void drawLink(Graphics g, Entity2 a, Entity2 b, int x, int y) {
		int ox = scrollX();
		int oy = scrollY();
		Skin.setColor(g, 77);
		g.drawLine(ox + (a.posX >> 16), oy + (a.posY >> 16), ox + (b.posX >> 16), oy + (b.posY >> 16));
		Skin.drawFrame(g, 66, 0, ox + (x >> 16), oy + (y >> 16));
	}

	/** Draws the visible tiles: frame n of the tile sprite for tile type n. */
	public final void paint(Graphics g) {
		int ox = scrollX();
		int oy = scrollY();
		// Only tiles that touch the viewport are drawn, bounded to the lot. The clip is narrowed
		// to the viewport and restored afterwards.
		int c0 = Math.max(0, (x - ox) >> TILE_SHIFT);
		int r0 = Math.max(0, (y - oy) >> TILE_SHIFT);
		int c1 = Math.min(cols - 1, (x + width - ox) >> TILE_SHIFT);
		int r1 = Math.min(rows - 1, (y + height - oy) >> TILE_SHIFT);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, width, height);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				Skin.drawFrame(g, tileSprite, tiles[r * cols + c], ox + (c << TILE_SHIFT), oy + (r << TILE_SHIFT));
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
