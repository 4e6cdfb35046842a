/*
 * Entity built from a level layer whose rows are chained into an ordered slot list, then given
 * sprites by the type in slot 0's column 5. Types 0 and 1 are one sprite that starts the hero's
 * route on a hit; type 2 is a column of segment sprites between two end sprites, started by
 * startLift and then run by driveLift; type 3 is one sprite started by commitFire and run by
 * driveDoors. While the hero's target id equals stageIndex, update hands each tick to those drive
 * methods, and placeItems resets frames and positions.
 */
package unnamed;

//---------------------------------------------------------------------------
// StageScreen — stage entity built from linked slot data
//---------------------------------------------------------------------------
public class StageScreen extends GameEntity {

	//-- Fields

	//-- Stage/screen state
	private int type;
	private int stageIndex;
	private int focusIndex;
	private int[][] slots;

	//-- Stage loading and initialization
	public void loadStage(int sheetIndex) {
		// Rows are picked by sheetDesc[0] and entries by sheetDesc[1]; rows 0 and 3 hold four
		// entries, so sheetDesc[1] must stay below 4 there.
		int[][] kindTable = {
				{ 0x2411, 0x2411, 0x2412, 0x2412 },
				{ 0x100c, 0x100c, 0x100d, 0x100d, 0x100e, 0x100f },
				{ 0x140d, 0x140d, 0x140e, 0x140e, 0x140f, 0x1410 },
				{ 0x2411, 0x2411, 0x2412, 0x2412 },
				{ 0x1c11, 0x1c11, 0x1c12, 0x1c12, 0x1c13, 0x1c14 },
				{ 0x200a, 0x200a, 0x200b, 0x200b, 0x200c, 0x200d },
				{ 0x2411, 0x2411, 0x2412, 0x2412, 0x2413, 0x2414 } };
		int[][] gfxTable = { { 9216, 9216, 9217, 9217 },
				{ 4096, 4096, 4097, 4097, 4098, 4099 },
				{ 5120, 5120, 5121, 5121, 5122, 5123 },
				{ 9216, 9216, 9217, 9217 },
				{ 7168, 7168, 7169, 7169, 7170, 7171 },
				{ 8192, 8192, 8193, 8193, 8194, 8195 },
				{ 9216, 9216, 9217, 9217, 9218, 9219 } };
		int[] sheetDesc = App.level.vertices[sheetIndex];
		this.stageIndex = sheetDesc[2];

		int[][] flat = App.level.layers[this.stageIndex];
		this.slots = new int[flat.length][];
		// 10000 is only a starting bound; the scan leaves the smallest column-1 value as the first
		// link.
		int nextLink = 10000;

		// Find the smallest value in column 1
		for (int i = 0; i < flat.length; i++) {
			if (flat[i][1] < nextLink) {
				nextLink = flat[i][1];
			}
		}

		// Order entries by following the column 1 -> column 2 links
		for (int i = 0; i < flat.length; i++) {
			for (int j = 0; j < flat.length; j++) {
				// Each pass copies the row whose column 1 matches nextLink, then follows that
				// row's column 2 if larger, or else nextLink + 1. Rows (a, 3, 7) and (b, 7, 2)
				// with minimum 3 give slot 0, then link 7 gives slot 1, then the next link is 8.
				// If no row matches, that slot stays null.
				if (flat[j][1] == nextLink) {
					this.slots[i] = new int[flat[j].length];
					for (int k = 0; k < flat[j].length; k++) {
						this.slots[i][k] = flat[j][k];
					}
					if (this.slots[i][2] > nextLink) {
						nextLink = this.slots[i][2];
						break;
					}
					nextLink++;
					break;
				}
			}
		}

		// Build entity sprites based on slot type
		this.type = this.slots[0][5];
		switch (this.type) {
		case 0:
		case 1:
			// Single sprite with optional mirror flip
			allocate(1);
			addAnimated(kindTable[sheetDesc[0]][sheetDesc[1]],
					gfxTable[sheetDesc[0]][sheetDesc[1]], 0,
					sheetDesc[3], sheetDesc[4]);
			// An odd sheetDesc[1] flips the sprite.
			if (sheetDesc[1] % 2 == 1) {
				flipMirror(0);
			}
			setLayer(80);
			break;

		case 2:
			// Segments: (slots[0][4] - slots[1][4]) / unitSize + 1, plus two end sprites; 96 - 32
			// with unitSize 16 gives 5 segments and 7 sprites.
			allocate((this.slots[0][4] - this.slots[1][4])
					/ GameEntity.unitSize + 1 + 2);
			addAnimated(kindTable[sheetDesc[0]][sheetDesc[1]],
					gfxTable[sheetDesc[0]][sheetDesc[1]], 10,
					sheetDesc[3], sheetDesc[4]);
			for (int i = 1; i < this.capacity - 1; i++) {
				// Segment i sits at slots[1][4] + unitSize * (i - 1), so segment 1 is at slot 1's
				// y.
				addAnimated(kindTable[sheetDesc[0]][sheetDesc[1]],
						gfxTable[sheetDesc[0]][sheetDesc[1]], 5,
						sheetDesc[3],
						this.slots[1][4] + GameEntity.unitSize * (i - 1));
			}
			// focusIndex starts as the index of the last sprite, the second end sprite added next.
			this.focusIndex = this.count;
			addAnimated(kindTable[sheetDesc[0]][sheetDesc[1]],
					gfxTable[sheetDesc[0]][sheetDesc[1]], 10,
					sheetDesc[3], sheetDesc[4]);
			setLayer(50);
			break;

		case 3:
			allocate(1);
			addAnimated(kindTable[sheetDesc[0]][sheetDesc[1]],
					gfxTable[sheetDesc[0]][sheetDesc[1]], 0,
					sheetDesc[3], sheetDesc[4]);
			// When the sprite stands at slot 1's position, slots 0 and 1 are swapped in place so
			// slot 0 holds that row.
			if (sheetDesc[3] == this.slots[1][3]
					&& sheetDesc[4] == this.slots[1][4]) {
				int[] tmp = new int[this.slots[0].length];
				for (int k = 0; k < this.slots[0].length; k++) {
					tmp[k] = this.slots[0][k];
					this.slots[0][k] = this.slots[1][k];
					this.slots[1][k] = tmp[k];
				}
			}
			setLayer(50);
			break;
		}
	}

