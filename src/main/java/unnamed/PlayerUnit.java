/*
 * Level object built from one row of config.paths that reacts to the hero standing on the same
 * floor. setup() picks sprite ids from per-row tables and reads a required slot code and a
 * threshold. resolveFrame() must then turn that code into a slot position, and update() checks the
 * hero on every call. When the hero touches it and meets both requirements, tryOpen() moves the
 * sprite to frame 5 or 3 and blocks hero interaction. Otherwise tryOpen() asks the hero to show a
 * hint icon.
 */
package unnamed;

public class PlayerUnit extends GameEntity {

    private boolean unopenable;
    private int requiredUniform;
    private int threshold;

    /**
     * Row layout: [0] table row, [1] variant, [2] nonzero for a static sprite, [3] and [4]
     * position, [5] slot code, [6] threshold. Example: row 1 with variant 2 gives sheet 0x1010 +
     * 1, shape 0x1004 + 1 and start frame 1.
     */
    public void setup(int index) {
        int[] sheetIds = { 0x2415, 0x1010, 0x1411, 0x2415, 0x1C15, 0x200E, 0x2415 };
        int[] shapeIds = { 0x2404, 0x1004, 0x1404, 0x2404, 0x1C04, 0x2004, 0x2404 };


        // Rows 1, 2, 4, 5 and 6 hold three entries, so their variant must be 0 to 2; rows 0 and 3
        // hold seven.
        int[][] idOffsets = new int[][]{
            new int[7],
            new int[]{0, 1, 1},
            new int[]{0, 1, 1},
            new int[7],
            new int[]{0, 1, 1},
            new int[]{0, 1, 1},
            new int[]{0, 1, 1}
        };
        // Entries 1 to 3 of the seven-wide rows stay 0.
        idOffsets[0][4] = 1; idOffsets[0][5] = 2; idOffsets[0][6] = 3;
        idOffsets[3][4] = 1; idOffsets[3][5] = 2; idOffsets[3][6] = 3;


        int[][] startFrames = new int[][]{
            new int[7],
            new int[]{0, 0, 1},
            new int[]{0, 0, 1},
            new int[7],
            new int[]{0, 0, 1},
            new int[]{0, 0, 1},
            new int[]{0, 0, 1}
        };
        startFrames[0][4] = 1; startFrames[0][5] = 2; startFrames[0][6] = 3;
        startFrames[3][4] = 1; startFrames[3][5] = 2; startFrames[3][6] = 3;

        allocate(1);
        int[] spec = PlayerUnit.config.paths[index];
        unopenable = spec[2] != 0;
        if (unopenable) {
            addSprite(sheetIds[spec[0]] + idOffsets[spec[0]][spec[1]], shapeIds[spec[0]] + idOffsets[spec[0]][spec[1]], startFrames[spec[0]][spec[1]], spec[3], spec[4]);
        } else {
            addAnimated(sheetIds[spec[0]] + idOffsets[spec[0]][spec[1]], shapeIds[spec[0]] + idOffsets[spec[0]][spec[1]], startFrames[spec[0]][spec[1]], spec[3], spec[4]);
        }
        requiredUniform = spec[5];
        threshold = spec[6];
        // Runs after the sprite is placed, so the floor matches its position.
        updateFloor();
        setLayer(75);
    }

    /**
     * Static sprites keep savedState at -1.
     */
    public void saveState() {
        if (!unopenable) {
            savedState = frames[0];
        }

    }

    public boolean isUnopenable() {
        return unopenable;
    }

    /**
     * Turns the code read in setup() into the position of its id in ResourcePool.slotKeys[2], or
     * into -1 for code 0. Example: code 2 maps to 0x3008, and if that id sits at position 5,
     * requiredUniform becomes 5. With no match the code itself stays. A second call would read a
     * position as a code.
     */
    public void resolveFrame() {
        int[] mappedIds = new int[]{0x3406, 0x3009, 0x3008, 0x300E, 0x300D, 0x300F, 0x300C, 0x300A};
        int idx = requiredUniform;
        if (idx != 0) {
            int[][] slotKeys = ResourcePool.slotKeys;
            for (int i = 0; i < slotKeys[2].length; i++) {
                if (slotKeys[2][i] == mappedIds[idx]) {
                    requiredUniform = i;
                    return;
                }
            }
            return;
        }
        requiredUniform = -1;
    }

    public int getRequiredUniform() {
        return requiredUniform;
    }

    public int getThreshold() {
        return threshold;
    }

    public void update() {
        super.update();
        onHeroFloor = (floor == PlayerUnit.hero.getFloor());
        if (onHeroFloor) {
            checkInput();
        }

        // Frame 4 lasts for one update, then returns to frame 0.
        if (frames[0] == 4) {
            setFrame(0, 0);
        }

    }

    private void checkInput() {
        if (PlayerUnit.hero.canInteract() && !PlayerUnit.hero.hasTarget()) {
            // Only results 0 and 1 are handled; any other result does nothing.
            switch (hitTestIndex(0, PlayerUnit.hero.getPosition())) {
                case 1:
              
                    if (PlayerUnit.hero.canInteract()) {
                        if (!unopenable) {
                            tryOpen();
                        }
                    }
                    break;
                case 0:
                    if (frames[0] == 4) {
                        setFrame(0, 1);
                    } else {
                        PlayerUnit.hero.setPhase(0);
                        if (GameEntity.heroDx != 0) {
                            // Moves the hero back by its last horizontal step and skips the open
                            // attempt.
                            PlayerUnit.hero.moveTo(GameEntity.heroX - GameEntity.heroDx, GameEntity.heroY);
                            return;
                        }

                        if (PlayerUnit.hero.canInteract()) {
                            if (!unopenable) {
                                tryOpen();
                            }
                            break;
                        }
                    }
            }
        }

    }

    /**
     * Acts only on device type 5. With enough progress and the right slot, or no slot required,
     * frames 0 and 4 go to 5, frames 2 and 6 go to 3, and the hero loses interaction. Other frames
     * stay as they are.
     */
    private void tryOpen() {
        if (DeviceProfile.instance.getType() == 5) {
            if (PlayerUnit.hero.getMaxProgress() >= threshold && (requiredUniform == -1 || PlayerUnit.hero.getSheetSlot(0) == requiredUniform)) {
                switch (frames[0]) {
                    case 0:
                    case 4:
                        setFrame(0, 5);
                        PlayerUnit.hero.setCanInteract(false);
                        break;
                    case 2:
                    case 6:
                        setFrame(0, 3);
                        PlayerUnit.hero.setCanInteract(false);
                        break;
                }
            } else if (frames[0] == 0 || frames[0] == 4) {
                if (requiredUniform != -1) {
                    int[] mappedIds = new int[]{0x3406, 0x3009, 0x3008, 0x300E, 0x300D, 0x300F, 0x300C, 0x300A};
                    // Reverses resolveFrame(): looks up the id at the slot position and passes
                    // that id's index in mappedIds.
                    int mappedId = ResourcePool.slotKeys[2][requiredUniform];
                    for (int i = 0; i < mappedIds.length; i++) {
                        if (mappedId == mappedIds[i]) {
                            PlayerUnit.hero.setPendingIconOffset(i);
                        }
                    }

                } else {
                    if (threshold != 0) {
                        PlayerUnit.hero.setPendingIcon(threshold);
                    }

                }
            }
        }
    }
}
