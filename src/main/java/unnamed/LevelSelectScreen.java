/*
 * Level-select screen that pages through level cards and, between some levels, a picture card,
 * using horizontal slide animations. The stage field drives everything: update dispatches on it to
 * input handling or to one of four slide routines. Each of those changes stage and calls
 * refreshStage to set the board and panel sprites for the new state. levelIndex walks a 14-slot
 * track that levelMap folds onto levels 0–10, with each picture slot sharing its level with the
 * slot before it. Loading runs loadStage0 step by step and then loadStage2 before update does any
 * work.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Screen that pages through levels with slide animations between them. */
public class LevelSelectScreen
    extends GameCanvasBase 
{

  /**
   * Current state: 10 browsing levels, 11 confirming a level, 13 and 14 timed intros, 101 and 102
   * level slides, 103 waiting to start, 104 and 105 picture slides, 106 viewing a picture.
   */
  private int stage;
  /**
   * Slot on the 14-entry levelMap track, not a level number; levelMap[levelIndex] gives the level.
   */
  private int levelIndex;
  /**
   * Highest level stored in SaveData; the right arrow is disabled when the shown level equals it.
   */
  private int bestLevel;

  /**
   * Countdown for stages 13 and 14. It is set to 5000 and reduced by frameTime each frame.
   */
  private int timer;

  private SpriteManager board;
  private SpriteManager panel;
  private Board messageBox;
  /**
   * Slide progress, set to 1000 when a slide starts and reduced by twice frameTime per frame. The
   * slot changes when it reaches 500 and the slide ends at 0.
   */
  private int slideOffset;
  /**
   * Slots 2–3, 6–7 and 10–11 share levels 2, 5 and 8; the second slot of each pair (3, 7, 11) is
   * the one the picture slides use.
   */
  private int[] levelMap;
  private KeyMap input;
  private SaveData saved;

  public LevelSelectScreen(int stageKind) 
  {
    levelMap = new int[] {0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 8, 9, 10 };
    input = null;
    stage = stageKind;
    if (input == null) input = KeyMap.getInstance();
    saved = (SaveData) App.saveData;
    bestLevel = SaveData.savedLevel;

    // For saved levels 3, 6 and 9, stage 14 starts on the picture slot before that level. Its
    // later levelIndex++ then lands on the level itself: level 6 gives slot 7, then slot 8, and
    // levelMap[8] is 6. Other levels are used as slots directly.
    if (stage == 14) {
      levelIndex = SaveData.level;
      switch (levelIndex) {
      case 3: levelIndex = 3; break;
      case 6: levelIndex = 7; break;
      case 9: levelIndex = 11; break;
      }
    } 
    else 
    {
      // Skips one slot for each picture slot passed: level 4 becomes slot 5 and level 9 becomes
      // slot 12, and both map back through levelMap to the same level.
      levelIndex = SaveData.level;
      if (levelIndex > 8) levelIndex += 3;
      else if (levelIndex > 5) levelIndex += 2;
      else if (levelIndex > 2) levelIndex++;
    }
    // Thirteen progress steps: twelve from loadStage0 (step 0, then 11 down to 1) and one from
    // loadStage2.
    progressPanel.startProgress(13);
  }

  /** Build the screen's sprites, one step per call. */
  public void loadStage0() 
  {
    // Step 0 jumps loadStep to 11 and each later step decrements it, so steps run 11, 10, … 1.
    // Board and panel are created in steps 10 and 5, before the steps below them add sprites.
    // Board sprites are added as frame 0, level+1, 12, level+13, then three at 24. Panel sprites
    // are added as two at y 320, a mirrored pair at x 0, then a pair at x 240. Step 1 adds the
    // layers last.
    switch (loadStep) {
    case 0: spriteManager = new SpriteManager(); spriteManager.allocate(1); loadStep = 11; progressPanel.advance(); break;
    case 1: addLayer(spriteManager); addLayer(board); addLayer(panel); progressPanel.advance(); loadStep--; break;
    case 2: panel.addAnimated(14339, 14336, 9, 240, 160); panel.addAnimated(14339, 14336, 1, 240, 160); progressPanel.advance(); loadStep--; break;
    case 3: panel.addAnimated(14339, 14336, 9, 0, 160); panel.addAnimated(14339, 14336, 1, 0, 160); panel.flipMirror(2); panel.flipMirror(3); progressPanel.advance(); loadStep--; break;
    case 4: panel.addAnimated(3085, 3078, 4, 240, 320); progressPanel.advance(); loadStep--; break;
    case 5: panel = new SpriteManager(); panel.allocate(6); panel.addAnimated(3085, 3078, 0, 0, 320); progressPanel.advance(); loadStep--; break;
    case 6: board.addSprite(3082, 3075, 24, 120, 160); board.addSprite(3082, 3075, 24, 120, 160); board.addSprite(3082, 3075, 24, 120, 160); progressPanel.advance(); loadStep--; break;
    case 7: board.addSprite(3082, 3075, levelMap[levelIndex] + 13, 120, 160); progressPanel.advance(); loadStep--; break;
    case 8: board.addSprite(3082, 3075, 12, 120, 160); progressPanel.advance(); loadStep--; break;
    case 9: board.addSprite(3082, 3075, levelMap[levelIndex] + 1, 120, 160); progressPanel.advance(); loadStep--; break;
    case 10: board = new SpriteManager(); board.allocate(7); board.addSprite(3082, 3075, 0, 120, 160); progressPanel.advance(); loadStep--; break;
    case 11: spriteManager.addSprite(3081, 3074, 0, 120, 160); progressPanel.advance(); loadStep--; break;
    }
  }

  public void paint(Graphics g) { }

  public void loadStage1() { }

  public void loadStage2() 
  {
    messageBox = new Board();
    messageBox.setCapacity(1);
    board.appendBoxes(2, rect, 0);
    messageBox.addTextFull(" ", rect[0], rect[1], rect[2], rect[3]);
    messageBox.setLayerOf(0, 0);
    messageBox.setVisible(false);
    addLayer(messageBox);
    // refreshStage uses messageBox, so this first call for the starting stage must come after the
    // box exists.
    refreshStage();
    progressPanel.advance();
  }

  /**
   * Sets both arrows toward frame 8 and the companion sprites 3 and 5 to frame 1. Each setFrame is
   * skipped when getState already reports the paired value, so a sprite already there is not
   * reset.
   */
  private void setPanelsIdle() 
  {
    if (panel.getState(2) != 9) panel.setFrame(2, 8);
    if (panel.getState(4) != 9) panel.setFrame(4, 8);
    panel.setFrame(3, 1);
    panel.setFrame(5, 1);
  }

  /**
   * The left arrow gets frame 9 on level 0 and the right arrow on bestLevel; otherwise each gets
   * frame 6. Input and update later look for state 7 on these sprites.
   */
  private void setPanelsActive() 
  {
    if (levelMap[levelIndex] == 0) {
      if (panel.getState(2) != 9) panel.setFrame(2, 9);
    } else if (panel.getState(2) != 7) panel.setFrame(2, 6);

    if (levelMap[levelIndex] == bestLevel) {
      if (panel.getState(4) != 9) panel.setFrame(4, 9);
    } else if (panel.getState(4) != 7) panel.setFrame(4, 6);
    panel.setFrame(3, 1);
    panel.setFrame(5, 1);
  }

  /**
   * handleStageInput accepts back and select only when sprites 0 and 1 report 1 and 5, the values
   * style B checks for. checkLevelStart waits for 3 and 7, the values checked here.
   */
  private void setPanelStyleA() 
  {
    if (panel.getState(0) != 3) panel.setFrame(0, 2);
    if (panel.getState(1) != 7) panel.setFrame(1, 6);
  }

  private void setPanelStyleB() 
  {
    if (panel.getState(0) != 1) panel.setFrame(0, 0);
    if (panel.getState(1) != 5) panel.setFrame(1, 4);
  }

  /** Apply stage-specific visuals based on the current stage id. */
  public void refreshStage() 
  {
    // Tables indexed by level 0–10: a title text offset from 32, and three offsets added to the
    // placeStatic bases below.
    int[] titleTextOffsets = {1, 2, 0, 4, 5, 2, 4, 1, 2, 3, 4};
    int[] firstStaticOffsets = {1, 4, 3, 0, 2, 4, 5, 1, 4, 5, 0};
    int[] thirdStaticOffsets = {0, 0, 1, 2, 3, 1, 2, 4, 4, 0, 2};
    int[] secondStaticOffsets = {6, 7, 2, 0, 4, 5, 0, 3, 1, 8, 0};

    switch (stage) {

    // Browsing: slot 1 shows the level frame, slots 2–6 go to frame 24, and the arrows are enabled
    // according to the level's position.
    case 10:
      board.setFrame(0, 0);
      board.setFrame(1, levelMap[levelIndex] + 1);
      board.setFrame(2, 24);
      board.setFrame(3, 24);
      board.placeSprite(4, 3082, 3075, 24, 120, 160);
      board.placeSprite(5, 3082, 3075, 24, 120, 160);
      board.placeSprite(6, 3082, 3075, 24, 120, 160);
      setPanelStyleB();
      setPanelsActive();
      messageBox.setVisible(false);
      break;

    case 11:
      // Confirming records the chosen level in SaveData.level.
      SaveData.level = levelMap[levelIndex];
      board.setFrame(0, 24);
      board.setFrame(1, 24);
      board.setFrame(2, 12);
      board.setFrame(3, levelMap[levelIndex] + 13);
      board.placeStatic(4, 15360 + firstStaticOffsets[levelMap[levelIndex]]);
      board.setOffset(4, 120, 160);
      board.placeStatic(5, 15366 + secondStaticOffsets[levelMap[levelIndex]]);
      board.setOffset(5, 120, 160);
      board.placeStatic(6, 15375 + thirdStaticOffsets[levelMap[levelIndex]]);
      board.setOffset(6, 120, 160);
      setPanelStyleB();
      setPanelsIdle();
      messageBox.setTextAt(0, texts.get(32 + titleTextOffsets[levelMap[levelIndex]]));
      messageBox.setVisible(true);
      break;

    // Same layout as stage 11, but with style A panels and a 5000 countdown that handleStageInput
    // uses to leave on its own.
    case 13:
      SaveData.level = levelMap[levelIndex];
      board.setFrame(0, 24);
      board.setFrame(1, 24);
      board.setFrame(2, 12);
      board.setFrame(3, levelMap[levelIndex] + 13);
      board.placeStatic(4, 15360 + firstStaticOffsets[levelMap[levelIndex]]);
      board.setOffset(4, 120, 160);
      board.placeStatic(5, 15366 + secondStaticOffsets[levelMap[levelIndex]]);
      board.setOffset(5, 120, 160);
      board.placeStatic(6, 15375 + thirdStaticOffsets[levelMap[levelIndex]]);
      board.setOffset(6, 120, 160);
      setPanelStyleA();
      setPanelsIdle();
      messageBox.setTextAt(0, texts.get(32 + titleTextOffsets[levelMap[levelIndex]]));
      messageBox.setVisible(true);
      timer = 5000;
      break;

    case 14:
      board.setFrame(0, 24);
      board.setFrame(1, 24);
      board.setFrame(2, 24);
      board.setFrame(3, 24);
      // Levels 2–3, 5–6 and 8–9 pick one of three statics for board slot 5; other levels leave
      // slot 5 as it was.
      switch (levelMap[levelIndex]) {
      case 2: case 3: board.placeStatic(5, 17408); break;
      case 5: case 6: board.placeStatic(5, 17409); break;
      case 8: case 9: board.placeStatic(5, 17410); break;
      }
      board.setOffset(5, 120, 160);
      timer = 5000;
      setPanelsIdle();
      setPanelStyleA();
      break;

    case 101:
    case 102:
      board.setFrame(0, 0);
      board.setFrame(1, levelMap[levelIndex] + 1);
      board.setFrame(2, 24);
      board.setFrame(3, 24);
      board.setFrame(4, 24);
      board.placeSprite(5, 3082, 3075, 24, 120, 160);
      // At slide start slideOffset is 1000, which idles the arrows with style A. The midpoint call
      // sees a smaller value and re-enables them with style B.
      if (slideOffset == 1000) {
        setPanelStyleA();
        setPanelsIdle();
      } else {
        setPanelStyleB();
        setPanelsActive();
      }
      panel.setFrame(3, 1);
      panel.setFrame(5, 1);
      messageBox.setVisible(false);
      break;

    case 103:
      setPanelStyleA();
      break;

    // Picture slides set board slots 0–3 to frame 24, slot 4 to frame 0, and pick the slot 5
    // static from the level.
    case 104:
    case 105:
      board.setFrame(0, 24);
      board.setFrame(1, 24);
      board.setFrame(2, 24);
      board.setFrame(3, 24);
      board.setFrame(4, 0);
      switch (levelMap[levelIndex]) {
      case 2: case 3:   board.placeStatic(5, 17408); break;
      case 5: case 6:   board.placeStatic(5, 17409); break;
      case 8: case 9:   board.placeStatic(5, 17410); break;
      }
      if (slideOffset == 1000) setPanelsIdle();
      else setPanelsActive();
      board.setOffset(5, 120, 160);
      break;
    }
  }

  /** Read the keys and act on them for the current stage. */
  private void handleStageInput() 
  {
    // At most one flag is set per frame, checked in the order left, right, back, select. Each flag
    // needs its panel sprite in the state 7, 7, 1 or 5 respectively.
    int leftPressed = 0;
    int rightPressed = 0;
    int backPressed = 0;
    int selectPressed = 0;

    if (input.isActionPressed(15) && panel.getState(2) == 7) {
      leftPressed = 1;
    } else if (input.isActionPressed(16) && panel.getState(4) == 7) {
      rightPressed = 1;
    } else if (input.isActionPressed(12) && panel.getState(0) == 1) {
      backPressed = 1;
    } else if ((input.isActionPressed(13) || input.isActionPressed(18))
        && panel.getState(1) == 5) {
      selectPressed = 1;
    }

    switch (stage) {

    case 10:
      if (leftPressed != 0) {
        if (levelMap[levelIndex] != 0) {
          // Starting at 1000 runs a full slide; left is refused on level 0.
          slideOffset = 1000;
          stage = 102;
          refreshStage();
        }
      } else if (rightPressed != 0) {
        if (levelMap[levelIndex] != 13) {
          slideOffset = 1000;
          stage = 101;
          refreshStage();
        }
      } else if (backPressed != 0) {
        // Back leaves through scene state 1; select moves to the confirm stage.
        scene.setState((short) 1);
      } else if (selectPressed != 0) {
        stage = 11;
        refreshStage();
      }
      break;

    case 11:
      if (backPressed != 0) {
        stage = 10;
        refreshStage();
      } else if (selectPressed != 0) {
        stage = 103;
        refreshStage();
      }
      break;

    // Ends when the countdown runs out or action 18 is released, switching the scene to state 9.
    case 13: {
      int fireReleased = 0;
      if (input.isActionReleased(18)) fireReleased = 1;
      timer -= frameTime;
      if (timer < 0 || fireReleased != 0) {
        scene.setState((short) 9);
      }
      break;
    }

    case 14: {
      int fireReleased = 0;
      if (input.isActionReleased(18)) fireReleased = 1;
      timer -= frameTime;
      if (timer < 0 || fireReleased != 0) {
        // Moves from the picture slot to the following level slot and shows it as stage 13 with a
        // fresh countdown.
        levelIndex++;
        timer = 5000;
        stage = 13;
        refreshStage();
      }
      break;
    }

    case 106:
      if (leftPressed != 0) {
        if (levelMap[levelIndex] != 0) {
          slideOffset = 1000;
          stage = 105;
          refreshStage();
        }
      } else if (rightPressed != 0) {
        if (levelMap[levelIndex] != 13) {
          slideOffset = 1000;
          stage = 104;
          refreshStage();
        }
      }
      break;
    }
  }

  /** Leave the screen once both panel sprites have reached their final frames. */
  private void checkLevelStart() 
  {
    // Starts the level through scene state 9 only once panel sprites 0 and 1 reach states 3 and 7.
    if (panel.getState(0) != 3 || panel.getState(1) != 7) return;
    scene.setState((short) 9);
  }

  /** Interpolate board offset mid-slide for the "advance" animation. */
  private void slideLevelForward() {
    int offset = 0;
    // First half: as slideOffset falls from 1000 to 500 the board moves from 0 to 240. For
    // example, 750 gives 250*2*240/1000 = 120.
    if (slideOffset > 500) {
      offset = (1000 - slideOffset) * 2 * 240 / 1000;
      // At the midpoint the slot advances. Leaving slot 2, 6 or 10 enters a picture slot, so stage
      // becomes 104 and slidePictureForward finishes the slide.
      if (slideOffset - frameTime * 2 <= 500) {
        board.getState(5);
        if (levelIndex == 2 || levelIndex == 6 || levelIndex == 10) stage = 104;
        levelIndex++;
        refreshStage();
      }
    } else {
      // Second half brings the new card in from -240: 500 gives -240, 250 gives -120, and 0 gives
      // 0, which returns to browsing.
      offset = (500 - slideOffset) * 2 * 240 / 1000 - 240;
      if (slideOffset <= 0) {
        offset = 0;
        stage = 10;
      }
    }
    board.setScroll(offset, 0);
    // Clamping to exactly 500 makes the second half start at -240, so the new card enters a full
    // screen width away even when frameTime overshoots the midpoint.
    if (slideOffset > 500 && slideOffset - frameTime * 2 < 500) slideOffset = 500;
    else slideOffset -= frameTime * 2;
  }

  /** Same idea as slideLevelForward but travelling the opposite direction. */
  private void slideLevelBack() {
    int viewW = 240;
    int offset = 0;
    if (slideOffset > 500) {
      offset = 0 - (1000 - slideOffset) * 2 * viewW / 1000;
      if (slideOffset - frameTime * 2 <= 500) {
        // Going back from slot 4, 8 or 12 lands on the picture slot before it, so stage 105 hands
        // the rest of the slide to slidePictureBack.
        if (levelIndex != 4 && levelIndex != 8 && levelIndex != 12) levelIndex--;
        else {
          stage = 105;
          levelIndex--;
        }
        refreshStage();
      }
    } else {
      // Negated form of the forward formula: 250 gives 120 and 0 gives 0.
      offset = 0 - ((500 - slideOffset) * 2 * viewW / 1000 - viewW);
      if (slideOffset <= 0) {
        offset = 0;
        stage = 10;
      }
    }
    board.setScroll(offset, 0);
    if (slideOffset > 500 && slideOffset - frameTime * 2 < 500) slideOffset = 500;
    else slideOffset -= frameTime * 2;
  }

  /** Like slideLevelForward, but ends in stage 106. */
  private void slidePictureForward() {
    int viewW = 240;
    int offset = 0;
    if (slideOffset > 500) {
      offset = (1000 - slideOffset) * 2 * viewW / 1000;
      if (slideOffset - frameTime * 2 <= 500) {
        // The slot after a picture slot is a level slot, so stage 101 hands the second half to
        // slideLevelForward, which ends in stage 10.
        stage = 101;
        levelIndex++;
        refreshStage();
      }
    } else {
      offset = (500 - slideOffset) * 2 * viewW / 1000 - viewW;
      // Reached when slideLevelForward handed over at its midpoint, so that path ends on the
      // picture view.
      if (slideOffset <= 0) {
        offset = 0;
        stage = 106;
      }
    }
    board.setScroll(offset, 0);
    if (slideOffset > 500 && slideOffset - frameTime * 2 < 500) slideOffset = 500;
    else slideOffset -= frameTime * 2;
  }

  /** Like slideLevelBack, but ends in stage 106. */
  private void slidePictureBack() {
    int viewW = 240;
    int offset = 0;
    if (slideOffset > 500) {
      offset = 0 - (1000 - slideOffset) * 2 * viewW / 1000;
      if (slideOffset - frameTime * 2 <= 500) {
        // Stepping back from a picture slot lands on the level before it, and slideLevelBack
        // finishes the slide in stage 10.
        stage = 102;
        levelIndex--;
        refreshStage();
      }
    } else {
      offset = 0 - ((500 - slideOffset) * 2 * viewW / 1000 - viewW);
      if (slideOffset <= 0) {
        offset = 0;
        stage = 106;
      }
    }
    board.setScroll(offset, 0);
    if (slideOffset > 500 && slideOffset - frameTime * 2 < 500) slideOffset = 500;
    else slideOffset -= frameTime * 2;
  }

  /** Per-frame update: base class first, then the current slide or input handling. */
  public void update() 
  {
    super.update();
    // board, panel and messageBox are created during loading, so nothing below runs until loading
    // ends.
    if (loading) return;

    // Overlay sprites 3 and 5 follow their arrows. When arrow 2 or 4 reports 7, its overlay moves
    // from frame 1 to frame 0 once, placed at the left or right edge at y 160. Otherwise the
    // overlay returns to frame 1.
    if (panel.getState(2) == 7) {
      if (panel.getState(3) == 1) {
        panel.setFrame(3, 0);
        panel.setOffset(3, 0, 160);
      }
    } else {
      panel.setFrame(3, 1);
    }

    if (panel.getState(4) == 7) {
      if (panel.getState(5) == 1) {
        panel.setFrame(5, 0);
        panel.setOffset(5, 240, 160);
      }
    } else {
      panel.setFrame(5, 1);
    }

    // Stage 103 only waits on the panels; 101, 102, 104 and 105 run one animation step per frame
    // and read no keys.
    switch (stage) {
    case 10:
    case 11:
    case 13:
    case 14:
    case 106:
      handleStageInput();
      break;
    case 101:
      slideLevelForward();
      break;
    case 102:
      slideLevelBack();
      break;
    case 103:
      checkLevelStart();
      break;
    case 104:
      slidePictureForward();
      break;
    case 105:
      slidePictureBack();
      break;
    }
  }
}
