/*
 * Runs a patrolling entity built from one config.links row: slot 0 walks between x limits, stops
 * at walls and at doors it may not open, and reacts when the hero is on its floor. enterState
 * builds the sprites and resumeState resets them; both fast-forward a random time. Hero hits
 * either cancel the hero's move or raise an alert. A committed move is then driven by the hero's
 * phase and sub-state through handleEventCodes.
 */
package unnamed;

public class GameScene extends GameEntity {
   /**
    * Parallel with shapeIds and reactionTable, all indexed by direction / 2, so direction must be
    * 0 to 13.
    */
   private int[] sheetIds = new int[]{12297, 12296, 12302, 12301, 12303, 12300, 12298};
   private int[] shapeIds = new int[]{12289, 12288, 12294, 12293, 12295, 12292, 12290};
   /**
    * Picks the hero handler: 0 or 1 handleAction, 2 or 3 handleDirectional, 4 handleTouchEvent;
    * direction 6 gives index 3, value 4.
    */
   private int[] reactionTable;
   private int direction;
   private int reaction;
   private int startX;
   private int startY;
   private int linkId;
   private int mode;
   private int[] bounds;
   private int duration;
   private boolean pendingStop;
   private boolean alerted;
   private boolean needsRefresh;

   public GameScene() {
      this.reactionTable = new int[]{2, 0, 2, 4, 0, 3, 4};
   }

   /**
    * Row fields read: [0] direction, odd meaning mirrored, [1] and [2] start x and y, [3] link id
    * matched against the hero's target, [4] mode, [6] and [7] the x patrol limits.
    */
   public void enterState(int index) {
      int[] entry = config.links[index];
      this.direction = entry[0];
      this.startX = entry[1];
      this.startY = entry[2];
      this.linkId = entry[3];
      this.mode = entry[4];
      // At rate 40 a value of 4999 gives 124 fast-forward steps; a negative remainder gives none.
      this.duration = App.nextRandom() % 5000;
      this.bounds = new int[]{entry[6], entry[7]};
      this.reaction = this.reactionTable[this.direction / 2];
      this.pendingStop = false;
      this.alerted = false;
      this.needsRefresh = true;
      // Slot 0 is the body; slot 1 follows it and shows frame 1 after a cancel and frame 2 after
      // an alert.
      this.allocate(2);
      this.addAnimated(this.sheetIds[this.direction / 2], this.shapeIds[this.direction / 2], 0, entry[1], entry[2]);
      this.addSprite(12299, 12291, 0, entry[1], entry[2]);
      if (entry[0] % 2 == 1) {
         this.flipMirror(0);
      }

      // Cases fall through: mode 2 sets pendingStop, modes 1 and 2 start on walking frame 1, and
      // all modes fast-forward.
      switch(this.mode) {
      case 2:
         this.pendingStop = true;
      case 1:
         this.setFrame(0, 1);
      default:
         // frameRate is static and shared, so it is pinned to 40 only for this loop and then
         // restored.
         int savedRate = BaseView.frameRate;
         BaseView.frameRate = 40;

         // advance the entity by the random start delay
         for (int step = 0; step < this.duration / BaseView.frameRate; ++step) {
            super.update();
            this.loadCachedValues();
            this.updateWalk();
         }

         BaseView.frameRate = savedRate;
         this.setLayer(65);
      }
   }

   public void resumeState(int index) {
      this.pendingStop = false;
      this.alerted = false;
      this.needsRefresh = true;
      this.setFrame(0, 0);
      this.setFrame(1, 0);
      this.setOffset(0, this.startX, this.startY);
      // Flips slot 0 only when its flags disagree with the direction's parity, restoring the
      // mirroring enterState set.
      int flags = this.getFlags(0);
      if (this.direction % 2 == 1 && flags == 0 || this.direction % 2 == 0 && flags != 0) {
         this.flipMirror(0);
      }

      switch(this.mode) {
      case 2:
         this.pendingStop = true;
      case 1:
         this.setFrame(0, 1);
      default:
         int savedRate = BaseView.frameRate;
         BaseView.frameRate = 40;

         for (int step = 0; step < this.duration / BaseView.frameRate; ++step) {
            super.update();
            this.loadCachedValues();
            this.updateWalk();
         }

         BaseView.frameRate = savedRate;
      }
   }

   public void update() {
      super.update();
      this.loadCachedValues();
      this.onHeroFloor = this.floor == hero.getFloor();
      this.updateWalk();
      if (this.onHeroFloor) {
         this.handleHero();
      }

      if (this.frames[1] != 0) {
         this.setOffset(1, this.getOffsetX(0), this.getOffsetY(0));
      }

   }

   /**
    * Only modes 0 to 2 move: frame 1 walks, and frame 24 turns round by mirroring and resuming
    * frame 1.
    */
   private void updateWalk() {
      switch(this.mode) {
      case 0:
      case 1:
      case 2:
         switch(this.frames[0]) {
         case 1:
            this.handleWalk();
            return;
         case 24:
            this.flipMirror(0);
            this.setFrame(0, 1);
            return;
         default:
            return;
         }
      default:
      }
   }

