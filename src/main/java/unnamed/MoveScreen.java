/*
 * Objective entity that the hero triggers by touching it once a rule for its kind holds. setup
 * builds the sprites from a config rect on first call, or resets or restores them later, and
 * lowers the shared objectivesDone counter for each objective left untriggered; tryTrigger raises
 * it again on trigger. Each update checks the hero's floor, then the trigger rule, then the
 * indicator frame, which uses the inView flag set by the previous paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//---------------------------------------------------------------------------
// MoveScreen — entity with multiple kinds and trigger conditions
//---------------------------------------------------------------------------
public class MoveScreen extends GameEntity {

	//-- Fields

	//-- Trigger state
	private boolean triggered;
	private int index;
	private int kind;

	//-- Setup
	public void setup(int rectIndex) {
		if (this.count == 0) {
			// First-time creation: build sprites from rect data
			int[] rect = GameEntity.config.rects[rectIndex];
			// Both tables are indexed by kind, rect[2], so kind must be 0 to 11; kinds 6 and 7
			// share an entry.
			int[] kindTable = { 0x180b, 0x180c, 0x180d, 0x180e, 0x180f,
					0x1810, 0x1811, 0x1811, 0x1812, 0x1813, 0x1814, 0x1815 };
			int[] gfxTable = { 0x1800, 0x1801, 0x1802, 0x1803, 0x1804,
					0x1805, 0x1806, 0x1806, 0x1807, 0x1808, 0x1809, 0x180a };
			this.kind = rect[2];

			if (this.kind == 6 || this.kind == 7) {
				// Kinds 6 and 7 use three sprites
				allocate(3);
				addAnimated(kindTable[this.kind], gfxTable[this.kind], 0,
						rect[0], rect[1]);
				if (this.kind == 7) {
					flipMirror(0);
				}
			} else {
				allocate(2);
				addAnimated(kindTable[this.kind], gfxTable[this.kind], 0,
						rect[0], rect[1]);
			}
			// Sprites are added in order, so this indicator is sprite 1, the index that setup and
			// updateAnim set frames on, and the extra copy for kinds 6 and 7 is sprite 2.
			addAnimated(0x3407, 0x3403, 0, rect[0], rect[1]);
			if (this.kind == 6 || this.kind == 7) {
				addAnimated(kindTable[this.kind], gfxTable[this.kind], 2,
						rect[0], rect[1]);
			}

			// Count this entity as not yet triggered
			GameEntity.objectivesDone--;
			this.triggered = false;
			setLayer(56);
		} else if (savedState == -1) {
			// Re-initialization with default state
			setFrame(0, 0);
			setFrame(1, 0);
			if (this.kind == 6 || this.kind == 7) {
				setFrame(2, 2);
			}
			GameEntity.objectivesDone--;
			this.triggered = false;
		} else {
			// Restore saved animation state
			setFrame(0, savedState);
			if (this.kind == 6 || this.kind == 7) {
				setFrame(2, savedState + 2);
			}
			// A saved frame of 0 means untriggered, so the objective is counted again; any other
			// frame restores it as triggered.
			if (savedState == 0) {
				GameEntity.objectivesDone--;
				setFrame(1, 0);
				this.triggered = false;
			} else {
				setFrame(1, 1);
				this.triggered = true;
			}
		}
		this.index = rectIndex;
	}

	public int getKind() {
		return this.kind;
	}

	public boolean isTriggered() {
		return this.triggered;
	}

	//-- Save state
	public void saveState() {
		// Sprite 0's frame is 0 before and 1 after tryTrigger, which is what setup reads back.
		this.savedState = this.frames[0];
	}

	//-- Trigger condition check
	private void checkTrigger() {
		// Triggering needs an untriggered objective, the hero on the same floor, able to interact
		// and without a target.
		if (this.triggered) return;
		int keyValue;
		if (!this.onHeroFloor) return;
		if (!GameEntity.hero.canInteract()
				|| GameEntity.hero.hasTarget()) {
			return;
		}

		switch (this.kind) {
		case 0:
			keyValue = DeviceProfile.instance.getType();
			switch (keyValue) {
			case 5:
				boolean found = false;
				// Kind 0 on device type 5 waits for any kind-1 objective to be triggered.
				for (int i = 0; i < GameEntity.objectives.length; i++) {
					if (GameEntity.objectives[i].getKind() != 1) continue;
					if (GameEntity.objectives[i].isTriggered()) {
						found = true;
					}
				}
				if (found) {
					tryTrigger();
				}
				break;
			}
			break;

		case 1:
			tryTrigger();
			break;

		case 2: {
			boolean allActive = true;
			// Kind 2 waits until every objective of another kind is triggered; with one objective
			// it passes at once.
			if (GameEntity.objectives.length > 1) {
				for (int i = 0; i < GameEntity.objectives.length; i++) {
					if (GameEntity.objectives[i].getKind() == 2) continue;
					if (!GameEntity.objectives[i].isTriggered()) {
						allActive = false;
					}
				}
			}
			if (allActive) {
				tryTrigger();
			}
			break;
		}

		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
			keyValue = DeviceProfile.instance.getType();
			if (keyValue == 5) {
				tryTrigger();
			}
			break;

		case 10:
			keyValue = DeviceProfile.instance.getType();
			if (keyValue == 5) {
				boolean found = false;
				for (int i = 0; i < GameEntity.objectives.length; i++) {
					if (GameEntity.objectives[i].getKind() != 9) continue;
					if (GameEntity.objectives[i].isTriggered()) {
						found = true;
					}
				}
				if (found) {
					tryTrigger();
				}
			}
			break;
		}
	}

	//-- State commit
	private void tryTrigger() {
		appendBoxes(0, this.scratch, 0);
		// The kind rule alone is not enough: the hero must also collide with sprite 0's box.
		if (GameEntity.hero.collides(0, 0, this.scratch)) {
			setFrame(0, 1);
			if (this.kind == 6 || this.kind == 7) {
				setFrame(2, 3);
			}
			this.triggered = true;
			if (SaveData.level != -1) {
				controller.stopExtraChannels();
			}
			GameEntity.objectivesDone++;
		}
	}

	//-- Animation
	private void updateAnim() {
		if (this.triggered) {
			setFrame(1, 1);
		} else if (this.inView) {
			setFrame(1, 0);
		} else {
			setFrame(1, 2);
		}
	}

	//-- Update/tick logic
	public void update() {
		if (this.count <= 0) return;
		super.update();
		this.onHeroFloor =
				this.floor == GameEntity.hero.getFloor();
		checkTrigger();
		updateAnim();
	}

	//-- Rendering
	public void paint(Graphics g) {
		if (this.count <= 0) return;
		int x = this.sprites[0].getX();
		int y = this.sprites[0].getY();
		// inView holds only while sprite 0 sits strictly in the middle third of the view on both
		// axes: viewX 0 and width 240 need 80 < x < 160.
		if (x > GameEntity.viewX + GameEntity.viewWidth / 3
				&& x < GameEntity.viewX
				+ GameEntity.viewWidth * 2 / 3
				&& y > GameEntity.viewY
				+ GameEntity.viewHeight / 3
				&& y < GameEntity.viewY
				+ GameEntity.viewHeight * 2 / 3) {
			this.inView = true;
		} else {
			this.inView = false;
		}
		paintInner(g);
	}
}