	//-- Placement and item positioning
	public void placeItems(int sheetIndex) {
		// Type 2 puts segments back at frame 5 and both end sprites at frame 10 at the descriptor
		// position; type 3 returns to frame 0.
		switch (this.type) {
		case 2: {
			int[] desc = GameEntity.config.vertices[sheetIndex];
			for (int i = 1; i < this.capacity - 1; i++) {
				setFrame(i, 5);
				setOffset(i, desc[3],
						this.slots[1][4] + GameEntity.unitSize * (i - 1));
			}
			setFrame(0, 10);
			setOffset(0, desc[3], desc[4]);
			setFrame(this.capacity - 1, 10);
			setOffset(this.capacity - 1, desc[3], desc[4]);
			break;
		}
		case 3:
			setFrame(0, 0);
			break;
		}
	}

	//-- Save and commit state
	public void commitUp() {
		// Each commit runs only for one device type (6 for up, 5 for fire, 7 for down); it sets
		// the hero target to stageIndex, hands over the slots as the route and starts it with
		// true, or false for commitDown.
		switch (DeviceProfile.instance.getType()) {
		case 6:
			GameEntity.hero.setTarget(this.stageIndex, this.type);
			GameEntity.hero.setRoute(this.slots);
			GameEntity.hero.startRoute(true);
			break;
		}
	}

	public void commitFire() {
		switch (DeviceProfile.instance.getType()) {
		case 5:
			GameEntity.hero.setTarget(this.stageIndex, this.type);
			GameEntity.hero.setRoute(this.slots);
			GameEntity.hero.startRoute(true);
			break;
		}
	}

	public void commitDown() {
		switch (DeviceProfile.instance.getType()) {
		case 7:
			GameEntity.hero.setTarget(this.stageIndex, this.type);
			GameEntity.hero.setRoute(this.slots);
			GameEntity.hero.startRoute(false);
			break;
		}
	}

