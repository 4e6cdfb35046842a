/*
 * A full-screen Nokia canvas that runs a game loop on its own thread and also holds static helpers
 * for sorting, number formatting, byte serialization and record-store persistence. The thread
 * waits until the canvas is first shown. Each frame it then applies queued show/hide requests,
 * paces the frame, runs queued tasks, calls updateGame and the optional worker, and repaints until
 * paint confirms it drew. Key events from the UI thread go into pendingKeyState under inputLock,
 * and advanceKeyState moves them into keyState as the snapshot that the is* queries read.
 * loadLevel decodes a bit-packed level stream with readBits and reports each piece through
 * overridable callbacks.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply drawFrame and updateGame and may override the loadLevel callbacks. The
 * constructor starts the loop thread right away, but run() does no game work until showNotify has
 * set the static shown flag.
 */
public abstract class GameScreen extends FullCanvas implements Runnable {

    /**
     * Shared by every screen; getRenderer creates it on first use.
     */
    private static Painter renderer;

    /**
     * Builds the gradient painter on the first call and returns that same instance on later calls.
     */
    public static Painter getRenderer() {
        if (renderer == null) {
            renderer = new DitheredGradientPainter();
        }

        return renderer;
    }

    /**
     * Decodes a byte array packed into a string: the first char holds the length,
     * the next chars hold the low bits and the remaining chars supply the high bits.
     */
    public static byte[] decodeBytes(String text) {
        // The first char gives the output length n. For n = 3, chars 1 to 3 fill bytes 0 to 2 with
        // their low 8 bits. One extra char then adds the top bits: its bit 0 goes to byte 0, bit 1
        // to byte 1, and so on. An extra char worth 5 (binary 101) therefore sets 0x80 on bytes 0
        // and 2.
        byte[] destination = new byte[text.charAt(0)];

        // bitPos is declared with the loop so that it carries across the extra chars; each extra
        // char continues at the byte where the previous one stopped.
        for (int bitPos = 0, charPos = 1; charPos < text.length(); charPos++) {
            char ch = text.charAt(charPos);

            if (charPos <= destination.length) {
                destination[charPos - 1] = (byte) ch;
            } else {
                // Each extra char supplies at most 7 high bits, with shift 7 first moving bit 0 to
                // bit 7. The loop stops early once every output byte has been covered.
                for (int shift = 7; shift > 0 && bitPos < destination.length; shift--, bitPos++) {
                    // The bit is ORed in, so the direct chars must leave bit 7 clear for the
                    // result to come out right.
                    destination[bitPos] = (byte) ((ch << shift) & 0x80 | destination[bitPos]);
                }
            }
        }

        return destination;
    }

    public GameScreen(final MIDlet midlet) {

        // Records when this screen was created.
        startTime = System.currentTimeMillis();
        // Publishes this instance through the static activeScreen field; run() clears it again
        // after shutdown.
        activeScreen = this;
        this.midlet = midlet;

        state = 0;
        shown = false;

        // The thread starts before construction finishes, but run() spins on the shown flag, so
        // the remaining setup here completes before any game hook runs.
        thread = new Thread(this);
        thread.start();

        updateDelayBounds();
        initTiming();

        // Centres a canvas the full size of the screen by default.
        setCanvasSize(-1, -1);

        // Cleared after the default layout so that run() lays out again if initCanvas did not
        // choose a size.
        sizeSet = false;
    }

    private Object getTaskLock() {
        if (taskLock == null) {
            taskLock = new Object();
        }
        return taskLock;
    }

    /**
     * Called once per frame from the loop, just before updateGame. A pending save goes to
     * onSaveRequest first, and then queued tasks run.
     */
    void runPendingTasks() {
        // Checks the volatile flags without taking the lock, so frames with no work skip
        // synchronization.
        if (!dataSavePending && !hasPendingTasks) {
            return;
        }

        // Holding the lock means a request from another thread that takes the same lock waits
        // until this drain is finished.
        synchronized (getTaskLock()) {
            if (dataSavePending) {
                dataSavePending = false;
                onSaveRequest(dataSaveKey, dataSaveBuffer);
                // Drops the reference once onSaveRequest has handled the bytes.
                dataSaveBuffer = null;
            }

            // Tasks run oldest first until the vector is empty. hasPendingTasks is cleared only
            // when the vector exists.
            if (hasPendingTasks && pendingTasks != null) {
                while (!pendingTasks.isEmpty()) {
                    final Runnable task = (Runnable) pendingTasks.elementAt(0);
                    pendingTasks.removeElementAt(0);
                    task.run();
                }
                hasPendingTasks = false;
            }
        }
    }

