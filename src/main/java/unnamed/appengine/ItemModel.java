package unnamed.appengine;
import unnamed.Flags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game state and its rules: needs and mood, money, the clock, the inventory and equipment,
 * jobs, relations, skills, story events, and the command, reaction and item tables read from
 * /model.dat. Needs (0..100), mood (-100..100), rates and skill points are 16.16 fixed point; the
 * clock counts game minutes.
 */
public final class ItemModel {

	/** Game minutes in a day. */
	private static final int DAY = 1440;
	/** Need values range from 0 to 100 (16.16). */
	private static final int NEED_MAX = 100 << 16;
	/** Skill points are ranks in 16.16; rank 5 is the top. */
	private static final int RANK_POINTS = 1 << 16;
	private static final int TOP_RANK = 5;
	/** Relation values set by cheat codes 3..11, and the actor flag those with romance set. */
	private static final int[] RELATION_SET = { 50, -50, 50, 75, -75, 75, 100, -100, 100 };
	private static final int ROMANCE = 0x10000;

	// Rule tables, one row per id (see /model.dat for the columns).
	private static int[][] needs;
	private static int[][] skills;
	static int[][] items;
	private static int[][] actors;
	private static int[][] commands;
	private static int[][] reactions;
	private static int[][] compat;
	private static int[][] jobs;
	private static int[][] levels;
	private static int[][] groups;
	private static int[][] services;
	private static int[][] start;
	private static int[][] eventTable;
	private static int[][] texts;
	private static int[][] tiers;
	private static int[][] cards;
	private static int[][] tips;
	private static int[][] ranks;
	/** The clock labels for before and after noon. */
	public static Icon[] LABELS;
	/** Job level flags of the week days and their names (day 0 first). */
	public static int[] EFFECT_FLAGS;
	public static int[] EFFECT_NAMES;
	/** Further job level flags and their names. */
	public static int[] EXTRA_FLAGS;
	public static int[] EXTRA_NAMES;

	private final AppEngine app;

	// Needs and mood
	/** Number of needs. */
	public int count;
	private int[] values;
	private int[] rates;
	public int mood;

	// Time
	public int clock;
	private int tickMs;
	public int elapsed;

	// Money, inventory and equipment
	public int coins;
	private int[] inventory;
	private int[] counts;
	private int[] equip;

	// People
	private int[] actorFlags;
	private int[] relations;
	private int[] meets;
	private int[] meetOrder;
	private int meetCount;
	private int[] jobIds;
	private int[] jobLevels;
	private int[] careerJobs;
	private int[] careerLevels;
	private int[] effects;
	/** The character the player last met, or -1. */
	public int selectedIndex;

	// Skills, bonuses, story and bookkeeping
	private int[] skillPoints;
	private int[] bonuses;
	private boolean[] events;
	private int[] notices;
	private int noticeCount;
	private boolean pendingAction;
	private boolean alert;
	private boolean alertRaised;
	private int lastDay;
	/** The item the player last got a first one of, for the item dialog; -1 none. */
	public int pendingIndex;
	private int[] uses;
	private boolean[] bought;
	private int[] regionMarks;
	private boolean storyMode;

	/** Set while the player sleeps: time runs fast. */
	public boolean fastMode;

	/** The player's job, the goal of the career tab (-1 none); kept by selectSlot. */
	public byte focusIndex;
	/** The story event fired last (-1 none): its notice is shown in the info tab. */
	public int focusSlot;
	/** The story event whose animation is waiting or playing (-1 none). */
	public int activeStage;

	/** Reads the rule tables; the state is set up by reset(), which AppEngine runs before any use. */
	public ItemModel(AppEngine app) {
		this.app = app;
		// The tables are static and read once per class load. commands is assigned last in
		// loadTables, so a non-null value means the whole read finished.
		if (commands == null) {
			loadTables();
		}
		count = needs.length;
		LABELS = new Icon[2];
	}

	private static void loadTables() {
		Hashtable t = readTables("/model.dat");
		needs = (int[][]) t.get("needs");
		skills = (int[][]) t.get("skills");
		items = (int[][]) t.get("items");
		actors = (int[][]) t.get("actors");
		reactions = (int[][]) t.get("reactions");
		compat = (int[][]) t.get("compat");
		jobs = (int[][]) t.get("jobs");
		levels = (int[][]) t.get("levels");
		groups = (int[][]) t.get("groups");
		services = (int[][]) t.get("services");
		start = (int[][]) t.get("start");
		eventTable = (int[][]) t.get("events");
		texts = (int[][]) t.get("texts");
		tiers = (int[][]) t.get("tiers");
		cards = (int[][]) t.get("cards");
		tips = (int[][]) t.get("tips");
		ranks = (int[][]) t.get("ranks");
		int[][] days = (int[][]) t.get("days");
		int[][] extras = (int[][]) t.get("extras");
		EFFECT_FLAGS = new int[days.length];
		EFFECT_NAMES = new int[days.length];
		for (int i = 0; i < days.length; i++) {
			EFFECT_FLAGS[i] = days[i][0];
			EFFECT_NAMES[i] = days[i][1];
		}
		EXTRA_FLAGS = new int[extras.length];
		EXTRA_NAMES = new int[extras.length];
		for (int i = 0; i < extras.length; i++) {
			EXTRA_FLAGS[i] = extras[i][0];
			EXTRA_NAMES[i] = extras[i][1];
		}
		// Commands are listed by id with gaps; row k of the file holds command rows[k][0].
		int[][] rows = (int[][]) t.get("commands");
		int max = 0;
		for (int i = 0; i < rows.length; i++) {
			max = Math.max(max, rows[i][0]);
		}
		// Ids 0, 2 and 5 give an array of 6 with rows 1, 3 and 4 null, so only listed ids may be
		// looked up.
		commands = new int[max + 1][];
		for (int i = 0; i < rows.length; i++) {
			commands[rows[i][0]] = rows[i];
		}
	}

	/**
	 * Reads a plain-text table file: "#" starts a comment, a word starts a table and is followed by
	 * its row count and width, then count x width integers (decimal or 0x hex).
	 */
	static Hashtable readTables(String path) {
		Hashtable tables = new Hashtable();
		InputStream in = ItemModel.class.getResourceAsStream(path);
		try {
			Vector tokens = new Vector();
			StringBuffer sb = new StringBuffer();
			boolean comment = false;
			int c;
			do {
				c = in.read();
				if (comment) {
					// A comment runs to a newline or to end of file; the continue skips token
					// handling for that character.
					comment = c != '\n' && c != -1;
					continue;
				}
				// '#' also ends the token being built, so "12#note" yields the token 12. Any
				// character at or below a space, and -1 at end of file, ends a token too.
				if (c == '#') {
					comment = true;
				} else if (c > ' ') {
					sb.append((char) c);
					continue;
				}
				if (sb.length() > 0) {
					tokens.addElement(sb.toString());
					sb.setLength(0);
				}
			} while (c != -1);
			in.close();

			int i = 0;
			while (i < tokens.size()) {
				String name = (String) tokens.elementAt(i++);
				int count = parse((String) tokens.elementAt(i++));
				int width = parse((String) tokens.elementAt(i++));
				// Each table must hold exactly count times width values, because the next table
				// name is taken from the token right after them.
				int[][] rows = new int[count][width];
				for (int r = 0; r < count; r++) {
					for (int k = 0; k < width; k++) {
						rows[r][k] = parse((String) tokens.elementAt(i++));
					}
				}
				tables.put(name, rows);
			}
		} catch (IOException e) {
			AppEngine.log(path);
		}
		return tables;
	}

