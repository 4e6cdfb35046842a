/*
 * Static entry point that loads resources through one shared ResourceArchive and decodes sprite
 * sheet records. decodeSprites reads a header holding a key, two flag words and a frame table, and
 * derives from the flags how many bytes each of ten per-frame fields takes. It then loads the
 * frame images, refills one shared values array for each frame and hands it to
 * SheetFrame.readFrom. swapSegment and findChunk patch bytes at the start of a PNG chunk, so an
 * image can be decoded with replaced bytes and restored afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceManager
{

  
    private static final ResourceArchive archive = new ResourceArchive();

    static boolean[] flags;
    static byte[] codes;
    static short[] values;
    private static char key;
    private static int markerOffset;

    private ResourceManager()
    {
    }

    public static SheetFrame[] loadSprites(int slot)
    {
        return loadSprites(slot, null);
    }

    public static SheetFrame[] loadSprites(int slot, byte[] scratch)
    {
        return decodeSprites(slot, scratch, getStream(slot), null);
    }

    private static SheetFrame[] decodeSprites(int slot, byte[] scratch, DataInputStream header, DataInputStream extra)
    {
        SheetFrame[] result;
        try
        {
            // Merges the slot's high six bits, its bank, into the key read from the stream.
            key = (char)(header.readChar() | slot & 0xfc00);
            header.readByte();
            // The stored length includes the two flag words, so 4 is subtracted to size the table
            // itself.
            byte[] frameTable = new byte[header.readShort() - 4];
            char flagWord0 = header.readChar();
            char flagWord1 = header.readChar();
            header.readFully(frameTable);
            // These arrays are allocated on first use and shared by every later call.
            if (flags == null)
            {
                sync();
                flags = new boolean[0x14];
                codes = new byte[10];
                values = new short[10];
            }
            // Flags 16 to 19 come from the top four bits of flagWord1, whose low 12 bits hold the
            // frame count.
            int mask = 32768;
            for (int i = 0; i < 4; i++)
            {
                flags[16 + i] = (flagWord1 & mask) != 0;
                mask >>= 1;
            }
            int frameCount = flagWord1 & 0xfff;
            // Flags 0 to 15 are the inverted bits of flagWord0.
            for (int i = 0; i < 16; i++)
            {
                flags[i] = (flagWord0 >> i & 1) == 0;
            }

            // There are ten fields in three groups of 2, 4 and 4. A field is absent (0) when its
            // group flag, flags[0] to flags[2], is false; otherwise it takes one byte (1) or two
            // (2), depending on the next flag from flags[5] on. Example: flags[0] true, flags[5]
            // true and flags[6] false give codes 2 and 1 to the first two fields.
            int wideFlagIndex = 5;
            int arrayIndex = 0;
            for (int i = 0; i < 3; i++)
            {
                for (int group = 0; group < (i != 0 ? 4 : 2); group++)
                {
                    codes[arrayIndex++] = flags[i] ? flags[wideFlagIndex++] ? (byte)2 : (byte)1 : (byte)0;
                }
            }

            sync();
            result = new SheetFrame[frameCount];
            for (int i = 0; i < frameCount; i++)
            {
                result[i] = new SheetFrame();
            }

            SheetFrame.loadImages(result, key, scratch, extra);

            // The table stores each field as a column over all frames; pos picks this frame's
            // entry and the new offset skips the whole column. Example: with 3 frames and two-byte
            // entries, frame 1 reads bytes offset+2 and offset+3, and offset then grows by 6.
            for (int frame = 0; frame < frameCount; frame++)
            {
                int offset = 0;
                for (int idx = 0; idx < values.length; idx++)
                {
                    int val = 0;
                    int bitShift = codes[idx] - 1;
                    if (bitShift >= 0)
                    {
                        int pos = offset + (frame << bitShift);
                        if (bitShift == 0)
                        {
                            val = frameTable[pos];
                            // One-byte fields 0, 1, 6 and 7 keep the byte's sign; the other
                            // one-byte fields are read as 0 to 255.
                            if (idx > 1 && idx != 6 && idx != 7)
                            {
                                val &= 0xff;
                            }
                        }
                        else
                        {
                            val = (frameTable[pos] & 0xff) << 8 | frameTable[pos + 1] & 0xff;
                        }
                        offset = pos + (frameCount - frame << bitShift);
                    }
                    // Absent fields are written as 0.
                    values[idx] = (short)val;
                }
                result[frame].readFrom(values);
            }


        }
        catch (Exception e)
        {
            // Any read or decode error yields null instead of a partly filled array.
            result = null;
        }
        return result;
    }
    public static Image createImage(byte[] raw, int offset, int length)
    {
        sync();
        Image img = Image.createImage(raw, offset, length);
        sync();
        return img;
    }

    public static Image getImage(int slot)
    {
        return loadImage(slot, null);
    }

    public static Image loadImage(int slot, byte[] scratch)
    {
        return archive.loadImage(slot, scratch);
    }
    /**
     * Exchanges replace.length bytes starting at the data of the chunk where findChunk stops; a
     * second call with the same arrays restores both. Nothing changes when replace is null or the
     * search returns -1, and errors are ignored.
     */
    public static void swapSegment(byte[] buf, int offset, byte[] replace)
    {
        if (replace != null)
        {
            DataInputStream in = createStream(buf, offset, buf.length - offset);
            try
            {
                if (findChunk(in) != -1)
                {
                    int idx = 0;
                    int pos = offset + markerOffset;
                    while (idx < replace.length)
                    {
                        byte tmp = buf[pos];
                        buf[pos++] = replace[idx];
                        replace[idx++] = tmp;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // Walks the PNG chunks until PLTE (returns its length) or IDAT (returns -1).
    private static int findChunk(DataInputStream in) throws IOException
    {
        // markerOffset ends at the first data byte of the found chunk, counted from the image
        // start. Each skipped chunk moves it by 8 header bytes, plus its length and 4 CRC bytes.
        in.skipBytes(8);
        markerOffset = 8;
        int length = -1;
        while (true)
        {
            length = in.readInt();
            int tag = in.readInt();
            markerOffset += 8;
            if (1347179589 == tag)
            {
                break;
            }
            if (1229278788 == tag)
            {
                length = -1;
                break;
            }
            in.skipBytes(length + 4);
            markerOffset += length + 4;
        }
        return length;
    }

    public static byte[] getBytes(int slot)
    {
        return archive.readBytes(slot);
    }

    public static DataInputStream getStream(int slot)
    {
        DataInputStream stream = archive.openStream(slot);
        // Marks the stream start so callers can rewind to it with reset.
        if (stream.markSupported())
        {
            stream.mark(0);
        }
        return stream;
    }

    public static byte getByte(int slot)
    {
        return archive.getType(slot);
    }

    public static int getSize(int slot)
    {
        return archive.getLength(slot);
    }

    public static void clearCache()
    {
        archive.clear();
    }

    public static SpriteSet loadSpriteSet(int slot)
    {
        return SpriteSet.load(slot);
    }

    public static DataInputStream createStream(byte[] buf, int offset, int length)
    {
        return new DataInputStream(new ByteArrayInputStream(buf, offset, length));
    }

    public static LevelInfo loadTexts(int slot)
    {
        DataInputStream in = getStream(slot);
        int length = getSize(slot);
        return new LevelInfo(in, length);
    }

    public static void sync()
    {
        
    }
}
