package unnamed;

import javax.microedition.lcdui.Graphics;

public class IntroScreen extends GameCanvasBase {
    private boolean hintShown;

    public void runIntroSteps() {
        switch (state) {
            case 0:
                spriteManager = new SpriteManager();
                spriteManager.setBackColor(16777215);
                spriteManager.setFillBackground(true);
                spriteManager.allocate(5);
                progressPanel.advance();
                state = 4;
                break;
            case 1:
                spriteManager.setCount(1);
                attachSprites(spriteManager);
                progressPanel.advance();
                state--;
                break;
            case 2:
                LayerCache.getInstance();
                spriteManager.addStatic(1026);
                spriteManager.setOffset(4, 120, 0);
                progressPanel.advance();
                state--;
                break;
            case 3:
                spriteManager.addSprite(2049, 2048, 0, 120, 160);
                spriteManager.addSprite(2049, 2048, 1, 120, 0);
                spriteManager.addSprite(2049, 2048, 2, 120, 320);
                spriteManager.allocateRects(2);
                spriteManager.appendBoxes(2, scratch, 3);
                spriteManager.addRect(0, scratch, 5457729);
                spriteManager.appendBoxes(2, scratch, 4);
                spriteManager.addRect(1, scratch, 0);
                progressPanel.advance();
                state--;
                break;
            case 4:
                spriteManager.addAnimated(1025, 1024, 0, 0, 0);
                spriteManager.setOffset(0, (240 - spriteManager.getFrameWidth(0)) / 2,
                        (320 - spriteManager.getFrameHeight(0)) / 2);
                progressPanel.advance();
                state--;
                break;
            default:
                return;
        }
    }

    public void paint(Graphics g) {
    }

    public void pauseStep() {
        progressPanel.advance();
    }

    public void resetHint() {
        progressPanel.advance();
        hintShown = false;
    }

    public void update() {
        super.update();
        if (elapsed >= 3000 && !hintShown) {
            hintShown = true;
            spriteManager.setCount(5);
        } else if (elapsed >= 7000) {
            sound.play((short) 15);
        }
    }
}
