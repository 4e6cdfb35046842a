/*
 * Turns one row of config.zones into a pickup: select builds a single animated sprite showing
 * frame zone[0] + 1 at zone[1], zone[2], and update, while that frame is nonzero, tests it against
 * the hero on the same floor; a hit passes the level to hero.updateMaxProgress and sets frame 0,
 * which stops later updates.
 */
package unnamed;

public class ActionSlot extends GameEntity {

    private int cardLevel;

    public void saveState() {
        savedState = frames[0];
    }

    public void applyState(int index) {
        int[] zone = GameEntity.config.zones[index];
        // Reshows the level frame even after pickup, repositions it, then records it.
        setFrame(0, cardLevel);
        setOffset(0, zone[1], zone[2]);
        saveState();
    }

    public void select(int index) {
        // The slot sprite is built on first use; afterwards only the saved frame is restored.
        if (count == 0) {
            int[] zone = GameEntity.config.zones[index];
            cardLevel = zone[0] + 1;

            allocate(1);
            addAnimated(13317, 13313, cardLevel, zone[1], zone[2]);
            setLayer(75);
        } else {
            setFrame(0, savedState);
        }
    }

    public void update() {
        if (frames[0] != 0) {
            super.update();
            updateFloor();

            onHeroFloor = floor == hero.getFloor();

            if (onHeroFloor && hero.canInteract() && !hero.hasTarget()) {
                appendBoxes(0, cachedValues, 0);

                if (hero.collides(0, 0, cachedValues)) {
                    hero.updateMaxProgress(cardLevel);
                    setFrame(0, 0);
                }
            }
        }
    }
}
