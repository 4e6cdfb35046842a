/*
 * Maps numbered game actions onto raw key codes of the application canvas and reports whether an
 * action was just pressed, is held, or was just released. A singleton built by getInstance
 * captures App.canvas once, and the three query methods repeat the same action-to-code table, so
 * changing a binding means editing all three. Several actions share codes, so one physical key can
 * report more than one action at once.
 */
package unnamed;

public class KeyMap {

    /**
     * Created on the first getInstance call.
     */
    public static KeyMap instance = null;

    /**
     * Reads App.canvas once at construction; a canvas assigned later is not seen.
     */
    private GameScreen keys = App.canvas;
    private static int pendingKey = -1;
    
    public static KeyMap getInstance() {
        if (instance == null) {
            instance = new KeyMap();
        }
        return instance;
    }
    
    // Each action maps to one or more raw key codes of the canvas.
    public boolean isActionPressed(int key) {
        // Stays false for any action number without a case, including 20 here.
        boolean val = false; 
        switch(key) {
            // Actions 0 to 9 map one-to-one onto codes 16 to 25.
            case 0:
                val = this.keys.isJustPressed((byte) 16);
                break;

            case 1:
                val = this.keys.isJustPressed((byte) 17);
                break;

            case 2:
                val = this.keys.isJustPressed((byte) 18);
                break;

            case 3:
                val = this.keys.isJustPressed((byte) 19);
                break;

            case 4:
                val = this.keys.isJustPressed((byte) 20);
                break;

            case 5:
                val = this.keys.isJustPressed((byte) 21);
                break;

            case 6:
                val = this.keys.isJustPressed((byte) 22);
                break;

            case 7:
                val = this.keys.isJustPressed((byte) 23);
                break;

            case 8:
                val = this.keys.isJustPressed((byte) 24);
                break;

            case 9:
                val = this.keys.isJustPressed((byte) 25);
                break;

            // Action 10 uses code 10, action 11 code 3.
            case 10:
                val = this.keys.isJustPressed((byte) 10);
                break;

            case 11:
                val = this.keys.isJustPressed((byte) 3);
                break;

            case 12:
                // Code 7 also drives action 21, so it reports both 12 and 21.
                val = this.keys.isJustPressed((byte) 27) || this.keys.isJustPressed((byte) 7);
                break;

            case 13:
                // Code 15 is shared with actions 19 and 22.
                val = this.keys.isJustPressed((byte) 29) || this.keys.isJustPressed((byte) 15);
                break;

            case 14:
                // Actions 14 to 18 each accept three codes, and the third repeats a code of
                // actions 0–9: 18 (action 2), 20 (4), 22 (6), 24 (8) and 21 (5), so that key
                // reports both actions.
                val = this.keys.isJustPressed((byte) 1) || this.keys.isJustPressed((byte) 30) || this.keys.isJustPressed((byte) 18);
                break;

            case 15:
                val = this.keys.isJustPressed((byte) 2) || this.keys.isJustPressed((byte) 32) || this.keys.isJustPressed((byte) 20);
                break;

            case 16:
                val = this.keys.isJustPressed((byte) 5) || this.keys.isJustPressed((byte) 33) || this.keys.isJustPressed((byte) 22);
                break;

            case 17:
                val = this.keys.isJustPressed((byte) 6) || this.keys.isJustPressed((byte) 31) || this.keys.isJustPressed((byte) 24);
                break;

            case 18:
                val = this.keys.isJustPressed((byte) 8) || this.keys.isJustPressed((byte) 34) || this.keys.isJustPressed((byte) 21);
                break;

            case 19:
                // Code 4 belongs only to this action; 15 is shared.
                val = this.keys.isJustPressed((byte) 4) || this.keys.isJustPressed((byte) 15);
                break;

            case 21:
                // Actions 21 and 22 each take one code already used by 12, 13 and 19.
                val = this.keys.isJustPressed((byte) 7);
                break;

            case 22:
                val = this.keys.isJustPressed((byte) 15);
                break;
        }
        return val;
    }
    
