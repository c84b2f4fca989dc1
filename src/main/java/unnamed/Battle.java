/*
 * Keeps one battle's shared state and advances it turn by turn. The constructor wires the world,
 * the rect lists, the stats holder, the configuration, the tile layer and the building grid so
 * that several of them share the world's table and generator. recalculate drops active rects from
 * the three rect lists and spreads the two sides' weighted strength over list 0 with allocate. It
 * writes the result into table slot 0 and three supply-limited totals into slots 2 to 4. tick runs
 * the combat step on regions and rects, then refreshes gauge levels and morale from the same table
 * and lists.
 */
package unnamed;

public final class Battle extends Step {
    public World world;
    public Context pathfinder;
    /**
     * Holds the three rect lists walked through walkers 0 to 2, the groups 0 to 2 that gauges sum
     * over, and the influence board.
     */
    public Buffer lists;
    /**
     * Holds the morale average and bonus; tick writes their clamped sum to table slot 1.
     */
    public Holder stats;
    public Config config;
    public TileLayer layer;
    public SpanGrid buildings;
    // The camp: units waiting to join and the resources actions pay from.
    public Camp camp;

    /**
     * The world is built first because the stats holder, the configuration and the building grid
     * all take its table or generator.
     */
    public Battle(Grid gen) {
        this.world = new World(gen);
        this.pathfinder = new Context();
        this.pathfinder = this.pathfinder;
        this.lists = new Buffer();
        this.stats = new Holder();
        // The influence board the tick prepares per side and applies damage on.
        this.lists.board = new Boardgame();
        // The stats' table is the world's (the tick refreshes gauge values 5 to 12, which its
        // morale averages) and their units are list 0 of the rect lists (as buildRoutes sets it).
        this.stats.values = this.world.table;
        this.stats.buffer = this.lists;
        this.camp = new Camp();
        this.config = new Config();
        this.config.map = this.world.generator;
        this.config.agent = this.world.generator;
        // The two sides' region lists the path renderer fills columns from.
        for (int i = 0; i < 2; i++) {
            this.config.sinkTable[i] = new Sink(20, 20);
        }
        this.layer = new TileLayer();
        // The city's utility layer is the one its context marks and tests cells on.
        this.pathfinder.ground = this.layer;
        this.pathfinder.layer = this.layer;
        this.buildings = new SpanGrid(this.world.generator);
        // The configuration's span table is the buildings' hash index (CityFileWriter.findCell).
        this.config.table = this.buildings.index;
    }

