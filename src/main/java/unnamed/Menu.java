/*
 * A two-entry sprite menu: the first entry shows the chosen option and the second is an animated
 * highlight, with a one-text Board for the option's label. setType chooses which option list
 * selectOption draws from. selectOption builds the sprites and board on its first call and only
 * repositions them afterwards. Box positions read from entry 0 place both entries and the label.
 * paint needs selectOption to have run, since the board is created only there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Menu extends SpriteManager {
    private Board board;
    private int type;
    private int selectedX;
    private int selectedY;
    /**
     * Text id of the last selected option, looked up in the layer cache's texts.
     */
    private int selectedId;
    private LayerCache assets;

    public Menu() {
        this.assets = LayerCache.getInstance();
    }

    /**
     * Toggles entry 1 between frames 1 and 0.
     */
    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            this.setFrame(1, 1);
        } else {
            this.setFrame(1, 0);
        }

    }

    public void setType(int type) {
        this.type = type;
    }

    public void selectOption(int sel) {
        // Type 0 indexes opts (five ids) and type 1 indexes altOpts (two). Type 2 uses both: sel 0
        // and 1 go to altOpts, and sel 2 to 6 go to opts after subtracting 2.
        int[] opts = new int[]{2, 3, 4, 5, 6};
        int[] altOpts = new int[]{11, 10};
        switch (this.type) {
            case 0: {
                this.selectedId = opts[sel];
                // A count of 0 means nothing has been added yet, so the entries and board are
                // created. Otherwise entry 0 is re-placed and the board's text is replaced.
                if (this.count == 0) {
                    this.allocate(2);
                    this.addSprite(3083, 3076, 0, 120, 160);
                    this.addAnimated(3084, 3077, 0, 0, 0);
                    // Box sel + 1 of entry 0 is read into scratch, and its first two values offset
                    // both entries. Box 0, read next, supplies the four values that bound the
                    // label.
                    this.appendBoxes(0, this.scratch, sel + 1);
                    this.setFrame(0, sel + 1);
                    this.setOffset(0, this.scratch[0], this.scratch[1]);
                    this.setOffset(1, this.scratch[0], this.scratch[1]);
                    this.appendBoxes(0, this.scratch, 0);
                    this.board = new Board();
                    this.board.setCapacity(1);
                    this.board.addLevelTextFull(this.selectedId, this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3]);
                    this.board.setLayerOf(0, 0);
                } else {
                    this.placeSprite(0, 3083, 3076, 0, 120, 160);
                    this.appendBoxes(0, this.scratch, sel + 1);
                    this.setFrame(0, sel + 1);
                    this.setOffset(0, this.scratch[0], this.scratch[1]);
                    this.setOffset(1, this.scratch[0], this.scratch[1]);
                    this.appendBoxes(0, this.scratch, 0);
                    this.board.setTextAt(0, this.assets.texts.get(this.selectedId), this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3]);
                    this.board.setLayerOf(0, 0);
                }
                break;
            }
            case 1: {
                this.selectedId = altOpts[sel];
                if (this.count == 0) {
                    this.addSprite(3080, 3073, 0, 120, 160);
                    this.addAnimated(3084, 3077, 0, 0, 0);
                    this.appendBoxes(0, this.scratch, sel + 1);
                    this.setFrame(0, sel + 1);
                    this.setOffset(0, this.scratch[0], this.scratch[1]);
                    this.setOffset(1, this.scratch[0], this.scratch[1]);
                    this.appendBoxes(0, this.scratch, 0);
                    this.board = new Board();
                    this.board.setCapacity(1);
                    this.board.addLevelTextFull(this.selectedId, this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3]);
                    this.board.setLayerOf(0, 0);
                } else {
                    this.placeSprite(0, 3080, 3073, 0, 120, 160);
                    this.appendBoxes(0, this.scratch, sel + 1);
                    this.setFrame(0, sel + 1);
                    this.setOffset(0, this.scratch[0], this.scratch[1]);
                    this.setOffset(1, this.scratch[0], this.scratch[1]);
                    this.appendBoxes(0, this.scratch, 0);
                    this.board.setTextAt(0, this.assets.texts.get(this.selectedId), this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3]);
                    this.board.setLayerOf(0, 0);
                }
                break;
            }
            case 2: {
                if (this.count == 0) {
                    this.allocate(2);
                    // In type 2 the box read, 6 or 7, depends only on which list sel falls in, not
                    // on sel itself.
                    if (sel < 2) {
                        this.selectedId = altOpts[sel];
                        this.addSprite(3080, 3073, 0, 120, 160);
                        this.appendBoxes(0, this.scratch, 6);
                    } else {
                        // e.g. sel 3 becomes 1, giving id opts[1] = 3 and frame 2, while box 7
                        // supplies the offsets.
                        sel -= 2;
                        this.selectedId = opts[sel];
                        this.addSprite(3083, 3076, 0, 120, 160);
                        this.appendBoxes(0, this.scratch, 7);
                    }

                    this.addAnimated(3084, 3077, 0, 0, 0);
                    this.setFrame(0, sel + 1);
                    this.setOffset(0, this.scratch[0], this.scratch[1]);
                    this.setOffset(1, this.scratch[0], this.scratch[1]);
                    this.appendBoxes(0, this.scratch, 0);
                    this.board = new Board();
                    this.board.setCapacity(1);
                    this.board.addLevelTextFull(this.selectedId, this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3]);
                    this.board.setLayerOf(0, 0);
                } else {
                    if (sel < 2) {
                        this.selectedId = altOpts[sel];
                        this.placeSprite(0, 3080, 3073, 0, 120, 160);
                        this.appendBoxes(0, this.scratch, 6);
                    } else {
                        sel -= 2;
                        this.selectedId = opts[sel];
                        this.placeSprite(0, 3083, 3076, 0, 120, 160);
                        this.appendBoxes(0, this.scratch, 7);
                    }

                    this.setFrame(0, sel + 1);
                    this.setOffset(0, this.scratch[0], this.scratch[1]);
                    this.setOffset(1, this.scratch[0], this.scratch[1]);
                    this.appendBoxes(0, this.scratch, 0);
                    this.board.setTextAt(0, this.assets.texts.get(this.selectedId), this.scratch[0], this.scratch[1], this.scratch[2], this.scratch[3]);
                    this.board.setLayerOf(0, 0);
                }
            }
        }

        // These come from box 0, the last box read. For a type other than 0 to 2, scratch is
        // untouched and the previous values remain.
        this.selectedX = this.scratch[0];
        this.selectedY = this.scratch[1];
    }

    public void paint(Graphics g) {
        if (this.isVisible()) {
            super.paint(g);
            // The label is drawn after the sprites, so it sits on top of them.
            this.board.paint(g);
        }

    }
}
