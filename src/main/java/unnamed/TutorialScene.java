package unnamed;

import javax.microedition.lcdui.Graphics;

public class TutorialScene extends GameCanvasBase
{

    public static int stage;
    protected KeyMap settings;

    public TutorialScene(int level)
    {
        display.setLoadingSteps(6);
        stage = 0;
        if (settings == null)
        {
            settings = KeyMap.getInstance();
        }
    }

    public void update()
    {
        switch (TutorialScene.stage)
        {
            case 0:
                switch (phase)
                {
                    case 0:
                        spriteManager = new SpriteManager();
                        spriteManager.allocate(6);
                        phase = 4;
                        display.advanceLoading();
                        break;
                    case 1:
                        spriteManager.addStatic(0x402);
                        spriteManager.setOffset(5, 120, 0);
                        attach(spriteManager);
                        --phase;
                        display.advanceLoading();
                        break;
                    case 2:
                        spriteManager.addAnimated(3084, 3077, 2, rect[0] + rect[2], rect[1] + rect[3] / 2);
                        spriteManager.flipMirror(4);
                        --phase;
                        display.advanceLoading();
                        break;
                    case 3:
                        spriteManager.appendBoxes(2, rect, 5);
                        spriteManager.addAnimated(3084, 3077, 2, rect[0], rect[1] + rect[3] / 2);
                        --phase;
                        display.advanceLoading();
                        break;
                    case 4:
                        spriteManager.addSprite(2049, 2048, 0, 120, 160);
                        spriteManager.addSprite(2049, 2048, 1, 120, 0);
                        spriteManager.addSprite(2049, 2048, 2, 120, 320);
                        spriteManager.allocateRects(4);
                        spriteManager.appendBoxes(1, rect, 3);
                        spriteManager.addRect(0, rect, 5457729);
                        spriteManager.appendBoxes(1, rect, 4);
                        spriteManager.addRect(1, rect, 0);
                        spriteManager.appendBoxes(2, rect, 5);
                        rect[0] = 0;
                        rect[2] = 240;
                        spriteManager.addRect(2, rect, 5457729);
                        spriteManager.appendBoxes(2, rect, 6);
                        rect[0] = 0;
                        rect[2] = 240;
                        spriteManager.addRect(3, rect, 0);
                        --phase;
                        display.advanceLoading();
                        break;
                }
        }
    }

    public void paint(Graphics g)
    {
    }

    public void onLeave()
    {
    }

    public void initPanel()
    {
        switch (TutorialScene.stage)
        {
            case 0:
                list = new ListScreen();
                list.setGraphics(14340, 14337);
                list.setStyle(1);
                list.setTitle(strings.get(0), 0, 0, 10, 10);
                list.setScroll(0, 0);
                spriteManager.appendBoxes(2, rect, 5);
                list.setBounds(rect[0], rect[1], rect[2], rect[3]);
                int[] itemIndices = {23, 17, 12, 13, 15};
                list.setItemCount(itemIndices.length);
                list.setItems(itemIndices);
                list.layoutItems();
                list.setFocused(true);
                if (SaveData.savedLevel == 0 || SaveData.level == -1)
                {
                    SaveData.level = 0;
                }
                else
                {
                    list.selectNext();
                }
                attach(list);
                display.advanceLoading();
                break;
        }
    }

    public void tick()
    {
        super.tick();
        if (done)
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
        int soundIndex = -1;
        int itemCount = 4;
        if (settings.isActionHeld(15))
        {
            action = 1;
        }
        else if (settings.isActionHeld(16))
        {
            action = 2;
        }
        else if (settings.isActionHeld(18))
        {
            action = 5;
        }
        switch (action)
        {
            case 1:
                if (list.getSelectedIndex() == 0)
                {
                    list.setSelectedIndex(itemCount);
                    list.scrollTo(itemCount);
                }
                else
                {
                    list.selectPrevious();
                }
                break;
            case 2:
                if (list.getSelectedIndex() == itemCount)
                {
                    list.setSelectedIndex(0);
                    list.scrollTo(0);
                }
                else
                {
                    list.selectNext();
                }
                break;
            case 5:
                switch (list.getSelectedId())
                {
                    case 1:
                        sound.play((short) 7);
                        break;
                    case 12:
                        sound.play((short) 6);
                        break;
                    case 13:
                        sound.play((short) 4);
                        break;
                    case 15:
                        screen.handleStateChange(3);
                        break;
                    case 17:
                        sound.play((short) 10);
                        break;
                    case 18:
                        sound.play((short) 2);
                        break;
                    case 23:
                        sound.play((short) 12);
                        break;
                }
                break;
        }
    }
}
