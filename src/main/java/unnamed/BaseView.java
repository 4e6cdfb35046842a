/*
 * Abstract base for views driven through four callbacks (enter, update, paint, exit), each keeping
 * its own visible, layer, active and speed state. The canvas reference and frameRate are static,
 * so every view shares one canvas and one rate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseView {
   public static int frameRate;
   protected static GameScreen canvas;
   protected boolean active;
   private boolean loaded;
   private boolean dirty;
   private int level = 0;
   private boolean enabled;
   private int speed;

   public BaseView() {
      // Copied from App.canvas only while still null, so a later view retries if it was unset.
      if(canvas == null) {
         canvas = App.canvas;
      }

      this.loaded = false;
      this.active = false;
      this.dirty = false;
      this.enabled = true;
   }

   public boolean getLoaded() {
      return loaded;
   }

   public void setVisible(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isVisible() {
      return this.enabled;
   }

   public void setLayer(int level) {
      this.level = level;
   }

   public int getLevel() {
      return this.level;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public boolean getActive() {
      return active;
   }

   public void setSpeed(int speed) {
      this.speed = speed;
   }

   public abstract void onEnter();

   public abstract void paint(Graphics graphics);

   public abstract void update();

   public abstract void onExit();
}