    public boolean isActionHeld(int key) {

        // Same bindings as isActionPressed, tested with isHeld; action 20 again has no case and
        // reads false.
        boolean val = false; 
        switch(key) {
            case 0:
                // Each code is tested on the canvas; the result holds as long as the key stays
                // down.
                val = this.keys.isHeld((byte) 16);
                break;

            case 1:
                val = this.keys.isHeld((byte) 17);
                break;

            case 2:
                val = this.keys.isHeld((byte) 18);
                break;

            case 3:
                val = this.keys.isHeld((byte) 19);
                break;

            case 4:
                val = this.keys.isHeld((byte) 20);
                break;

            case 5:
                val = this.keys.isHeld((byte) 21);
                break;

            case 6:
                val = this.keys.isHeld((byte) 22);
                break;

            case 7:
                val = this.keys.isHeld((byte) 23);
                break;

            case 8:
                val = this.keys.isHeld((byte) 24);
                break;

            case 9:
                val = this.keys.isHeld((byte) 25);
                break;

            case 10:
                val = this.keys.isHeld((byte) 10);
                break;

            case 11:
                val = this.keys.isHeld((byte) 3);
                break;

            case 12:
                val = this.keys.isHeld((byte) 27) || this.keys.isHeld((byte) 7);
                break;

            case 13:
                val = this.keys.isHeld((byte) 29) || this.keys.isHeld((byte) 15);
                break;

            case 14:
                val = this.keys.isHeld((byte) 1) || this.keys.isHeld((byte) 30) || this.keys.isHeld((byte) 18);
                break;

            case 15:
                val = this.keys.isHeld((byte) 2) || this.keys.isHeld((byte) 32) || this.keys.isHeld((byte) 20);
                break;

            case 16:
                val = this.keys.isHeld((byte) 5) || this.keys.isHeld((byte) 33) || this.keys.isHeld((byte) 22);
                break;

            case 17:
                val = this.keys.isHeld((byte) 6) || this.keys.isHeld((byte) 31) || this.keys.isHeld((byte) 24);
                break;

            case 18:
                val = this.keys.isHeld((byte) 8) || this.keys.isHeld((byte) 34) || this.keys.isHeld((byte) 21);
                break;

            case 19:
                val = this.keys.isHeld((byte) 4) || this.keys.isHeld((byte) 15);
                break;

            case 21:
                val = this.keys.isHeld((byte) 7);
                break;

            case 22:
                val = this.keys.isHeld((byte) 15);
                break;
                    
        }
        return val;
    }
    
    public boolean isActionReleased(int key) {

        // Same bindings as the other two methods, plus action 20, which exists only here.
        boolean val = false; 
        switch(key) {
            case 0:
                val = this.keys.isJustReleased((byte) 16);
                break;

            case 1:
                val = this.keys.isJustReleased((byte) 17);
                break;

            case 2:
                val = this.keys.isJustReleased((byte) 18);
                break;

            case 3:
                val = this.keys.isJustReleased((byte) 19);
                break;

            case 4:
                val = this.keys.isJustReleased((byte) 20);
                break;

            case 5:
                val = this.keys.isJustReleased((byte) 21);
                break;

            case 6:
                val = this.keys.isJustReleased((byte) 22);
                break;

            case 7:
                val = this.keys.isJustReleased((byte) 23);
                break;

            case 8:
                val = this.keys.isJustReleased((byte) 24);
                break;

            case 9:
                val = this.keys.isJustReleased((byte) 25);
                break;

            case 10:
                val = this.keys.isJustReleased((byte) 10);
                break;

            case 11:
                val = this.keys.isJustReleased((byte) 3);
                break;

            case 12:
                val = this.keys.isJustReleased((byte) 27) || this.keys.isJustReleased((byte) 7);
                break;

            case 13:
                val = this.keys.isJustReleased((byte) 29) || this.keys.isJustReleased((byte) 15);
                break;

            case 14:
                val = this.keys.isJustReleased((byte) 1) || this.keys.isJustReleased((byte) 30) || this.keys.isJustReleased((byte) 18);
                break;

            case 15:
                val = this.keys.isJustReleased((byte) 2) || this.keys.isJustReleased((byte) 32) || this.keys.isJustReleased((byte) 20);
                break;

            case 16:
                val = this.keys.isJustReleased((byte) 5) || this.keys.isJustReleased((byte) 33) || this.keys.isJustReleased((byte) 22);
                break;

            case 17:
                val = this.keys.isJustReleased((byte) 6) || this.keys.isJustReleased((byte) 31) || this.keys.isJustReleased((byte) 24);
                break;

            case 18:
                val = this.keys.isJustReleased((byte) 8) || this.keys.isJustReleased((byte) 34) || this.keys.isJustReleased((byte) 21);
                break;

            case 19:
                val = this.keys.isJustReleased((byte) 4) || this.keys.isJustReleased((byte) 15);
                break;
                
            case 20:
                // True when any of fifteen codes is released: 16–25, 10, 3, 15, 4 and 7. Codes 27,
                // 29, 1, 2, 5, 6, 8 and 30–34 do not count, so actions that use only those never
                // set it.
                val = this.keys.isJustReleased((byte) 16) ||
                      this.keys.isJustReleased((byte) 17) ||
                      this.keys.isJustReleased((byte) 18) || this.keys.isJustReleased((byte) 19) || this.keys.isJustReleased((byte) 20) ||
                      this.keys.isJustReleased((byte) 21) || this.keys.isJustReleased((byte) 22) || this.keys.isJustReleased((byte) 23) ||
                      this.keys.isJustReleased((byte) 24) || this.keys.isJustReleased((byte) 25) || this.keys.isJustReleased((byte) 10) ||
                      this.keys.isJustReleased((byte) 3) || this.keys.isJustReleased((byte) 15) || this.keys.isJustReleased((byte) 4) ||
                      this.keys.isJustReleased((byte) 7);
                break;

            case 21:
                val = this.keys.isJustReleased((byte) 7);
                break;

            case 22:
                val = this.keys.isJustReleased((byte) 15);
                break;
            
                    
        }
        // Unknown action numbers fall through and return false.
        return val;
    }

    

}
