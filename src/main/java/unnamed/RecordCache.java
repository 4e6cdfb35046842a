package unnamed;

/** Abstract base for persistent record stores.
    Subclasses implement the pack/unpack. */
public abstract class RecordCache
{
  public GameScreen store = App.canvas;

  public static byte[][] records;
  public static int recordCount;


  /** Allocate the backing buffers. Call before loadAll. */
  public static void allocate(int n)
  {
    recordCount = n;
    records = new byte[recordCount][];
  }

  /** Read the given record into cache. */
  public void loadRecord(int idx)
  {
    // Does nothing until allocate has run.
    if (records == null) return;
    records[idx] = store.readRecordStore(idx);
    // A missing record gets defaults and is written back at once, so the next load finds it
    // stored.
    if (records[idx] == null) {
      resetRecord(idx);
      saveRecord(idx);
    } else {
      // readRecord pulls its values from GameScreen's shared input buffer
      GameScreen.inputBuffer = records[idx];
      // Reads start at byte 0 of this record.
      GameScreen.inputPos = 0;
      readRecord(idx);
    }
  }

  public void loadAll()
  {
    for (int i = 0; i < recordCount; i++) {
      loadRecord(i);
    }
  }

  /** Pack given record into a byte array, and flush it to the stores. */
  public void saveRecord(int idx) {
    if (records == null || records[idx] == null) return;
    // writeRecord fills GameScreen's shared output buffer
    GameScreen.outputBuffer = records[idx];
    GameScreen.outputPos = 0;
    writeRecord(idx);
    // Flushed only after writeRecord has filled the buffer.
    store.writeRecordStore(idx, records[idx]);
  }

  /** Initialise defaults. Reset byte buffer to be consistent with it! */
  public abstract void resetRecord(int idx);

  /** Read values from key's cache. */
  public abstract void readRecord(int idx);

  /** Write values to key's cache. */
  public abstract void writeRecord(int idx);

}
