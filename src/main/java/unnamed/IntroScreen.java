/*
 * Intro screen that builds its sprite layer over a series of loading calls, shows it for a timed
 * period, and then moves the scene to state 15. The progress panel advances once per load step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IntroScreen extends GameCanvasBase {
    private boolean titleShown;

    public void loadStage0() {
        // Steps run in the order 0, 4, 3, 2, 1: step 0 allocates the manager and jumps to 4, and
        // each later step counts down by one.
        switch (loadStep) {
            case 0:
                spriteManager = new SpriteManager();
                spriteManager.setBackColor(16777215);
                spriteManager.setFillBackground(true);
                spriteManager.allocate(5);
                progressPanel.advance();
                loadStep = 4;
                break;
            case 1:
                // Starts with a count of 1, and update raises it to 5 once 3000 ms have passed.
                spriteManager.setCount(1);
                addLayer(spriteManager);
                progressPanel.advance();
                loadStep--;
                break;
            case 2:
                LayerCache.getInstance();
                spriteManager.addStatic(1026);
                spriteManager.setOffset(4, 120, 0);
                progressPanel.advance();
                loadStep--;
                break;
            case 3:
                // Three copies of the same sprite share x 120 and sit at y 160, 0 and 320.
                spriteManager.addSprite(2049, 2048, 0, 120, 160);
                spriteManager.addSprite(2049, 2048, 1, 120, 0);
                spriteManager.addSprite(2049, 2048, 2, 120, 320);
                spriteManager.allocateRects(2);
                spriteManager.appendBoxes(2, rect, 3);
                spriteManager.addRect(0, rect, 5457729);
                spriteManager.appendBoxes(2, rect, 4);
                spriteManager.addRect(1, rect, 0);
                progressPanel.advance();
                loadStep--;
                break;
            case 4:
                spriteManager.addAnimated(1025, 1024, 0, 0, 0);
                // Centers frame 0 in a 240 by 320 area, so a frame 100 wide gets x = (240 - 100) /
                // 2 = 70.
                spriteManager.setOffset(0, (240 - spriteManager.getFrameWidth(0)) / 2,
                        (320 - spriteManager.getFrameHeight(0)) / 2);
                progressPanel.advance();
                loadStep--;
                break;
            default:
                return;
        }
    }

    public void paint(Graphics g) {
    }

    public void loadStage1() {
        progressPanel.advance();
    }

    public void loadStage2() {
        progressPanel.advance();
        // Clearing the flag lets the 3000 ms step in update run again.
        titleShown = false;
    }

    public void update() {
        super.update();
        // The first branch runs once, then the else-if switches to state 15 at 7000 ms; if both
        // limits are already passed on the first check, the switch waits one more update.
        if (totalTime >= 3000 && !titleShown) {
            titleShown = true;
            spriteManager.setCount(5);
        } else if (totalTime >= 7000) {
            scene.setState((short) 15);
        }
    }
}
