package unnamed;

public class PlayerUnit extends GameEntity {

    private boolean mirrored;
    private int frameIndex;
    private int threshold;

    public void setup(int level) {
        int[] srcX = { 0x2415, 0x1010, 0x1411, 0x2415, 0x1C15, 0x200E, 0x2415 };
        int[] srcY = { 0x2404, 0x1004, 0x1404, 0x2404, 0x1C04, 0x2004, 0x2404 };


        int[][] offX = new int[][]{
            new int[7],
            new int[]{0, 1, 1},
            new int[]{0, 1, 1},
            new int[7],
            new int[]{0, 1, 1},
            new int[]{0, 1, 1},
            new int[]{0, 1, 1}
        };
        offX[0][4] = 1; offX[0][5] = 2; offX[0][6] = 3;
        offX[3][4] = 1; offX[3][5] = 2; offX[3][6] = 3;


        int[][] offY = new int[][]{
            new int[7],
            new int[]{0, 0, 1},
            new int[]{0, 0, 1},
            new int[7],
            new int[]{0, 0, 1},
            new int[]{0, 0, 1},
            new int[]{0, 0, 1}
        };
        offY[0][4] = 1; offY[0][5] = 2; offY[0][6] = 3;
        offY[3][4] = 1; offY[3][5] = 2; offY[3][6] = 3;

        allocate(1);
        int[] spec = PlayerUnit.config.paths[level];
        mirrored = spec[2] != 0;
        if (mirrored) {
            addSprite(srcX[spec[0]] + offX[spec[0]][spec[1]], srcY[spec[0]] + offX[spec[0]][spec[1]], offY[spec[0]][spec[1]], spec[3], spec[4]);
        } else {
            addAnimated(srcX[spec[0]] + offX[spec[0]][spec[1]], srcY[spec[0]] + offX[spec[0]][spec[1]], offY[spec[0]][spec[1]], spec[3], spec[4]);
        }
        frameIndex = spec[5];
        threshold = spec[6];
        updateScroll();
        setLayer(75);
    }

    public void saveState() {
        if (!mirrored) {
            savedState = frames[0];
        }

    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void resolveFrame() {
        int[] mappedIds = new int[]{0x3406, 0x3009, 0x3008, 0x300E, 0x300D, 0x300F, 0x300C, 0x300A};
        int idx = frameIndex;
        if (idx != 0) {
            int[][] slotKeys_ = ResourcePool.slotKeys;
            for (int i = 0; i < slotKeys_[2].length; i++) {
                if (slotKeys_[2][i] == mappedIds[idx]) {
                    frameIndex = i;
                    return;
                }
            }
            return;
        }
        frameIndex = -1;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getThreshold() {
        return threshold;
    }

    public void update() {
        super.update();
        active2 = (screenY == PlayerUnit.input.getScreenY());
        if (active2) {
            checkInput();
        }

        if (frames[0] == 4) {
            setFrame(0, 0);
        }

    }

    private void checkInput() {
        if (PlayerUnit.input.isPressed() && !PlayerUnit.input.hasTarget()) {
            switch (hitTestIndex(0, PlayerUnit.input.getPosition())) {
                case 1:
              
                    if (PlayerUnit.input.isPressed()) {
                        if (!mirrored) {
                            tryAttack();
                        }
                    }
                    break;
                case 0:
                    if (frames[0] == 4) {
                        setFrame(0, 1);
                    } else {
                        PlayerUnit.input.setPhase(0);
                        if (GameEntity.offsetY != 0) {
                            PlayerUnit.input.moveTo(GameEntity.targetX - GameEntity.offsetY, GameEntity.targetY);
                            return;
                        }

                        if (PlayerUnit.input.isPressed()) {
                            if (!mirrored) {
                                tryAttack();
                            }
                            break;
                        }
                    }
            }
        }

    }

    private void tryAttack() {
        if (DeviceProfile.instance.getType() == 5) {
            if (PlayerUnit.input.getMaxProgress() >= threshold && (frameIndex == -1 || PlayerUnit.input.getTypeId(0) == frameIndex)) {
                switch (frames[0]) {
                    case 0:
                    case 4:
                        setFrame(0, 5);
                        PlayerUnit.input.setInputBlocked(false);
                        break;
                    case 2:
                    case 6:
                        setFrame(0, 3);
                        PlayerUnit.input.setInputBlocked(false);
                        break;
                }
            } else if (frames[0] == 0 || frames[0] == 4) {
                if (frameIndex != -1) {
                    int[] mappedIds = new int[]{0x3406, 0x3009, 0x3008, 0x300E, 0x300D, 0x300F, 0x300C, 0x300A};
                    int[][] ref_ = ResourcePool.slotKeys;
                    int mappedId = ref_[2][frameIndex];
                    for (int i = 0; i < mappedIds.length; i++) {
                        if (mappedId == mappedIds[i]) {
                            PlayerUnit.input.setPendingDirOffset(i);
                        }
                    }

                } else {
                    if (threshold != 0) {
                        PlayerUnit.input.setPendingDir(threshold);
                    }

                }
            }
        }
    }
}
