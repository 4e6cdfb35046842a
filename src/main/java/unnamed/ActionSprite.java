/*
 * Builds a map object from one row of the config event table and tests it against the hero each
 * frame. applyState reads the row's mode, adds one or two parts at the row's position for modes 0
 * to 5, and sets the frame rate. update advances the parts and flips the second part in mode 5.
 * When the object shares the hero's floor and the hero can interact with no target, a box hit sets
 * the hero's phase to 11.
 */
package unnamed;

public class ActionSprite extends GameEntity {
    private int mode;

    public void applyState(int index) {
        // Both tables are indexed by mode, so modes 0 and 1 share ids; mode 4, for example, picks
        // 10248 and 10243.
        int[] animIds = {10245, 10245, 10246, 10247, 10248, 10249};
        int[] shapeIds = new int[]{10240, 10240, 10241, 10242, 10243, 10244};
        int[] stateData = GameEntity.config.events[index];

        // Kept for update, which picks the flip rule and the collision part from it.
        this.mode = stateData[0];

        switch (stateData[0]) {
            case 0:
            case 1:
            case 2:
            case 3:
                allocate(1);
                addAnimated(animIds[stateData[0]], shapeIds[stateData[0]], 0, stateData[1], stateData[2]);

                // Mode 1 is mode 0 drawn mirrored.
                if (stateData[0] == 1) {
                   flipMirror(0);
                }
                break;

            case 4:
                allocate(2);
                addSprite(animIds[stateData[0]], shapeIds[stateData[0]], 0, stateData[1], stateData[2]);
                addAnimated(animIds[stateData[0]], shapeIds[stateData[0]], 0, stateData[1], stateData[2]);
                break;

            case 5:
                allocate(2);
                addSprite(animIds[stateData[0]], shapeIds[stateData[0]], 0, stateData[1], stateData[2]);
                // The second part starts half a frame width left of the first; with a 40-pixel
                // frame at x 100 it starts at 80.
                addAnimated(animIds[stateData[0]], shapeIds[stateData[0]], 0, stateData[1] - (getFrameWidth(0) / 2), stateData[2]);
                break;
        }

        BaseView.frameRate = stateData[3];
        super.update();
        setLayer(55);
    }

    public void update() {
        super.update();

        switch (mode) {
            case 5:
                // Turn layer 1 around once it is half a width past layer 0's origin
                int halfWidth = getFrameWidth(0) / 2;
                if (frames[1] == 0 && getOffsetX(1) >= offsets[0][0] + halfWidth)
                    setFrame(1, 1);
                else if (frames[1] == 1 && getOffsetX(1) <= offsets[0][0] - halfWidth)
                    setFrame(1, 0);
                break;
            default:
                break;
        }

        updateFloor();

        onHeroFloor = floor == GameEntity.hero.getFloor();

        if (onHeroFloor) {
            if (GameEntity.hero.canInteract() && !GameEntity.hero.hasTarget()) {
                boolean touched = false;

                switch (mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Single-part modes test part 0 and two-part modes test part 1, the
                        // animated part; the boxes are written into cachedValues from index 0.
                        appendBoxes(0, cachedValues, 0);
                        touched = GameEntity.hero.collides(0, 0, cachedValues);
                        break;

                    case 4:
                    case 5:
                        appendBoxes(1, cachedValues, 0);
                        touched = GameEntity.hero.collides(0, 0, cachedValues);
                        break;

                    default:
                        break;
                }

                if (touched) {
                    GameEntity.hero.setPhase(11);
                }
            }
        }
    }
}
