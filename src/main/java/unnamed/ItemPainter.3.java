package unnamed;
import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ItemPainter extends MenuScreen2 implements Runnable {
    /**
     * Shared scratch array for position and layout lookups. Each call overwrites it, so callers
     * copy the values out before the next lookup.
     */
    private int[] menuBuffer = new int[10];
    private int mode;
    private int cursorX;
    private int cursorPosition;
    private int scrollX;
    private int cursorX2;
    private int cursorY2;
    private byte phase;
    private boolean paused;
    private int bottomMargin;
    private int areaX;
    private int barTop;
    private int viewWidth;
    private int animTick;
    private Thread thread;
    private int currentValue;
    private int[] entryX = new int[32];
    private byte bandIndex;
    private byte[] saveBuffer;
    private boolean hasTarget;
    public int score;
    private Animator bannerSprites;
    private int displayScale;
    private int cooldown;
    private int gameState;
    private int currentStage;
    private int cooldownTick;
    private short colorIndex;
    private short bodyStyle;
    private int iconElapsed;
    private int frameTimer;
    private int footerY;
    private Entity2 currentTarget;
    /**
     * Cursor position in 16.16 fixed point; 65536 is one pixel. The same format is used by
     * targetX/targetY and by the pan values in the region.
     */
    private int camX;
    private int camY;
    private int targetX;
    private int targetY;
    private boolean hasTarget2;
    private int settleTime;
    private Animator cursorSprite;
    private int cursorStep;
    private int lastSelected;
    private boolean confirmed;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean downHeld;
    private boolean animating;
    private int barFill;
    private int attackTimer;
    private int barStep;
    private int reelOffset;
    private int blinkTimer;
    private int cursorY;
    private boolean isAnimating;
    public Entity2 focusedObject;
    private boolean canAdvance;
    private Entity2[] objectsCache;
    private Actor[] cellList;
    public Actor board;
    private Stack actorStack;
    private boolean painting;
    private boolean hasChanged;
    private boolean blocked;
    public Entity2 activeItem;
    private boolean dialogOpen;
    private boolean cameraFixed;
    private int lastState;
    private int bonusLevel;
    private Animator[] panels;
    private int focusTown;
    private short[] activeSpeeds;
    public ItemModel world;
    private Region deck;
    private int respawnTimer;
    private int mapMode;
    private int[][] cardGrid;
    private int bestScore;

    public final boolean isBusy() {
        return gameState != 0;
    }

    public final void startRound() {
        resetRound();
        currentStage = board.eventType;
        setState2(1);
    }

    private void startFinish() {
        resetRound();
        setState2(2);
    }

    private void setState2(int state) {
        gameState = state;
        switch (gameState) {
            case 0:
                cooldownTick = 0;
                break;
            case 1:
                world.refreshModel();
                cooldownTick = 0;
                break;
            case 2:
                cooldownTick = 1000;
                break;
            case 3:
                cooldownTick = 1000;
                break;
        }
    }

    /**
     * Runs only once the view pan has settled (isAnimating). State 1 counts 0 to 1000 ms, then
     * calls updateStage. State 2 holds from 1000 to 1500 ms. State 3 counts back down to 0, then
     * calls endStage.
     */
    private void tickState(int elapsed) {
        if (!isAnimating) {
            return;
        }
        switch (gameState) {
            case 0:
                break;
            case 1:
                world.refreshModel();
                // Exact equality works because the min() below clamps the counter to 1000 and
                // never steps past it.
                if (cooldownTick == 1000) {
                    setState2(2);
                    updateStage();
                } else {
                    cooldownTick = Math.min(cooldownTick + elapsed, 1000);
                }
                break;
            case 2:
                world.refreshModel();
                // Deliberately unclamped. drawTimerBars caps its input at 1000, so the bars stay
                // fully closed while this runs on to 1500.
                cooldownTick += elapsed;
                if (cooldownTick >= 1500) {
                    setState2(3);
                }
                break;
            case 3:
                world.refreshModel();
                // Equality relies on the max() below clamping the counter at 0.
                if (cooldownTick == 0) {
                    setState2(0);
                    endStage();
                } else {
                    cooldownTick = Math.max(cooldownTick - elapsed, 0);
                }
                break;
        }
    }

    private void updateStage() {
        switch (currentStage) {
            case 6:
                if (isModeNormal() && deck.pendingCount() == 0) {
                    assignTask(board);
                    respawnTimer = 120;
                    world.refreshModel();
                    Actor[] units = getUnits();
                    for (int index = 0; index < units.length; index++) {
                        Actor unit = units[index];
                        if (unit != board) {
                            if (world.countReady(unit.id) != 0) {
                                unit.restart();
                            } else {
                                unit.command(0, (Entity2) null);
                            }
                        }
                    }
                } else {
                    super.screen.setPosition(0);
                    playEffect(2, 96);
                }
                break;
            case 121:
                world.setScrollY(board.timer - 15);
                break;
            case 139:
                {
                    Entity2[] objects = getObjects();
                    for (int index = 0; index < objects.length; index++) {
                        objects[index].restart();
                    }
                    deck.setScrollSlot(0);
                }
                break;
            case 159:
                world.clearSlots();
                refreshDisplays();
                board.finishState();
                break;
        }
    }

    private void endStage() {
        switch (currentStage) {
            case 139:
                startAnimation(5, -1, -1);
                break;
            case 159:
                showStatus();
                break;
            default:
                world.refreshModel();
                break;
        }
    }

    /**
     * Two bars grow from the top and the bottom of the view. Each is half the view height (plus
     * one pixel) at 1000 ms, so together they cover it. For example, animTick 200 at 500 ms gives
     * (500*200/1000 >> 1) + 1 = 51 px.
     */
    private void drawTimerBars(Graphics g) {
        if (!isAnimating) {
            return;
        }
        int progress = Math.min(cooldownTick, 1000);
        int barHeight = (progress * animTick / 1000 >> 1) + 1;
        g.setColor(0);
        g.fillRect(areaX, barTop, viewWidth, barHeight);
        g.fillRect(areaX, barTop + animTick - barHeight, viewWidth, barHeight);
    }

    public final void startIconSequence(int primary, int secondary) {
        AppEngine engine = super.screen;
        colorIndex = (short) primary;
        bodyStyle = (short) secondary;
        iconElapsed = 0;
        frameTimer = 0;
        // Scroll extent in 16.16: the width of the first string plus 5 px (327680 = 5 << 16).
        footerY = (engine.measureString(primary, 1) << 16) + 327680;
        if (secondary != -1) {
            // Precedence makes this (5 + width) << 16: the gap between the strings plus the width
            // of the second one.
            footerY += 5 + engine.measureString(secondary, 1) << 16;
        }
    }

    private void clearPrimaryIconIfMatch(int index) {
        if (colorIndex == index) {
            colorIndex = -1;
        }
    }

    private boolean hasPrimaryIcon() {
        return colorIndex != -1;
    }

    /**
     * The text is held for 2000 ms, then scrolled left. It is cleared once the scroll passes the
     * combined text width.
     */
    private void advanceIconTimer(int elapsed) {
        if (colorIndex != -1) {
            iconElapsed += elapsed;
            if (iconElapsed > 2000) {
                if (frameTimer > footerY) {
                    colorIndex = -1;
                    bodyStyle = -1;
                } else {
                    // 3276 is about 0.05 in 16.16, so the text scrolls about 50 px per second.
                    frameTimer += elapsed * 3276;
                }
            }
        }
    }

    private void drawIcons(Graphics g) {
        AppEngine engine = super.screen;
        int skinOffset = Skin.layoutOffset(677, 0);
        int top = ((Displayable) engine).getHeight() - 34 - bottomMargin - skinOffset;
        int[] offsets = menuBuffer;
        Skin.fillOffsets(offsets, 677, 0, 0);
        int textX = offsets[0];
        int textY = top + offsets[1];
        Skin.drawBackground(g, 677, 0, 0, top);
        // Blink during the first second
        if (iconElapsed < 1000 && (iconElapsed & 0x1ff) > 255) {
            return;
        }
        // frameTimer is in 16.16, so it is shifted to whole pixels before being used as an offset.
        int scrolledX = textX - (frameTimer >> 16);
        engine.drawText(colorIndex, 1, scrolledX, textY, Graphics.TOP | Graphics.LEFT);
        if (bodyStyle != -1) {
            int secondX = scrolledX + engine.measureString(colorIndex, 1) + 5;
            engine.drawText(bodyStyle, 1, secondX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void clearInputFlags() {
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        animating = false;
        super.screen.resetKeys();
        super.screen.clearActions();
    }

    private void updateInputFlags(int keys) {
        setInputFlags(keys);
        // Any of these keys takes the view back from an object it was following.
        if ((keys & 0x1e3de) != 0) {
            clearFocus();
        }
    }

    // Direction flags from the key state bit mask
    private void setInputFlags(int keys) {
        leftHeld = (keys & 0x8092) != 0;
        rightHeld = (keys & 0x10248) != 0;
        this.animating = (keys & 0x200e) != 0;
        downHeld = (keys & 0x4380) != 0;
    }

    private void processPointerAction() {
        clearFocus();
        Entity2 target = currentTarget;
        if (target != null && hasTarget2) {
            if (target == board) {
                openUpgradeMenu();
                return;
            }
            selectTarget(target);
            return;
        }
        // In mode 5, an empty pointer action on a walkable cell queues request 106 for that cell.
        if (mode == 5 && hasTarget2) {
            Region region = deck;
            int cellX = region.cellIndexX(camX, camY);
            int cellY = region.cellIndexY(camX, camY);
            if (deck.isWalkable(cellX, cellY)) {
                enqueue(106, null, cellX, cellY);
            }
        }
    }

    private void drawCursor(Graphics g) {
        if (lastState == 6 || mapMode == 1) {
            return;
        }
        AppEngine engine = super.screen;
        Region region = deck;
        int x = camX;
        int y = camY;
        if (cameraFixed && currentTarget != null) {
            x = targetX;
            y = targetY;
        }
        int screenX = (x >> 16) + region.offsetX();
        int screenY = (y >> 16) + region.offsetY();
        if (cameraFixed) {
            drawSelectedIcon(g, screenX, screenY);
            return;
        }
        Skin.drawSprite(g, cursorSprite, screenX, screenY);
        int label;
        // The label shows only until the cursor has rested for 1000 ms, and never for sprite index
        // 24.
        if (hasTarget2 && currentTarget != null && settleTime < 1000 && (label = currentTarget.getSpriteIndex()) != 24) {
            int textWidth = engine.measureString(label, 1);
            int textHeight = engine.textHeight(1) - 2;
            int boxWidth = 3 + textWidth + 3;
            int boxHeight = 2 + textHeight + 2;
            // The box's right edge sits 30 px right of the cursor and 15 px above it. It is
            // clamped so it never starts left of the screen edge.
            int boxX = Math.max(0, screenX + 30 - boxWidth);
            int boxY = screenY - 15 - boxHeight;
            Skin.setStyle(g, 77);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);
            Skin.setStyle(g, 76);
            g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
            engine.drawText(label, 1, boxX + 3 + (textWidth >> 1), boxY + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Direction keys first jump to the nearest suitable object in that direction. Free movement
     * only happens when no jump is pending and the cooldown set by a jump (cursorStep) has run
     * out.
     */
    private void moveCursor(int elapsed) {
        if (!confirmed) {
            int dirX = (rightHeld ? 65536 : 0) + (leftHeld ? -65536 : 0);
            int dirY = (downHeld ? 65536 : 0) + (animating ? -65536 : 0);
            if (dirX != 0 || dirY != 0) {
                selectClosestAligned(FixedMath.angle(dirY, dirX));
            }
        }
        if (confirmed) {
            if (currentTarget != null) {
                int[] position = menuBuffer;
                currentTarget.fillPosition(position);
                targetX = position[0];
                targetY = position[1];
            }
            if (cameraFixed) {
            }
            // 19660 is about 0.3 in 16.16, so the glide runs at roughly 0.3 px per ms.
            int step = 19660 * elapsed;
            // Deltas are shifted down by 8 bits before measuring; the step is compared against the
            // distance shifted back up.
            int deltaX = targetX - camX >> 8;
            int deltaY = targetY - camY >> 8;
            int distance = FixedMath.distance(deltaX, deltaY);
            // Snap when this frame's step would reach or pass the target, so the glide never
            // overshoots.
            if (step >= distance << 8) {
                camX = targetX;
                camY = targetY;
            } else {
                int ratio = FixedMath.divide(step, distance);
                camX += FixedMath.multiply(deltaX, ratio);
                camY += FixedMath.multiply(deltaY, ratio);
            }
            hasTarget2 = camX == targetX && camY == targetY;
            // The glide ends as soon as the cursor arrives.
            confirmed = confirmed && !hasTarget2;
        } else if (cursorStep <= 0) {
            // 13107 is about 0.2 px per ms for free movement.
            int moveX = elapsed * ((rightHeld ? 13107 : 0) + (leftHeld ? -13107 : 0));
            int moveY = elapsed * ((downHeld ? 13107 : 0) + (animating ? -13107 : 0));
            camX += moveX;
            camY += moveY;
            // With no keys held, the cursor locks onto the hovered object and follows it if it
            // moves.
            if (moveX == 0 && moveY == 0) {
                if (currentTarget != null && hasTarget2) {
                    int[] position = menuBuffer;
                    currentTarget.fillPosition(position);
                    targetX = position[0];
                    targetY = position[1];
                    camX = position[0];
                    camY = position[1];
                }
            } else {
                currentTarget = null;
                cursorStep = 0;
                TileMetrics metrics = deck.metrics;
                // Keeps the cursor at least 15 px (983040 = 15 << 16) inside the right and bottom
                // map edges.
                int maxX = (metrics.columns * TileMetrics.tileWidth() << 16) - 983040;
                int maxY = (metrics.rows * TileMetrics.tileHeight() << 16) - 983040;
                camX = FixedMath.clamp(camX, 0, maxX);
                camY = FixedMath.clamp(camY, 0, maxY);
                targetX = camX;
                targetY = camY;
                hasTarget2 = true;
                settleTime = 0;
            }
        }
        if (hasTarget2) {
            settleTime += elapsed;
            return;
        }
        settleTime = 0;
    }

    private void updateCursor2(int elapsed) {
        if (isBusy()) {
            return;
        }
        if (!dialogOpen) {
            moveCursor(elapsed);
        }
        if (currentTarget != null && cursorStep > 0) {
            cursorStep -= elapsed;
        }
        // The alternate sequence marks a hovered object, the blocked state, or mode 7 in state 2.
        int sequence = hasTarget2 && currentTarget != null || blocked || mode == 7 && lastState == 2 ? 575 : 574;
        cursorSprite.setSequence(sequence, 4);
        cursorSprite.advance(elapsed);
    }

    public final void setTarget(Entity2 target) {
        this.currentTarget = target;
        if (target != null) {
            int[] position = menuBuffer;
            target.fillPosition(position);
            targetX = position[0];
            targetY = position[1];
            confirmed = true;
            settleTime = 0;
            return;
        }
        targetX = camX;
        targetY = camY;
        confirmed = false;
    }

    private void setTargetMask(int mask) {
        lastSelected = mask;
        // Drops the current target once it no longer matches the new mask.
        if (currentTarget == null || !currentTarget.accepts(mask)) {
            setTarget((Entity2) null);
        }
    }

    private void selectClosestAligned(int direction) {
        int[] position = menuBuffer;
        Entity2 best = null;
        // 7680 is 30 px in the >> 8 distance scale, so only candidates closer than that can win.
        int bestDistance = 7680;
        int fromX = camX;
        int fromY = camY;
        int heading = FixedMath.normalizeAngle(direction);
        Entity2[] objects = getObjects();
        int length = objects.length;
        int mask = lastSelected;
        for (int index = 0; index < length; index++) {
            Entity2 candidate = objects[index];
            candidate.fillPosition(position);
            int candidateX = position[0];
            int candidateY = position[1];
            if (candidate != currentTarget && candidate.accepts(mask)) {
                // Candidates must lie within one view width and height of the cursor. A candidate
                // exactly under the cursor is skipped.
                int rangeX = viewWidth << 16;
                int rangeY = animTick << 16;
                int distX = Math.abs(fromX - candidateX);
                int distY = Math.abs(fromY - candidateY);
                int distance;
                if (distX <= rangeX && distY <= rangeY && (distX != 0 || distY != 0)
                        && Math.abs(FixedMath.normalizeAngle(heading - FixedMath.angle(candidateY - fromY, candidateX - fromX))) < 51472
                        && (distance = FixedMath.distance(fromX - candidateX >> 8, fromY - candidateY >> 8)) < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        if (best != null) {
            setTarget(best);
            // Stops free movement for 200 ms after a jump, so one key press moves by a single
            // object.
            cursorStep = 200;
        }
    }

    private void selectNearestTarget() {
        int[] position = menuBuffer;
        Entity2 best = null;
        int bestDistance = Integer.MAX_VALUE;
        int fromX = camX;
        int fromY = camY;
        Entity2[] objects = getObjects();
        int length = objects.length;
        int mask = lastSelected;
        for (int index = 0; index < length; index++) {
            Entity2 candidate = objects[index];
            candidate.fillPosition(position);
            int candidateX = position[0];
            int candidateY = position[1];
            int distance;
            if (candidate != currentTarget && candidate.accepts(mask)
                    && (distance = FixedMath.distance(fromX - candidateX >> 8, fromY - candidateY >> 8)) < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        if (best != null) {
            setTarget(best);
            cursorStep = 200;
        }
    }

    private void computeScrollTarget() {
        Region region = this.deck;
        ItemModel model = this.world;
        int x = targetX;
        int y = targetY;
        if (focusedObject != null) {
            int[] position = menuBuffer;
            focusedObject.fillPosition(position);
            x = position[0];
            y = position[1];
        } else if (blocked || model.focusId != -1) {
            Entity2 item = activeItem;
            if (item == null && currentTarget != null && currentTarget.accepts(16384)
                    && ((Actor) currentTarget).id == model.focusId) {
                item = currentTarget;
            }
            if (item != null) {
                // viewWidth << 14 is a quarter of the view width in 16.16. Actors are framed left
                // of centre, and other items right of centre.
                int shift = viewWidth << 14;
                if (item.accepts(16384)) {
                    x -= shift;
                } else {
                    x += shift;
                }
            }
        }
        TileMetrics metrics = region.metrics;
        int halfWidth = region.viewWidth >> 1;
        int halfHeight = region.viewHeight >> 1;
        int minX = halfWidth << 16;
        // The pan centre stays at least half a view (plus one pixel) inside the map, so the view
        // never shows past its edges.
        int maxX = metrics.columns * TileMetrics.tileWidth() - halfWidth - 1 << 16;
        int minY = halfHeight << 16;
        int maxY = metrics.rows * TileMetrics.tileHeight() - halfHeight - 1 << 16;
        barFill = FixedMath.clamp(x, minX, maxX);
        attackTimer = FixedMath.clamp(y, minY, maxY);
    }

    public final void setFocus(Entity2 target) {
        // Focus requests are ignored while blocked or while the camera is fixed. Clearing focus
        // still sets canAdvance, so the cursor keeps moving with the pan until input calls
        // clearFocus.
        if (!blocked && !cameraFixed) {
            focusedObject = target;
            currentTarget = null;
            if (target == null) {
                canAdvance = true;
            }
        }
    }

    private void clearFocus() {
        focusedObject = null;
        canAdvance = false;
    }

    /**
     * Velocity is kept per axis, and the previous frame's value is held in blinkTimer and cursorY.
     * Moving the same way accelerates; reversing or stopping restarts from ±1441 in the new
     * direction. Speed is capped at 11534, about 0.18 px per ms.
     */
    private void scrollView(int elapsed) {
        Region region = deck;
        int maxSpeed = 11534;
        int acceleration = 32;
        if (cameraFixed) {
            // 196608 is 3.0, so a fixed camera pans and accelerates three times faster.
            maxSpeed = FixedMath.multiply(11534, 196608);
            acceleration = FixedMath.multiply(32, 196608);
        }
        int startX = region.panX;
        int startY = region.panY;
        computeScrollTarget();
        int dirX = FixedMath.sign(barFill - startX);
        int dirY = FixedMath.sign(attackTimer - startY);
        if (dirX > 0 && blinkTimer > 0) {
            barStep += acceleration * elapsed;
        } else if (dirX > 0 && blinkTimer <= 0) {
            barStep = 1441;
        } else if (dirX < 0 && blinkTimer < 0) {
            barStep -= acceleration * elapsed;
        } else if (dirX < 0 && blinkTimer >= 0) {
            barStep = -1441;
        } else if (dirX == 0 && blinkTimer > 0) {
            barStep = -1441;
        } else if (dirX == 0 && blinkTimer < 0) {
            barStep = 1441;
        }
        if (barStep < -maxSpeed) {
            barStep = -maxSpeed;
        }
        if (barStep > maxSpeed) {
            barStep = maxSpeed;
        }
        if (dirY > 0 && cursorY > 0) {
            reelOffset += acceleration * elapsed;
        } else if (dirY > 0 && cursorY <= 0) {
            reelOffset = 1441;
        } else if (dirY < 0 && cursorY < 0) {
            reelOffset -= acceleration * elapsed;
        } else if (dirY < 0 && cursorY >= 0) {
            reelOffset = -1441;
        } else if (dirY == 0 && cursorY > 0) {
            reelOffset = -1441;
        } else if (dirY == 0 && cursorY < 0) {
            reelOffset = 1441;
        }
        if (reelOffset < -maxSpeed) {
            reelOffset = -maxSpeed;
        }
        if (reelOffset > maxSpeed) {
            reelOffset = maxSpeed;
        }
        int newX = startX + barStep * elapsed;
        int newY = startY + reelOffset * elapsed;
        boolean reachedX;
        // Overshooting the target snaps onto it, so a fast pan cannot oscillate.
        if (barStep > 0 && newX > barFill || barStep < 0 && newX < barFill) {
            reachedX = true;
            newX = barFill;
        } else {
            reachedX = newX == barFill;
        }
        boolean reachedY;
        if (reelOffset > 0 && newY > attackTimer || reelOffset < 0 && newY < attackTimer) {
            reachedY = true;
            newY = attackTimer;
        } else {
            reachedY = newY == attackTimer;
        }
        blinkTimer = barStep;
        cursorY = reelOffset;
        region.panX = newX;
        region.panY = newY;
        // The round sequence and the timer bars wait on this flag.
        isAnimating = reachedX && reachedY;
        if (focusedObject != null || canAdvance) {
            // While following, the cursor moves with the pan, so it keeps its place on screen.
            camX += newX - startX;
            camY += newY - startY;
        }
    }

    /**
     * Jumps the pan straight to its target and marks it settled, so a waiting sequence can proceed
     * at once.
     */
    private void snapScroll() {
        computeScrollTarget();
        deck.panX = barFill;
        deck.panY = attackTimer;
        isAnimating = true;
    }

    public final void jumpToTarget(Entity2 target) {
        setTarget(target);
        camX = targetX;
        camY = targetY;
        snapScroll();
    }

    private void handleSelectCommand() {
        deck.setScrollSlot(super.screen.lastScrollPos);
        // 96 is consumed here (reset to 5), so the finish starts only once per request.
        if (cursorY2 == 96) {
            cursorY2 = 5;
            assignTask(board);
            respawnTimer = 120;
            world.refreshModel();
            startFinish();
        }
    }

    private void refreshUnits() {
        deck.setScrollSpeed(super.screen.lastScrollSpeed);
        Actor[] units = getUnits();
        for (int index = 0; index < units.length; index++) {
            Actor unit = units[index];
            if (unit.id != 0) {
                unit.addFlags(32);
            }
        }
    }

    private void confirmAction() {
        boolean interactive = false;
        // The interactive flag is set only when 99 was pending, and that value is consumed here.
        if (cursorY2 == 99) {
            cursorY2 = 5;
            interactive = true;
        }
        deck.setInteractive(interactive);
        board.applyFlag(1);
    }

    /**
     * The array is rebuilt from the stack only when painting is set. It is reused when the count
     * is unchanged, so callers get the same shared array, not a copy.
     */
    public final Entity2[] getObjects() {
        if (painting) {
            painting = false;
            if (objectsCache == null || objectsCache.length != actorStack.size()) {
                objectsCache = null;
                objectsCache = new Entity2[actorStack.size()];
            }
            actorStack.copyInto(objectsCache);
        }
        return objectsCache;
    }

    public final Actor[] getUnits() {
        if (hasChanged) {
            hasChanged = false;
            Entity2[] objects = getObjects();
            int count = 0;
            // Two passes: the first sizes the array, the second fills it. Both use the same flag
            // so they agree.
            for (int index = 0; index < objects.length; index++) {
                if (objects[index].accepts(16384)) {
                    count++;
                }
            }
            Actor[] units = this.cellList;
            if (units == null || units.length != count) {
                this.cellList = null;
                units = new Actor[count];
                this.cellList = units;
            }
            int slot = 0;
            for (int index = 0; index < objects.length; index++) {
                if (objects[index].accepts(16384)) {
                    units[slot] = (Actor) objects[index];
                    slot++;
                }
            }
        }
        return this.cellList;
    }

    public final Entity2 findObjectOfKind(int kind) {
        Entity2[] objects = getObjects();
        // A random start with wrap-around spreads picks across equal matches instead of always
        // returning the first one.
        int start = super.screen.nextRandom(0, objects.length - 1);
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[(start + index) % objects.length];
            if (object.kind == kind) {
                return object;
            }
        }
        return null;
    }

    public final Entity2 findNearestObject(int kind, int x, int y) {
        Entity2 nearest = null;
        int bestDistance = -1;
        Entity2[] objects = getObjects();
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[index];
            int distance;
            // Manhattan distance. The -1 starting value is never compared on its own, because the
            // first match is always taken through nearest == null.
            if (object.kind == kind && ((distance = Math.abs(x - object.posX) + Math.abs(y - object.posY)) < bestDistance || nearest == null)) {
                bestDistance = distance;
                nearest = object;
            }
        }
        return nearest;
    }

    public final boolean hasObjectAt(int kind, int x, int y) {
        int cellX = Region.cellX(x);
        int cellY = Region.cellX(y);
        Entity2[] objects = getObjects();
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[index];
            if (object.getKind() == kind) {
                int objectCellX = Region.cellX(object.posX);
                int objectCellY = Region.cellY(object.posY);
                if (objectCellX == cellX && objectCellY == cellY) {
                    return true;
                }
            }
        }
        return false;
    }

    public final Entity2 pickObjectOfKind(int kind) {
        Entity2[] objects = getObjects();
        int start = super.screen.nextRandom(0, objects.length - 1);
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[(start + index) % objects.length];
            if (object.getKind() == kind) {
                return object;
            }
        }
        return null;
    }

    public final Entity2 findSelectableObject(int mask) {
        Region region = this.deck;
        Entity2[] objects = getObjects();
        int start = super.screen.nextRandom(0, objects.length - 1);
        for (int index = 0; index < objects.length; index++) {
            Entity2 object = objects[(start + index) % objects.length];
            // Skips inactive objects and any carrying the 768 flags.
            if ((region.kindFlags(object.kind) & mask) != 0 && object.isActive() && !object.hasFlags(768)) {
                return object;
            }
        }
        return null;
    }

    public final Actor findUnitById(int id) {
        Actor[] units = getUnits();
        int length = units.length;
        for (int index = 0; index < length; index++) {
            Actor unit = units[index];
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    public final Entity2 createObject(int kind, int x, int y, int state, int variant) {
        int flags = deck.typeFlags(kind);
        // In manual mode, kinds 2 and 3 become at least plain entities, even when their type flags
        // would not create them.
        if (isModeManual() && (kind == 2 || kind == 3)) {
            flags |= 0x2000;
        }
        Entity2 object = null;
        // The actor flag takes priority. A kind-0 actor becomes the board, and each new actor
        // replaces any earlier one.
        if ((flags & 0x4000) != 0) {
            object = new Actor(this);
            if (kind == 0) {
                board = (Actor) object;
            }
        } else if ((flags & 0x2000) != 0) {
            object = new Entity2(this);
        }
        // Kinds with neither flag create nothing, and the method returns null.
        if (object != null) {
            object.reset(kind, x, y, state, variant);
            addItem(object);
            if (object.accepts(16384)) {
                queueSlot((Actor) object);
            }
        }
        return object;
    }
}
