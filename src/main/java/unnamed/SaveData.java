/*
 * Keeps saved values in two records: record 0 holds coins and the sound choice, record 1 the sound
 * flag and the saved level. Construction loads both and resets a record to defaults when reading
 * it returns null.
 */
package unnamed;

/** Manages persistent game state in record stores. */
public class SaveData extends RecordCache {

  public static int coins;
  public static int soundChoice;
  public static boolean soundOn;
  public static int level;
  public static int savedLevel;
  public static boolean ready;

  public SaveData()
  {
    ready = true;
    allocate(2);
    loadAll();
  }

  public void resetRecord(int idx)
  {
    switch (idx) {
    case 0:
      records[idx] = new byte[8];
      coins = 0;
      soundChoice = 1;
      break;
    case 1:
      records[idx] = new byte[6];
      soundOn = true;
      savedLevel = 0;
      // level starts equal to savedLevel after both a reset and a load.
      level = savedLevel;
      break;
    }
  }

  public void readRecord(int idx)
  {
    // Values are read in the same order writeRecord writes them.
    switch (idx) {
    case 0:
      coins = GameScreen.readInt();
      soundChoice = GameScreen.readInt();
      break;
    case 1:
      soundOn = GameScreen.readBoolean();
      savedLevel = GameScreen.readInt();
      level = savedLevel;
      break;
    }
  }

  public void writeRecord(int idx)
  {
    switch (idx) {
    case 0:
      GameScreen.writeInt(coins);
      GameScreen.writeInt(soundChoice);
      break;
    case 1:
      GameScreen.writeBoolean(soundOn);
      GameScreen.writeInt(savedLevel);
      break;
    }
  }
}