   /**
    * cachedValues[0] and [2] serve as left x and width, wall rows [1] and [3] as x and width. An
    * edge strictly inside a wall blocks: a wall at 100, 20 wide, and a left edge of 110 give 110 <
    * 120 and 110 > 100, so slot 0 steps back by its last x delta.
    */
   private void handleWalk() {
      boolean blocked = false;
      int[][] areas = config.walls[this.floor];

      int i;
      for(i = 0; i < config.walls[this.floor].length; ++i) {
         // After the first block, later walls and doors are skipped, so the entity steps back at
         // most once per step.
         if (!blocked) {
            if (this.cachedValues[0] < areas[i][1] + areas[i][3] && this.cachedValues[0] > areas[i][1]) {
               this.setOffset(0, this.sprites[0].getX() - this.sprites[0].getDeltaX(), this.sprites[0].getY());
               blocked = true;
            } else if (this.cachedValues[0] + this.cachedValues[2] > areas[i][1] && this.cachedValues[0] + this.cachedValues[2] < areas[i][1] + areas[i][3]) {
               this.setOffset(0, this.sprites[0].getX() - this.sprites[0].getDeltaX(), this.sprites[0].getY());
               blocked = true;
            }
         }
      }

      int[] box;
      if (doors != null) {
         for(i = 0; i < doors.length; ++i) {
            if (!blocked && doors[i].getFloor() == this.floor) {
               box = doors[i].getBoundsArray(0, 0);
               if (this.cachedValues[0] < box[0] + box[2] && this.cachedValues[0] > box[0]) {
                  // The door opens (frame 1) instead of blocking when it is openable, at threshold
                  // 0, and the entity is alerted, has pendingStop, or has sheet slot 0 equal to
                  // getRequiredUniform.
                  if (!doors[i].isUnopenable() && doors[i].getThreshold() == 0 && (this.alerted || this.pendingStop || doors[i].getRequiredUniform() == this.sheetSlots[0])) {
                     doors[i].setFrame(0, 1);
                  } else {
                     this.setOffset(0, this.sprites[0].getX() - this.sprites[0].getDeltaX(), this.sprites[0].getY());
                     blocked = true;
                  }
               } else if (this.cachedValues[0] + this.cachedValues[2] > box[0] && this.cachedValues[0] + this.cachedValues[2] < box[0] + box[2]) {
                  if (!doors[i].isUnopenable() && doors[i].getThreshold() == 0 && (this.alerted || this.pendingStop || doors[i].getRequiredUniform() == this.sheetSlots[0])) {
                     doors[i].setFrame(0, 1);
                  } else {
                     this.setOffset(0, this.sprites[0].getX() - this.sprites[0].getDeltaX(), this.sprites[0].getY());
                     blocked = true;
                  }
               }
            }
         }
      }

      // Frame 23 stops the walk. Limits are ignored while alerted, so then only a block sets
      // needsRefresh again after raiseAlert cleared it.
      if (blocked || !this.alerted && (this.getOffsetX(0) < this.bounds[0] || this.getOffsetX(0) > this.bounds[1])) {
         this.setFrame(0, 23);
         this.needsRefresh = true;
      }

      // An alerted entity that stops on its start point ends the alert; mode 0 also returns to
      // frame 0 with its direction's mirroring, and slot 1 is cleared.
      if (this.alerted && this.needsRefresh) {
         scratch[0] = this.startX;
         scratch[1] = this.startY;
         scratch[2] = 0;
         scratch[3] = 0;
         if (this.collides(0, 0, scratch)) {
            this.alerted = false;
            if (this.mode == 0) {
               this.setFrame(0, 0);
               int flags = this.getFlags(0);
               if (this.direction % 2 == 1 && flags == 0 || this.direction % 2 == 0 && flags != 0) {
                  this.flipMirror(0);
               }
            }

            this.setFrame(1, 0);
         }
      }

   }

   private void handleHero() {
      if (hero.canInteract() && !hero.hasTarget()) {
         // Result 0 clears slot 1 then reacts; 1 and 3 clear it and try to commit; 2 reacts
         // without clearing; anything else clears only frame 1.
         int action = this.hitTestIndex(0, hero.getPosition());
         switch(action) {
         case 0:
            if (this.frames[1] != 0) {
               this.setFrame(1, 0);
            }
            break;
         case 1:
         case 3:
            if (this.frames[1] != 0) {
               this.setFrame(1, 0);
            }

            this.tryCommitMove(action);
            return;
         case 2:
            break;
         default:
            if (this.frames[1] == 1) {
               this.setFrame(1, 0);
            }
            return;
         }

         int heroSheet = ResourcePool.slotKeys[2][hero.getSheetSlot(0)];
         int ownSheet = ResourcePool.slotKeys[2][this.getSheetSlot(0)];
         switch(this.reaction) {
         case 0:
         case 1:
            this.handleAction(action, heroSheet, ownSheet);
            break;
         case 2:
         case 3:
            this.handleDirectional(action, heroSheet, ownSheet);
            break;
         case 4:
            this.handleTouchEvent(action, heroSheet, ownSheet);
         }
      } else if (hero.getTargetId() == this.linkId) {
         this.handleEventCodes();
      } else if (this.frames[1] == 1) {
         this.setFrame(1, 0);
      }

   }

