/*
 * An entity that picks one of eight animated sheets from a hotspot entry and mirrors odd entries.
 * It then advances its animation by a random number of updates before it is first shown.
 */
package unnamed;

public class BattleScreen extends GameEntity {
   public void startAnimation(int index) {
      int[] sheetIds = new int[]{11272, 11273, 11274, 11275, 11276, 11277, 11278, 11279};
      int[] shapeIds = new int[]{11264, 11265, 11266, 11267, 11268, 11269, 11270, 11271};
      this.allocate(1);
      // hotspots[index][0] halved picks the sheet and shape pair; e.g. 5 gives pair 2 and, being
      // odd, is mirrored. Entry 3 doubled and entries 1 and 2 fill the rest of addAnimated's
      // arguments.
      this.addAnimated(sheetIds[GameEntity.config.hotspots[index][0] / 2], shapeIds[GameEntity.config.hotspots[index][0] / 2], GameEntity.config.hotspots[index][3] * 2, GameEntity.config.hotspots[index][1], GameEntity.config.hotspots[index][2]);
      if (GameEntity.config.hotspots[index][0] % 2 == 1) {
         this.flipMirror(0);
      }

      this.setLayer(60);
      // Advance the animation as if it had already been running for a while.
      int elapsed = App.nextRandom() % 10000;
      int savedRate = BaseView.frameRate;
      // The frame rate is pinned to 40 for the loop, so e.g. elapsed 2000 runs 50 updates; the
      // caller's rate is then restored.
      BaseView.frameRate = 40;

      for(int step = 0; step < elapsed / BaseView.frameRate; ++step) {
         this.update();
      }

      BaseView.frameRate = savedRate;
   }

   public void update() {
      super.update();
      // An odd frame is replaced by nextRandom() % 5 * 2; e.g. a random 3 gives frame 6.
      if (this.frames[0] % 2 == 1) {
         this.setFrame(0, App.nextRandom() % 5 * 2);
      }

   }
}