    /**
     * Rebuilds the strength figures from the rect lists, then rewrites table slots 0, 2, 3 and 4,
     * and finally marks the region table for refresh.
     */
    public final void recalculate() {
        Buffer lists = this.lists;
        int numTeams = ActionProcessor.getRegionTable().state;
        int t;
        // A region table state of 3 skips this reset pass; any other state resets every rect of
        // the three lists first.
        if (numTeams != 3) {
            t = 0;
            while (t < 3) {
                Walker w = lists.walkers[t];
                w.current = null;
                w.next = w.list.head;
                while (CityFileWriter.hasNext(lists.walkers[t])) {
                    ((Rect) CityFileWriter.next(lists.walkers[t])).reset();
                }
                t++;
            }
        }
        for (t = 0; t < 3; t++) {
            Walker w = lists.walkers[t];
            w.current = null;
            w.next = w.list.head;
            while (CityFileWriter.hasNext(lists.walkers[t])) {
                Rect r = (Rect) CityFileWriter.next(lists.walkers[t]);
                // removeNode takes the walker's current node, the one next just returned; next
                // already points past it, so the walk goes on after the removal.
                if (ActionProcessor.isActive(r)) {
                    ActionProcessor.unlink(r, lists);
                    CityFileWriter.dispose(r, lists);
                    Walker a = lists.walkers[t];
                    CityFileWriter.removeNode(a.current, a.list);
                }
            }
        }
        Buffer buf = this.lists;
        // t starts as the previous slot 0 total, and only half of it is later taken from the pool.
        t = CityFileWriter.getValue((byte) 0, this.world.table);
        int sum = 0;
        for (int k = 1; k <= 2; k++) {
            int teamSum = 0;
            Walker w = buf.walkers[(byte) k];
            w.current = null;
            w.next = w.list.head;
            while (CityFileWriter.hasNext(w)) {
                Rect r = (Rect) CityFileWriter.next(w);
                // Each rect's strength is the mean of its two side ratios scaled by getWeight as a
                // percent, with integer division at each step; for example, ratios 60 and 41 give
                // 50, and weight 80 turns that into 40.
                int[] arr = r.ratios;
                int total = 0;
                for (int s = 0; s <= 1; s++) {
                    total += arr[s];
                }
                total /= 2;
                teamSum += total * ActionProcessor.getWeight(r) / 100;
            }
            sum += teamSum;
        }
        // For example, a slot 0 of 300 and a summed strength of 400 leave 400 - 150 = 250 to hand
        // out.
        t = t * 50 / 100;
        int remaining = sum - t;
        int r2 = 0;
        Walker w = buf.walkers[0];
        w.current = null;
        w.next = w.list.head;
        // Each list 0 rect draws from the pool through allocate, and the pool shrinks by only half
        // of the rect's gain over its old amount. A rise from 20 to 60 costs 20, and a drop gives
        // the pool back half the loss. r2 sums the new amounts.
        while (CityFileWriter.hasNext(w)) {
            Rect r = (Rect) CityFileWriter.next(w);
            int f = r.amount;
            int hp = r.allocate(remaining);
            int p = (hp - f) * 50 / 100;
            remaining -= p;
            r2 += hp;
        }
        // The summed amounts become the new slot 0, which the next call halves as its starting
        // deduction.
        ActionProcessor.setValue((byte) 0, r2, this.world.table);
        for (int k = 0; k < 3; k++) {
            int id = k;
            int value = k + 0;
            Buffer current = this.lists;
            int res = 0;
            // With supply slot 0 at zero, all three results are 127; otherwise k picks one of
            // three limits, written to table slot k + 2.
            if (CityFileWriter.getValue((byte) 0, ActionProcessor.getSupplyTable()) == 0) {
                res = 127;
            } else {
                switch (value) {
                    case 0: {
                        // Supply slot 1 is brought to a 0 to 100 scale, the army's upkeep is
                        // subtracted and the result is floored at 0. Slot 0 is then raised by that
                        // many percent: slot 1 of 255, upkeep 30 and slot 0 of 80 give 70 and 80 *
                        // 170 / 100 = 136.
                        int supply = CityFileWriter.getValue((byte) 1, ActionProcessor.getSupplyTable()) * 100 / 255 - CityFileWriter.getPlayer().army.upkeep;
                        if (supply < 0) {
                            supply = 0;
                        }
                        int percentage = (100 + supply) * CityFileWriter.getValue((byte) 0, ActionProcessor.getSupplyTable()) / 100;
                        res = CityFileWriter.limit(ActionProcessor.getTotal((byte) 0, current), percentage);
                        break;
                    }
                    case 1: {
                        // Case 1 limits total 1 by the scaled value of total 0.
                        int regressed = CityFileWriter.scale(ActionProcessor.getTotal((byte) 0, current));
                        res = CityFileWriter.limit(ActionProcessor.getTotal((byte) 1, current), regressed);
                        break;
                    }
                    case 2: {
                        int total = ActionProcessor.getTotal((byte) 0, current);
                        // Case 2 limits total 2 by half of total 0 minus the scaled value of total
                        // 0.
                        int expected = total * 50 / 100;
                        int regressed = CityFileWriter.scale(total);
                        int actual = ActionProcessor.getTotal((byte) 2, current);
                        res = CityFileWriter.limit(actual, expected - regressed);
                        break;
                    }
                }
            }
            ActionProcessor.setValue((byte) (id + 2), res, this.world.table);
        }
        ActionProcessor.getRegionTable().needsRefresh = true;
    }

