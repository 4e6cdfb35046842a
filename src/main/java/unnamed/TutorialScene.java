/*
 * Scene for stage 0 that builds a menu screen step by step and reacts to keys. The constructor
 * starts a progress count of six. loadStage0 runs a step machine that creates a SpriteManager of
 * six elements and fills it, and loadStage2 builds a five-item ListScreen. Once loading ends,
 * update() passes key presses to handleKeys, which moves the selection with wrap-around and maps
 * the chosen item to a scene state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TutorialScene extends GameCanvasBase
{

    public static int stage;
    protected KeyMap input;
    private ListScreen list;

    public TutorialScene(int state)
    {
        // Six matches the advance() calls: five steps in loadStage0 and one in loadStage2.
        progressPanel.startProgress(6);
        stage = 0;
        // The instance field is still null here, so the shared KeyMap is always fetched.
        if (input == null)
        {
            input = KeyMap.getInstance();
        }
    }

    public void loadStage0()
    {
        switch (TutorialScene.stage)
        {
            case 0:
                // Steps run in the order 0, 4, 3, 2, 1: step 0 jumps to 4 and each later step
                // counts down.
                switch (loadStep)
                {
                    case 0:
                        spriteManager = new SpriteManager();
                        spriteManager.allocate(6);
                        loadStep = 4;
                        progressPanel.advance();
                        break;
                    case 1:
                        // Element 5, moved to x 120, y 0.
                        spriteManager.addStatic(0x402);
                        spriteManager.setOffset(5, 120, 0);
                        addLayer(spriteManager);
                        --loadStep;
                        progressPanel.advance();
                        break;
                    case 2:
                        // Reuses the box that step 3 left in rect to place element 4 at the box's
                        // right edge, then mirrors it.
                        spriteManager.addAnimated(3084, 3077, 2, rect[0] + rect[2], rect[1] + rect[3] / 2);
                        spriteManager.flipMirror(4);
                        --loadStep;
                        progressPanel.advance();
                        break;
                    case 3:
                        // Fills rect with box 5 of element 2 and places element 3 at the box's
                        // left edge, half way down.
                        spriteManager.appendBoxes(2, rect, 5);
                        spriteManager.addAnimated(3084, 3077, 2, rect[0], rect[1] + rect[3] / 2);
                        --loadStep;
                        progressPanel.advance();
                        break;
                    case 4:
                        // Elements 0 to 2 share sheet 2049 and shape 2048 with frames 0, 1 and 2.
                        // Four rectangles then follow, taken from boxes of elements 1 and 2.
                        spriteManager.addSprite(2049, 2048, 0, 120, 160);
                        spriteManager.addSprite(2049, 2048, 1, 120, 0);
                        spriteManager.addSprite(2049, 2048, 2, 120, 320);
                        spriteManager.allocateRects(4);
                        spriteManager.appendBoxes(1, rect, 3);
                        spriteManager.addRect(0, rect, 5457729);
                        spriteManager.appendBoxes(1, rect, 4);
                        spriteManager.addRect(1, rect, 0);
                        spriteManager.appendBoxes(2, rect, 5);
                        // Widens the box to span x 0 to 240 before rectangle 2 is added.
                        rect[0] = 0;
                        rect[2] = 240;
                        spriteManager.addRect(2, rect, 5457729);
                        spriteManager.appendBoxes(2, rect, 6);
                        rect[0] = 0;
                        rect[2] = 240;
                        spriteManager.addRect(3, rect, 0);
                        --loadStep;
                        progressPanel.advance();
                        break;
                }
        }
    }

    public void paint(Graphics g)
    {
    }

    public void loadStage1()
    {
    }

    /**
     * The list's bounds come from box 5 of element 2, and item ids 23, 17, 12, 13 and 15 fill it
     * in this order.
     */
    public void loadStage2()
    {
        switch (TutorialScene.stage)
        {
            case 0:
                list = new ListScreen();
                list.acquireSprite(14340, 14337);
                list.setCapacity(1);
                list.addTextFull(texts.get(0), 0, 0, 10, 10);
                list.setLayerOf(0, 0);
                spriteManager.appendBoxes(2, rect, 5);
                list.setBounds(rect[0], rect[1], rect[2], rect[3]);
                int[] itemIndices = {23, 17, 12, 13, 15};
                list.setItemCount(itemIndices.length);
                list.setItems(itemIndices);
                list.layoutItems();
                list.setActive(true);
                // Without a saved level, level is set to 0 and the first item stays selected;
                // otherwise the selection moves on to the next item.
                if (SaveData.savedLevel == 0 || SaveData.level == -1)
                {
                    SaveData.level = 0;
                }
                else
                {
                    list.selectNext();
                }
                addLayer(list);
                progressPanel.advance();
                break;
        }
    }

    public void update()
    {
        super.update();
        // Keys are ignored while loading.
        if (loading)
        {
            return;
        }
        switch (TutorialScene.stage)
        {
            case 0:
                handleKeys();
        }
    }

    private void handleKeys()
    {
        int action = -1;
        // Index of the last of the five items, used for wrap-around.
        int lastItem = 4;
        // Action 15 moves up, 16 moves down and 18 selects; when several are pressed, only the
        // first in that order counts.
        if (input.isActionPressed(15))
        {
            action = 1;
        }
        else if (input.isActionPressed(16))
        {
            action = 2;
        }
        else if (input.isActionPressed(18))
        {
            action = 5;
        }
        switch (action)
        {
            case 1:
                // Moving up from the first item jumps to the last one and moves the window there.
                if (list.getSelectedIndex() == 0)
                {
                    list.setSelectedIndex(lastItem);
                    list.setWindowStart(lastItem);
                }
                else
                {
                    list.selectPrev();
                }
                break;
            case 2:
                if (list.getSelectedIndex() == lastItem)
                {
                    list.setSelectedIndex(0);
                    list.setWindowStart(0);
                }
                else
                {
                    list.selectNext();
                }
                break;
            case 5:
                // Switches on the selected item's id, not its index. Item 15 goes through
                // screen.handleStateChange(3), while the others set a scene state.
                switch (list.getSelectedItem())
                {
                    case 1:
                        scene.setState((short) 7);
                        break;
                    case 12:
                        scene.setState((short) 6);
                        break;
                    case 13:
                        scene.setState((short) 4);
                        break;
                    case 15:
                        screen.handleStateChange(3);
                        break;
                    case 17:
                        scene.setState((short) 10);
                        break;
                    case 18:
                        scene.setState((short) 2);
                        break;
                    case 23:
                        scene.setState((short) 12);
                        break;
                }
                break;
        }
    }
}
