package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the tug, lane and catch mini-games and the item trade dialog. Each mini-game steps through
 * phases set with setPhase.
 */
public final class ItemPainter extends MenuScreen2 implements Runnable {
    private int[] slotValues = new int[10];
    private int stateTime;
    private int ticks;
    private byte flags;
    private int x;
    private int width;
    private int[] codes = new int[32];
    private byte option;
    private int selection;
    private Entity2 focusEntity;
    private int baseX;
    private int baseY;
    private int spanX;
    private int spanY;
    private int tally;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean downHeld;
    private boolean upHeld;
    private int delay;
    private int cooldown;
    private int blinkTime;
    private int phaseTime;
    private int holdTime;
    public Actor actor;
    private boolean visible;
    private boolean paused;
    public Entity2 target;
    private int cursorX;
    private int cursorY;
    private int cursorStep;
    public ItemModel itemModel;
    private Region region;
    private int scrollX;
    private int scrollY;
    private int phase;
    private int gameType;
    private int top;
    private int bottom;
    private Animator[] sprites;
    private int[][] spriteData;
    private int counter;
    private int counterLimit;
    private int playerPos;
    private int targetPos;
    private int targetFrom;
    private int targetTo;
    private int meter;
    private Animator meterSprite;
    private Animator sideSprite;
    private int targetSpeed;
    private int targetRange;
    private Animator cursorSprite;
    // per-step offsets of a lane pattern piece, indexed by piece type
    private static final byte[] STEP_X = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] STEP_Y = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] lanePatterns;
    private byte[] laneExits;
    // per lane: start x, start y, end x, end y, x of the turn
    private short[][] laneGeometry;
    private int cursorPos;
    private int laneCount;
    private int runnersLeft;
    private int spawnTimer;
    private Animator netSprite;
    private int netX;
    private int netY;
    private int nearestTarget;
    private int wobbleAmount;
    private int wobbleSpeed;
    private int wobbleTimeX;
    private int wobbleTimeY;
    private int wobbleX;
    private int wobbleY;
    private int dialogPage;
    private int itemId;
    private int tradeCount;
    public int baseValue = 70;

    private void updateTugGame(int dt) {
        Actor actor = this.actor;
        // Phases 7 and 8 only wait for the actor to finish. Phase 7 then starts play in phase 1,
        // and phase 8 settles the result as phase 2 or 3.
        if (phase == 7) {
            if (!actor.isBusy()) {
                setPhase(1);
            }
            return;
        }
        if (phase == 8) {
            if (!actor.isBusy()) {
                setPhase(isTugWon() ? 2 : 3);
            }
            return;
        }
        int move = 0;
        if (leftHeld) {
            move = 0 - dt;
        }
        if (rightHeld) {
            move += dt;
        }
        if (move != 0) {
            // Holding both directions cancels out. The player moves 131 units per unit of dt,
            // clamped to the track; dt 50 gives 6550.
            playerPos = Math.max(Math.min(playerPos + move * 131, 131072), 0);
        }
        meterSprite.update(dt);
        sideSprite.update(dt);
        // After a win the meter sprite plays out its sequence before phase 8 takes over.
        if (meter >= 65536) {
            if (!meterSprite.isPlaying()) {
                setPhase(8);
                return;
            }
        } else {
            // the meter fills while the player stays near the target and drains otherwise
            int change = isInZone() ? 196 : -262;
            meter += change;
            // Dropping to -16384 (-0.25) ends the round as a failure. From then on the target
            // stops moving and input is ignored.
            if (meter <= -16384) {
                super.screen.onFailure();
                setPhase(8);
                return;
            }
            // Filling alone stops one short of 65536. Only a confirm press in handleTugInput, or
            // the cheat key, sets the exact value that isTugWon checks.
            if (meter >= 65536) {
                meter = 65535;
            }
            int sequence = 624;
            if (meter > 32768) {
                sequence = 625;
            }
            meterSprite.setSequence(sequence, 4);
        }
        if (meter > -16384 && meter < 65536) {
            int descending;
            int step = (descending = targetTo < targetFrom ? 1 : 0) != 0 ? -dt : dt;
            targetPos += targetSpeed * step;
            // An overshoot is clamped to targetTo, and the next leg starts from there.
            if (descending != 0 && targetPos < targetTo || descending == 0 && targetPos > targetTo) {
                targetPos = targetTo;
                pickNextTarget();
            }
        }
        int pose = 24;
        if (meter > 32768) {
            pose = 25;
        }
        actor.setSpeed(128);
        actor.setPose(pose);
    }

    private boolean isTugWon() {
        // This is true only for the exact 65536 written by a successful confirm press. A meter
        // held at 65535 by filling alone does not count.
        if (meter == 65536) {
            return true;
        }
        return false;
    }

    private boolean isInZone() {
        int distance;
        // Positions run from 0 to 131072, so the zone reaches 26214 (0.4) either side of the
        // target, a fifth of the track each way.
        if ((distance = Math.abs(playerPos - targetPos)) < 26214) {
            return true;
        }
        return false;
    }

    private void pickNextTarget() {
        int from;
        // The longest leg is the larger gap to either end of the 0..131072 track.
        int max = Math.max(from = this.targetPos, 131072 - from);
        int distance = super.screen.random(targetRange, max);
        // The target goes down when going up would pass 131072. Otherwise it goes up when going
        // down would pass 0 or nextRoll() is 50 or more, and down in the remaining case. Example:
        // from 100000 and distance 40000, 100000 > 91072, so the target heads down to 60000.
        int down = from > 131072 - distance ? 1 : from < distance || super.screen.nextRoll() >= 50 ? 0 : 1;
        targetFrom = from;
        targetTo = from + (down != 0 ? -distance : distance);
    }

    private void handleTugInput(int keys, int changed) {
        // Movement keys are dropped once the meter has won or failed.
        if (meter > -16384 && meter < 65536) {
            leftHeld = (keys & 0x8010) != 0;
            rightHeld = (keys & 0x10040) != 0;
        } else {
            leftHeld = false;
            rightHeld = false;
        }
        // The confirm press only counts once the meter is at 58982 (about 0.9 in 16.16) or more.
        // Inside the zone it wins outright; outside it fails the round.
        if (isKeyHit(keys, changed, 4128, 0) && meter >= 58982) {
            if (isInZone()) {
                playerPos = targetPos;
                meterSprite.setSequence(623, 16);
                meter = 65536;
            } else {
                super.screen.onFailure();
                setPhase(8);
            }
        }
        if (super.screen.cheatMode && isKeyHit(keys, changed, 1, 0)) {
            playerPos = targetPos;
            meterSprite.setSequence(623, 16);
            meter = 65536;
        }
    }

    private void loadLanePatterns(int resourceId) {
        // The stream holds four lanes, each a length byte followed by that many piece bytes, then
        // four exit bytes. All four patterns are read even when only three lanes are played.
        DataInputStream stream = new DataInputStream(super.screen.resources.open(resourceId));
        try {
            byte[][] patterns = new byte[4][];
            for (int lane = 0; lane < 4; lane++) {
                byte length;
                byte[] pattern = new byte[length = stream.readByte()];
                for (int n = 0; n < length; n++) {
                    pattern[n] = stream.readByte();
                }
                patterns[lane] = pattern;
            }
            lanePatterns = patterns;
            // laneExits is reused across loads, while lanePatterns is replaced.
            if (this.laneExits == null) {
                this.laneExits = new byte[4];
            }
            byte[] laneExits = this.laneExits;
            for (int lane = 0; lane < 4; lane++) {
                laneExits[lane] = stream.readByte();
            }
            return;
        } catch (IOException e1) {
            lanePatterns = (byte[][]) null;
            this.laneExits = null;
            return;
        }
    }

    private void initLaneGame() {
        GameScreen screen;
        (screen = super.screen).random(0, 4);
        loadLanePatterns(49);
        gameType = 3;
        // scale is 1.0 plus a quarter of the stat, in 16.16. Example: statValue(3) of 65536 gives
        // 81920, so 10 * 81920 >> 16 = 12 runners.
        int scale = (itemModel.statValue(3) >> 2) + 65536;
        cursorSprite = sprites[0];
        // Below stat level 3, only three of the four loaded lanes are played.
        int lanes = itemModel.statLevel(3) < 3 ? 3 : 4;
        laneCount = lanes;
        runnersLeft = 10 * scale >> 16;
        counterLimit = runnersLeft;
        // 65536 is the middle of the 0..131072 cursor range.
        cursorPos = 65536;
        laneGeometry = new short[lanes][5];
        int tileSize;
        int unit;
        // unit is half a tile, because STEP_X[0] is 2, and lanes are four units apart.
        int laneSpacing = (unit = (tileSize = Skin.sizeOf(637, 0)) / STEP_X[0]) << 2;
        for (int lane = 0; lane < lanes; lane++) {
            byte[] pattern = lanePatterns[lane];
            short[] geometry = laneGeometry[lane];
            int length = pattern.length;
            int posX = 0;
            int posY = lane * laneSpacing;
            geometry[0] = 0;
            geometry[1] = (short) posY;
            for (int n = 0; n < length; n++) {
                byte piece = pattern[n];
                posX += STEP_X[piece] * unit;
                posY += STEP_Y[piece] * unit;
                // geometry[4] ends at the x reached after the last piece of type 1 or 2, where
                // runners switch to vertical travel.
                if (piece == 1 || piece == 2) {
                    geometry[4] = (short) posX;
                }
            }
            // Geometry holds whole pixels in shorts, and updateLaneGame shifts them left by 16
            // into fixed point.
            geometry[2] = (short) posX;
            geometry[3] = (short) posY;
        }
        // A timer of 1 spawns the first runner on the first update.
        spawnTimer = 1;
        cursorSprite.setSequence(631, 20);
    }

    private void paintLaneGame(Graphics graphics) {
        int tileSize;
        int unit;
        int laneSpacing;
        int totalHeight = (laneSpacing = (unit = (tileSize = Skin.sizeOf(637, 0)) / STEP_X[0]) << 2) * laneCount;
        int startY;
        // The lanes are centred between top and bottom and drawn from one spacing below startY.
        int firstLaneY = (startY = top + bottom - totalHeight >> 1) + laneSpacing;
        int laneX;
        int markerX = (laneX = x + (width >> 1) - (width >> 2)) + unit * 11;
        drawPanel(graphics, x + 10, top + 0, width - 20, bottom - top - 0, 630);
        for (int lane = 0; lane < laneCount; lane++) {
            int pieceX = laneX;
            int pieceY = firstLaneY + lane * laneSpacing;
            Skin.drawTile(graphics, 634, 0, pieceX, pieceY);
            byte[] pattern = lanePatterns[lane];
            for (int n = 0; n < pattern.length; n++) {
                byte piece = pattern[n];
                Skin.drawTile(graphics, 637, piece, pieceX, pieceY);
                pieceX += STEP_X[piece] * unit;
                pieceY += STEP_Y[piece] * unit;
            }
        }
        // cursorPos / 131072 is the fraction of totalHeight, so 65536 puts the marker halfway
        // down.
        int markerY = startY + FixedMath.mul(totalHeight, FixedMath.div(cursorPos, 131072));
        cursorSprite.paint(graphics, markerX, markerY);
        drawLaneOverlay(graphics, 1, laneX, firstLaneY);
    }

    private void handleLaneInput(int keys, int changed) {
        updateDirections(keys);
        // Snapping is refused while the cursor sprite is still busy.
        if (cursorSprite.isReady() && isKeyHit(keys, changed, 4128, 0)) {
            snapCursorToLane();
        }
        if (super.screen.cheatMode && isKeyHit(keys, changed, 1, 0)) {
            setPhase(2);
        }
    }

    private void updateLaneGame(int dt) {
        switch (phase) {
            case 1:
                {
                    cursorSprite.update(dt);
                    int speedBonus = itemModel.statValue(3) / 5;
                    // Each time the cursor sequence finishes, a runner is launched from the lane
                    // under the cursor and the sequence restarts.
                    if (!cursorSprite.isPlaying()) {
                        cursorSprite.setSequence(631, 20);
                        launchFromCursor();
                    }
                    tickGame(dt, 1);
                    if (cursorSprite.isReady()) {
                        int down = downHeld ? 65 : 0;
                        int up = this.upHeld ? -65 : 0;
                        int pos;
                        if ((pos = cursorPos + dt * (down + up)) < 0) {
                            pos = 0;
                        } else if (pos > 131072) {
                            pos = 131072;
                        }
                        cursorPos = pos;
                    }
                    int anyActive = 0;
                    // Slots 1 to 23 are runners; slot 0 is the cursor.
                    for (int slot = 1; slot < 24; slot++) {
                        Animator runner;
                        if ((runner = sprites[slot]).isPlaying()) {
                            anyActive = 1;
                            int[] data;
                            int route;
                            // spriteData[slot] holds x and y as 16.16 pixels, plus a route. The
                            // route keeps the lane in the low 16 bits, sets bit 16 for runners
                            // going from end to start, and becomes -1 once the runner stops
                            // moving.
                            if ((route = (data = spriteData[slot])[2]) != -1) {
                                int reversed = (route & 0x10000) != 0 ? 1 : 0;
                                int lane = route & 0xffff;
                                short[] geometry = laneGeometry[lane];
                                int startX;
                                int startY;
                                int endX;
                                int endY;
                                if (reversed != 0) {
                                    startX = geometry[2] << 16;
                                    startY = geometry[3] << 16;
                                    endX = geometry[0] << 16;
                                    endY = geometry[1] << 16;
                                } else {
                                    startX = geometry[0] << 16;
                                    startY = geometry[1] << 16;
                                    endX = geometry[2] << 16;
                                    endY = geometry[3] << 16;
                                }
                                int turnX = geometry[4] << 16;
                                int curX = data[0];
                                int curY = data[1];
                                int dirX;
                                int dirY;
                                // at the turn the runner moves vertically, elsewhere horizontally
                                if (curX == turnX) {
                                    dirX = 0;
                                    dirY = FixedMath.sign(endY - startY);
                                } else {
                                    dirX = FixedMath.sign(endX - startX);
                                    dirY = 0;
                                }
                                // The step is dt * 1310, scaled by 1 + speedBonus / 2 in 16.16.
                                // With no bonus, dt 50 gives 65500, just under one pixel.
                                int stepLength = FixedMath.mul(dt * 1310, (speedBonus >> 1) + 65536);
                                int nextX = curX + dirX * stepLength;
                                int nextY = curY + dirY * stepLength;
                                // A runner crossing the turn stops exactly on turnX, so the next
                                // frame takes the vertical leg.
                                if (dirX > 0 && curX < turnX && nextX > turnX || dirX < 0 && curX > turnX && nextX < turnX) {
                                    nextX = turnX;
                                } else {
                                    // Any runner whose horizontal leg reaches its own end ends the
                                    // round as a failure in phase 3.
                                    if (dirX > 0 && curX < endX && nextX >= endX || dirX < 0 && curX > endX && nextX <= endX) {
                                        runner.setPlaying(false);
                                        super.screen.onFailure();
                                        setPhase(3);
                                        return;
                                    }
                                    // At the end of the vertical leg the runner moves one
                                    // fixed-point unit past the turn. curX then no longer equals
                                    // turnX, so horizontal travel resumes on the next frame.
                                    if (dirY > 0 && curY < endY && nextY >= endY || dirY < 0 && curY > endY && nextY <= endY) {
                                        nextY = endY;
                                        nextX = turnX + FixedMath.sign(endX - startX);
                                    }
                                }
                                // two runners meeting on the same lane cancel each other
                                for (int other = 1; other < 24; other++) {
                                    Animator otherRunner = sprites[other];
                                    int[] otherData;
                                    int otherLane;
                                    int gap;
                                    // Cancelled runners carry route -1, whose low 16 bits (0xffff)
                                    // never match a lane. The direction bit is masked off, so
                                    // runners moving the same way on a lane also collide. The gap
                                    // is a Manhattan distance in 16.16, and 196608 is 3 pixels.
                                    if (other != slot && otherRunner.isPlaying() && (otherLane = (otherData = spriteData[other])[2] & 0xffff) == lane
                                            && (gap = Math.abs(otherData[0] - nextX) + Math.abs(otherData[1] - nextY)) < 196608) {
                                        runner.setSequence(636, 16);
                                        data[2] = -1;
                                        otherRunner.setPlaying(false);
                                        otherData[2] = -1;
                                    }
                                }
                                data[0] = nextX;
                                data[1] = nextY;
                            }
                        }
                    }
                    if (runnersLeft > 0) {
                        spawnTimer -= dt;
                        if (spawnTimer <= 0) {
                            spawnRunner(super.screen.random(0, laneCount - 1), false);
                            runnersLeft--;
                            counter++;
                            // The next spawn comes after 1000 plus a random share of up to 5000,
                            // and that share shrinks as speedBonus grows. Returning here skips the
                            // end-of-round check for this frame.
                            spawnTimer = 1000 + super.screen.random(0, 5000 * (65536 - (speedBonus >> 1)) >> 16);
                            return;
                        }
                        break;
                    }
                    // The round is won only once every runner has been spawned and none is still
                    // playing.
                    if (anyActive == 0) {
                        setPhase(2);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void snapCursorToLane() {
        int laneHeight = 131072 / laneCount;
        int lane;
        // Example with three lanes: laneHeight is 43690, and cursorPos 100000 falls in lane 2,
        // snapping to 87380 + 21845 = 109225. The min keeps cursorPos 131072 on the last lane.
        cursorPos = (lane = Math.min(cursorPos / laneHeight, laneCount - 1)) * laneHeight + (laneHeight >> 1);
        cursorSprite.setSequence(632, 16);
    }

    private void launchFromCursor() {
        int laneHeight = 131072 / laneCount;
        int lane;
        // The lane under the cursor is passed through GameScreen.lookup with laneExits, and the
        // runner starts at that lane's end.
        spawnRunner(GameScreen.lookup(lane = Math.min(cursorPos / laneHeight, laneCount - 1), laneExits), true);
    }

    private void spawnRunner(int lane, boolean fromEnd) {
        short[] geometry = laneGeometry[lane];
        short startX;
        short startY;
        int sequence;
        if (fromEnd) {
            startX = geometry[2];
            startY = geometry[3];
            sequence = 635;
        } else {
            startX = geometry[0];
            startY = geometry[1];
            sequence = 633;
        }
        int slot;
        // With no free sprite slot (-1), nothing is spawned and no route is set.
        if ((slot = spawnSprite(sequence, startX << 16, startY << 16, 20)) != -1) {
            spriteData[slot][2] = lane | (fromEnd ? 65536 : 0);
        }
    }

    private void initCatchGame() {
        GameScreen screen = super.screen;
        gameType = 1;
        int level;
        int speed;
        int amount;
        int timeLimit;
        // Levels 4 and 5 share the hardest settings, and any other level falls to the default.
        // speed and amount are 16.16 scales, and timeLimit is compared against counter, which
        // grows by dt.
        switch (level = itemModel.statLevel(1)) {
            case 1:
                speed = 32768;
                amount = 29491;
                timeLimit = 40000;
                break;
            case 2:
                speed = 39321;
                amount = 39321;
                timeLimit = 40000;
                break;
            case 3:
                speed = 49152;
                amount = 52428;
                timeLimit = 35000;
                break;
            case 4:
            case 5:
                speed = 65536;
                amount = 65536;
                timeLimit = 30000;
                break;
            default:
                speed = 32768;
                amount = 19660;
                timeLimit = 45000;
                break;
        }
        wobbleSpeed = speed;
        wobbleAmount = amount;
        counterLimit = timeLimit;
        netSprite = sprites[1];
        netSprite.setSequence(612, 20);
        int tileSize = Skin.sizeOf(610, 0);
        int gridWidth = 4 * tileSize;
        int gridHeight = 4 * tileSize;
        int iconWidth = Skin.sizeOf(613, 0);
        int iconHeight = Skin.heightOf(613, 0);
        int minX = iconWidth;
        int minY = iconHeight;
        int maxX = gridWidth - iconWidth;
        int maxY = gridHeight - iconHeight;
        // Five targets in slots 2 to 6 get pixel positions inside the grid, kept one icon size
        // from each edge, and start at frame 0.
        for (int n = 0; n < 5; n++) {
            int[] data;
            (data = spriteData[n + 2])[0] = screen.random(minX, maxX);
            data[1] = screen.random(minY, maxY);
            data[2] = 0;
        }
        resetTargets();
        // The net moves over 0..524288 (8.0), and 262144 is the centre. Shifting right by 3 turns
        // this into a 0..65536 fraction of the grid.
        netX = 262144;
        netY = 262144;
        nearestTarget = -1;
        // Both wobble clocks start at the end of a full period.
        wobbleTimeX = FixedMath.mul(1966, wobbleSpeed);
        wobbleTimeY = FixedMath.mul(1638, wobbleSpeed);
        wobbleX = 0;
        wobbleY = 0;
        counter = 0;
    }

    private void paintCatchGame(Graphics graphics) {
        int tileSize = Skin.sizeOf(610, 0);
        int gridWidth = 4 * tileSize;
        int gridHeight = 4 * tileSize;
        drawPanel(graphics, x + 15, top + 5, width - 30, bottom - top - 10, 610);
        int centerX;
        int gridX = (centerX = x + (width >> 1)) - (gridWidth >> 1);
        int gridY = top + bottom - gridHeight >> 1;
        for (int slot = 2; slot < 24; slot++) {
            int[] data;
            int frame;
            if ((frame = (data = spriteData[slot])[2]) != -1) {
                Skin.drawTile(graphics, 613, frame, gridX + data[0], gridY + data[1]);
            }
        }
        // Example: netX 262144 with no wobble gives 32768, which is half the grid width.
        int fractionX = netX + wobbleX >> 3;
        int fractionY = netY + wobbleY >> 3;
        int offsetX = FixedMath.mul(fractionX, gridWidth);
        int offsetY = FixedMath.mul(fractionY, gridHeight);
        netSprite.paint(graphics, gridX + offsetX, gridY + offsetY);
        drawNetOverlay(graphics, 2, gridX, gridY);
    }

    private void handleCatchInput(int keys, int changed) {
        updateDirections(keys);
        // A cast starts only if one is not already playing.
        if (netSprite.sequence != 611 && isKeyHit(keys, changed, 4128, 0)) {
            netSprite.setSequence(611, 16);
        }
        if (super.screen.cheatMode && isKeyHit(keys, changed, 1, 0)) {
            setPhase(2);
        }
    }

    private void updateCatchGame(int dt) {
        switch (phase) {
            case 1:
                {
                    tickGame(dt, 2);
                    netSprite.update(dt);
                    if (!netSprite.isPlaying()) {
                        netSprite.setSequence(612, 20);
                        hitTarget(nearestTarget);
                    }
                    // The net and its wobble freeze while a cast plays.
                    if (netSprite.sequence != 611) {
                        int dx = dt * ((rightHeld ? 229 : 0) + (leftHeld ? -229 : 0));
                        int dy = dt * ((downHeld ? 229 : 0) + (this.upHeld ? -229 : 0));
                        netX = Math.max(0, Math.min(524288, netX + dx));
                        netY = Math.max(0, Math.min(524288, netY + dy));
                        wobbleTimeX += dt;
                        wobbleTimeY += dt;
                        int periodX = FixedMath.mul(wobbleSpeed, 1966);
                        int periodY = FixedMath.mul(wobbleSpeed, 1638);
                        // triangle wave around the net position on each axis
                        if (wobbleTimeX > periodX) {
                            wobbleTimeX = 0;
                        }
                        // The rising half goes from 0 to wobbleAmount and the falling half back to
                        // 0.
                        if (wobbleTimeX > periodX >> 1) {
                            int fraction = FixedMath.ratio(periodX >> 1, periodX, wobbleTimeX);
                            wobbleX = wobbleAmount - FixedMath.mul(fraction, wobbleAmount);
                        } else {
                            wobbleX = FixedMath.mul(FixedMath.ratio(0, periodX >> 1, wobbleTimeX), wobbleAmount);
                        }
                        // Subtracting half the amount centres the wave, so the offset stays within
                        // plus or minus wobbleAmount / 2.
                        wobbleX -= wobbleAmount >> 1;
                        if (wobbleTimeY > periodY) {
                            wobbleTimeY = 0;
                        }
                        if (wobbleTimeY > periodY >> 1) {
                            int fraction = FixedMath.ratio(periodY >> 1, periodY, wobbleTimeY);
                            wobbleY = wobbleAmount - FixedMath.mul(fraction, wobbleAmount);
                        } else {
                            wobbleY = FixedMath.mul(FixedMath.ratio(0, periodY >> 1, wobbleTimeY), wobbleAmount);
                        }
                        wobbleY -= wobbleAmount >> 1;
                    }
                    int tileSize = Skin.sizeOf(610, 0);
                    int gridWidth = 4 * tileSize;
                    int gridHeight = 4 * tileSize;
                    int fractionX = netX + wobbleX >> 3;
                    int fractionY = netY + wobbleY >> 3;
                    int netPixelX = FixedMath.mul(fractionX, gridWidth);
                    int netPixelY = FixedMath.mul(fractionY, gridHeight);
                    int allCleared = 1;
                    int nearest = -1;
                    int nearestDistance = -1;
                    // Targets live in slots 2 to 23; a frame of -1 means the target is gone.
                    for (int slot = 2; slot < 24; slot++) {
                        int[] data;
                        int frame;
                        if ((frame = (data = spriteData[slot])[2]) != -1) {
                            allCleared = 0;
                            int distX = data[0] - netPixelX;
                            int distY = data[1] - netPixelY;
                            int distance = distX * distX + distY * distY;
                            if (nearest == -1 || distance < nearestDistance) {
                                nearest = slot;
                                nearestDistance = distance;
                            }
                        }
                    }
                    // Distances are squared pixels, so a target counts only within 15 pixels of
                    // the net.
                    if (nearestDistance > 225) {
                        nearest = -1;
                    }
                    nearestTarget = nearest;
                    // While a target is in reach, key code 53 is fed through the screen as a press
                    // and release.
                    if (nearestTarget != -1) {
                        super.screen.keyPressed(53);
                        super.screen.keyReleased(53);
                    }
                    // Clearing every target moves to phase 9 with counter still within the limit,
                    // which phase 9 then counts as a win.
                    if (allCleared != 0) {
                        setPhase(9);
                        return;
                    }
                    counter += dt;
                    if (counter > counterLimit) {
                        super.screen.onFailure();
                        setPhase(9);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    tickGame(dt, 2);
                    sprites[0].update(dt);
                    // Once stateTime passes 3200, the round is won if time did not run out.
                    if (stateTime > 3200) {
                        if (counter <= counterLimit) {
                            setPhase(2);
                            return;
                        }
                        setPhase(3);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void hitTarget(int slot) {
        if (slot != -1) {
            int[] data;
            int frame = (data = spriteData[slot])[2];
            frame++;
            // Each hit advances the target's frame. Past the last icon frame the target is removed
            // (-1) and plays sequence 614. A slot of -1 means nothing was in reach.
            if (frame >= Skin.iconCount(613)) {
                frame = -1;
                sprites[slot].setSequence(614, 16);
            }
            data[2] = frame;
        }
    }

    public final void openItemDialog(Entity2 entity) {
        int id;
        // Item 114 is refused with a message until the screen is unlocked.
        if ((id = entity.itemId) == 114 && !super.screen.unlocked) {
            showMessage(785, 784);
            return;
        }
        itemId = id;
        // Each dialog opens with no pending trade.
        tradeCount = 0;
        setScreenMode(17);
        setDialogPage(0);
    }

    private void setDialogPage(int page) {
        this.dialogPage = page;
        switch (page) {
            case 0:
                showItemDescription();
                break;
            case 1:
                setScreenMode(5);
                break;
            default:
                break;
        }
        refresh();
    }

    private void paintDialog(Graphics graphics) {
        switch (dialogPage) {
            case 0:
                paintTradePage(graphics);
                break;
            default:
                break;
        }
        paintOverlay(graphics);
    }

    private void paintTradePage(Graphics graphics) {
        GameScreen screen = super.screen;
        Region region = this.region;
        ItemModel itemModel = this.itemModel;
        int index = region.indexOf(itemId, super.variant);
        setLabel(1, this.region.nameOf(itemId));
        int buyPrice;
        // A price of 0 or less shows text 711 instead of an amount.
        if ((buyPrice = region.buyPrice(index)) > 0) {
            TextMark mark = screen.markText();
            screen.appendMoney(buyPrice);
            // The text ids -9 to -5 hold the freshly built strings that each label refers to.
            screen.storeText(-9, mark);
            setLabel(2, -9);
        } else {
            setLabel(2, 711);
        }
        int sellPrice;
        if ((sellPrice = region.sellPrice(index)) > 0) {
            TextMark mark = screen.markText();
            screen.appendMoney(sellPrice);
            screen.storeText(-8, mark);
            setLabel(3, -8);
        } else {
            setLabel(3, 711);
        }
        // a positive count buys, a negative one sells
        int total;
        if (tradeCount >= 0) {
            total = tradeCount * buyPrice;
        } else {
            total = -tradeCount * sellPrice;
        }
        TextMark countMark = screen.markText();
        screen.appendInt(itemModel.countOf(index));
        screen.appendString(27);
        screen.appendInt(region.maxCount(index));
        screen.storeText(-7, countMark);
        setLabel(4, -7);
        TextMark tradeMark = screen.markText();
        screen.appendInt(tradeCount);
        screen.storeText(-6, tradeMark);
        setLabel(5, -6);
        TextMark totalMark = screen.markText();
        screen.appendMoney(total);
        screen.storeText(-5, totalMark);
        setLabel(6, -5);
        paintLabels(graphics, 22);
    }

    private void showItemDescription() {
        showText(region.descriptionOf(itemId), 36, 0);
    }
}