    /**
     * Clears the focus cells when the current task's state is 8, and sets them to a picked region,
     * with state 9, when one is found. Each stage walks its lists afresh, so later stages see the
     * forces, ratios and counters the earlier ones wrote.
     */
    public final void tick() {
        Buffer lists = this.lists;
        World world = this.world;
        if (ActionProcessor.getCurrentTask().state == 8) {
            world.focus[0] = -1;
            world.focus[1] = -1;
        }
        Boardgame board = lists.board;
        Span luckySlot = null;
        boolean canFocus = ActionProcessor.hasFlag((byte) 4, ActionProcessor.getCurrentTask());
        Iterator it = new Iterator(world.spans);
        int tc = 0;
        // Passes tc 0 and 1 handle side indexes 0 and 1, preparing the board for side tc + 1 over
        // the world's spans before walking them.
        while (tc <= 1) {
            board.prepare((byte) (tc + 1), true, world.spans);
            byte state = (byte) tc;
            Walker w = it.walker;
            w.current = null;
            w.next = w.list.head;
            while (CityFileWriter.hasNext(it.walker)) {
                Span spot = (Span) CityFileWriter.next(it.walker);
                if (!spot.isRegion()) continue;
                Region reg = (Region) spot;
                if (CityFileWriter.isExcluded(reg)) continue;
                // Only regions whose balance for this side is negative take part; they are marked
                // changed and their count is cleared even when occupied.
                if (reg.balance[state] >= 0) continue;
                reg.changed = true;
                reg.counts[state] = 0;
                boolean vacant = reg.occupants == 0;
                if (!vacant) continue;
                // The region's damage is negated going into applyDamage, and the board's result is
                // negated again before it is added to the region's counter.
                int dmg = -CityFileWriter.getDamage((byte) (state + 1 - 1), reg);
                int subdmg = ActionProcessor.applyDamage((byte) (state + 1), ((Span) reg).x, ((Span) reg).y, dmg, board);
                subdmg = -subdmg;
                ActionProcessor.addToCounter(state, subdmg, reg);
                // A focus candidate is taken only on the second pass and only while the task has
                // flag 4; it must be a vacant, unblocked region, and the first such region wins.
                if (luckySlot != null) continue;
                if (!canFocus) continue;
                if (tc != 1) continue;
                vacant = !CityFileWriter.isBlocked(reg);
                if (!vacant) continue;
                vacant = reg.occupants == 0;
                if (!vacant) continue;
                luckySlot = reg;
            }
            ++tc;
        }
        if (luckySlot != null) {
            world.focus[0] = (short) luckySlot.x;
            world.focus[1] = (short) luckySlot.y;
            ActionProcessor.getCurrentTask().state = 9;
        }
        tc = 1;
        // For teams 1 and 2 the board is prepared without spans. Every rect of the three lists
        // then gets its force for side team - 1 from applyDamage at its top-left corner, its
        // center minus half its size.
        while (tc <= 2) {
            byte team = (byte) tc;
            lists.board.prepare(team, false, null);
            int rt = 0;
            while (rt < 3) {
                Walker w = lists.walkers[rt];
                w.current = null;
                w.next = w.list.head;
                while (CityFileWriter.hasNext(lists.walkers[rt])) {
                    Rect r = (Rect) CityFileWriter.next(lists.walkers[rt]);
                    board = lists.board;
                    byte side = (byte) (team - 1);
                    int supply = ActionProcessor.valueOrOne(side, r);
                    int[] stuff = r.forces;
                    byte j2 = (byte) (side + 1);
                    stuff[side] = ActionProcessor.applyDamage(j2, r.centerX - r.width / 2, r.centerY - r.height / 2, ActionProcessor.valueOrOne((byte) (j2 - 1), r), board);
                    // The ratio is the force as a percent of valueOrOne, raised to 1 while any
                    // force remains; force 3 against 400 gives 0, which becomes 1, and no force
                    // gives 0.
                    if (r.forces[side] > 0) {
                        int percentage = (r.forces[side] * 100) / supply;
                        if (percentage <= 1) {
                            percentage = 1;
                        }
                        r.ratios[side] = percentage;
                    } else {
                        r.ratios[side] = 0;
                    }
                }
                ++rt;
            }
            ++tc;
        }
        Span selectedSpot = null;
        int tc1 = 0;
        while (tc1 < 3) {
            Walker w = lists.walkers[tc1];
            w.current = null;
            w.next = w.list.head;
            while (CityFileWriter.hasNext(w)) {
                Rect rect = (Rect) CityFileWriter.next(w);
                Span selOne = null;
                // Only rects with a non-empty area fight. In each of their regions, for both
                // sides, a vacant region takes min(|balance|, force) from the rect: balance -30
                // against force 20 deals 20 and leaves the force at 0.
                if (rect.area.list.size > 0) {
                    boolean canSelect = ActionProcessor.hasFlag((byte) 4, ActionProcessor.getCurrentTask());
                    Walker w2 = rect.regions.walker;
                    w2.current = null;
                    w2.next = w2.list.head;
                    while (CityFileWriter.hasNext(rect.regions.walker)) {
                        Region r = (Region) (Span) CityFileWriter.next(rect.regions.walker);
                        int j = 0;
                        while (j <= 1) {
                            byte state = (byte) j;
                            r.changed = true;
                            r.counts[state] = 0;
                            boolean vacant = r.occupants == 0;
                            if (vacant) {
                                int dmg = Math.abs(r.balance[state]);
                                int hpVal = rect.forces[j];
                                int dealt = dmg < hpVal ? dmg : hpVal;
                                rect.forces[j] -= dealt;
                                ActionProcessor.addToCounter(state, dealt, r);
                            }
                            ++j;
                        }
                        // Per rect, the first vacant, unblocked region is selected while the task
                        // has flag 4, and the selection sets the task state to 9.
                        if (selOne != null) continue;
                        if (!canSelect) continue;
                        boolean hitOk = !CityFileWriter.isBlocked(r);
                        if (!hitOk) continue;
                        hitOk = r.occupants == 0;
                        if (!hitOk) continue;
                        selOne = r;
                    }
                    if (selOne != null) {
                        ActionProcessor.getCurrentTask().state = 9;
                    }
                }
                // A rect counts as alive only when both side ratios are positive; otherwise its
                // idleTurns grows by one each tick.
                boolean stillAlive = true;
                int k = 0;
                while (k <= 1) {
                    stillAlive &= rect.ratios[k] > 0;
                    ++k;
                }
                if (stillAlive) {
                    rect.idleTurns = 0;
                } else {
                    ++rect.idleTurns;
                }
                if (selOne == null) continue;
                // selectedSpot ends as the selection of the last rect, in list order, that made
                // one.
                selectedSpot = selOne;
            }
            ++tc1;
        }
        // The board is prepared for index 0, and every rect applies itself to it, with the lists
        // taken from 2 down to 0.
        lists.board.prepare((byte) 0, true, null);
        int tc4 = 2;
        while (tc4 >= 0) {
            Walker w = lists.walkers[tc4];
            w.current = null;
            w.next = w.list.head;
            while (CityFileWriter.hasNext(lists.walkers[tc4])) {
                Rect r = (Rect) CityFileWriter.next(lists.walkers[tc4]);
                r.apply(lists.board);
            }
            --tc4;
        }
        // When set, this focus replaces the one chosen in the first pass.
        if (selectedSpot != null) {
            world.focus[0] = (short) selectedSpot.x;
            world.focus[1] = (short) selectedSpot.y;
        }
        SpanList spans = world.spans;
        Table table = world.table;
        int tc5 = 0;
        // Gauge types 0 to 14 are visited, and a type is skipped unless it is an average gauge or
        // a tracked one.
        while (tc5 < 15) {
            byte type = (byte) tc5;
            boolean isPair = CityFileWriter.isAverage(type);
            if (!isPair) {
                boolean isTuning = ActionProcessor.isTracked(type);
                if (!isTuning) {
                    ++tc5;
                    continue;
                }
            }
            Gauge entry = table.gauges[tc5];
            entry.reset();
            if (isPair) {
                AverageGauge pair = (AverageGauge) entry;
                pair.total = 0;
                pair.count = 0;
                // An average gauge always sums group 0; types other than 10 also sum groups 1 and
                // 2 by pointing the same walker at them.
                ChainIterator it7 = new ChainIterator(lists.groups[0]);
                while (CityFileWriter.hasNext(it7.walker)) {
                    Rect r = (Rect) CityFileWriter.next(it7.walker);
                    ActionProcessor.accumulate(r, pair);
                }
                if (((Gauge) pair).type != 10) {
                    Walker w = it7.walker;
                    w.list = lists.groups[1];
                    w.next = lists.groups[1].head;
                    w.current = null;
                    while (CityFileWriter.hasNext(it7.walker)) {
                        Rect r = (Rect) CityFileWriter.next(it7.walker);
                        ActionProcessor.accumulate(r, pair);
                    }
                    w = it7.walker;
                    w.list = lists.groups[2];
                    w.next = lists.groups[2].head;
                    w.current = null;
                    while (CityFileWriter.hasNext(it7.walker)) {
                        Rect r = (Rect) CityFileWriter.next(it7.walker);
                        ActionProcessor.accumulate(r, pair);
                    }
                }
                int targetIntensity = 0;
                // For side 0 the average is divided by enemy might, a 0 to 100 share of half the
                // supply, and scaled to a level. With enemy might 50 and an average of 40 this
                // gives 80 and then level 204; no supply or no might gives 0.
                if (pair.side == 0) {
                    int averageDamage = 0;
                    int avg = 0;
                    if (pair.count != 0) {
                        avg = pair.total / pair.count;
                    }
                    int supply = CityFileWriter.getValue((byte) 0, ActionProcessor.getSupplyTable()) * 50 / 100;
                    if (supply > 0) {
                        int allyForce = CityFileWriter.getValue((byte) 0, ActionProcessor.getSupplyTable());
                        int defense = allyForce * 50 / 100;
                        int regressed = CityFileWriter.scale(allyForce);
                        defense -= regressed;
                        int enemyA = ActionProcessor.getTotal((byte) 1, lists);
                        int enemyTotal = (enemyA < regressed ? enemyA : regressed) + 0;
                        enemyA = ActionProcessor.getTotal((byte) 2, lists);
                        defense = enemyA < defense ? enemyA : defense;
                        int enemyMight = (enemyTotal + defense) * 100 / supply;
                        enemyMight = enemyMight < 100 ? enemyMight : 100;
                        if (enemyMight > 0) {
                            averageDamage = avg * 100 / enemyMight;
                        }
                    }
                    pair.setLevel(averageDamage * 255 / 100);
                } else {
                    // Other sides use the plain average scaled by 255 / 100, so an average of 40
                    // gives 102.
                    if (pair.count != 0) {
                        targetIntensity = pair.total / pair.count;
                        targetIntensity = targetIntensity * 255 / 100;
                    }
                    pair.setLevel(targetIntensity);
                }
                // Sides 1 and 2 then add one more sample after the level is set: the average loss
                // over non-excluded regions whose balance for that side is negative.
                if (pair.side > 0) {
                    if (pair.side <= 2) {
                        int spotSum = 0;
                        int spotCount = 0;
                        byte team = (byte) (pair.side - 1);
                        Iterator it8 = new Iterator(spans);
                        while (CityFileWriter.hasNext(it8.walker)) {
                            Span sp = (Span) CityFileWriter.next(it8.walker);
                            if (sp.isRegion()) {
                                Region reg = (Region) sp;
                                boolean excluded = CityFileWriter.isExcluded(reg);
                                if (!excluded) {
                                    if (reg.balance[team] < 0) {
                                        spotSum += ActionProcessor.getLoss(team, reg);
                                        ++spotCount;
                                    }
                                }
                            }
                        }
                        if (spotCount > 0) {
                            int average = spotSum / spotCount;
                            pair.total += average;
                            ++pair.count;
                        }
                    }
                }
            } else {
                // Plain gauges are scaled against 5000 for type 7 and otherwise against supply
                // slot 0 (at least 1), capped at 255; a value of 2500 of type 7 gives 127.
                int targetId = entry.type;
                int cost;
                int div = 255;
                switch (targetId) {
                    case 7:
                        cost = 5000;
                        break;
                    default:
                        int res = CityFileWriter.getValue((byte) 0, ActionProcessor.getSupplyTable());
                        cost = res > 1 ? res : 1;
                        break;
                }
                int intensity = entry.value * 255 / cost;
                intensity = div < intensity ? div : intensity;
                entry.setLevel(intensity);
            }
            boolean controlActive = CityFileWriter.isRunning(ActionProcessor.getRegionTable());
            if (controlActive) {
                ActionProcessor.refresh(type, table);
            }
            ++tc5;
        }
        Holder dest = this.stats;
        int moraleSum = 0;
        int idx = 5;
        // Morale is the integer mean of the eight gauge values 5 to 12, and each unit of list 0
        // gets it as a percent of 255, so 204 becomes 80.
        while (idx <= 12) {
            moraleSum += CityFileWriter.getValue((byte) idx, dest.values);
            ++idx;
        }
        dest.morale = moraleSum / 8;
        Walker moraleWalker = dest.buffer.walkers[0];
        moraleWalker.current = null;
        moraleWalker.next = moraleWalker.list.head;
        while (CityFileWriter.hasNext(moraleWalker)) {
            Unit u = (Unit) CityFileWriter.next(moraleWalker);
            u.morale = dest.morale * 100 / 255;
        }
        World wd = this.world;
        Holder h = this.stats;
        int current = h.morale;
        // Slot 1 gets morale plus bonus clamped to 0 to 255, so a negative bonus can pull it down
        // to 0.
        int combined = h.bonus + current;
        int capped = combined < 255 ? combined : 255;
        int moraleVal = capped < 0 ? 0 : capped;
        ActionProcessor.setValue((byte) 1, moraleVal, wd.table);
    }

    // The army's upkeep in percent points, subtracted from the supply percent (getLimit case 0).
    public int upkeep;
}