	private static int parse(String s) {
		// Hex needs the "0x" or "-0x" prefix; "-0x10" gives -16. A hex value above 0x7fffffff
		// makes Integer.parseInt throw.
		if (s.startsWith("0x")) {
			return Integer.parseInt(s.substring(2), 16);
		}
		if (s.startsWith("-0x")) {
			return -Integer.parseInt(s.substring(3), 16);
		}
		return Integer.parseInt(s);
	}

	// ---------------------------------------------------------------- life cycle and records

	/**
	 * Clears the state back to the start values of the "start" table. AppEngine runs it once the
	 * strings are loaded, so it also (re)reads the clock labels.
	 */
	public final void reset() {
		for (int i = 0; i < 2; i++) {
			// Rows 0 and 1 of texts are the labels that getLabelIndex picks: before noon and after
			// noon.
			LABELS[i] = app.getString(texts[i][0]).copy();
		}
		int n = actors.length;
		values = new int[needs.length];
		rates = new int[needs.length];
		for (int i = 0; i < needs.length; i++) {
			values[i] = needs[i][1] << 16;
		}
		updateMood();
		int[] s = start[0];
		clock = s[0];
		tickMs = 0;
		elapsed = clock % DAY;
		coins = s[1];
		storyMode = false;
		fastMode = false;
		// lastDay starts at the current day, so refreshModel pays and charges only days that end
		// after this point.
		lastDay = clock / DAY;
		int size = 0;
		// All storage groups share one inventory array, laid out group after group; groupStart
		// gives each group's offset.
		for (int g = 0; g < groups.length; g++) {
			size += groups[g][0];
		}
		inventory = new int[size];
		counts = new int[size];
		for (int i = 0; i < inventory.length; i++) {
			inventory[i] = -1;
		}
		// Two equipment slots per actor, at id * 2 and id * 2 + 1.
		equip = new int[n * 2];
		for (int i = 0; i < equip.length; i++) {
			equip[i] = -1;
		}
		actorFlags = new int[n];
		relations = new int[n];
		meets = new int[n];
		meetOrder = new int[n];
		meetCount = 0;
		selectedIndex = -1;
		jobIds = new int[n];
		jobLevels = new int[n];
		effects = new int[n];
		for (int i = 0; i < n; i++) {
			jobIds[i] = actors[i][7];
			jobLevels[i] = actors[i][8];
		}
		careerJobs = new int[5];
		careerLevels = new int[5];
		for (int i = 0; i < 5; i++) {
			careerJobs[i] = -1;
		}
		skillPoints = new int[skills.length];
		bonuses = new int[6];
		for (int i = 0; i < 6; i++) {
			bonuses[i] = -1;
		}
		events = new boolean[eventTable.length];
		notices = new int[eventTable.length];
		noticeCount = 0;
		pendingAction = false;
		alert = false;
		alertRaised = false;
		pendingIndex = -1;
		focusIndex = (byte) jobIds[0];
		focusSlot = -1;
		activeStage = -1;
		// Column 2 of the start row sizes the use counters and column 3 the region marks. Columns
		// 4 on hold item and count pairs for startNew.
		uses = new int[s[2]];
		bought = new boolean[items.length];
		regionMarks = new int[s[3]];
	}

	/** A new game: the start state with the starting items, a fresh lot, and story mode on. */
	public final void startNew() {
		reset();
		app.statsStore.reset();
		int[] s = start[0];
		// Pairs start at column 4; an odd last value has no count and is skipped.
		for (int i = 4; i + 1 < s.length; i += 2) {
			addItem(s[i], s[i + 1]);
		}
		// Every starting item is new, so addItem leaves the last one pending; clearing it keeps no
		// starting item pending.
		pendingIndex = -1;
		storyMode = true;
	}

	/**
	 * Reads the fields in exactly the order save() writes them. Array lengths are not stored, so
	 * reset() must already have sized every array from the same tables the save was made with.
	 * tickMs is not stored, and elapsed, lastDay, mood and focusIndex are worked out again rather
	 * than read.
	 */
	public final void load(DataInputStream in) throws IOException {
		clock = in.readInt();
		elapsed = clock % DAY;
		lastDay = clock / DAY;
		coins = in.readInt();
		storyMode = in.readBoolean();
		fastMode = in.readBoolean();
		readInts(in, values);
		readInts(in, rates);
		updateMood();
		readInts(in, inventory);
		readInts(in, counts);
		readInts(in, equip);
		readInts(in, actorFlags);
		readInts(in, relations);
		readInts(in, meets);
		readInts(in, meetOrder);
		meetCount = in.readInt();
		selectedIndex = in.readInt();
		pendingIndex = in.readInt();
		readInts(in, jobIds);
		readInts(in, jobLevels);
		readInts(in, careerJobs);
		readInts(in, careerLevels);
		readInts(in, effects);
		readInts(in, skillPoints);
		readInts(in, bonuses);
		for (int i = 0; i < events.length; i++) {
			events[i] = in.readBoolean();
		}
		readInts(in, notices);
		noticeCount = in.readInt();
		readInts(in, uses);
		for (int i = 0; i < bought.length; i++) {
			bought[i] = in.readBoolean();
		}
		readInts(in, regionMarks);
		focusIndex = (byte) jobIds[0];
		focusSlot = in.readInt();
		activeStage = in.readInt();
	}

	/**
	 * A field added here must be read at the same position in load(). The stream has no marker
	 * that tells one layout from another.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeInt(clock);
		out.writeInt(coins);
		out.writeBoolean(storyMode);
		out.writeBoolean(fastMode);
		writeInts(out, values);
		writeInts(out, rates);
		writeInts(out, inventory);
		writeInts(out, counts);
		writeInts(out, equip);
		writeInts(out, actorFlags);
		writeInts(out, relations);
		writeInts(out, meets);
		writeInts(out, meetOrder);
		out.writeInt(meetCount);
		out.writeInt(selectedIndex);
		out.writeInt(pendingIndex);
		writeInts(out, jobIds);
		writeInts(out, jobLevels);
		writeInts(out, careerJobs);
		writeInts(out, careerLevels);
		writeInts(out, effects);
		writeInts(out, skillPoints);
		writeInts(out, bonuses);
		for (int i = 0; i < events.length; i++) {
			out.writeBoolean(events[i]);
		}
		writeInts(out, notices);
		out.writeInt(noticeCount);
		writeInts(out, uses);
		for (int i = 0; i < bought.length; i++) {
			out.writeBoolean(bought[i]);
		}
		writeInts(out, regionMarks);
		out.writeInt(focusSlot);
		out.writeInt(activeStage);
	}

	static void readInts(DataInputStream in, int[] a) throws IOException {
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
	}

	static void writeInts(DataOutputStream out, int[] a) throws IOException {
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	// ---------------------------------------------------------------- needs, mood and time

	/** Sets the change per game minute (16.16) of need {@code need}, on top of its decay. */
	public final void setRate(int need, int rate) {
		rates[need] = rate;
	}