    /**
     * Zero or negative values return at once. Delays of 50 ms or more yield first. An interrupt is
     * swallowed, so the sleep can end early.
     */
    public static void sleepMillis(int millis) {
        if (millis <= 0) {
            return;
        }
        if (millis >= 50) {
            Thread.yield();
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Stores true as 1 and false as 0; readBoolean treats any nonzero byte as true.
     */
    public static void writeBoolean(boolean bool) {
        writeByte(bool ? (byte) 1 : (byte) 0);
    }

    /**
     * Writes to the static outputBuffer at outputPos and advances it. The caller must allocate a
     * buffer large enough and reset the position; the only check is the array bound.
     */
    public static void writeByte(byte b) {
        outputBuffer[outputPos++] = b;
    }

    /**
     * Big-endian: 0x01020304 is written as the bytes 01 02 03 04.
     */
    public static void writeInt(int integer) {
        outputBuffer[outputPos++] = (byte) (integer >> 24);
        outputBuffer[outputPos++] = (byte) (integer >> 16);
        outputBuffer[outputPos++] = (byte) (integer >> 8);
        outputBuffer[outputPos++] = (byte) integer;
    }

    public static boolean readBoolean() {
        return readByte() != 0;
    }

    public static byte readByte() {
        return inputBuffer[inputPos++];
    }

    /**
     * The first byte is not masked because the shift by 24 discards its sign-extension bits. The
     * other three bytes are masked with 255. The bytes FF FF FF FE read back as -2.
     */
    public static int readInt() {
        return inputBuffer[inputPos++] << 24 | (inputBuffer[inputPos++] & 255) << 16 |
                (inputBuffer[inputPos++] & 255) << 8 | inputBuffer[inputPos++] & 255;
    }

    public static int parseInt(String text, int fallback) {
        return parseIntOrDefault(text, fallback, 10);
    }

    /**
     * Integer.parseInt throws NumberFormatException on null, empty or malformed text, so any of
     * those returns the fallback unchanged.
     */
    public static int parseIntOrDefault(String text, int fallback, int radix) {
        try {
            fallback = Integer.parseInt(text, radix);
        } catch (Exception ex) {
            // ignored
        }

        return fallback;
    }

    /**
     * Sorts the first count elements ascending by comparing pairs gap apart, with the gap
     * shrinking on each pass. For count 10 the gaps go 10, 7, 5, 3, 2, 1, and passes at gap 1
     * repeat until one makes no swap. A count of 0 or 1 ends after a single pass that does
     * nothing.
     */
    public static void shellSort(int[] array, int count) {
        int gap = count;
        int last = count - 1;
        boolean swapped;
        do {
            if (gap != 1) {
                // shrink the gap by roughly 1.3
                gap = (gap * 197) >> 8;
            }
            swapped = false;
            // Each pass compares pairs from the top end of the range down to index 0.
            int lower = last - gap;
            int upper = last;
            while (lower >= 0) {
                if (array[lower] > array[upper]) {
                    final int temp = array[lower];
                    array[lower] = array[upper];
                    array[upper] = temp;
                    swapped = true;
                }
                --lower;
                --upper;
            }
        } while (swapped || gap > 1);
    }

    public static void appendInt(final StringBuffer stringBuffer, final int value) {
        appendIntPadded(stringBuffer, value, 0);
    }

    public static void appendIntPadded(final StringBuffer stringBuffer, final int value,
                                       final int minDigits) {
        insertInt(stringBuffer, value, minDigits, stringBuffer.length());
    }

    /**
     * Inserts value at position, padded with leading zeros to minDigits. Each digit is inserted at
     * the same index, so higher digits land in front of lower ones. For 123 with minDigits 5, the
     * inserts give 3, then 23, then 123, and padding makes 00123.
     */
    public static void insertInt(StringBuffer stringBuffer, int value, int minDigits, int position) {
        // The sign goes in first, and position moves past it so that digits and padding follow the
        // minus.
        if (value < 0) {
            value = -value;
            stringBuffer.insert(position, '-');
            position++;
        }
        // For values below 65536 the product with 52429 can exceed the int range, but it stays
        // below 2^32, so the unsigned shift still gives an exact divide by 10. Larger values use
        // StringBuffer.insert and are not padded.
        if (value < 65536) {
            for (;;) {
                // division by 10 through multiply and shift
                final int quotient = value * 52429 >>> 19;
                // The remainder is value minus quotient times 10, with times 10 done as
                // (q<<3)+(q<<1); adding 48 turns the digit into an ASCII character.
                stringBuffer.insert(position, (char) (48 + (value - ((quotient << 3) + (quotient << 1)))));
                minDigits--;
                value = quotient;
                if (value == 0) {
                    break;
                }
            }
            while (minDigits > 0) {
                minDigits--;
                stringBuffer.insert(position, '0');
            }
        } else {
            stringBuffer.insert(position, value);
        }
    }

    /**
     * Opens the store named by the decimal id without creating it, so a missing store throws and
     * the method returns null. Records 1 to n are joined in id order into one array, matching the
     * layout writeRecordStore produces. Any failure gives null, and the store is closed in every
     * case.
     */
    public byte[] readRecordStore(int id) {
        RecordStore recordStore = null;
        byte[] outputData;
        try {
            recordStore = RecordStore.openRecordStore(String.valueOf(id), false);
            if (recordStore != null) {
                int numberOfRecords = recordStore.getNumRecords();
                int totalSize = 0;
                // The first pass sums the record sizes so that the second pass can copy into one
                // array of exactly that size.
                for (int recordId = 1; recordId <= numberOfRecords; recordId++) {
                    totalSize += recordStore.getRecordSize(recordId);
                }
                outputData = new byte[totalSize];
                int offset = 0;
                for (int recordId = 1; recordId <= numberOfRecords; recordId++) {
                    offset += recordStore.getRecord(recordId, outputData, offset);
                }
            } else {
                outputData = null;
            }
        } catch (final Throwable throwable) {
            outputData = null;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (final Throwable t2) {
            }
        }
        return outputData;
    }

    /**
     * Deletes any existing store with this name first, so record ids start at 1 again. Null data
     * only deletes. Otherwise the bytes are split into records of at most 7864 bytes: 20000 bytes
     * becomes 3 records of 7864, 7864 and 4272. Returns false if anything throws.
     */
    public boolean writeRecordStore(int id, byte[] data) {
        RecordStore recordStore = null;
        final String name = String.valueOf(id);
        boolean success = true;
        try {
            final String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null) {
                for (int i = 0; i < storeNames.length; ++i) {
                    if (name.equals(storeNames[i])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }
            if (data != null) {
                recordStore = RecordStore.openRecordStore(name, true);
                // Ceiling division. An empty array gives 0 chunks, leaving an empty store that
                // reads back as a zero-length array.
                int chunks = (data.length + 7864 - 1) / 7864;
                int offset = 0;
                for (int chunk = 1; chunk <= chunks; chunk++) {
                    int length = data.length - offset;
                    if (length > 7864) {
                        length = 7864;
                    }
                    recordStore.addRecord(data, offset, length);
                    offset += length;
                }
            }
        } catch (Throwable t) {
            success = false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable t2) {
            }
        }
        return success;
    }

    /**
     * Only the first call does anything: it sets pendingDirty, turns vibration on and sets
     * resetFlag. Every later call returns without changes.
     */
    synchronized void markDirty( final boolean defaultVibrationState) {
        if (!dirtyInit) {
            dirtyInit = true;
            pendingDirty = true;
            vibrationOn = true;
            resetFlag = true;
        }
    }

    /**
     * Calls markDirty first, so vibration reads as on until something switches it off.
     */
    public final boolean isVibrationOn() {
        markDirty(false);
        return vibrationOn;
    }

    public final void setVibrationOn(boolean isVibrationOn) {
        // The comparison itself goes through isVibrationOn, so the default is in place before the
        // new value is compared and stored.
        if (isVibrationOn() != isVibrationOn) {
            vibrationOn = isVibrationOn;
            markDirty(true);
        }
    }

    /**
     * Does nothing while vibration is off. Any error from the display vibrate call is swallowed.
     */
    public final void vibrate(int duration) {
        if (isVibrationOn()) {
            try {
                Display.getDisplay(midlet).vibrate(duration);
            } catch (Throwable ignored) {
            }
        }
    }

    private void onStartup() {

    }

    private void onFrameStart() {

    }

    public static void drawRenderedRect(Graphics graphics, int x, int y, int width, int height, int colorStart,
                                        int colorEnd) {
        // Every call goes through the one shared painter, with false as the final argument.
        getRenderer().drawDitheredGradient(graphics, x, y, width, height, colorStart, colorEnd, false);
    }

    public static void drawRgbArray(Graphics graphics, int[] rgbData, int offset, int scanlength, int x, int y, int width,
                                    int height, boolean processAlpha) {
        graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Draws the imageWidth by imageHeight region that starts at (imageX, imageY) in the image at
     * (canvasX, canvasY) on the canvas. With imageX 16 and canvasX 100, the whole image is drawn
     * at x 84, so image column 16 falls at canvas column 100. The clip hides everything else.
     */
    public static void drawImageClipped(Image image, int imageX, int imageY, int imageWidth, int imageHeight,
                                        Graphics graphics, int canvasX, int canvasY) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // clipRect intersects with the current clip, so the region never draws outside the
        // caller's clip; the saved clip is restored afterwards.
        graphics.clipRect(canvasX, canvasY, imageWidth, imageHeight);
        graphics.drawImage(image, canvasX - imageX, canvasY - imageY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void renderRect(Graphics graphics, int x, int y, int width, int height, int colorStart, int colorEnd) {
        drawRenderedRect(graphics, x, y, width, height, colorStart, colorEnd);
    }

    public Image createImage(int width, int height, boolean withAlpha, int color) {
        if (!withAlpha) {
            // -16777216 is 0xFF000000, so an image without alpha is filled fully opaque.
            color |= -16777216;
        }
        return DirectUtils.createImage(width, height, color);
    }

    /**
     * Reads the pixels into buffer, then sets to 0, which is fully transparent, every pixel whose
     * red, green and blue bytes each have their top four bits set. Alpha is not tested. 0xFFF8F0F5
     * is cleared and 0xFFE0F0F0 is kept. The x and y parameters are reused as loop counters once
     * getRGB has read them.
     */
    public static void clearMaskedPixels(Image image, int[] buffer, int offset, int scanlength, int x, int y,
                                         int width, int height) {
        image.getRGB(buffer, offset, scanlength, x, y, width, height);

        for (y = 0; y < height; ++y) {
            for (x = 0; x < width; ++x) {
                if ((buffer[offset + x] & 0xf0f0f0) == 0xf0f0f0) {
                    buffer[offset + x] = 0;
                }
            }
            // Moves to the next row of the buffer, which may be wider than width.
            offset += scanlength;
        }
    }

    /**
     * Searches the sorted range [0, high] for the key; returns its index or the insertion point.
     */
    static int binarySearch(final int[] array, int high, final int key) {
        // high is an inclusive index, and + binds tighter than >>, so mid is (low + high) / 2. For
        // {2, 5, 9}, high 2 and key 6: mid 1 gives low 2, mid 2 gives high 1, and the result is 2.
        // With duplicate keys, any matching index may be returned.
        int low = 0;
        while (low <= high) {
            final int mid = low + high >> 1;
            final int value = array[mid];
            if (value < key) {
                low = mid + 1;
                continue;
            }
            if (value <= key) {
                return mid;
            }
            high = mid - 1;
        }
        return high + 1;
    }

    public final void loadLevel(int levelId) {
        // Resets the bit reader so that decoding starts at a byte boundary.
        dataStream = ResourceManager.getStream(levelId);
        currentByte = 0;
        bitsLeft = 0;
        // The top bit of the first byte, moved into the sign position, says whether 6 padding bits
        // follow each section.
        final boolean hasPadding = readBits(8) << 24 < 0;
        // Each of the three sections (header, tileset plus map, object groups) is present only
        // when its 1-bit flag is set, and they always appear in that order.
        if (readFlag()) {
            onHeader(readBits(10));
            if (hasPadding) {
                skipPadding();
            }
        }

        if (readFlag()) {
            final int segmentType = readBits(8);
            final int columns = readBits(12);
            final int imageId = readSignedBits(17);
            final int width = readBits(10);
            final int height = readBits(10);
            int layer = -1;
            if (readFlag()) {
                layer = readBits(10);
            }
            final int count = readBits(12);
            onTileset(segmentType, columns, imageId, width, height, layer, count);
            // Slot 0 stays 0, so a map cell index of 0 gives an empty block. Slots 1 to count hold
            // (row << 12) | (column + 1) within the tileset. With columns 8, a stored value of 11
            // gives tile index 10, row 1, column 2, packed as 0x1003.
            final char[] blocks = new char[count + 1];
            final int indexBits = readBits(4);
            for (int i = 0; i < count; ++i) {
                final int index = readBits(indexBits) - 1;
                blocks[i + 1] = (char) (index / columns << 12 | index % columns + 1);
            }
            int blockIndex = 0;
            while (blockIndex < count) {
                blockIndex++;
                onBlock(layer, blocks[blockIndex]);
            }
            if (hasPadding) {
                skipPadding();
            }
            final int mapWidth = readBits(12);
            final int mapHeight = readBits(12);
            onMapSize(mapWidth, mapHeight);
            int cellBits = 0;
            // cellBits is the number of bits needed to write count: 5 needs 3 bits and 8 needs 4.
            // That is enough to index every slot from 0 to count.
            for (int k = count; k > 0; k >>= 1) {
                ++cellBits;
            }
            for (int row = 0; row < mapHeight; ++row) {
                for (int column = 0; column < mapWidth; ++column) {
                    // Cells are read row by row, left to right, so the stream order must match
                    // this loop.
                    setBlock(column, row, blocks[readBits(cellBits)]);
                }
            }
        }
        if (readFlag()) {
            final int stride = readBits(16);
            final int chunkOffsetX = readBits(10);
            final int chunkOffsetY = readBits(10);
            final int chunkCount = readBits(10);
            final int bitPrecision = readBits(5);
            for (int chunk = 0; chunk < chunkCount; ++chunk) {
                final int objectType = readBits(10);
                final int objectCount = readBits(12);
                onObjectGroup(objectType, objectCount);
                final int[] positions = new int[objectCount];
                int position = 0;
                // Positions are stored as deltas from the previous object, so the running sum
                // gives absolute cell offsets.
                for (int i = 0; i < objectCount; ++i) {
                    position += readBits(bitPrecision);
                    positions[i] = position;
                }
                for (int i = 0; i < objectCount; ++i) {
                    // Each offset is split into x = position % stride and y = position / stride,
                    // then shifted by the chunk offsets. With stride 100 and deltas 5 and 203, the
                    // objects land at (5, 0) and (8, 2) before the offsets are added.
                    onObject(objectType, chunkOffsetX + positions[i] % stride,
                            chunkOffsetY + positions[i] / stride);
                }
                if (hasPadding) {
                    skipPadding();
                }
            }
        }
        // Releases the stream; the bit reader must not be used again until the next loadLevel.
        dataStream = null;
    }

    private void skipPadding() {
        readBits(6);
    }

    /**
     * Reads most significant bit first, taking bits from the top of currentByte. If currentByte is
     * 0xB4 (10110100), readBits(3) returns 5 and leaves 5 bits. A following readBits(7) takes
     * those 5 bits (10100) and then the top 2 bits of the next byte.
     */
    public final int readBits(int bitCount) {
        int result = 0;
        int remaining = bitCount;
        while (remaining > 0) {
            if (bitsLeft == 0) {
                try {
                    currentByte = dataStream.read();
                } catch (Exception ignored) {
                }

                bitsLeft = 8;
            }
            final int take = Math.min(remaining, bitsLeft);
            // bitsLeft is lowered before the shift, so the take bits just below it are extracted,
            // masked, and placed above the bits still to be read.
            result |= (currentByte >> (bitsLeft -= take) & ~(-1 << take)) << (remaining -= take);
        }
        return result;
    }

    public final int readSignedBits(int bitCount) {
        // Sign-extends: shifting the field to the top and back copies its highest bit down. For 17
        // bits, 0x1FFFF gives -1.
        return readBits(bitCount) << 32 - bitCount >> 32 - bitCount;
    }

    public final boolean readFlag() {
        return readBits(1) == 1;
    }

    /**
     * Hook for the 10-bit header value; does nothing unless a subclass overrides it.
     */
    public void onHeader(int value) {

    }

    /**
     * Hook called once per tileset section, before its blocks and map are read.
     */
    public void onTileset(int type, int columns, int imageId, int width, int height, int layer, int count) {

    }

    public void onBlock(int layer, int block) {

    }

    public void onMapSize(int width, int height) {

    }

    /**
     * Hook called for every map cell with its packed block value, or 0 for an empty cell.
     */
    public void setBlock(int x, int y, int block) {

    }

    public void onObjectGroup(int type, int count) {

    }

    /**
     * Hook called with each object's absolute cell position, after its onObjectGroup call.
     */
    public void onObject(int type, int x, int y) {

    }

    /**
     * Codes registered by addExtraKey. Pressing one of them does not by itself set keysChanged.
     */
    private static int[] extraKeys;

    /**
     * Called by the game once per frame. Under inputLock, the buffers are swapped so that keyState
     * holds the events gathered since the last call. The new pending buffer keeps only each key's
     * held bit, which clears press counts and release marks. A key pressed and released within one
     * frame reads 0xC1 here: just pressed, held and just released all at once.
     */
    public void advanceKeyState() {
        synchronized (inputLock) {
            beforeKeyAdvance();
            byte[] swap = keyState;
            keyState = pendingKeyState;
            pendingKeyState = swap;
            for (int i = 0; i < 64; ++i) {
                pendingKeyState[i] = (byte) (keyState[i] & KEY_DOWN);
                // A nonzero press count marks the key as held for this frame even if it has
                // already been released.
                if ((keyState[i] & KEY_STATE_MASK) != 0) {
                    keyState[i] |= KEY_DOWN;
                }
            }
            prevKeysChanged = keysChanged;
            keysChanged = false;
            tickA = 1;
            tickB = 1;
            tickC = 1;
            afterKeyAdvance();
        }
    }

    /**
     * Clears the snapshot for slots 1 to 63 and gives any key that was held a release mark in the
     * pending buffer, so the next advance reports it as just released. Lifecycle events call it so
     * that keys do not stay down across a pause.
     */
    public void resetKeyState() {
        synchronized (inputLock) {
            for (int i = 1; i < 64; ++i) {
                if ((keyState[i] & KEY_DOWN) != 0) {
                    pendingKeyState[i] = KEY_JUST_RELEASE;
                } else {
                    pendingKeyState[i] = 0;
                }
                keyState[i] = 0;
            }
            keysChanged = false;
            prevKeysChanged = false;
            tickA = 1;
            tickB = 1;
            tickC = 1;
        }
    }

    public boolean isJustPressed(byte key) {
        return testKeyBits(key, KEY_STATE_MASK);
    }

    public boolean isHeld(byte key) {
        return testKeyBits(key, KEY_DOWN);
    }

    public boolean isJustReleased(byte key) {
        return testKeyBits(key, KEY_JUST_RELEASE);
    }

    private int checkKeyIndex(int index) {
        // Only slots 1 to 63 are valid; anything else gives -1, and getKeyState then reports 0.
        if (index == 0 || index >= 64 || index < 0) {
            index = -1;
        } else if (index < 0) {
            index = 63 - index;
        }
        return index;
    }

    private boolean testKeyBits(byte key, byte mask) {
        return (getKeyState(key) & mask) != 0;
    }

    private byte getKeyState(final byte key) {
        final int keyCheck = checkKeyIndex(key);
        byte stateKey = 0;
        if (keyCheck >= 0) {
            stateKey = keyState[keyCheck];
        }
        return stateKey;
    }

    /**
     * The first key press after a resume leaves the paused state, restores the dirty flag saved
     * when the pause began, and asks the loop to send lifecycle event 5.
     */
    protected void keyPressed(final int keyCode) {
        if (pausedFlag && resumedFlag) {
            pausedFlag = false;
            pendingDirty = savedDirty;
            keyAfterResume = true;
        }

        final int convertedKey = mapKeyCode(keyCode);
        setKeyState(convertedKey, true);

        super.keyPressed(convertedKey);
    }

    protected void keyReleased(int keyCode) {
        keyCode = mapKeyCode(keyCode);
        setKeyState(keyCode, false);
        super.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * Code 0 is ignored. Every slot mapped to this code is updated, so one device key can drive
     * several slots.
     */
    private void setKeyState(final int keyCode, final boolean isPressed) {
        if (keyCode != 0) {
            synchronized (inputLock) {
                if (isPressed) {
                    boolean exists = false;
                    if (extraKeys != null) {
                        for (int i = extraKeys.length - 1; i >= 0; --i) {
                            if (keyCode == extraKeys[i]) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (!exists) {
                        keysChanged = true;
                    }
                }

                for (int index = 1; index < 64; ++index) {
                    // A press is applied only while the pending held bit is clear, so repeat
                    // presses of a held key do not raise the count; a release is always passed on.
                    if (keyCodeMap[index] == keyCode && (!isPressed || (pendingKeyState[index] & KEY_DOWN) == 0)) {
                        updateKeyBit(index, isPressed);
                    }
                }
            }
        }
    }

    /**
     * The press count saturates at 63, the width of KEY_STATE_MASK. A release sets the release
     * mark only for a held key, and it drops the held bit by rewriting the byte.
     */
    private void updateKeyBit(int index, boolean isPressed) {
        byte count = (byte) (pendingKeyState[index] & KEY_STATE_MASK);
        if (isPressed) {
            if (count < KEY_STATE_MASK) {
                ++count;
            }
            pendingKeyState[index] = (byte) (count | KEY_DOWN);
            keysChanged = true;
        } else {
            if ((pendingKeyState[index] & KEY_DOWN) != 0) {
                pendingKeyState[index] = (byte) (count | KEY_JUST_RELEASE);
            }
        }
    }

    /**
     * Slot number to device key code. Slot 0 and any slot left unset hold 0, which setKeyState
     * never matches because it ignores code 0.
     */
    private static final int[] keyCodeMap = new int[64];
    static {
        keyCodeMap[1] = -1;
        keyCodeMap[2] = -3;
        keyCodeMap[3] = KEY_POUND;
        keyCodeMap[4] = -8;
        keyCodeMap[5] = -4;
        keyCodeMap[6] = -2;
        keyCodeMap[8] = -5;
        keyCodeMap[9] = -10;
        keyCodeMap[10] = KEY_STAR;
        // Slots 16 to 25 hold the number keys 0 to 9 in order.
        for (int i = 0; i < 10; ++i) {
            keyCodeMap[16 + i] = KEY_NUM0 + i;
        }
        keyCodeMap[27] = -6;
        keyCodeMap[29] = -7;
        for (int i = 1; i < "".length(); i += 2) {
            addExtraKey((("").charAt(i - 1) << 16) + ("").charAt(i));
        }
    }


    private int mapKeyCode(final int keyCode) {
        return keyCode;
    }

    private void beforeKeyAdvance() {

    }

    private void afterKeyAdvance() {

    }

    /**
     * A key byte packs a 6-bit press count, bit 6 for held, and bit 7 for just released; bit 7 is
     * the sign bit of a byte, hence -0x80.
     */
    private static final byte KEY_STATE_MASK = 0x3f;
    private static final byte KEY_DOWN = 0x40;
    private static final byte KEY_JUST_RELEASE = -0x80;

    private static byte maxKeyCount = 63;

    /**
     * Grows the array by one for each new code and ignores codes already present.
     */
    private static void addExtraKey(final int keyCode) {
        if (extraKeys == null) {
            extraKeys = new int[0];
        }
        boolean exists = false;
        for (int i = 0; i < extraKeys.length; ++i) {
            if (extraKeys[i] == keyCode) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            final int[] newArray = new int[extraKeys.length + 1];
            System.arraycopy(extraKeys, 0, newArray, 0, extraKeys.length);
            newArray[extraKeys.length] = keyCode;
            extraKeys = newArray;
        }
    }

    /**
     * Guards both key buffers, which the UI thread and the loop thread share.
     */
    private Object inputLock = new Object();

    protected MIDlet midlet;
    private long startTime;
    private byte[] keyState = new byte[64];
    private byte[] pendingKeyState = new byte[64];
    private int tickA = 1;
    private int tickB = 1;
    private int tickC = 1;
    private boolean keysChanged;
    private boolean prevKeysChanged;
    /**
     * requestedDelay and delayCap are the two limits that updateDelayBounds orders into minDelay
     * and maxDelay.
     */
    private int requestedDelay = 10;
    private int delayCap = 100;
    private int debugStats[];
    boolean savedDirty;
    private Object taskLock;
    private boolean resetFlag;
    private void initCanvas() {

    }

    private void initRuntime() {

    }

    private void onLayoutChanged() {

    }

    private void onPause() {

    }

    /**
     * Recomputes the pacing bounds right away; throttleFrame uses them from the next frame on.
     */
    public void setFrameDelay(int delta) {
        requestedDelay = delta;
        updateDelayBounds();
    }

    public int getCurrentDelay() {
        return currentDelay;
    }

    /**
     * minDelay is the smaller of the request and the cap, at least 0; maxDelay is the larger, at
     * least 1. A request of 10 with cap 100 gives 10 and 100, and a request of 150 gives 100 and
     * 150.
     */
    private void updateDelayBounds() {

        minDelay = Math.min(requestedDelay, delayCap);
        if (minDelay < 0) {
            minDelay = 0;
        }

        maxDelay = Math.max(requestedDelay, delayCap);
        if (maxDelay < 1) {
            maxDelay = 1;
        }
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Frame duration control: sleeps off accumulated slack to keep a steady frame rate.
     */
    private void throttleFrame() {
        long frameStart = now();
        if (resetTiming) {
            resetTiming = false;
            currentDelay = minDelay;
            lagAccumulator = 0;
            if (debugEnabled) {
                statsReady = true;
            }
        } else {
            // Time since the last call, raised to at least minDelay for pacing; a negative clock
            // jump counts as 0 elapsed time.
            final int thisFrameDuration = (int) (frameStart - lastFrameTime);
            int effectiveFrameTimeCurrentDelay = thisFrameDuration;
            if (effectiveFrameTimeCurrentDelay < minDelay) {
                effectiveFrameTimeCurrentDelay = minDelay;
            }
            if (debugEnabled) {
                debugStats[1] = thisFrameDuration;
            }
            int effectiveFrameTime = thisFrameDuration;
            if (effectiveFrameTime < 0) {
                effectiveFrameTime = 0;
            }
            // The difference is positive only when the frame ran shorter than minDelay. It is
            // capped at ±250 per frame, and the running total is capped at ±500.
            int frameTimeDiff = effectiveFrameTimeCurrentDelay - effectiveFrameTime;
            if (frameTimeDiff > 250) {
                frameTimeDiff = 250;
            } else if (frameTimeDiff < -250) {
                frameTimeDiff = -250;
            }
            lagAccumulator += frameTimeDiff;
            if (lagAccumulator > 500) {
                lagAccumulator = 500;
            } else if (lagAccumulator < -500) {
                lagAccumulator = -500;
            }
            // Once more than 40 ms of slack has built up, the frame time is added back, an eighth
            // of the total is slept, and the real elapsed time is taken off. With minDelay 10, a 2
            // ms frame and 36 ms already stored: 44, then 46, a 5 ms sleep, and 39 left after 7 ms
            // elapsed.
            if (lagAccumulator > 40) {
                lagAccumulator -= -effectiveFrameTime;
                sleepMillis(lagAccumulator / 8);
                // frameStart is read again after the sleep, so the next frame measures from the
                // end of it.
                frameStart = now();
                int actualElapsed = Math.max((int) (frameStart - lastFrameTime), 0);
                // The debug slots hold the raw frame time (1), the sleep credited (2), how much
                // sooner the sleep returned than asked (3), how much later (4), and the resulting
                // delay (5).
                if (debugEnabled) {
                    int sleepTime = lagAccumulator / 8;
                    int expectedElapsed = debugStats[1] + sleepTime;
                    if (actualElapsed >= expectedElapsed) {
                        debugStats[4] = actualElapsed - expectedElapsed;
                        debugStats[3] = 0;
                    } else {
                        debugStats[4] = 0;
                        debugStats[3] = expectedElapsed - actualElapsed;
                        sleepTime -= expectedElapsed - actualElapsed;
                    }
                    debugStats[2] = sleepTime;
                }
                lagAccumulator += -actualElapsed;
            } else if (debugEnabled) {
                debugStats[2] = 0;
                debugStats[4] = 0;
                debugStats[3] = 0;
            }
            // currentDelay is the paced frame time kept between minDelay and maxDelay;
            // getCurrentDelay exposes it to the game.
            if (effectiveFrameTimeCurrentDelay > maxDelay) {
                currentDelay = maxDelay;
            } else {
                currentDelay = effectiveFrameTimeCurrentDelay;
            }
            if (debugEnabled) {
                debugStats[5] = currentDelay;
            }
        }
        lastFrameTime = frameStart;
    }

    private final void beforeFrame() {

    }

    private void initTiming() {

    }

    private void prepareFrame() {

    }

    private void initData() {

    }

    private Vector pendingTasks;
    private volatile boolean hasPendingTasks;
    private volatile boolean dataSavePending;
    private volatile int dataSaveKey;
    private volatile byte[] dataSaveBuffer;
    boolean pausedFlag;
    private boolean resumedFlag;
    private volatile boolean keyAfterResume;
    private boolean dirtyInit;
    boolean pendingDirty;
    private boolean vibrationOn;
    private DataInputStream dataStream;
    private int currentByte;
    private int bitsLeft;
    private final Object frameLock = new Object();
    private static int instanceCounter = 1;
    private int currentDelay = 10;
    private int minDelay = 10;
    private int maxDelay = 100;
    private boolean resetTiming;
    private int lagAccumulator;
    private boolean statsReady;
    private boolean debugEnabled;
    private int canvasWidth;
    private int canvasHeight;
    private boolean sizeSet;
    private volatile int pendingState = -1;
    private volatile boolean clearBackground;
    private volatile boolean needsRedraw;
    private volatile boolean painting;
    private volatile long pendingStateTime;
    private int currentState = 2;
    private long lastFrameTime;

    public abstract void drawFrame(Graphics graphics);

    public abstract void updateGame();

    static Thread thread;
    private static volatile boolean shown;

    private void beforeLoop() {
    }

    private boolean hasPendingInit() {
        return false;
    }

    /**
     * Code 3 shuts down and destroys the MIDlet unless shutdown has already happened. Codes 0, 1
     * and 2 (start, hide, show) force a full redraw, restart pacing and release all keys.
     */
    public void onLifecycleEvent(final int eventCode) {
        if (eventCode == 3) {
            if (state == 4) {
                return;
            }
            shutdownGame();
            midlet.notifyDestroyed();
        }

        if (eventCode == 0 || eventCode == 1 || eventCode == 2) {
            needsRedraw = true;
            resetTiming = true;
            resetKeyState();
            onPause();
        }
    }

    /**
     * state 4 ends the loop. Setting thread to null also makes processStateChanges return. The
     * resource cache is cleared and the worker shut down.
     */
    private void shutdownGame() {
        state = 4;
        thread = null;
        ResourceManager.clearCache();

        if (worker != null) {
            worker.shutdown();
        }
    }

    public final void hideNotify() {
        handleStateChange(1);
    }

    /**
     * Setting shown releases the wait at the top of run(); before that it is also what lets the
     * loop start.
     */
    public final void showNotify() {
        handleStateChange(2);
        shown = true;
    }

    /**
     * Nothing happens after shutdown. Hide (1) and show (2) are only recorded for the loop, and
     * only while it is running (state 3); earlier ones are dropped. The time of the request is
     * kept for the show delay. Other codes go straight to onLifecycleEvent.
     */
    public void handleStateChange(final int newState) {
        if (state == 4) {
            return;
        }

        if (newState == 3) {
            onLifecycleEvent(newState);
            return;
        }
        if (newState == 1 || newState == 2) {
            if (state == 3) {
                if (thread == null) {
                    pendingState = newState;
                    pendingStateTime = System.currentTimeMillis();
                } else {
                    // The thread object is the monitor that processStateChanges also locks before
                    // it consumes pendingState.
                    synchronized (thread) {
                        pendingState = newState;
                        pendingStateTime = System.currentTimeMillis();
                    }
                }
            }
            return;
        }
        onLifecycleEvent(newState);
    }

    /**
     * Runs on the loop thread. Any pending request first makes sure the game is paused: the worker
     * is reset, and the dirty flag is saved once and cleared, before event 1 is sent. A pending
     * show then waits until the screen is visible and 750 ms have passed since the request. The
     * loop repeats if another request arrived in the meantime.
     */
    private void processStateChanges() {

        while (pendingState != -1) {
            if (currentState != 1) {
                if (worker != null) {
                    worker.reset(-1);
                }
                resumedFlag = false;
                if (!pausedFlag) {
                    pausedFlag = true;
                    markDirty(false);
                    savedDirty = pendingDirty;
                    pendingDirty = false;
                }
                onLifecycleEvent(1);
                currentState = 1;
            }

            // A local copy is used because shutdown can set the field to null while this method
            // runs.
            final Thread t = thread;
            if (t == null) {
                return;
            }

            synchronized (t) {
                if (pendingState == 1) {
                    pendingState = -1;
                }
            }

            while (pendingState == 2 && !isShown()) {
                sleepMillis(50);
            }

            // resume only after the screen has stayed visible for a while
            while (pendingState == 2 && isShown()) {
                if ((int) (System.currentTimeMillis() - pendingStateTime) < 750) {
                    sleepMillis(250);
                    continue;
                }
                synchronized (t) {
                    // Checked again under the lock because a hide may have replaced the request
                    // during the wait.
                    if (pendingState != 2) {
                        continue;
                    }
                    pendingState = -1;
                }
                if (worker != null) {
                    worker.reset(-1);
                }
                onLifecycleEvent(2);
                currentState = 2;
                // pausedFlag stays set after resuming; the next key press clears it in keyPressed.
                resumedFlag = true;
            }
        }
        if (keyAfterResume) {
            keyAfterResume = false;
            onLifecycleEvent(5);
        }
    }

    private final void afterTiming() {

    }

    public void onSaveRequest(int key, byte[] data) {

    }

    /**
     * Waits for the first showNotify, runs the init hooks, enters state 3 and sends event 0, then
     * loops until shutdown sets state 4.
     */
    public final void run() {
        while (!shown) {
            sleepMillis(50);
        }

        onStartup();
        initRuntime();
        initData();
        initCanvas();
        if (!sizeSet) {
            setCanvasSize(-1, -1);
        }
        sizeChangedFlag = false;

        hasPendingInit();

        state = 3;
        onLifecycleEvent(0);

        while (state != 4) {
            beforeLoop();
            onFrameStart();
            onBeforeFrame();
            processStateChanges();

            if (isShown()) {
                throttleFrame();
                afterTiming();
                prepareFrame();
                runPendingTasks();
                updateGame();

                // updateGame and the worker may shut the game down, so state is checked after each
                // of them.
                if (state == 4) {
                    return;
                }

                if (worker != null && isShown()) {
                    beforeFrame();
                    worker.run();
                }

                if (state == 4) {
                    return;
                }

                if (isShown()) {
                    // Whether this frame paints the letterbox borders is fixed here; any later
                    // redraw request waits for the next frame.
                    clearBackground = needsRedraw;
                    needsRedraw = false;
                    painting = true;
                    long paintStart = System.currentTimeMillis();
                    // paint clears painting once it has drawn. Repaint is retried every 20 ms for
                    // up to 250 ms or until the screen hides, after which the frame is given up
                    // and a full redraw is requested.
                    do {
                        repaint();
                        serviceRepaints();
                        if (!painting) {
                            break;
                        }
                        if (((int) (System.currentTimeMillis() - paintStart) > 250 || !isShown())) {
                            needsRedraw = true;
                            break;
                        }

                        Thread.yield();
                        if (!painting) {
                            break;
                        }
                        sleepMillis(20);
                    } while (painting);
                    painting = false;
                }

            } else {
                sleepMillis(100);
                // Restarts pacing so that the time spent hidden is not counted as frame time.
                resetTiming = true;
            }

            Thread.yield();
        }

        if (state == 4) {
            activeScreen = null;
        }
    }

    private boolean sizeChangedFlag;
    private int offsetX;
    private int offsetY;
    GameTask worker;
    /**
     * Static, so the lifecycle state is shared by every instance.
     */
    private static volatile byte state;
    public static GameScreen activeScreen;
    /**
     * inputBuffer and outputBuffer, with their positions, are the shared cursors for the read* and
     * write* helpers; callers must set them before use.
     */
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public static int inputPos;
    public static int outputPos;

    private final void onBeforeFrame() {

    }

    protected void sizeChanged(int width, int height) {
        requestRedraw();
        sizeChangedFlag = true;
    }

    /**
     * Draws only when the loop has asked for it by setting painting; any other paint call returns
     * without drawing. When not shown, it only requests a redraw.
     */
    public final void paint(final Graphics graphics) {
        if (!isShown() || graphics == null) {
            needsRedraw = true;
            return;
        }

        if (!painting) {
            return;
        }

        final int screenWidth = getScreenWidth();
        final int screenHeight = getScreenHeight();
        boolean sizeDiff = screenWidth != canvasWidth || screenHeight != canvasHeight;

        if (sizeDiff) {
            if (clearBackground) {
                // Bands are filled black where the canvas does not cover the screen, and only on
                // frames that need a full redraw. With screen height 320 and canvas 301, the top
                // band is offsetY = 9 and the bottom band is (19 + 1) / 2 = 10, so the canvas sits
                // between 9 and 310.
                int padBottom = (screenHeight - canvasHeight + 1) >>> 1;
                graphics.setColor(-16777216);

                if (padBottom > 0) {
                    if (offsetY > 0) {
                        graphics.fillRect(0, 0, screenWidth, offsetY);
                    }
                    graphics.fillRect(0, screenHeight - padBottom, screenWidth, padBottom);
                }

                int padRight = (screenWidth - canvasWidth + 1) >>> 1;
                if (padRight > 0) {
                    if (offsetX > 0) {
                        graphics.fillRect(0, offsetY, offsetX, canvasHeight);
                    }
                    graphics.fillRect(screenWidth - padRight, offsetY, padRight, canvasHeight);
                }
            }

            // drawFrame can then draw in canvas coordinates starting at 0, 0.
            graphics.translate(offsetX, offsetY);
        }

        applyClip(graphics);
        drawFrame(graphics);
        // Tells the loop's repaint wait that this frame has been drawn.
        painting = false;
    }

    /**
     * Zero or negative sizes mean the full screen size. The canvas is centred, and offsets are
     * rounded toward zero. A screen 19 px wider than the canvas gives offset 9; a canvas 5 px
     * wider than the screen gives -4 >> 1 = -2, not -3.
     */
    public void setCanvasSize(int width, int height) {
        sizeSet = true;
        needsRedraw = true;

        final int screenWidth = getScreenWidth();
        final int screenHeight = getScreenHeight();

        if (width <= 0) {
            width = screenWidth;
        }
        if (height <= 0) {
            height = screenHeight;
        }

        canvasWidth = width;
        canvasHeight = height;

        offsetX = screenWidth - canvasWidth;
        offsetY = screenHeight - canvasHeight;

        if (offsetX < 0) {
            offsetX++;
        }
        if (offsetY < 0) {
            offsetY++;
        }

        offsetX >>= 1;
        offsetY >>= 1;

        onLayoutChanged();
    }

    public void applyClip(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * The screen size is fixed at 240 by 320, so all layout arithmetic uses these values and not
     * the device size.
     */
    public int getScreenWidth() {
        return 240;
    }

    public int getScreenHeight() {
        return 320;
    }

    /**
     * Replaces the centred offsets set by setCanvasSize until it is called again.
     */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;

        onLayoutChanged();
    }

    public void requestRedraw() {
        needsRedraw = true;
    }
}