	//-- Input phase handling (type 3)
	public void driveDoors() {
		// Phases 5 and 7 act only when sprite 0's offset equals the hero's position exactly; phase
		// 4 uses a hit test on sprite 0 instead.
		int phase = GameEntity.hero.getPhase();
		int spriteX = getOffsetX(0);
		int spriteY = getOffsetY(0);
		switch (phase) {
		case 4:
			if (GameEntity.hero.getSubState() == 0
					&& hitTestIndex(0, GameEntity.hero.getPosition()) != -1) {
				// Frames 0 and 4 step sprite 0 to frame 1; frame 2 lets the hero go on to substate
				// 1.
				switch (this.frames[0]) {
				case 0:
				case 4:
					setFrame(0, 1);
					break;
				case 2:
					GameEntity.hero.setSubState(1);
					break;
				}
			}
			break;

		case 5:
			if (spriteX == GameEntity.heroX
					&& spriteY == GameEntity.heroY) {
				switch (GameEntity.hero.getSubState()) {
				case 0:
					setFrame(0, 3);
					GameEntity.hero.setSubState(1);
					break;
				case 3:
					switch (this.frames[0]) {
					case 0:
					case 4:
						setFrame(0, 1);
						break;
					}
					break;
				}
			}
			break;

		case 7:
			if (spriteX == GameEntity.heroX
					&& spriteY == GameEntity.heroY) {
				switch (GameEntity.hero.getSubState()) {
				case 0:
					switch (this.frames[0]) {
					case 0:
					case 4:
						setFrame(0, 1);
						break;
					case 2:
						GameEntity.hero.setSubState(1);
						break;
					}
					break;
				case 3:
					setFrame(0, 3);
					GameEntity.hero.setSubState(4);
					break;
				}
			}
			break;
		}
	}

	//-- Commit after a hit on a middle sprite (type 2)
	public void startLift() {
		switch (DeviceProfile.instance.getType()) {
		case 5:
			GameEntity.hero.setTarget(this.stageIndex, this.type);
			GameEntity.hero.startRoute(true);
			setOffset(this.capacity - 1,
					getOffsetX(this.capacity - 1), GameEntity.heroY);
			setOffset(0, getOffsetX(0), GameEntity.heroY);
			break;
		}
	}

	//-- Input phase handling (type 2)
	public void driveLift() {
		switch (GameEntity.hero.getPhase()) {
		case 4:
			if (GameEntity.hero.getSubState() == 0) {
				switch (this.frames[this.focusIndex]) {
				case 5:
				case 9:
					setFrame(this.focusIndex, 6);
					break;
				case 7:
					GameEntity.hero.moveTo(
							getOffsetX(this.focusIndex),
							getOffsetY(this.focusIndex));
					GameEntity.hero.setSubState(1);
					break;
				}
			}
			break;

		case 5:
			switch (GameEntity.hero.getSubState()) {
			case 0:
				setFrame(this.focusIndex, 8);
				GameEntity.hero.setSubState(1);
				break;
			case 2:
				// Once the focused segment reaches frame 9, all segments switch to frame 12
				// (segment 1 to 11), the last sprite to frame 0, and the hero enters phase 6
				// moving to it.
				if (this.frames[this.focusIndex] == 9) {
					for (int i = 1; i < this.capacity - 1; i++) {
						setFrame(i, 12);
					}
					setFrame(1, 11);
					setFrame(this.capacity - 1, 0);
					GameEntity.hero.setPhase(6);
					GameEntity.hero.moveTo(
							getOffsetX(this.capacity - 1),
							getOffsetY(this.capacity - 1));
				}
				break;
			}
			break;

		case 6:
			switch (GameEntity.hero.getSubState()) {
			case 1:
				switch (this.frames[this.capacity - 1]) {
				case 0:
				case 2:
				case 4:
					// Device types 1 and 6 set frame 3 unless the hero is at slot 1's y, types 2
					// and 7 set frame 1 unless at slot 0's y, and type 5 recomputes the focus,
					// resets the column and moves the hero to substate 3.
					switch (DeviceProfile.instance.getType()) {
					case 1:
					case 6:
						if (GameEntity.heroY != this.slots[1][4]) {
							setFrame(this.capacity - 1, 3);
						}
						break;
					case 2:
					case 7:
						if (GameEntity.heroY != this.slots[0][4]) {
							setFrame(this.capacity - 1, 1);
						}
						break;
					case 5:
						this.focusIndex = (GameEntity.heroY
								- this.slots[1][4]) / GameEntity.unitSize + 1;
						for (int i = 1; i < this.capacity - 1; i++) {
							setFrame(i, 5);
						}
						setOffset(0,
								getOffsetX(this.capacity - 1),
								getOffsetY(this.capacity - 1));
						setFrame(this.capacity - 1, 10);
						setFrame(this.focusIndex, 6);
						GameEntity.hero.setSubState(3);
						break;
					}
					break;
				// For other frames of the last sprite, sprite 0 and the hero are moved to its
				// position.
				default:
					setOffset(0, getOffsetX(this.capacity - 1),
							getOffsetY(this.capacity - 1));
					GameEntity.hero.moveTo(
							getOffsetX(this.capacity - 1),
							getOffsetY(this.capacity - 1));
					break;
				}
				break;
			}
			break;

		case 7:
			switch (GameEntity.hero.getSubState()) {
			case 0:
				switch (this.frames[this.focusIndex]) {
				case 5:
				case 9:
					setFrame(this.focusIndex, 6);
					break;
				case 7:
					GameEntity.hero.setSubState(1);
					break;
				}
				break;
			case 3:
				setFrame(this.focusIndex, 8);
				GameEntity.hero.setSubState(4);
				break;
			}
			break;
		}
	}

