package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** The text table (resource 20480): u16 count, then count strings in writeUTF form. */
public class LevelInfo {
    private String[] texts = new String[0];

    public LevelInfo(DataInputStream in, int length) {
        try {
            String[] read = new String[in.readUnsignedShort()];
            for (int i = 0; i < read.length; i++) {
                read[i] = in.readUTF();
            }
            // Assigned only after every string is read, so a short stream leaves the table empty.
            texts = read;
        } catch (IOException e) {
        }
    }

    public String get(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }
}
