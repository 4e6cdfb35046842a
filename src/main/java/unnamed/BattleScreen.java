package unnamed;

public class BattleScreen extends GameEntity {
   public void startAnimation(int index) {
      int[] sheetIds = new int[0];
      int[] shapeIds = new int[0];
      this.allocate(1);
      this.addAnimated(sheetIds[GameEntity.config.entries[index][0] / 2], shapeIds[GameEntity.config.entries[index][0] / 2], GameEntity.config.entries[index][3] * 2, GameEntity.config.entries[index][1], GameEntity.config.entries[index][2]);
      if (GameEntity.config.entries[index][0] % 2 == 1) {
         this.flipMirror(0);
      }

      this.setDelay(60);
      // Advance the animation as if it had already been running for a while.
      int elapsed = App.ticks() % 10000;
      int savedRate = BaseView.frameRate;
      BaseView.frameRate = 40;

      for(int step = 0; step < elapsed / BaseView.frameRate; ++step) {
         this.update();
      }

      BaseView.frameRate = savedRate;
   }

   public void update() {
      super.update();
      if (this.frames[0] % 2 == 1) {
         this.setFrame(0, App.ticks() % 5 * 2);
      }

   }
}