	//-- Per-frame update dispatch
	public void update() {
		this.onHeroFloor = this.floor == GameEntity.hero.getFloor();
		int hitIdx;
		switch (this.type) {
		case 0:
		case 1:
			if (GameEntity.hero.canInteract()
					&& !GameEntity.hero.hasTarget()) {
				GameEntity.hero.getPosition();
				hitIdx = hitTestIndex(0, GameEntity.hero.getPosition());
				switch (hitIdx) {
				case 0:
					commitUp();
					break;
				case 1:
					commitDown();
					break;
				}
			}
			break;

		case 2:
			super.update();
			if (GameEntity.hero.canInteract()
					&& !GameEntity.hero.hasTarget()) {
				// Focus is the segment at the hero's height: heroY 64, slots[1][4] 32 and unitSize
				// 16 give 3; only indices 1 to capacity - 2 are segments.
				this.focusIndex =
						(GameEntity.heroY - this.slots[1][4])
						/ GameEntity.unitSize + 1;
				if (this.focusIndex > 0
						&& this.focusIndex < this.capacity - 1) {
					hitIdx = hitTestIndex(this.focusIndex,
							GameEntity.hero.getPosition());
					switch (hitIdx) {
					case 0:
						startLift();
						break;
					}
				}
			} else if (GameEntity.hero.getTargetId() == this.stageIndex) {
				driveLift();
			} else {
				// Away from this entity, sprite 0 tracks the hero's zone clamped to the segment
				// range; heroY 24 with base 32 truncates to 0 and clamps to 1.
				int zoneIdx = (GameEntity.heroY
						- this.slots[1][4]) / GameEntity.unitSize + 1;
				if (zoneIdx < 1) {
					zoneIdx = 1;
				} else if (zoneIdx >= this.capacity - 1) {
					zoneIdx = this.capacity - 2;
				}
				setOffset(0, getOffsetX(0), getOffsetY(zoneIdx));
			}
			break;

		case 3:
			super.update();
			if (GameEntity.hero.canInteract()
					&& !GameEntity.hero.hasTarget()) {
				hitIdx = hitTestIndex(0, GameEntity.hero.getPosition());
				switch (hitIdx) {
				case 0:
					commitFire();
					break;
				}
			} else if (GameEntity.hero.getTargetId() == this.stageIndex) {
				driveDoors();
			}
			break;
		}
	}
}
