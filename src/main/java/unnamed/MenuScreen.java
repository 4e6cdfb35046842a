package unnamed;

import javax.microedition.lcdui.Graphics;

//---------------------------------------------------------------------------
// MenuScreen — menu screen with selectable items and a text board
//---------------------------------------------------------------------------
public class MenuScreen extends GameCanvasBase {

	//-- Fields
	public int mode;
	private Menu[] items;
	private SaveData sequencer;
	private int selected;
	protected KeyMap keyState;

	//-- Constructor
	public MenuScreen(int menuType) {
		this.sequencer = (SaveData)App.overlay;

		if (keyState == null) {
			keyState = KeyMap.getInstance();
		}
		this.display.setRate(10);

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
	public void updateState() {
		switch (step) {
		case 0:
			this.manager = new SpriteManager();
			this.manager.allocate(2);
			step = 8;
			this.display.refresh();
			break;

		case 6:
			this.items = new Menu[5];
			step--;
			this.display.refresh();
			break;

		case 7:
			this.manager.allocateRects(2);

			this.manager.appendBoxes(0, this.bounds, 0);
			this.bounds[0] = 0;
			this.bounds[1] -= 160;
			this.bounds[2] = 240;
			this.manager.addRect(0, this.bounds, 0x534741);
			this.manager.appendBoxes(0, this.bounds, 1);
			this.bounds[0] = 0;
			this.bounds[1] -= 160;
			this.bounds[2] = 240;
			this.manager.addRect(1, this.bounds, 0);
			this.manager.addSprite(0xc0d, 0xc06, 3, 0, 320);
			step--;
			this.display.refresh();
			break;

		case 8:
			this.manager.addSprite(0xc09, 0xc02, 0, 120, 160);
			this.add(this.manager);
			step--;
			this.display.refresh();
			break;

		default:
			this.items[step - 1] = new Menu();
			this.items[step - 1].setType(0);
			this.items[step - 1].selectOption(step - 1);
			this.items[step - 1].setEnabled(false);
			this.items[step - 1].setEnabled2(false);
			this.add(this.items[step - 1]);
			step--;
			this.display.refresh();
			break;
		}
	}

	//-- Rendering
	public void paint(Graphics g) {
	}

	public void onEnter() {
	}

	public void buildScreen() {
		switch (this.mode) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
			this.board = new Board();
			this.board.setLayout(1);

			this.manager.appendBoxes(0, this.bounds, 0);
			this.bounds[0] = 0;
			this.bounds[1] -= 160;
			this.bounds[2] = 240;
			this.board.setBounds(0, this.bounds[0], this.bounds[1],
					this.bounds[2], this.bounds[3]);

			this.board.setGrid(0, 1);
			this.board.setVisible(true);
			this.add(this.board);
			this.display.refresh();
			break;

		case 3:
			this.board = new Board();
			this.board.setSize(0xc07, 0xc00);
			this.board.setAlign(0);
			this.board.setVAlign(0);
			this.board.setText(
					new StringBuffer(String.valueOf(Strings.get(20)))
							.append("\n").append(Strings.get(21)).append("1.98.36")
							.append("\n\n").append(Strings.get(27)).toString());
			this.board.setVisible(true);
			this.board.setWrap(true);
			this.board.setLayout(1);

			this.manager.appendBoxes(0, this.bounds, 0);
			this.bounds[0] = 0;
			this.bounds[1] -= 160;
			this.bounds[2] = 240;
			this.board.setBounds(13, this.bounds[0], this.bounds[1],
					this.bounds[2], this.bounds[3]);

			this.board.setGrid(0, 1);
			this.add(this.board);
			this.display.refresh();
			break;
		}
		this.updateItems();
	}

