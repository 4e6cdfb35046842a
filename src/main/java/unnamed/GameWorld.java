/*
 * Drives the player character as three sprites: the body at index 0 and two overlays at 1 and 2
 * that are kept on its position. Each update advances them through a state machine in which phase
 * picks a handler and subState is that handler's step. Handlers read one direction per tick from
 * DeviceProfile, check walls and follow waypoint routes. They publish the body's position and step
 * to the static GameEntity hero fields. Some steps wait for an animation frame, and others wait
 * for setSubState to be called from outside. A countdown set by handleTakeUniform or beginTurn
 * interrupts the current phase with phase 13 and then returns to it.
 */
package unnamed;

public class GameWorld extends GameEntity {
    /**
     * Selects the handler in update; setPhase resets subState and the overlays, while beginTurn
     * and tickTimer assign it directly without that reset.
     */
    private int phase;
    private int subState;
    /**
     * Copy kept by saveState and restored by beginTurn when maxProgress is not -1.
     */
    private int savedFrameIndex;
    /**
     * Base frame for overlay 2, from initFrameIndex; -1 stops handleIdle from resetting the
     * overlays.
     */
    private int frameIndex;
    private boolean canInteract;
    private boolean hasTarget = false;
    private int targetId = -1;
    private int targetKind = -1;
    private int[][] route;
    /**
     * Frame waiting to be shown on overlay 2, or -1 when none.
     */
    private int pendingIcon = -1;
    /**
     * Waypoint cursors for handleMove; when the cursor being walked toward reaches -1 or
     * route.length, the route ends.
     */
    private int forwardIndex;
    private int backwardIndex;
    private int routeEnd;
    private boolean routeFromStart;
    /**
     * Countdown in the same units as BaseView.frameRate; when it expires, phase 13 begins.
     */
    private int timer = 0;
    /**
     * Highest progress reported; -1 marks that the next beginTurn starts fresh.
     */
    private int maxProgress;

    public void saveState() {
        // savedState is inherited; beginTurn reads it back.
        savedState = maxProgress;
        savedFrameIndex = frameIndex;
    }

    public void resetState() {
        // Makes the next beginTurn take its fresh-start branch.
        maxProgress = -1;
    }

    public int getPhase() {
        return phase;
    }

    public int getSubState() {
        return subState;
    }

    public void setPhase(int phase) {
        // Entering the phase already active keeps the current step.
        if (this.phase != phase) {
            this.phase = phase;
            subState = 0;
            // Overlays return to frames 3 and 0, which handleIdle's frame-3 case then realigns.
            setFrame(1, 3);
            setFrame(2, 0);
            pendingIcon = -1;
        }
    }

    public void setSubState(int sub) {
        subState = sub;
    }

    public void setCanInteract(boolean state) {
        canInteract = state;
    }

    public boolean canInteract() {
        // Phase 11 blocks interaction whatever the flag says; hasTarget does the same.
        if (phase == 11) {
            return false;
        }
        return canInteract;
    }

    public void setHasTarget(boolean flag) {
        hasTarget = flag;
    }

    public boolean hasTarget() {
        if (phase == 11) {
            return false;
        }
        return hasTarget;
    }

    public void setTarget(int id) {
        // Changes only the id; hasTarget and targetKind stay as they are.
        targetId = id;
    }

    public int getTargetId() {
        return targetId;
    }

    public void moveTo(int x, int y) {
        setOffset(0, x, y);
        setOffset(1, x, y);
        setOffset(2, x, y);
    }

    public void setTarget(int targetId, int targetKind) {
        hasTarget = true;
        this.targetId = targetId;
        this.targetKind = targetKind;
    }

    public void clearTarget() {
        hasTarget = false;
        targetId = -1;
        targetKind = -1;
    }

    public void setRoute(int[][] positions) {
        // Deep copy, so later changes to the caller's arrays do not move the route; rows need at
        // least five entries, because columns 3 and 4 are read as waypoint x and y.
        route = new int[positions.length][];
        for (int i = 0; i < positions.length; ++i) {
            route[i] = new int[positions[i].length];
            for (int ii = 0; ii < positions[i].length; ++ii) {
                route[i][ii] = positions[i][ii];
            }
        }
    }

