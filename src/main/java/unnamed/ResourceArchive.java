/*
 * Reads resources packed in banks: the bits of a slot above the low ten select the bank, and the
 * low ten select the entry. Switching banks loads that bank's header, which gives each entry's
 * size and type byte. For in-memory banks the header also holds one data blob with the entries
 * back to back, so an entry's offset is the sum of the sizes before it. Entries of banks not held
 * in memory are read from their own part files.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive
{

    
    /**
     * -1 means no bank header is loaded.
     */
    protected static int currentBank = -1;
    protected boolean hasExtra;
    protected boolean inMemory;
    protected int[] sizes;
    protected byte[] data;
    protected byte[] types;
    private static StringBuffer nameBuffer = new StringBuffer(8);

    /**
     * swapSegment exchanges bytes, so the second call puts the original bytes back into data and
     * scratch. Without it the shared blob would stay altered.
     */
    public Image loadImage(int slot, byte[] scratch)
    {
        selectBank( slot);
        int index = slot & 0x3ff;

        byte[] data= getData(index);

        int offset = getOffset(index);
        ResourceManager.swapSegment(data, offset, scratch);
        Image result = ResourceManager.createImage(data, offset, sizes[index]);
        ResourceManager.swapSegment(data, offset, scratch);

        return result;
    }

    public byte[] readBytes( int index)
    {
        selectBank( index);
        index &= 0x3ff;
        byte[] buffer;
        ResourceManager.sync();
        buffer = new byte[sizes[index]];
        if (inMemory)
        {
            System.arraycopy(data, getOffset(index), buffer, 0, buffer.length);
        }
        else
        {
            readInto(index, buffer);
        }
        return buffer;
    }

    /**
     * Any read error becomes a RuntimeException, and the stream is closed either way.
     */
    protected void readInto(int index, byte[] dest)
    {
        DataInputStream stream = openResource(resourcePath(currentBank, index));
        try
        {
            stream.readFully(dest, 0, dest.length);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public DataInputStream openStream( int slot)
    {
        selectBank( slot);
        int index = slot & 0x3ff;
        return ResourceManager.createStream(getData(index), getOffset(index), sizes[index]);
    }

    /**
     * Example: sizes {10, 20, 5} and entry 2 give 10 + 20 = 30. Banks not in memory give 0, since
     * each entry is read on its own.
     */
    public int getOffset(int idx)
    {
        selectBank(idx);
        idx &= 0x3ff;
        int offset = 0;
        if (inMemory)
        {
            while (--idx >= 0)
            {
                offset += sizes[idx];
            }
        }
        return offset;
    }

    public byte getType( int idx)
    {
        selectBank( idx);
        return types[idx & 0x3ff];
    }

    public int getLength( int idx)
    {
        selectBank(idx);
        return sizes[idx & 0x3ff];
    }

    /**
     * For in-memory banks this is the whole blob, used together with getOffset; otherwise it is a
     * fresh copy of the entry, starting at 0.
     */
    public byte[] getData(int idx)
    {
        selectBank( idx);
        return inMemory ? data : readBytes(idx);
    }

    /**
     * Example: slot 0x0C05 is bank 3, entry 5. Bank 0 keeps whatever is loaded. Load errors are
     * ignored and currentBank is still set, so the arrays may be left null.
     */
    public void selectBank( int idx)
    {
        int bank = idx >> 10;
        if (bank == 0)
        {
            return;
        }
        if (bank != currentBank)
        {
            clear();
            if (bank > 0)
            {
                try
                {
                    ResourceManager.sync();
                    DataInputStream fin = openBank( bank);
                    if (fin != null)
                    {
                        readHeader( fin);
                        fin.close();
                    }
                    ResourceManager.sync();
                    ResourceManager.sync();
                }
                catch (Exception e)
                {
                }
                currentBank = bank;
            }
            return;
        }
    }

    void onReset()
    {
    }

    /**
     * Layout: one flag byte, a 16-bit entry count, the sizes as big-endian numbers, one type byte
     * per entry, then, when hasExtra is set, a 32-bit blob length followed by the blob.
     */
    public boolean readHeader(DataInputStream in)
    {
        boolean failed = false;
        clear();
        // Marks a header as loaded; selectBank overwrites this with the bank number afterwards.
        currentBank = 0;
        try
        {
            int hdrByte = in.read();
            // each size entry is 2 or 4 bytes wide
            int entrySize = (1 + (hdrByte & 1)) << 1;
            int n = in.readChar();

            byte[] hdr = new byte[entrySize * n];
            in.readFully(hdr);
            sizes = new int[n];

            int totalSize = 0;
            int pos = 0;
            for (int i = 0; i < n; i++)
            {
                for (int shift = entrySize - 1; shift >= 0; shift--)
                {
                    // With two-byte entries, bytes 0x01 0x2C give 0x012C = 300.
                    sizes[i] |= (0xff & hdr[pos++]) << (shift << 3);
                }
                totalSize += sizes[i];
            }
            types = new byte[n];

            in.readFully(types);
            if (hasExtra)
            {
                data = new byte[in.readInt()];

                in.readFully(data);
            }
        }
        catch (Exception e)
        {
            // A truncated header leaves nothing half-loaded and makes the method return false.
            clear();
            failed = true;
        }
        return !failed;
    }

    public void clear()
    {
        sizes = null;
        types = null;
        data = null;
        currentBank = -1;
        onReset();
        ResourceManager.sync();
    }

    public DataInputStream openResource(String name)
    {
        InputStream stream = getClass().getResourceAsStream(name);
        return stream != null ? new DataInputStream(stream) : null;
    }

    /**
     * Bank files always carry their blob, so their entries are served from memory.
     */
    public DataInputStream openBank(int bankId)
    {
        inMemory = true;
        hasExtra = true;
        return openResource(resourcePath(bankId, -1));
    }

    protected String resourcePath(int bank, int part)
    {
        return buildPath(bank, part, null);
    }

    /**
     * Builds '/RP' and the bank number, then 'part' and the part number when part is not -1, then
     * '.' and ext, or 'rp' when ext is null. The static buffer is reset on every call.
     */
    protected String buildPath(int bank, int part, String ext)
    {
        nameBuffer.setLength(0);
        nameBuffer.append('/');
        nameBuffer.append("RP");
        GameScreen.appendInt(nameBuffer, bank);
        if (part != -1)
        {
            nameBuffer.append("part");
            GameScreen.appendInt(nameBuffer, part);
        }
        nameBuffer.append('.');
        nameBuffer.append(ext == null ? "rp" : ext);
        return nameBuffer.toString();
    }
}
