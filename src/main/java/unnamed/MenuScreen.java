/*
 * Menu screen that builds its layers over several loading calls and then routes key input by mode.
 * The constructor turns the menu type into a mode; loadStage0 is called repeatedly to create the
 * sprite manager and five hidden Menu items, and loadStage2 builds the text Board for the mode and
 * calls updateItems to show and highlight items. Once loading ends, update sends each tick to the
 * handler for the mode, and the sound and coin choices are read from and written to the static
 * SaveData fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//---------------------------------------------------------------------------
// MenuScreen — menu screen with selectable items and a text board
//---------------------------------------------------------------------------
public class MenuScreen extends GameCanvasBase {

	//-- Fields
	public int mode;
	private Menu[] items;
	private SaveData saveData;
	private int selected;
	protected KeyMap keyState;

	//-- Constructor
	public MenuScreen(int menuType) {
		this.saveData = (SaveData)App.saveData;

		if (keyState == null) {
			keyState = KeyMap.getInstance();
		}
		// Ten progress steps: nine advances from loadStage0 (steps 0, 8, 7, 6 and five item steps)
		// and one from loadStage2.
		this.progressPanel.startProgress(10);

		// Menu types 2, 4, 6, 7, 15 and 16 map to modes 2, 3, 1, 0, 5 and 4; any other type leaves
		// mode at its default 0.
		switch (menuType) {
		case 2:
			this.mode = 2;
			break;
		case 4:
			this.mode = 3;
			break;
		case 6:
			this.mode = 1;
			break;
		case 7:
			this.mode = 0;
			break;
		case 15:
			this.mode = 5;
			break;
		case 16:
			this.mode = 4;
			break;
		default:
			break;
		}
	}

	//-- Update/tick logic
	public void loadStage0() {
		// loadStep runs 0, then 8 down to 1: step 6 must create the items array before steps 5 to
		// 1 fill items[4] down to items[0].
		switch (loadStep) {
		case 0:
			this.spriteManager = new SpriteManager();
			this.spriteManager.allocate(2);
			loadStep = 8;
			this.progressPanel.advance();
			break;

		case 6:
			this.items = new Menu[5];
			loadStep--;
			this.progressPanel.advance();
			break;

		case 7:
			this.spriteManager.allocateRects(2);

			// After appendBoxes fills this.rect, x is set to 0, 160 is subtracted from y and width
			// is set to 240; loadStage2 repeats this for the board text area.
			this.spriteManager.appendBoxes(0, this.rect, 0);
			this.rect[0] = 0;
			this.rect[1] -= 160;
			this.rect[2] = 240;
			this.spriteManager.addRect(0, this.rect, 0x534741);
			this.spriteManager.appendBoxes(0, this.rect, 1);
			this.rect[0] = 0;
			this.rect[1] -= 160;
			this.rect[2] = 240;
			this.spriteManager.addRect(1, this.rect, 0);
			this.spriteManager.addSprite(0xc0d, 0xc06, 3, 0, 320);
			loadStep--;
			this.progressPanel.advance();
			break;

		case 8:
			this.spriteManager.addSprite(0xc09, 0xc02, 0, 120, 160);
			this.addLayer(this.spriteManager);
			loadStep--;
			this.progressPanel.advance();
			break;

		default:
			this.items[loadStep - 1] = new Menu();
			this.items[loadStep - 1].setType(0);
			this.items[loadStep - 1].selectOption(loadStep - 1);
			this.items[loadStep - 1].setVisible(false);
			this.items[loadStep - 1].setHighlighted(false);
			this.addLayer(this.items[loadStep - 1]);
			loadStep--;
			this.progressPanel.advance();
			break;
		}
	}

	//-- Rendering
	public void paint(Graphics g) {
	}

	public void loadStage1() {
	}

	public void loadStage2() {
		// Modes 0, 1, 2, 4 and 5 get a plain one-slot board; mode 3 gets a scrollable board whose
		// text joins entries 20, 21 and 27 around a literal.
		switch (this.mode) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
			this.board = new Board();
			this.board.setCapacity(1);

			this.spriteManager.appendBoxes(0, this.rect, 0);
			this.rect[0] = 0;
			this.rect[1] -= 160;
			this.rect[2] = 240;
			this.board.addLevelTextFull(0, this.rect[0], this.rect[1],
					this.rect[2], this.rect[3]);

			this.board.setLayerOf(0, 1);
			this.board.setVisible(true);
			this.addLayer(this.board);
			this.progressPanel.advance();
			break;

		case 3:
			this.board = new Board();
			this.board.acquireSprite(0xc07, 0xc00);
			this.board.loadSprite(0);
			this.board.setTextLayer(0);
			this.board.setText(
					new StringBuffer(String.valueOf(texts.get(20)))
							.append("\n").append(texts.get(21)).append("1.98.36")
							.append("\n\n").append(texts.get(27)).toString());
			this.board.setVisible(true);
			this.board.setActive(true);
			this.board.setScrollable(true);
			this.board.setCapacity(1);

			this.spriteManager.appendBoxes(0, this.rect, 0);
			this.rect[0] = 0;
			this.rect[1] -= 160;
			this.rect[2] = 240;
			this.board.addLevelTextFull(13, this.rect[0], this.rect[1],
					this.rect[2], this.rect[3]);

			this.board.setLayerOf(0, 1);
			this.addLayer(this.board);
			this.progressPanel.advance();
			break;
		}
		this.updateItems();
	}

	//-- Internal methods and state updates
	public void updateItems() {
		switch (this.mode) {
		case 0:
		case 4:
			this.board.setTextAt(0, LayerCache.instance.texts.get(1));
			for (int idx = 0; idx < 5; idx++) {
				this.items[idx].setType(0);
				this.items[idx].selectOption(idx);
				this.items[idx].setVisible(true);
			}
			// The initial highlight comes from SaveData.coins, so that value must be 0 to 4 to
			// index items.
			this.selected = SaveData.coins;
			if (this.mode == 0) {
				this.spriteManager.setFrame(1, 2);
			} else {
				this.spriteManager.setFrame(1, 3);
			}
			break;

		case 1:
		case 5:
			this.board.setTextAt(0, LayerCache.instance.texts.get(12));
			this.items[0].setType(1);
			this.items[0].selectOption(0);
			this.items[0].setVisible(true);
			this.items[1].setType(1);
			this.items[1].selectOption(1);
			this.items[1].setVisible(true);
			for (int idx = 2; idx < 5; idx++) {
				this.items[idx].setVisible(false);
			}
			// Here the highlight comes from soundChoice, which handleNavigation keeps at 0 or 1.
			this.selected = SaveData.soundChoice;
			if (this.mode == 1) {
				this.spriteManager.setFrame(1, 2);
			} else {
				// Only mode 5 sets up music tracks before showing the sound choice.
				this.initMusic();
				this.spriteManager.setFrame(1, 3);
			}
			break;

		case 2:
			this.board.setTextAt(0, LayerCache.instance.texts.get(18));
			this.items[0].setType(2);
			this.items[0].selectOption(SaveData.soundChoice);
			this.items[0].setVisible(true);
			this.items[1].setType(2);
			// Item 0 shows the saved sound option and item 1 shows coins offset by 2, so coins 1
			// selects option 3.
			this.items[1].selectOption(SaveData.coins + 2);
			this.items[1].setVisible(true);
			for (int idx = 2; idx < 5; idx++) {
				this.items[idx].setVisible(false);
			}
			this.selected = 0;
			this.spriteManager.setFrame(1, 2);
			break;

		case 3:
			this.spriteManager.setFrame(1, 2);
			break;
		}

		for (int idx = 0; idx < 5; idx++) {
			this.items[idx].setHighlighted(false);
		}
		// Mode 3 leaves every item hidden, yet selected, still 0 because that mode never sets it,
		// is highlighted here.
		this.items[this.selected].setHighlighted(true);
	}

	private void initMusic() {
		// Six track ids and a twelve-entry map are handed to media; handleNavigation later plays
		// index 11, whose entry holds a single 0.
		int[] trackIds = new int[6];
		trackIds[0] = 21509;
		trackIds[1] = 21504;
		trackIds[2] = 21505;
		trackIds[3] = 21506;
		trackIds[4] = 21507;
		trackIds[5] = 21508;
		media.setTrackIds(trackIds);

		int[][] trackMapping = new int[12][];
		trackMapping[0] = new int[] {4};
		trackMapping[1] = new int[] {4};
		trackMapping[2] = new int[] {1};
		trackMapping[3] = new int[] {2};
		trackMapping[4] = new int[] {5};
		trackMapping[5] = new int[] {1};
		trackMapping[6] = new int[] {2};
		trackMapping[7] = new int[] {3};
		trackMapping[8] = new int[] {3};
		trackMapping[9] = new int[] {4};
		trackMapping[10] = new int[] {2};
		trackMapping[11] = new int[1];
		media.setTrackMap(trackMapping);
		media.setSoundEnabled(true);
	}

	private void onTickD() {
	}

	private void onTickE() {
	}

	private void handleNavigation() {
		boolean leftSel = false;
		boolean rightSel = false;
		boolean toggle = false;
		boolean dismiss = false;

		// Only one action counts per tick, checked in the order 15, 16, 18, 12.
		if (keyState.isActionPressed(15)) {
			leftSel = true;
		} else if (keyState.isActionPressed(16)) {
			rightSel = true;
		} else if (keyState.isActionPressed(18)) {
			toggle = true;
		} else if (keyState.isActionPressed(12)) {
			dismiss = true;
		}

		if (leftSel) {
			// Selection is clamped to 0 and 1, the two sound options shown in modes 1 and 5.
			if (--this.selected < 0) {
				this.selected = 0;
			}
			for (int idx = 0; idx < 5; idx++) {
				this.items[idx].setHighlighted(false);
			}
			this.items[this.selected].setHighlighted(true);
		} else if (rightSel) {
			if (++this.selected > 1) {
				this.selected = 1;
			}
			for (int idx = 0; idx < 2; idx++) {
				this.items[idx].setHighlighted(false);
			}
			this.items[this.selected].setHighlighted(true);
		// Triggered when player selects something
		} else if (toggle) {
			// The choice is written to soundChoice and saved as record 0 before audio changes: 0
			// stops all sound, and any other value plays index 11 and resumes.
			int result = this.selected;
			SaveData.soundChoice = result;

			this.saveData.saveRecord(0);
			if (result == 0) {
				media.stopAll();
			} else {
				media.playTrack(11);
				media.resume();
			}
			scene.setState((short)1);
		} else if (dismiss && this.mode == 1) {
			scene.setState((short)1);
		}
	}

	private void handleAboutInput() {
		boolean backKey = false;
		boolean upKey = false;
		boolean downKey = false;
		if (keyState.isActionPressed(12)) {
			backKey = true;
		} else if (keyState.isActionPressed(14)) {
			upKey = true;
		} else if (keyState.isActionPressed(17)) {
			downKey = true;
		}

		if (backKey) {
			scene.setState((short)1);
		} else if (upKey) {
			this.board.scrollUp();
		} else if (downKey) {
			this.board.scrollDown();
		}
	}

	//-- Update loop
	public void update() {
		super.update();
		// Input is ignored while loading; modes 0, 4 and 2 call empty tick methods.
		if (!loading) {
			switch (mode) {
			case 0:
			case 4:
				onTickE();
				break;
			case 1:
			case 5:
				handleNavigation();
				break;
			case 2:
				onTickD();
				break;
			case 3:
				handleAboutInput();
				break;
			}
		}
	}
}