	/** Changes need {@code need} at once by {@code delta} (16.16): what a finished command leaves. */
	public final void addRate(int need, int delta) {
		int v = values[need] + delta;
		values[need] = v > NEED_MAX ? NEED_MAX : v < 0 ? 0 : v;
		updateMood();
	}

	/** Mood runs from -100 (all needs empty) to 100 (all full). */
	private void updateMood() {
		int sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
		}
		// Mood is also 16.16. With four needs at 50 (3276800 each), the sum 13107200 doubles to
		// 26214400, divides by 4 to 6553600, and minus NEED_MAX gives 0. All needs full gives 100
		// << 16. The doubled sum fits an int for up to 163 needs, and the needs table must not be
		// empty.
		mood = sum * 2 / values.length - NEED_MAX;
	}

	/** Value of need {@code i} (16.16, 0..100). */
	public final int getValue(int i) {
		return values[i];
	}

	/** Icon shown for need {@code i} while it is low. */
	public final int getLeftIcon(int i) {
		return needs[i][4];
	}

	/** Icon shown for need {@code i} while it is high. */
	public final int getRightIcon(int i) {
		return needs[i][5];
	}

	/**
	 * The {@code i}-th shown status (0..5) of the HUD, or -1: status 2n while need n is below its
	 * alert level, 2n + 1 while it is above 90.
	 */
	public final int statusAt(int i) {
		for (int k = 0; k < values.length * 2; k++) {
			// Even k tests need k / 2 against its alert level, odd k against 90, and i counts down
			// over the matches. With need 0 low and need 2 high, statusAt(0) is 0 and statusAt(1)
			// is 5.
			if (((k & 1) == 0 ? values[k >> 1] < needs[k >> 1][3] << 16 : values[k >> 1] > 90 << 16) && i-- == 0) {
				return k;
			}
		}
		return -1;
	}

	/** Text of status {@code k}. */
	public final int slotX(int k) {
		return needs[k >> 1][7 + (k & 1)];
	}

	/** Style bits of status {@code k}: 1 for a need that is high (the other sprite). */
	public final int slotY(int k) {
		return k & 1;
	}

	/** Index into LABELS for the clock: 0 before noon, 1 after. */
	public final int getLabelIndex() {
		return clock % DAY < DAY / 2 ? 0 : 1;
	}

	/** Runs {@code ms} of game time: one real second is one game minute. */
	public final void waitTicks(int ms) {
		tickMs += ms;
		// The remainder below a second stays in tickMs: 2500 ms runs two minutes and keeps 500.
		while (tickMs >= 1000) {
			tickMs -= 1000;
			advanceMinute();
		}
	}

	private void advanceMinute() {
		clock++;
		elapsed = clock % DAY;
		for (int i = 0; i < values.length; i++) {
			// rates are per game minute, the decay is in whole units per game hour
			int v = values[i] + rates[i] - (needs[i][2] << 16) / 60;
			values[i] = v > NEED_MAX ? NEED_MAX : v < 0 ? 0 : v;
		}
		updateMood();
		// The alert is raised once each time a need drops below its alert level.
		boolean low = (pendingFlags(0) & 1) != 0;
		if (low && !alertRaised) {
			alert = true;
		}
		alertRaised = low;
	}

	/** Runs the clock on to {@code t} (a skipped night). */
	public final void setScrollY(int t) {
		// Each skipped minute applies decay and rates like a played one. A target at or before the
		// clock changes nothing.
		while (clock < t) {
			advanceMinute();
		}
	}

	/**
	 * Brings the day up to date after a skip: each new day pays the player's job wage for its
	 * level on its work days and adds the lot's bills, then mood and alerts are re-evaluated.
	 */
	public final void refreshModel() {
		int day = clock / DAY;
		int job = jobIds[0];
		for (; lastDay < day; lastDay++) {
			// The work day is decided by the day being left (lastDay), and the current job level
			// is paid for every skipped day. EFFECT_FLAGS needs at least 7 entries. A skip from
			// day 3 to day 5 checks days 3 and 4 and charges two days of bills.
			if (job != -1 && (flagsOf(job, jobLevels[0]) & EFFECT_FLAGS[lastDay % 7]) != 0) {
				coins += priceOf(job, jobLevels[0]);
			}
			app.statsStore.chargeDay();
		}
		updateMood();
	}

	/** Whether a need alert was raised since the last call (the call clears it). */
	public final boolean hasAlert() {
		boolean a = alert;
		alert = false;
		return a;
	}

	/**
	 * Notice bits for actor {@code id} (only the player has needs): 1 when a need is below its
	 * alert level (column 3 of the needs table), 2 when the mood is below zero.
	 */
	public final int pendingFlags(int id) {
		int f = 0;
		if (id == 0) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] < needs[i][3] << 16) {
					f |= 1;
				}
			}
			if (mood < 0) {
				f |= 2;
			}
		}
		return f;
	}

	/** The player's autonomy step flags: the step flag of every need below its alert level. */
	public final int defaultFlags() {
		int f = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] < needs[i][3] << 16) {
				f |= needs[i][6];
			}
		}
		return f;
	}

	/**
	 * Colour bits of {@code item} in the group panels and info rows: 1 while the player has it
	 * equipped, 2 when the household holds the most it may; none for a label (a text id).
	 */
	public final int flagsOf(int item) {
		// Ids at or above the item count are text ids of labels and get no bits.
		if (item >= items.length) {
			return 0;
		}
		int f = equipped(0, item) != -1 ? 1 : 0;
		// Column 4 of an item row is the most the household may hold.
		if (countOf(item) >= items[item][4]) {
			f |= 2;
		}
		return f;
	}

	/** The next clock value at which actor {@code id} wakes (its wake hour, column 9). */
	public final int wakeTime(int id) {
		// The result is always after now: at 07:00 with wake hour 7, it is 07:00 of the next day.
		int t = clock - clock % DAY + actors[id][9] * 60;
		if (t <= clock) {
			t += DAY;
		}
		return t;
	}

	/** A new play session: all rates back to plain decay, and time at its plain pace. */
	public final void resetSession() {
		for (int i = 0; i < rates.length; i++) {
			rates[i] = 0;
		}
		// The part of a second held in tickMs is dropped too.
		tickMs = 0;
		fastMode = false;
	}

	// ---------------------------------------------------------------- actors

	/** Number of characters. */
	public final int getCount() {
		return actors.length;
	}

	/** Name of character {@code id}; -1 (an empty row of a list) gives the "none" text. */
	public final int nameOf(int id) {
		// Row 4 of texts is the shared "none" text, also used by actionLabel, progressOf and
		// describe.
		return id == -1 ? texts[4][0] : actors[id][0];
	}

	/** Row of character {@code id}'s colours in the lot's palettes. */
	public final int colorsOf(int id) {
		return actors[id][1];
	}

	/** Image slot that character {@code id} keeps on the explore lots; -1 loads one on arrival. */
	public final int paletteOf(int id) {
		return actors[id][11];
	}

	/** Attribute {@code n} (0..2) of character {@code id}: 0 is the body kind, 2 the sprite range. */
	public final int getAttribute(int id, int n) {
		return actors[id][2 + n];
	}

	public final int homeRegion(int id) {
		return actors[id][5];
	}

	public final int ownerOf(int id) {
		return actors[id][6];
	}

	/** The bonus id in player slot {@code slot} (0..5), or -1. */
	public final int bonus(int slot) {
		return bonuses[slot];
	}

	public final void setActorFlag(int id, int bits) {
		actorFlags[id] |= bits;
	}

	public final boolean hasState(int id, int bits) {
		return (actorFlags[id] & bits) != 0;
	}

	public final boolean hasEffect(int id, int bits) {
		return (effects[id] & bits) != 0;
	}

	/**
	 * The player met {@code id}: counts the meeting, raises the relation, lists new people (and
	 * counts them in the progress that all slots share) and makes {@code id} the selected character.
	 */
	public final void recordMeet(int id) {
		selectedIndex = id;
		// The first meeting appends to meetOrder. Each id enters it only once, so it never holds
		// more than the number of actors.
		if (meets[id]++ == 0) {
			meetOrder[meetCount++] = id;
			app.setProgress(id);
		}
		addRelation(id, 1);
	}

	private void addRelation(int id, int delta) {
		int r = relations[id] + delta;
		relations[id] = r > 100 ? 100 : r < -100 ? -100 : r;
	}

	/** Whether {@code id}'s relation to {@code other} allows command {@code cmd} ("compat" table). */
	public final boolean isCompatible(int id, int other, int cmd) {
		// Relations are kept only towards the player, so the checked side is whichever of the two
		// is not the player (id when neither is). The first compat row for cmd decides; a command
		// without a row is always allowed.
		int who = id == 0 ? other : id;
		for (int i = 0; i < compat.length; i++) {
			if (compat[i][0] == cmd) {
				return relations[who] >= compat[i][1];
			}
		}
		return true;
	}

	/** Selects character {@code id} (-1 none). */
	public final void setFocus(int id) {
		selectedIndex = id;
	}

	public final boolean hasSelection() {
		return selectedIndex != -1;
	}

	/** The relationships list's label of {@code id}: its relationship label. */
	public final int costAt(int id) {
		return labelOf(id);
	}

	/** Relationship label of {@code id} (the "tiers" table). */
	public final int labelOf(int id) {
		int i = 0;
		// Tiers must be listed by falling threshold: the first one the relation reaches wins, and
		// the last row takes whatever lies below all of them. With thresholds 75, 25, -100, a
		// relation of 30 gets the second row's label.
		while (i < tiers.length - 1 && relations[id] < tiers[i][0]) {
			i++;
		}
		return tiers[i][1];
	}

	/**
	 * The info panel bars of character {@code id}: out[0..3] = friendship label, relation (16.16),
	 * romance label, relation (16.16), the second pair -1 when there is no romance.
	 */
	public final void getStats(int id, int[] out) {
		out[0] = texts[2][0];
		out[1] = relations[id] << 16;
		if ((actorFlags[id] & ROMANCE) != 0) {
			out[2] = texts[3][0];
			out[3] = relations[id] << 16;
		} else {
			out[2] = -1;
			out[3] = 0;
		}
	}

	/** The player's romance partner when {@code id} is 0, or 0 for a character in romance; -1 none. */
	public final int linkedOf(int id) {
		if (id != 0) {
			return (actorFlags[id] & ROMANCE) != 0 ? 0 : -1;
		}
		int best = -1;
		for (int i = 1; i < actors.length; i++) {
			// The strict comparison keeps the lowest id among partners with equal relations.
			if ((actorFlags[i] & ROMANCE) != 0 && (best == -1 || relations[i] > relations[best])) {
				best = i;
			}
		}
		return best;
	}

	/** Row {@code i} of the met list (in meeting order), or -1. */
	public final int getEntryAt(int i) {
		return i < meetCount ? meetOrder[i] : -1;
	}

	/** Row {@code i} of the character list: the met ones first, then the others by id. */
	public final int getItemAt(int i) {
		if (i < meetCount) {
			return meetOrder[i];
		}
		for (int id = 0; id < actors.length; id++) {
			// i-- == meetCount counts the unmet characters after the met rows. With two met, row 2
			// is the first unmet id and row 3 the second.
			if (meets[id] == 0 && i-- == meetCount) {
				return id;
			}
		}
		return -1;
	}

	/** Whether the character on row {@code i} is a friend (relation at least 50). */
	public final boolean isMarked(int i) {
		int id = getItemAt(i);
		return id != -1 && relations[id] >= 50;
	}

	/**
	 * What character {@code id} is up to now: 1 at work, 8 awake (up for 16 hours from the wake
	 * hour), 0x10 a friend of the player (relation at least 50).
	 */
	public final int bitsAt(int id) {
		int f = 0;
		int job = jobIds[id];
		if (job != -1 && (jobFlags(job, jobLevels[id]) & 1) != 0) {
			f |= 1;
		}
		// Hours since waking, wrapped to 0..23. With wake hour 7, hour 22 gives 15 (awake) and
		// hour 3 gives 20 (asleep). The wake hour must be 0..23 so the sum stays non-negative.
		if ((clock % DAY / 60 - actors[id][9] + 24) % 24 < 16) {
			f |= 8;
		}
		if (relations[id] >= 50) {
			f |= 0x10;
		}
		return f;
	}

	/** Schedule bits of character {@code id} at hour {@code hour} of the day: 2 at work, 4 off work. */
	public final int getCell(int id, int hour) {
		int job = jobIds[id];
		if (job == -1) {
			return 4;
		}
		int start = durationOf(job, jobLevels[id]) / 60;
		int end = rangeOf(job, jobLevels[id]) / 60;
		return hour % 24 >= start && hour % 24 < end ? 2 : 4;
	}

	/** The partner takes the player's work hours badly: the relation drops, and under 50 the romance ends. */
	public final void clearLinks() {
		int partner = linkedOf(0);
		addRelation(partner, -10);
		if (relations[partner] < 50) {
			actorFlags[partner] &= ~ROMANCE;
		}
	}

	/** Whether character {@code id} lives on the current lot. */
	public final int countReady(int id) {
		return homeRegion(id) == app.statsStore.regionId() ? 1 : 0;
	}

	/** Whether character {@code id} can come over: awake and not at work. */
	public final boolean canPlaceAt(int id) {
		// Mask 9 keeps bits 1 (at work) and 8 (awake); exactly 8 means awake and off work.
		return (bitsAt(id) & 9) == 8;
	}

	/** The character whose name is {@code name}, or -1. */
	public final int slotForKind(int name) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i][0] == name) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces the command list (labels, ids) by the characters the player has met, to be called
	 * or invited with command {@code cmd}; the list may come back empty.
	 */
	public final void runCombat(short[] labels, short[] ids, int cmd) {
		clearList(labels, ids);
		for (int i = 0; i < meetCount; i++) {
			AppEngine.appendShort(labels, actors[meetOrder[i]][0]);
			AppEngine.appendShort(ids, cmd);
		}
	}

	/** Portrait sprite of character {@code id}. */
	public final int rowCount(int id) {
		return actors[id][10];
	}

	// ---------------------------------------------------------------- jobs

	public final int jobOf(int id) {
		return jobIds[id];
	}

	public final int jobLevel(int id) {
		return jobLevels[id];
	}

	/** Column of level {@code level} in a jobs row (name, description, workplace, then 9 per level). */
	private static int jobColumn(int level) {
		// Level 2 of a job starts at column 21. Within a level: +0 flags, +1 wage, +2 start hour,
		// +3 length in hours, +4 title, +5..+8 two skill and rank pairs.
		return 3 + level * 9;
	}

	/**
	 * Flags of job {@code job} at {@code level}: its work days and extras (EFFECT_FLAGS,
	 * EXTRA_FLAGS), plus bit 1 while it is a work day and the work hours run.
	 */
	public final int jobFlags(int job, int level) {
		int[] row = jobs[job];
		int k = jobColumn(level);
		int f = row[k];
		int hour = clock % DAY / 60;
		// The stored flags are tested against the current week day. The hour must lie in start <=
		// hour < start + length, counted within one day.
		if ((f & EFFECT_FLAGS[clock / DAY % 7]) != 0 && hour >= row[k + 2] && hour < row[k + 2] + row[k + 3]) {
			f |= 1;
		}
		return f;
	}

	/** Work day and extra flags of a job level. */
	public final int flagsOf(int job, int level) {
		return jobs[job][jobColumn(level)];
	}

	/** Daily wage of a job level. */
	public final int priceOf(int job, int level) {
		return jobs[job][jobColumn(level) + 1];
	}

	/** Clock time (minutes) the work of a job level starts. */
	public final int durationOf(int job, int level) {
		return jobs[job][jobColumn(level) + 2] * 60;
	}

	/** Clock time (minutes) the work of a job level ends. */
	public final int rangeOf(int job, int level) {
		return (jobs[job][jobColumn(level) + 2] + jobs[job][jobColumn(level) + 3]) * 60;
	}

	/** Job in career slot {@code s}: 0 is the player's job, 1..5 the earlier ones; -1 none. */
	public final int slotItem(int s) {
		return s == 0 ? jobIds[0] : careerJobs[s - 1];
	}

	/** Level reached in career slot {@code s}. */
	public final int slotIndex(int s) {
		return s == 0 ? jobLevels[0] : careerLevels[s - 1];
	}

	/** The player takes job {@code job} at {@code level} (-1 quits); the old job moves to slot 1. */
	public final void selectSlot(int job, int level) {
		// Taking the current job again only changes the level. A different job, or quitting (-1),
		// pushes the old job into slot 1 and drops the oldest of the five.
		if (jobIds[0] != -1 && jobIds[0] != job) {
			System.arraycopy(careerJobs, 0, careerJobs, 1, careerJobs.length - 1);
			System.arraycopy(careerLevels, 0, careerLevels, 1, careerLevels.length - 1);
			careerJobs[0] = jobIds[0];
			careerLevels[0] = jobLevels[0];
		}
		jobIds[0] = job;
		jobLevels[0] = job == -1 ? 0 : level;
		focusIndex = (byte) job;
	}

	public final int levelCount(int job) {
		return (jobs[job].length - 3) / 9;
	}

	/** The skill requirements of a job level: skill, rank, skill, rank (skill -1 = none). */
	public final byte[] infoAt(int job, int level) {
		int k = jobColumn(level) + 5;
		byte[] info = new byte[4];
		for (int i = 0; i < 4; i++) {
			info[i] = (byte) jobs[job][k + i];
		}
		return info;
	}

	/** Whether the player's skills meet the requirements of a job level. */
	public final boolean canPlace(int job, int level) {
		int k = jobColumn(level) + 5;
		for (int i = 0; i < 4; i += 2) {
			int skill = jobs[job][k + i];
			if (skill != -1 && getLevel(skill) < jobs[job][k + i + 1]) {
				return false;
			}
		}
		return true;
	}

	/** A promotion is open: the player's job has a next level, whether or not its skills are met. */
	public final boolean isLocked() {
		return jobIds[0] != -1 && jobLevels[0] + 1 < levelCount(jobIds[0]);
	}

	/** Description text of job {@code job}. */
	public final int messageFor(int job) {
		return jobs[job][1];
	}

	/** Title text of job {@code job} at {@code level}. */
	public final int costAt(int job, int level) {
		return jobs[job][jobColumn(level) + 4];
	}

	/** Object kind of job {@code job}'s workplace. */
	public final int indexOfItem(int job) {
		return jobs[job][2];
	}

	/** Wage of a job level against the player's current wage (signed). */
	public final int iconOf(int job, int level) {
		// A wage of 120 against a current 80 gives 40; without a job it gives the full wage.
		return priceOf(job, level) - (jobIds[0] == -1 ? 0 : priceOf(jobIds[0], jobLevels[0]));
	}

	/** The player's history with job {@code job}: 0 never held, 1 held before, 2 the current job. */
	public final int rankOf(int job) {
		if (jobIds[0] == job) {
			return 2;
		}
		for (int i = 0; i < careerJobs.length; i++) {
			if (careerJobs[i] == job) {
				return 1;
			}
		}
		return 0;
	}

	/** Title of the player's current job, or the "no job" text. */
	public final int titleId() {
		return jobIds[0] == -1 ? texts[7][0] : costAt(jobIds[0], jobLevels[0]);
	}

	/** Number of the current day (the first day is 1). */
	public final int pendingCount() {
		return clock / DAY + 1;
	}

	/** Whether actor {@code e} (or {@code id} when {@code e} is null) should be at work now. */
	public final boolean hasPending(Entity2 e, int id) {
		if (e != null) {
			id = e.id;
		}
		int job = jobIds[id];
		return job != -1 && (jobFlags(job, jobLevels[id]) & 1) != 0;
	}

	/** A work shift is done: the clock runs on to the end of the player's next shift. */
	public final void clearSlots() {
		int job = jobIds[0];
		if (job == -1) {
			return;
		}
		int today = clock / DAY;
		int days = flagsOf(job, jobLevels[0]);
		// Looks at today and the next seven days for the first work day whose shift end lies
		// ahead. At 10:00 on a work day with hours 9 to 17, the clock runs to 17:00 today. After
		// 17:00 it runs to the end of the next work day's shift. A job with no work days leaves
		// the clock as it is.
		for (int day = today; day <= today + 7; day++) {
			int end = day * DAY + rangeOf(job, jobLevels[0]);
			if ((days & EFFECT_FLAGS[day % 7]) != 0 && end > clock) {
				setScrollY(end);
				return;
			}
		}
	}

	/** The wage of the player's shift at the current job level (0 without a job). */
	public final int getFirstId() {
		return jobIds[0] == -1 ? 0 : priceOf(jobIds[0], jobLevels[0]);
	}

	/** The career goal is in reach: a promotion is open and the player's skills meet it. */
	public final boolean isReady() {
		return isLocked() && canPlace(jobIds[0], jobLevels[0] + 1);
	}

	/** Takes the promotion. */
	public final void applyFocus() {
		jobLevels[0]++;
	}

	/** Title of the next level of job {@code job} (the top level's own at the top); "none" for -1. */
	public final int progressOf(int job) {
		if (job == -1) {
			return texts[4][0];
		}
		// At the top level, the title of that level is shown again.
		return costAt(job, Math.min(jobLevels[0] + 1, levelCount(job) - 1));
	}

	// ---------------------------------------------------------------- commands and reactions

	/** Name of command {@code cmd}, or the "no action" text for -1. */
	public final int actionLabel(int cmd) {
		return cmd == -1 ? texts[4][0] : commands[cmd][12];
	}

	/** Fills a command list with the commands that use {@code item}: ids in ids, their names in labels. */
	public final void fillCommands(Entity2 item, short[] labels, short[] ids) {
		item.writeUses(ids);
		AppEngine.copyShorts(labels, ids);
		for (int k = 5; k < 5 + labels[0]; k++) {
			labels[k] = (short) actionLabel(ids[k]);
		}
	}

	/** Empties a command list (labels, ids) and puts its cursor on the first row. */
	private static void clearList(short[] labels, short[] ids) {
		// Entry 0 of each array is its length, and entries 2 and 3 of labels hold the cursor.
		// fillCommands reads the rows from index 5.
		labels[0] = 0;
		ids[0] = 0;
		labels[2] = 0;
		labels[3] = 0;
	}

	/**
	 * Rebuilds the first page of a command menu (labels, ids; rows in labels[4]) from the full id
	 * list {@code all}: when it does not fit, the last row becomes the "more" entry (id -2).
	 */
	public final void pageCommands(short[] labels, short[] ids, short[] all) {
		int rows = labels[4];
		// With 4 rows per page and 6 commands, 3 commands and the "more" entry fill the page. With
		// 4 commands all fit and no "more" entry is added.
		int n = all[0] > rows ? rows - 1 : all[0];
		clearList(labels, ids);
		for (int i = 0; i < n; i++) {
			AppEngine.appendShort(labels, actionLabel(all[5 + i]));
			AppEngine.appendShort(ids, all[5 + i]);
		}
		if (n < all[0]) {
			AppEngine.appendShort(labels, texts[6][0]);
			AppEngine.appendShort(ids, -2);
		}
	}

	/** Opens the sub menu of the "more" entry {@code entry}: the commands after the first page. */
	public final void openSubCommands(short[] labels, short[] ids, short[] all, int entry) {
		// Starts where pageCommands stopped, since the first page showed rows - 1 commands before
		// "more".
		int first = labels[4] - 1;
		clearList(labels, ids);
		for (int i = first; i < all[0]; i++) {
			AppEngine.appendShort(labels, actionLabel(all[5 + i]));
			AppEngine.appendShort(ids, all[5 + i]);
		}
	}

	public final int commandFlags(int cmd) {
		return commands[cmd][3];
	}

	public final int commandIcon(int cmd) {
		return commands[cmd][1];
	}

	public final int commandPose(int cmd) {
		return commands[cmd][2];
	}

	public final int costOf(int cmd) {
		return commands[cmd][4];
	}

	public final int stepCount(int cmd) {
		return commands[cmd][5];
	}

	/** Action kind of step {@code step} of command {@code cmd}. */
	public final int actionOf(int cmd, int step) {
		return commands[cmd][6 + step];
	}

	/**
	 * Finds the first reaction row for event {@code type} from {@code src} to {@code dst} (-1 in a
	 * row matches anyone) and fills out[0] = flags, out[1] = command, out[2] = follow-up command.
	 */
	public final void lookupReaction(int[] out, int src, int dst, int type) {
		out[0] = 0;
		out[1] = -1;
		out[2] = -1;
		for (int i = 0; i < reactions.length; i++) {
			int[] r = reactions[i];
			// The first matching row wins, so rows naming a character must come before the -1
			// wildcard rows. The relation checked is that of the non-player side. Without a match,
			// out stays 0, -1, -1.
			if (r[0] == type && (r[1] == -1 || r[1] == src) && (r[2] == -1 || r[2] == dst)
					&& relations[dst == 0 ? src : dst] >= r[3]) {
				out[0] = r[4];
				out[1] = r[5];
				out[2] = r[6];
				return;
			}
		}
	}

	// ---------------------------------------------------------------- money, items and services

	public final void addCoins(int delta) {
		coins += delta;
	}

	/** Inventory slot holding {@code item}, or -1. */
	public final int findItem(int item) {
		for (int i = 0; i < inventory.length; i++) {
			if (inventory[i] == item) {
				return i;
			}
		}
		return -1;
	}

	public final int countOf(int item) {
		int i = findItem(item);
		return i == -1 ? 0 : counts[i];
	}

	/**
	 * Adds {@code delta} of {@code item}; a slot that reaches 0 is freed. Getting an item not held
	 * before makes it the pending item, which the game scene then shows.
	 */
	public final void addItem(int item, int delta) {
		int i = findItem(item);
		if (i == -1) {
			// A new item is stored only with a positive delta and a free slot; otherwise the call
			// does nothing. The count is not capped at the item's maximum here.
			if (delta <= 0 || (i = findItem(-1)) == -1) {
				return;
			}
			inventory[i] = item;
			pendingIndex = item;
			ItemPainter scene = app.getGameScene();
			if (scene != null) {
				scene.showHints();
			}
		}
		// A count that reaches zero or less frees the slot, so a held slot never shows a count
		// under 1.
		if ((counts[i] += delta) <= 0) {
			counts[i] = 0;
			inventory[i] = -1;
		}
	}

	/** No inventory slot is free. */
	public final boolean isFull() {
		return findItem(-1) == -1;
	}

	/** Equipment slot (0 or 1) of actor {@code id} holding {@code item}, or -1. */
	public final int equipped(int id, int item) {
		if (equip[id * 2] == item) {
			return 0;
		}
		return equip[id * 2 + 1] == item ? 1 : -1;
	}

	public final void setEquip(int id, int a, int b) {
		equip[id * 2] = a;
		equip[id * 2 + 1] = b;
	}

	/** Uses up one {@code item}; when none is left it is unequipped. */
	public final void consume(int id, int item) {
		addItem(item, -1);
		int slot;
		// The item is unequipped only once the last one is gone; while any are left, the slot
		// keeps it.
		if (countOf(item) == 0 && (slot = equipped(id, item)) != -1) {
			equip[id * 2 + slot] = -1;
		}
	}

	public final Icon getItemName(int item) {
		return app.getString(items[item][0]);
	}

	/** The text an info row shows for {@code id}: an item's name, or the label's own text id. */
	public final int frameOf(int id) {
		return id >= items.length ? id : items[id][0];
	}

	public static int iconOf(int item) {
		return items[item][1];
	}

	/** The pending item is thrown away. */
	public final void discardSelected() {
		// Removing the whole count frees the slot.
		addItem(pendingIndex, -countOf(pendingIndex));
		pendingIndex = -1;
	}

	/**
	 * Replaces the command list (labels, ids) by the tradeable items the household holds, to be
	 * traded with command {@code cmd}.
	 */
	public final void runTrade(short[] labels, short[] ids, int cmd) {
		clearList(labels, ids);
		for (int i = 0; i < inventory.length; i++) {
			int item = inventory[i];
			if (item != -1 && (items[item][3] & 1) != 0) {
				AppEngine.appendShort(labels, items[item][0]);
				AppEngine.appendShort(ids, cmd);
			}
		}
	}

	/**
	 * Replaces the command list (labels, ids) by the build catalog kinds that may still be placed,
	 * to be built with command {@code cmd}.
	 */
	public final void runBuild(short[] labels, short[] ids, int cmd) {
		Region lot = app.statsStore;
		clearList(labels, ids);
		for (int i = 0; i < lot.getPending(); i++) {
			int kind = lot.slotIdAt(i);
			if (lot.isAvailable(kind)) {
				AppEngine.appendShort(labels, lot.valueOf(kind));
				AppEngine.appendShort(ids, cmd);
			}
		}
	}

	/** An object of {@code kind} was bought for the lot: the lot earns the kind's region marks. */
	public final void markSold(int kind) {
		Region lot = app.statsStore;
		markRegion(lot.regionId(), lot.rewardFor(kind));
	}

	/** Whether {@code item} can be traded: it is tradeable (flag 1) and owned or affordable. */
	public final boolean canTrade(int item) {
		return (items[item][3] & 1) != 0 && (countOf(item) > 0 || coins >= items[item][2]);
	}

	/** Whether the player can pay service {@code s} (0 trade, 1 seat, 2 bed, 3 table). */
	private boolean canPay(int s) {
		return coins >= services[s][0];
	}

	public final boolean hasSeat() {
		return canPay(1);
	}

	public final boolean hasBed() {
		return canPay(2);
	}

	public final boolean hasTable() {
		return canPay(3);
	}

	public final boolean isStoryMode() {
		return storyMode;
	}

	// ---------------------------------------------------------------- storage groups

	/** Number of filled slots in the player's bag (group 0). */
	public final int getSlotCount() {
		return getSlotCount(0);
	}

	/** First inventory slot of storage group {@code group}. */
	private static int groupStart(int group) {
		int k = 0;
		for (int g = 0; g < group; g++) {
			k += groups[g][0];
		}
		return k;
	}

	/** Number of filled slots of storage group {@code group}. */
	public final int getSlotCount(int group) {
		int n = 0;
		for (int i = 0; i < groups[group][0]; i++) {
			if (getSlotItem(group, i) != -1) {
				n++;
			}
		}
		return n;
	}

	/** Item in slot {@code i} of storage group {@code group}, or -1. */
	public final int getSlotItem(int group, int i) {
		return i < groups[group][0] ? inventory[groupStart(group) + i] : -1;
	}

	/** Number of filled inventory slots (all groups). */
	public final int filterCount() {
		int n = 0;
		for (int g = 0; g < groups.length; g++) {
			n += getSlotCount(g);
		}
		return n;
	}

	/** The item in the {@code i}-th filled inventory slot, or -1. */
	public final int slotAt(int i) {
		for (int k = 0; k < inventory.length; k++) {
			if (inventory[k] != -1 && i-- == 0) {
				return inventory[k];
			}
		}
		return -1;
	}

	/** Icon sprite of storage group {@code group}. */
	public final int iconFor(int group) {
		return groups[group][1];
	}

	/**
	 * Fills {@code out} with (item, fill) pairs of the group's filled slots, fill being the count
	 * against the most that may be owned (16.16, 1.0 = full), and ends the list with -1.
	 */
	public final void collectItems(int group, int[] out) {
		int k = 0;
		for (int i = 0; i < groups[group][0]; i++) {
			int item = getSlotItem(group, i);
			if (item != -1) {
				out[k++] = item;
				// Fill is count over maximum in 16.16: 3 of at most 4 gives (3 << 16) / 4 = 49152,
				// that is 0.75. The maximum column must not be 0, and out needs room for two
				// entries per slot plus the end mark.
				out[k++] = (countOf(item) << 16) / items[item][4];
			}
		}
		out[k] = -1;
	}

	/** An item in a group's slot is available while the household still owns one. */
	public final boolean isSlotAvailable(int group, int item) {
		return item != -1 && countOf(item) > 0;
	}

	// ---------------------------------------------------------------- levels and events

	/** The level an exit object leads to ("levels" table: object id, level, entry point). */
	public final int levelOf(Entity e) {
		for (int i = 0; i < levels.length; i++) {
			if (levels[i][0] == e.id) {
				return levels[i][1];
			}
		}
		return -1;
	}

	public final int levelEntry(int level) {
		for (int i = 0; i < levels.length; i++) {
			if (levels[i][1] == level) {
				return levels[i][2];
			}
		}
		return 0;
	}

	public final void markRegion(int region, int bits) {
		regionMarks[region] |= bits;
	}

	/** Records that {@code item} was bought at least once. */
	public final void markBought(int item) {
		bought[item] = true;
	}

	public final void recordUse(int kind) {
		uses[kind]++;
	}

	/**
	 * Fires story event {@code event} once: queues its notice and, with flag 1, its event
	 * animation.
	 */
	public final void trigger(int event) {
		if (!events[event]) {
			events[event] = true;
			if (eventTable[event][0] != -1) {
				// Each event fires only once, so it queues at most one notice, and notices, sized
				// to the event table, cannot overflow.
				notices[noticeCount++] = eventTable[event][0];
			}
			if ((eventTable[event][1] & 1) != 0) {
				pendingAction = true;
				activeStage = event;
			}
			focusSlot = event;
		}
	}

	/** No story runs: a new game starts one, and a save keeps it. */
	public final boolean isDone() {
		return !storyMode;
	}

	/** Whether an event animation is waiting (the call clears it). */
	public final boolean hasPendingAction() {
		boolean p = pendingAction;
		pendingAction = false;
		return p;
	}

	/** Takes the oldest queued notice text id, or -1. */
	public final int nextPendingCommand() {
		if (noticeCount == 0) {
			return -1;
		}
		int id = notices[0];
		// Notices come out oldest first; the rest move down one place.
		System.arraycopy(notices, 1, notices, 0, --noticeCount);
		return id;
	}

	/** The notice of story event {@code event}, or the "none" text. */
	public final int describe(int event) {
		return event == -1 || eventTable[event][0] == -1 ? texts[4][0] : eventTable[event][0];
	}

	/** The notice of story event {@code event} (the title of its animation). */
	public final int lookupCost(int event) {
		return describe(event);
	}

	/** Sprite of the animation of the story event that is playing. */
	public final int countCards() {
		// Valid only while activeStage is not -1.
		return eventTable[activeStage][2];
	}

	// ---------------------------------------------------------------- chance cards and tips

	/** A random chance card. */
	public final int nextSlot() {
		return app.randomRange(0, cards.length - 1);
	}

	/** The question of card {@code c}. */
	public final int primaryOf(int c) {
		return cards[c][0];
	}

	/** The player's answer: yes gives outcome 0 (good) or 1 (bad) by the card's chance, no gives 2. */
	public final int pickFor(int c, boolean yes) {
		if (!yes) {
			return 2;
		}
		// Outcome 0 when app.randomPercent() is below column 1 of the card.
		return app.randomPercent() < cards[c][1] ? 0 : 1;
	}

	/** The text of outcome {@code pick} of card {@code c}. */
	public final int secondaryOf(int c, int pick) {
		// Outcome 2 (declined) shows the shared text of row 5.
		return pick == 2 ? texts[5][0] : cards[c][2 + pick];
	}

	/** Applies outcome {@code pick}: coins won or lost, and the good outcome trains a skill. */
	public final void commit(int c, int pick) {
		if (pick == 0) {
			coins += cards[c][4];
			if (cards[c][6] != -1) {
				addExperience(cards[c][6]);
			}
		} else if (pick == 1) {
			coins += cards[c][5];
		}
	}

	/** The notice of card {@code c} and its sound flags. */
	public final int tertiaryOf(int c) {
		return cards[c][7];
	}

	public final int rewardFlags(int c) {
		return cards[c][8];
	}

	/** The version of card {@code c} that involves a character, and its coins. */
	public final int altOf(int c) {
		return cards[c][9];
	}

	public final void consume(int c) {
		coins += cards[c][10];
	}

	/** A random tip. */
	public final int nextEntry() {
		return app.randomRange(0, tips.length - 1);
	}

	/** The text of tip {@code i}. */
	public final int idOfSlot(int i) {
		return tips[i][0];
	}

	// ---------------------------------------------------------------- skills

	/** Rank (0..5) of skill {@code s}: Cooking, Cleaning, Fishing, Repairing, Gardening. */
	public final int getLevel(int s) {
		// 0x28000 points (2.5 ranks) is rank 2; anything at or above 5 << 16 is rank 5.
		return Math.min(skillPoints[s] / RANK_POINTS, TOP_RANK);
	}

	/** Skill points of skill {@code s}: the rank with its progress, 16.16 (5 << 16 = full). */
	public final int statValue(int s) {
		return skillPoints[s];
	}

	/** One session of skill {@code s} (column 1 of its row: rank gained, 16.16). */
	public final void addExperience(int s) {
		// The total is capped at 5 << 16 = 327680.
		skillPoints[s] = Math.min(skillPoints[s] + skills[s][1], TOP_RANK * RANK_POINTS);
	}

	public final int getSkillNameId(int s) {
		return skills[s][0];
	}

	/** Number of skills (rows of the skills panel). */
	public final int itemTotal() {
		return skills.length;
	}

	/** Name of the rank of skill {@code s}. */
	public final int labelAt(int s) {
		return ranks[getLevel(s)][0];
	}

	/** The two sprites of the animation of skill {@code s} reaching the top rank. */
	public final int widthOf(int s) {
		return skills[s][2];
	}

	public final int heightOf(int s) {
		return skills[s][3];
	}

	// ---------------------------------------------------------------- cheats

	/**
	 * Debug menu actions: 0 one hour on, 1 one day on, 2 needs full, 12 friends with everyone,
	 * 13..22 skill down/up (odd down, even up; Cooking first), 23 every skill one rank up, 24 all
	 * bonuses, 25 one of each item,
	 * 3..11 a relation with the selected character (friends, disliked, romance, good friends,
	 * enemies, date, best friends, nemesis, partner).
	 */
	public final void setValue(int code) {
		switch (code) {
			case 0 :
				waitTicks(60 * 1000);
				break;
			case 1 :
				waitTicks(DAY * 1000);
				break;
			case 2 :
				for (int i = 0; i < values.length; i++) {
					values[i] = NEED_MAX;
				}
				updateMood();
				break;
			case 12 :
				for (int i = 1; i < relations.length; i++) {
					// recordMeet adds 1, so every character other than the player ends at 51.
					relations[i] = 50;
					recordMeet(i);
				}
				break;
			case 23 :
				for (int i = 0; i < skillPoints.length; i++) {
					// Progress within a rank is dropped before the step: 0x28000 (2.5 ranks)
					// becomes 0x30000 (rank 3).
					skillPoints[i] = Math.min((getLevel(i) + 1) * RANK_POINTS, TOP_RANK * RANK_POINTS);
				}
				break;
			case 24 :
				for (int i = 0; i < 6; i++) {
					bonuses[i] = i;
				}
				break;
			case 25 :
				for (int i = 0; i < items.length; i++) {
					addItem(i, 1);
				}
				break;
			default :
				if (code >= 3 && code <= 11 && selectedIndex != -1) {
					relations[selectedIndex] = RELATION_SET[code - 3];
					// Codes 5, 8 and 11 take 50, 75 and 100 from RELATION_SET and set the romance
					// flag; the other codes clear it.
					if (code == 5 || code == 8 || code == 11) {
						actorFlags[selectedIndex] |= ROMANCE;
					} else {
						actorFlags[selectedIndex] &= ~ROMANCE;
					}
				} else if (code >= 13 && code <= 22) {
					// Two codes per skill: 13 and 14 are skill 0, 15 and 16 skill 1, up to 21 and
					// 22 for skill 4, so the skills table needs at least five rows. Lowering from
					// rank 0 gives -65536, clamped to 0.
					int s = (code - 13) >> 1;
					int p = (getLevel(s) + ((code & 1) != 0 ? -1 : 1)) * RANK_POINTS;
					skillPoints[s] = p < 0 ? 0 : p > TOP_RANK * RANK_POINTS ? TOP_RANK * RANK_POINTS : p;
				}
				break;
		}
	}
}