   /**
    * Any hero sheet but 13318 cancels, whatever the action.
    */
   private void handleAction(int action, int heroSheet, int ownSheet) {
      if (heroSheet != 13318) {
         this.cancelMove();
      }

   }

   /**
    * Same sheet: only action 2 cancels. Otherwise hero sheets 12297 and 12302 (sheetIds 0 and 2)
    * count only for reaction 3 and 12300 never counts; action 0 on an alerted entity sets hero
    * phase 11, action 2 raises the alert.
    */
   private void handleDirectional(int action, int heroSheet, int ownSheet) {
      if (heroSheet == ownSheet) {
         switch(action) {
         case 2:
            this.cancelMove();
         default:
         }
      } else {
         switch(heroSheet) {
         case 12297:
         case 12302:
            if (this.reaction != 3) {
               return;
            }
            break;
         case 12300:
            return;
         }

         switch(action) {
         case 0:
            if (this.alerted) {
               controller.vibrateDefault();
               this.setFrame(0, 0);
               GameEntity.hero.setPhase(11);
            }

            return;
         case 2:
            raiseAlert();
            return;
         default:
            return;
         }
      }
   }

   /**
    * Only hero sheet 13318 escapes the cancel, then gets the same phase 11 or alert handling as
    * handleDirectional.
    */
   private void handleTouchEvent(int action, int heroSheet, int ownSheet) {
      if (heroSheet != 13318) {
         this.cancelMove();
      } else {
         switch(action) {
         case 0:
            if (this.alerted) {
               controller.vibrateDefault();
               this.setFrame(0, 0);
               GameEntity.hero.setPhase(11);
            }

            return;
         case 2:
            raiseAlert();
            return;
         default:
            return;
         }
      }
   }

   /**
    * The target is cleared on every call, but vibration and frame 1 happen only on the change, so
    * a hero staying in range is not buzzed each frame.
    */
   private void cancelMove() {
      GameEntity.hero.clearTarget();
      if (this.frames[1] != 1) {
         controller.vibrateDefault();
         this.setFrame(1, 1);
      }

   }

   /**
    * Clearing needsRefresh postpones handleWalk's return check until the next block.
    */
   private void raiseAlert() {
      if (!this.alerted) {
         this.alerted = true;
         this.setFrame(0, 1);
      }

      if (this.frames[1] != 2) {
         controller.vibrateDefault();
         this.setFrame(1, 2);
      }

      this.needsRefresh = false;
   }

   /**
    * Acts only on device type 5. Action 1 commits with phase 9 only when mirror flags match and
    * heroX < offsetX with flags 0, or heroX > offsetX otherwise; action 3 always commits with
    * phase 10. Committing stores this link id as the hero's target.
    */
   private void tryCommitMove(int action) {
      if (DeviceProfile.instance.getType() == 5) {
         switch(action) {
         case 1:
            int heroFlags = hero.getFlags(0);
            int ownFlags = this.getFlags(0);
            int offsetX = this.getOffsetX(0);
            if (heroFlags == ownFlags && (heroFlags == 0 && heroX < offsetX || heroFlags != 0 && heroX > offsetX)) {
               GameEntity.hero.setPhase(9);
               GameEntity.hero.setHasTarget(true);
               GameEntity.hero.setTarget(this.linkId);
               GameEntity.hero.setCanInteract(false);
            }

            return;
         case 3:
            hero.setPhase(10);
            hero.setHasTarget(true);
            hero.setTarget(this.linkId);
            hero.setCanInteract(false);
            return;
         default:
            return;
         }
      }
   }

   /**
    * Answers each hero sub-state once by advancing it: phase 9 step 2 snaps slot 0 to the hero
    * with frame 16, step 5 plays frame 14; phase 10 step 2 gives the hero this body sheet at frame
    * 21 and plays frame 19.
    */
   private void handleEventCodes() {
      switch(hero.getPhase()) {
      case 9:
         switch(hero.getSubState()) {
         case 2:
            this.setOffset(0, heroX, heroY);
            this.setFrame(0, 16);
            hero.setSubState(3);
            break;
         case 5:
            this.setFrame(0, 14);
            hero.setSubState(6);
         }
         break;
      case 10:
         switch(hero.getSubState()) {
         case 2:
            hero.placeAnimated(0, this.sheetIds[this.direction / 2], this.shapeIds[this.direction / 2], 21, heroX, heroY);
            hero.setSubState(3);
            this.setFrame(0, 19);
         }
      }

   }
}
