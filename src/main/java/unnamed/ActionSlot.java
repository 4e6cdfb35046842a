package unnamed;

public class ActionSlot extends GameEntity {

    private int pendingIndex;

    public void saveState() {
        savedState = frames[0];
    }

    public void applyState(int state) {
        int[] config = GameEntity.config.zones[state];
        setFrame(0, pendingIndex);
        setOffset(0, config[1], config[2]);
        saveState();
    }

    public void select(int index) {
        // The slot sprite is built on first use; afterwards only the saved frame is restored.
        if (count == 0) {
            int[] config = GameEntity.config.zones[index];
            pendingIndex = config[0] + 1;

            allocate(1);
            addAnimated(13317, 13313, pendingIndex, config[1], config[2]);
            setLayer(75);
        } else {
            setFrame(0, savedState);
        }
    }

    public void update() {
        if (frames[0] != 0) {
            super.update();
            updateScroll();

            active2 = screenY == input.getScreenY();

            if (active2 && input.isPressed() && !input.hasTarget()) {
                appendBoxes(0, cachedValues, 0);

                if (input.collides(0, 0, cachedValues)) {
                    input.updateMaxProgress(pendingIndex);
                    setFrame(0, 0);
                }
            }
        }
    }
}