	//-- Internal methods and state updates
	public void updateItems() {
		switch (this.mode) {
		case 0:
		case 4:
			this.board.setLine(0, LayerCache.instance.levelInfo.get(1));
			for (int idx = 0; idx < 5; idx++) {
				this.items[idx].setType(0);
				this.items[idx].selectOption(idx);
				this.items[idx].setEnabled(true);
			}
			this.selected = SaveData.coins;
			if (this.mode == 0) {
				this.manager.setFrame(1, 2);
			} else {
				this.manager.setFrame(1, 3);
			}
			break;

		case 1:
		case 5:
			this.board.setLine(0, LayerCache.instance.levelInfo.get(12));
			this.items[0].setType(1);
			this.items[0].selectOption(0);
			this.items[0].setEnabled(true);
			this.items[1].setType(1);
			this.items[1].selectOption(1);
			this.items[1].setEnabled(true);
			for (int idx = 2; idx < 5; idx++) {
				this.items[idx].setEnabled(false);
			}
			this.selected = SaveData.lives;
			if (this.mode == 1) {
				this.manager.setFrame(1, 2);
			} else {
				this.initKeyCodes();
				this.manager.setFrame(1, 3);
			}
			break;

		case 2:
			this.board.setLine(0, LayerCache.instance.levelInfo.get(18));
			this.items[0].setType(2);
			this.items[0].selectOption(SaveData.lives);
			this.items[0].setEnabled(true);
			this.items[1].setType(2);
			this.items[1].selectOption(SaveData.coins + 2);
			this.items[1].setEnabled(true);
			for (int idx = 2; idx < 5; idx++) {
				this.items[idx].setEnabled(false);
			}
			this.selected = 0;
			this.manager.setFrame(1, 2);
			break;

		case 3:
			this.manager.setFrame(1, 2);
			break;
		}

		for (int idx = 0; idx < 5; idx++) {
			this.items[idx].setEnabled2(false);
		}
		this.items[this.selected].setEnabled2(true);
	}

	private void initKeyCodes() {
		int[] keyArray = new int[6];
		keyArray[0] = 21509;
		keyArray[1] = 21504;
		keyArray[2] = 21505;
		keyArray[3] = 21506;
		keyArray[4] = 21507;
		keyArray[5] = 21508;
		Controller.setFrameIndices(keyArray);

		int[][] frameMapping = new int[12][];
		frameMapping[0] = new int[] {4};
		frameMapping[1] = new int[] {4};
		frameMapping[2] = new int[] {1};
		frameMapping[3] = new int[] {2};
		frameMapping[4] = new int[] {5};
		frameMapping[5] = new int[] {1};
		frameMapping[6] = new int[] {2};
		frameMapping[7] = new int[] {3};
		frameMapping[8] = new int[] {3};
		frameMapping[9] = new int[] {4};
		frameMapping[10] = new int[] {2};
		frameMapping[11] = new int[1];
		Controller.setFrameMap(frameMapping);
		Controller.setSoundEnabled(true);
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

		if (keyState.isActionHeld(15)) {
			leftSel = true;
		} else if (keyState.isActionHeld(16)) {
			rightSel = true;
		} else if (keyState.isActionHeld(18)) {
			toggle = true;
		} else if (keyState.isActionHeld(12)) {
			dismiss = true;
		}

		if (leftSel) {
			if (--this.selected < 0) {
				this.selected = 0;
			}
			for (int idx = 0; idx < 5; idx++) {
				this.items[idx].setEnabled2(false);
			}
			this.items[this.selected].setEnabled2(true);
		} else if (rightSel) {
			if (++this.selected > 1) {
				this.selected = 1;
			}
			for (int idx = 0; idx < 2; idx++) {
				this.items[idx].setEnabled2(false);
			}
			this.items[this.selected].setEnabled2(true);
		// Triggered when player selects something
		} else if (toggle) {
			int result = this.selected;
			SaveData.lives = result;

			this.sequencer.setEngineMute(0);
			if (result == 0) {
				Controller.stopAll();
			} else {
				Controller.playFrame(11);
				Controller.mute();
			}
			sound.play((short)1);
		} else if (dismiss && this.mode == 1) {
			sound.play((short)1);
		}
	}

	private void handleConfirm() {
		boolean yesKey = false;
		boolean noKey = false;
		boolean thirdKey = false;
		if (keyState.isActionHeld(12)) {
			yesKey = true;
		} else if (keyState.isActionHeld(14)) {
			noKey = true;
		} else if (keyState.isActionHeld(17)) {
			thirdKey = true;
		}

		if (yesKey) {
			sound.play((short)1);
		} else if (noKey) {
			this.board.setCount();
		} else if (thirdKey) {
			this.board.setCount2();
		}
	}

	//-- Update loop
	public void update() {
		super.update();
		if (!finished) {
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
				handleConfirm();
				break;
			}
		}
	}
}