    public void startRoute(boolean fromStart) {
        // Kinds 0 and 1 walk the route in phase 24, and kinds 2 and 3 play the phase 4 sequence;
        // any other kind keeps the phase. The subState set below overrides the reset done by
        // setPhase.
        switch (targetKind) {
            case 0, 1 -> {
                setFrame(0, 0);
                setPhase(24);
            }
            case 2, 3 -> {
                setFrame(0, 0);
                setPhase(4);
            }
        }
        if (fromStart) {
            forwardIndex = 0;
            backwardIndex = -1;
            routeEnd = 0;
            subState = 0;
        } else {
            // Reverse start, e.g. with 3 waypoints forwardIndex is 2, backwardIndex 3, and
            // subState 4 selects handleMove's reverse steps; route must already be set.
            backwardIndex = route.length;
            forwardIndex = backwardIndex - 1;
            routeEnd = forwardIndex;
            subState = 4;
        }
        routeFromStart = fromStart;
        canInteract = false;
    }

    public void updateMaxProgress(int progress) {
        if (maxProgress < progress) {
            maxProgress = progress;
        }
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void advanceCounter() {
        ++frameIndex;
    }

    public void initFrameIndex() {
        // One entry per level, so SaveData.level must be below 11; e.g. level 2 gives frame 20.
        int[] frameTable = { 14, 16, 20, 23, 24, 26, 28, 29,
                31, 36, 37 };
        if (SaveData.level >= 0) {
            frameIndex = frameTable[SaveData.level];
        } else {
            frameIndex = -1;
        }
    }

    public void beginTurn(int frame, int anchorX, int anchorY) {
        // The first call creates the three sprites; later calls either start fresh (maxProgress
        // -1) or restore the values kept by saveState.
        if (count == 0) {
            allocate(3);
            addAnimated(13318, 13314, frame, anchorX, anchorY);
            addAnimated(13316, 13312, 3, anchorX, anchorY);
            addSprite(13316, 13312, 0, anchorX, anchorY);
        } else if (maxProgress == -1) {
            placeAnimated(0, 13318, 13314, frame, anchorX,
                    anchorY);
            maxProgress = 0;
            timer = 0;
            initFrameIndex();
        } else {
            setFrame(0, frame);
            moveTo(anchorX, anchorY);
            maxProgress = savedState;
            frameIndex = savedFrameIndex;
            // If sprite 0's sheet slot no longer holds key 13318, which the other branches load,
            // timer is set to 5000.
            if (ResourcePool.slotKeys[2][getSheetSlot(0)] != 13318) {
                timer = 5000;
            }
        }
        setLayer(70);
        // Set directly rather than through setPhase, so the overlay frames are left as they are.
        phase = 0;
        subState = 0;
        updateHeroPosition();
    }

    public int[] getPosition() {
        // Refreshed by updateHeroPosition; checkCollision reads index 0 as the left edge and index
        // 2 as the width.
        return cachedValues;
    }

    public void updateHeroPosition() {
        // Must run after sprite 0 moves, because the overlays and the cachedValues used by
        // checkCollision follow from it.
        GameEntity.heroX = sprites[0].getX();
        GameEntity.heroY = sprites[0].getY();
        GameEntity.heroDx = sprites[0].getDeltaX();
        GameEntity.heroDy = sprites[0].getDeltaY();
        setOffset(1, GameEntity.heroX, GameEntity.heroY);
        setOffset(2, GameEntity.heroX, GameEntity.heroY);
        loadCachedValues();
    }

    public void update() {
        // While frozen, nothing moves or changes state.
        if (GameEntity.frozen) {
            return;
        }
        if (hasTarget && targetKind == 1) {
            // Doubles the shared BaseView.frameRate, which is the amount tickTimer subtracts from
            // timer.
            BaseView.frameRate *= 2;
        }
        // Phase 6 skips the inherited update; phases without a case below do nothing more.
        if (phase != 6) {
            super.update();
        }
        updateHeroPosition();
        switch (phase) {
            case 0 -> {
                handleIdle();
            }
            case 1 -> {
                handleWalk();
            }
            case 4 -> {
                handleStep();
            }
            case 5 -> {
                // Both handlers share subState in phase 5. On the first tick handleStart moves it
                // from 0 to 1, and on the next handleApproach moves it from 1 to 2. Once the
                // approach condition moves it to 3, handleStart sets frame 5 and phase 7 in that
                // same tick.
                handleApproach();
                handleStart();
            }
            case 6 -> {
                handleStart();
            }
            case 7 -> {
                handleTarget();
            }
            case 9 -> {
                handleKnockOut();
            }
            case 10 -> {
                handleTakeUniform();
            }
            case 11 -> {
                handleCaught();
            }
            case 12 -> {
                handleWin();
            }
            case 13 -> {
                handleDisguiseEnd();
            }
            case 24 -> {
                handleMove();
            }
        }
    }

    private void handleIdle() {
        boolean leftKey = false;
        boolean rightKey = false;
        // In phase 0 the body frame matches the phase.
        if (frames[0] != phase) {
            setFrame(0, phase);
        }
        // Types 8 and 9 are read as left and right; only one direction counts per tick.
        switch (DeviceProfile.instance.getType()) {
            case 8 -> {
                leftKey = true;
            }
            case 9 -> {
                rightKey = true;
            }
            default -> {
            }
        }
        if (leftKey || rightKey) {
            // Flags 0 and 2 are the two facings; input toward the other side flips the body.
            if (leftKey && getFlags(0) == 0) {
                flipMirror(0);
            } else if (rightKey && getFlags(0) == 2) {
                flipMirror(0);
            }
            // Free to move: the overlays reset and phase 1 begins.
            if (!checkCollision()) {
                setFrame(1, 3);
                setFrame(2, 0);
                ++phase;
                subState = 0;
            }
        } else {
            // With no input, overlay 1's frame drives a small sequence for overlay 2.
            switch (frames[1]) {
                case 0 -> {
                    if (pendingIcon != -1) {
                        setFrame(1, 2);
                    }
                }
                case 1 -> {
                    if (pendingIcon != -1) {
                        setFrame(1, 2);
                    }
                }
                case 2 -> {
                    if (pendingIcon != -1) {
                        if (frames[2] != pendingIcon) {
                            setFrame(2, pendingIcon);
                            pendingIcon = -1;
                        }
                    } else if (frames[2] == 0) {
                        if (getFlags(2) == 2) {
                            flipMirror(2);
                            setFrame(2, frameIndex + 24);
                        } else {
                            setFrame(2, frameIndex);
                        }
                    }
                }
                case 3 -> {
                    // Both overlays take the body's facing before they are reset.
                    if (getFlags(0) != getFlags(1)) {
                        flipMirror(1);
                    }
                    if (getFlags(0) != getFlags(2)) {
                        flipMirror(2);
                    }
                    // A frameIndex of -1 leaves the overlays at frame 3.
                    if (frameIndex != -1) {
                        if (pendingIcon != -1) {
                            setFrame(1, 2);
                        } else {
                            setFrame(1, 0);
                        }
                        setFrame(2, 0);
                    }
                }
            }
        }
    }

    private void handleWalk() {
        boolean leftKey = false;
        boolean rightKey = false;
        switch (DeviceProfile.instance.getType()) {
            case 8 -> {
                leftKey = true;
            }
            case 9 -> {
                rightKey = true;
            }
            default -> {
            }
        }
        // Blocked: back to phase 0 with subState 1 and frame 0.
        if (checkCollision()) {
            --phase;
            subState = 1;
            setFrame(0, phase);
        } else if (!checkCollision() && (leftKey || rightKey)) {
            // Still held: keep the walking frame and face the pressed direction.
            if (frames[0] != phase) {
                setFrame(0, phase);
            }
            if (leftKey && getFlags(0) == 0) {
                flipMirror(0);
            } else if (rightKey && getFlags(0) == 2) {
                flipMirror(0);
            }
        } else {
            // No input: back to idle.
            --phase;
            subState = 0;
        }
    }

    private boolean checkCollision() {
        // Walls for the current floor; in each segment, index 1 is its x and index 3 its width.
        int[][] segments = GameEntity.config.walls[floor];
        // When the body is not on walking frame 1, it is switched to it and advanced one step to
        // test where it would land.
        boolean needsSwitch = frames[0] != 1;
        if (needsSwitch) {
            setFrame(0, 1);
            super.update();
            updateHeroPosition();
        }
        for (int index = 0; index < GameEntity.config.walls[floor].length; ++index) {
            // A hit is when the left edge lies strictly inside a segment, e.g. segment x 100,
            // width 20 and left edge 105; an edge that only touches does not count.
            if (cachedValues[0] < segments[index][1]
                    + segments[index][3]
                    && cachedValues[0] > segments[index][1]) {
                if (needsSwitch) {
                    setFrame(0, 0);
                }
                // Undoes the step by moving back heroDx horizontally.
                moveTo(GameEntity.heroX - GameEntity.heroDx,
                        GameEntity.heroY);
                return true;
            }
            if (cachedValues[0]
                    + cachedValues[2] > segments[index][1]
                    && cachedValues[0]
                            + cachedValues[2] < segments[index][1]
                            + segments[index][3]) {
                if (needsSwitch) {
                    setFrame(0, 0);
                }
                moveTo(GameEntity.heroX - GameEntity.heroDx,
                        GameEntity.heroY);
                return true;
            }
        }
        // The trial step is undone even when the way is free, so idle only tests; the body returns
        // to frame 0 whatever frame it had. When already walking on frame 1, a free step is kept.
        if (needsSwitch) {
            setFrame(0, 0);
            moveTo(GameEntity.heroX - GameEntity.heroDx,
                    GameEntity.heroY);
        }
        return false;
    }

    private void handleMove() {
        boolean upKey = false;
        boolean downKey = false;
        boolean leftKey = false;
        boolean rightKey = false;
        // Types 6 to 9 are read as up, down, left and right.
        switch (DeviceProfile.instance.getType()) {
            case 6 -> {
                upKey = true;
            }
            case 7 -> {
                downKey = true;
            }
            case 8 -> {
                leftKey = true;
            }
            case 9 -> {
                rightKey = true;
            }
            default -> {
            }
        }
        // Steps 0 to 3 serve a route entered at its start, and 4 to 6 one entered at its end; step
        // 3 leaves the route.
        switch (subState) {
            case 0 -> {
                // Waiting: up walks forward, down walks back, and left or right only turn.
                if (upKey) {
                    subState = 1;
                } else if (downKey) {
                    subState = 2;
                } else if (leftKey && getFlags(0) == 0) {
                    flipMirror(0);
                } else if (rightKey && getFlags(0) == 2) {
                    flipMirror(0);
                }
                if (frames[0] != 0) {
                    setFrame(0, 0);
                }
            }
            case 1 -> {
                if (!upKey) {
                    subState = 0;
                    // Frames 0 and 1 are used at the first waypoint, and 2 and 3 further along.
                    setFrame(0, forwardIndex == 0 ? 0 : 2);
                } else {
                    setFrame(0, forwardIndex == 0 ? 1 : 3);
                }
                if (forwardIndex != -1 && forwardIndex != route.length) {
                    // Within one step's width of the waypoint x, the body snaps onto it and both
                    // cursors move on; e.g. with 3 waypoints forwardIndex goes 0, 1, 2, 3, and
                    // reaching 3 ends the route.
                    if (Math.abs(GameEntity.heroX
                            - route[forwardIndex][3]) < Math.abs(GameEntity.heroDx)) {
                        moveTo(route[forwardIndex][3],
                                route[forwardIndex][4]);
                        backwardIndex = forwardIndex;
                        ++forwardIndex;
                    } else {
                        moveTowardWaypoint(forwardIndex);
                    }
                } else {
                    subState = 3;
                }
            }
            case 2 -> {
                if (!downKey) {
                    subState = 0;
                    setFrame(0, 2);
                } else {
                    setFrame(0, 3);
                }
                // Walking back from the start finds backwardIndex at -1 and leaves the route at
                // once.
                if (backwardIndex != -1 && backwardIndex != route.length) {
                    if (Math.abs(GameEntity.heroX
                            - route[backwardIndex][3]) < Math.abs(GameEntity.heroDx)) {
                        moveTo(route[backwardIndex][3],
                                route[backwardIndex][4]);
                        forwardIndex = backwardIndex;
                        --backwardIndex;
                    } else {
                        moveTowardWaypoint(backwardIndex);
                    }
                } else {
                    subState = 3;
                }
            }
            case 3 -> {
                // Leaving the route drops the target and starts phase 1, whose handler then
                // returns to idle.
                clearTarget();
                setPhase(1);
                forwardIndex = -1;
                backwardIndex = -1;
            }
            // Mirror of steps 0 to 2: down walks toward lower indices and up toward higher ones.
            case 4 -> {
                if (downKey) {
                    subState = 5;
                } else if (upKey) {
                    subState = 6;
                } else if (leftKey && getFlags(0) == 0) {
                    flipMirror(0);
                } else if (rightKey && getFlags(0) == 2) {
                    flipMirror(0);
                }
                if (frames[0] != 0) {
                    setFrame(0, 0);
                }
            }
            case 5 -> {
                if (!downKey) {
                    subState = 4;
                    setFrame(0, forwardIndex == route.length - 1 ? 0 : 2);
                } else {
                    setFrame(0, forwardIndex == route.length - 1 ? 1 : 3);
                }
                if (forwardIndex != -1 && forwardIndex != route.length) {
                    if (Math.abs(GameEntity.heroX
                            - route[forwardIndex][3]) < Math.abs(GameEntity.heroDx)) {
                        moveTo(route[forwardIndex][3],
                                route[forwardIndex][4]);
                        backwardIndex = forwardIndex;
                        --forwardIndex;
                    } else {
                        moveTowardWaypoint(forwardIndex);
                    }
                } else {
                    subState = 3;
                }
            }
            case 6 -> {
                if (!upKey) {
                    subState = 4;
                    setFrame(0, 2);
                } else {
                    setFrame(0, 3);
                }
                if (backwardIndex != -1 && backwardIndex != route.length) {
                    if (Math.abs(GameEntity.heroX
                            - route[backwardIndex][3]) < Math.abs(GameEntity.heroDx)) {
                        moveTo(route[backwardIndex][3],
                                route[backwardIndex][4]);
                        forwardIndex = backwardIndex;
                        ++backwardIndex;
                    } else {
                        moveTowardWaypoint(backwardIndex);
                    }
                } else {
                    subState = 3;
                }
            }
        }
    }

    private void moveTowardWaypoint(int index) {
        // Face the waypoint.
        boolean behind = route[index][3] < GameEntity.heroX;
        if (behind && getFlags(0) == 0) {
            flipMirror(0);
        } else if (!behind && getFlags(0) == 2) {
            flipMirror(0);
        }
        if (GameEntity.heroY != route[index][4]) {
            // Moves y by the share of the remaining height that matches one horizontal step,
            // heroDx * (waypoint y - y) / (waypoint x - x + heroDx), truncated; e.g. heroDx 4,
            // hero at (84, 40) and waypoint (100, 50) give 4 * 10 / 20 = 2.
            int dy = GameEntity.heroDx
                    * (route[index][4] - GameEntity.heroY)
                    / (route[index][3] - GameEntity.heroX
                            + GameEntity.heroDx);
            moveTo(GameEntity.heroX,
                    GameEntity.heroY + dy);
        }
    }

    private void handleStep() {
        // Step 0 holds frame 0 until subState is advanced from outside.
        switch (subState) {
            case 0 -> {
                setFrame(0, 0);
            }
            case 1 -> {
                setFrame(0, 4);
                switch (targetKind) {
                    // Kind 3 starts at the first waypoint.
                    case 3 -> {
                        moveTo(route[0][3], route[0][4]);
                    }
                }
                ++subState;
            }
            case 2 -> {
                // Waits for the animation to reach frame 5.
                if (frames[0] == 5) {
                    setPhase(5);
                }
            }
        }
    }

    private void handleApproach() {
        switch (subState) {
            case 0 -> {
            }
            case 1 -> {
                switch (targetKind) {
                    // Kind 3 jumps to the second waypoint.
                    case 3 -> {
                        moveTo(route[1][3], route[1][4]);
                    }
                }
                ++subState;
            }
            case 2 -> {
                switch (targetKind) {
                    case 3 -> {
                        // Kind 3 waits until the hero is within a third of the view size of the
                        // scroll position on both axes; other kinds wait for an outside advance.
                        if (Math.abs(GameEntity.heroX - scroll[0]) <= GameEntity.viewWidth / 3
                                && Math.abs(GameEntity.heroY - scroll[1]) <= GameEntity.viewHeight
                                        / 3) {
                            ++subState;
                        }
                    }
                }
            }
            case 3 -> {
                setPhase(7);
            }
        }
    }

    private void handleStart() {
        // Steps 1 and 2 wait for subState to be advanced elsewhere.
        switch (subState) {
            case 0 -> {
                setFrame(0, 0);
                ++subState;
            }
            case 1, 2 -> {
            }
            case 3 -> {
                setFrame(0, 5);
                setPhase(7);
            }
        }
    }

    private void handleTarget() {
        // Steps 0 and 3 wait for an outside advance, step 2 waits for animation frame 7, and step
        // 4 drops the target and returns to idle.
        switch (subState) {
            case 0 -> {
            }
            case 1 -> {
                setFrame(0, 6);
                ++subState;
            }
            case 2 -> {
                if (frames[0] == 7) {
                    ++subState;
                }
            }
            case 3 -> {
            }
            case 4 -> {
                clearTarget();
                setPhase(0);
            }
        }
    }

    private void handleKnockOut() {
        // Plays frames 8 to 12 in order and pauses at step 2 and at step 5, which has no case,
        // until subState is advanced from outside; step 3 notifies the controller once.
        switch (subState) {
            case 0 -> {
                setFrame(0, 8);
                ++subState;
            }
            case 1 -> {
                if (frames[0] == 9) {
                    ++subState;
                }
            }
            case 2 -> {
            }
            case 3 -> {
                controller.onTick(1);
                ++subState;
            }
            case 4 -> {
                setFrame(0, 10);
                ++subState;
            }
            case 6 -> {
                setFrame(0, 11);
                ++subState;
                // the end frame is checked in the same tick
                if (frames[0] == 12) {
                    clearTarget();
                    setPhase(0);
                }
            }
            case 7 -> {
                if (frames[0] == 12) {
                    clearTarget();
                    setPhase(0);
                }
            }
        }
    }

    private void handleTakeUniform() {
        switch (subState) {
            case 0 -> {
                setFrame(0, 17);
                ++subState;
            }
            case 1 -> {
                if (frames[0] == 18) {
                    ++subState;
                }
            }
            case 2 -> {
                ++subState;
            }
            case 3 -> {
                // Frame 22 ends the sequence and starts the countdown that tickTimer turns into
                // phase 13.
                if (frames[0] == 22) {
                    timer = 5000;
                    clearTarget();
                    setPhase(0);
                }
            }
        }
    }

    public int getTimer() {
        return timer;
    }

    public void tickTimer() {
        // In phase 13, or with no time left, there is nothing to count.
        if (phase == 13 || timer <= 0) {
            return;
        }
        // E.g. 5000 with frameRate 40 expires after 125 calls, or after 63 when update has doubled
        // it to 80.
        timer -= BaseView.frameRate;
        if (timer <= 0) {
            timer = 0;
            // The interrupted phase is kept in subState, and phase is set directly so subState is
            // not reset; handleDisguiseEnd passes it back to setPhase.
            subState = phase;
            phase = 13;
            GameEntity.hero.setFrame(0, 17);
        }
    }

    public void handleCaught() {
        // Shows frame 25, passes one tick, then holds at step 2 for good, which isWaiting reports.
        switch (subState) {
            case 0 -> {
                setFrame(0, 25);
                ++subState;
            }
            case 1 -> {
                ++subState;
            }
            case 2 -> {
            }
            default -> {
            }
        }
    }

    public void handleWin() {
        switch (subState) {
            case 0 -> {
                // Replaces sprite 0 once, with frame 26 at the current position.
                placeAnimated(0, 13318, 13314, 26, GameEntity.heroX, GameEntity.heroY);
                ++subState;
            }
        }
    }

    public void handleDisguiseEnd() {
        // At frame 18 the device vibrates and sprite 0 is reloaded with frame 21; a body whose
        // flags were not 0 is flipped again after it is placed.
        if (frames[0] == 18) {
            controller.vibrateDefault();
            if (getFlags(0) != 0) {
                placeAnimated(0, 13318, 13314, 21, GameEntity.heroX, GameEntity.heroY);
                flipMirror(0);
            } else {
                placeAnimated(0, 13318, 13314, 21, GameEntity.heroX, GameEntity.heroY);
            }
        } else if (frames[0] == 22) {
            // Frame 22 returns to the phase saved by tickTimer, and setPhase resets subState to 0.
            setPhase(subState);
        }
    }

    public boolean isWaiting() {
        // True only at the holding step of phase 11.
        return phase == 11 && subState == 2;
    }

    public void setPendingIcon(int icon) {
        pendingIcon = icon;
    }

    public void setPendingIconOffset(int offset) {
        // Offset 0 gives frame 7, which handleIdle shows on overlay 2.
        pendingIcon = 7 + offset;
    }
}
