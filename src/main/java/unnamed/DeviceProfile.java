/*
 * A lazily created singleton that turns the key map's current action state into one type code.
 * updateType must be called to refresh it. Until then getType returns the last computed code,
 * which is 0 before the first call.
 */
package unnamed;

public class DeviceProfile {
   private KeyMap keyMap = null;
   private int type;
   public static DeviceProfile instance;

   public DeviceProfile() {
      this.init();
   }

   public void init() {
      if (this.keyMap == null) {
         this.keyMap = KeyMap.getInstance();
      }
   }

   public static DeviceProfile getInstance() {
      if (instance == null) {
         instance = new DeviceProfile();
      }

      return instance;
   }

   public int getType() {
      return this.type;
   }

   public void updateType() {
      // Presses win over holds, checked in action order 14, 17, 15, 16, 18. This gives 1 to 5 for
      // presses, 6 to 10 for holds and -1 when none match.
      if (this.keyMap.isActionPressed(14)) {
         this.type = 1;
      } else if (this.keyMap.isActionPressed(17)) {
         this.type = 2;
      } else if (this.keyMap.isActionPressed(15)) {
         this.type = 3;
      } else if (this.keyMap.isActionPressed(16)) {
         this.type = 4;
      } else if (this.keyMap.isActionPressed(18)) {
         this.type = 5;
      } else if (this.keyMap.isActionHeld(14)) {
         this.type = 6;
      } else if (this.keyMap.isActionHeld(17)) {
         this.type = 7;
      } else if (this.keyMap.isActionHeld(15)) {
         this.type = 8;
      } else if (this.keyMap.isActionHeld(16)) {
         this.type = 9;
      } else if (this.keyMap.isActionHeld(18)) {
         this.type = 10;
      } else {
         this.type = -1;
      }

   }
}
