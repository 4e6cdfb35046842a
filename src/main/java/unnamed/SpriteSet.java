/*
 * Holds one sprite resource decoded by load and answers geometry and drawing queries on it. Frames
 * are lists of SheetFrame parts, each placed by a packed 10-bit offset and 2-bit orientation;
 * groups are lists of frames placed the same way, and each frame also carries boxes with size, tag
 * and a shape bit. Extents and bounds are computed once per index and cached as SpriteFrame
 * objects. The static reader and scratch buffer are shared by all instances, so load and the
 * cached getters expect one caller at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SpriteSet {
   int resId;
   SheetFrame[] parts;
   /**
    * groupInfo holds start << 16, a count in the low 10 bits, and a 6-bit value from load in bits
    * 10 to 15.
    */
   int[] groupInfo;
   int[] groupSpan;
   byte[] pieceIds;
   int[] pieceFlags;
   char[] firstPiece;
   /**
    * frameInfo holds first part ref << 16 | box count << 8 | part count.
    */
   int[] frameInfo;
   int[] partRefs;
   /**
    * pieceData holds a signed 11-bit x from bit 21 up, a signed 11-bit y in bits 10 to 20 and
    * width in the low 10 bits; pieceAttrs holds height << 6, a shape bit 5 and a 5-bit tag.
    */
   int[] pieceData;
   char[] pieceAttrs;
   char[] extraData;
   private SpriteFrame[] frameCache;
   private SpriteFrame[] boundsCache;
   private static int[] scratch = new int[4];
   private static DataInputStream reader;

   SpriteSet() {
   }

   /**
    * Filled on demand per group; the SpriteFrame is given the negated index.
    */
   SpriteFrame getBoundsFrame(int index) {
      if(this.boundsCache == null) {
         this.boundsCache = new SpriteFrame[this.getEntryCount()];
      }

      SpriteFrame frame;
      if((frame = this.boundsCache[index]) == null) {
         this.computeBounds(index, 0, scratch);
         frame = new SpriteFrame(this, -index, scratch);
         this.boundsCache[index] = frame;
      }

      return frame;
   }

   public SpriteFrame getFrame(int index) {
      if(this.frameCache == null) {
         this.frameCache = new SpriteFrame[this.getGroupCount()];
      }

      SpriteFrame frame;
      if((frame = this.frameCache[index]) == null) {
         this.computeExtent(index, 0, scratch);
         frame = new SpriteFrame(this, index, scratch);
         this.frameCache[index] = frame;
      }

      return frame;
   }

   /**
    * Unions the rectangles of a group's frames, each shifted by its packed offset. Results go to
    * out only after the loop because getBoundsFrame passes the static scratch, which getFrame
    * reuses. An empty group yields Integer.MAX_VALUE for x and y and 0 for width and height.
    */
   public void computeBounds(int group, int transform, int[] out) {
      int count = this.getKeyCount(group);
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      int groupStart = this.groupInfo[group] >>> 16;

      for (int j = 0; j < count; ++j) {
         int packed = this.pieceFlags[groupStart + j];
         // Top 10 bits give the frame index; the two shift pairs sign-extend bits 12 to 21 (x) and
         // 2 to 11 (y) to -512..511.
         int frameIndex = packed >>> 22;
         int offX = packed << 10 >> 22;
         int offY = packed << 20 >> 22;
         SpriteFrame piece = this.getFrame(frameIndex);
         int baseX = piece.getDrawX(transform);
         int baseY = piece.getDrawY(transform);
         int x;
         int y;

         if (transform != 0) {
            x = baseX + transformX(offX, offY, 0, 0, transform);
            y = baseY + transformY(offX, offY, 0, 0, transform);
         } else {
            x = baseX + offX;
            y = baseY + offY;
         }

         minX = Math.min(minX, x);
         minY = Math.min(minY, y);
         maxX = Math.max(maxX, x + piece.getDrawWidth(transform));
         maxY = Math.max(maxY, y + piece.getDrawHeight(transform));
      }

      out[0] = minX;
      out[1] = minY;
      out[2] = minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE ? 0 : maxX - minX;
      out[3] = minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE ? 0 : maxY - minY;
   }

   public void computeExtent(int group, int transform, int[] out) {
      int info = this.frameInfo[group];
      int idx = info >>> 16;
      int end = idx + (info & 255);
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;

      while (idx < end) {
         int ref = this.partRefs[idx++];
         // & binds tighter than ^, so the part's own orientation is XORed with the requested
         // transform.
         int ori = ref & 3 ^ transform;
         SheetFrame part = this.parts[ref >>> 22];
         int sx = part.baseX + (ref << 10 >> 22);
         int sy = part.baseY + (ref << 20 >> 22);
         int x = transformX(sx, sy, part.frameWidth, part.frameHeight, ori);
         int y = transformY(sx, sy, part.frameWidth, part.frameHeight, ori);
         // When bit 4 swaps axes, width and height swap too.
         int right = x + ((ori & 4) == 0 ? part.frameWidth : part.frameHeight);
         int bottom = y + ((ori & 4) == 0 ? part.frameHeight : part.frameWidth);
         minX = Math.min(minX, x);
         minY = Math.min(minY, y);
         maxX = Math.max(maxX, right);
         maxY = Math.max(maxY, bottom);
      }

      out[0] = minX;
      out[1] = minY;
      out[2] = minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE ? 0 : maxX - minX;
      out[3] = minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE ? 0 : maxY - minY;
   }

   public int fillVertices(int group, int transform, int[] out) {
      return this.fillVertexData(group, transform, out, -1);
   }

   /**
    * Writes five values per matching box (x, y, width, height, tag), narrowed to short; filter -1
    * keeps all. Five free slots are needed, so a 12-slot array takes two boxes. Returns boxes
    * written.
    */
   public int fillVertexData(int group, int transform, int[] out, int filter) {
      int idx = this.firstPiece[group];
      int end = idx + (this.frameInfo[group] >> 8 & 255);
      int count = 0;
      int outPos = 0;

      while (idx < end && outPos + 4 < out.length) {
         int packed = this.pieceData[idx];
         int px = packed >> 21;
         int py = packed << 11 >> 21;
         int pw = packed & 1023;
         char attr = this.pieceAttrs[idx++];
         int h = attr >> 6;
         int tag = attr & 31;

         if (filter >= 0 && tag != filter) {
            continue;
         }

         ++count;
         if ((transform & 4) != 0) {
            out[outPos++] = (short) transformX(px, py, pw, h, transform);
            out[outPos++] = (short) transformY(px, py, pw, h, transform);
            int tmp = pw;
            pw = h;
            h = tmp;
         } else {
            // Same result as transformX and transformY: bit 2 mirrors x, so px 3 with width 4
            // becomes -7.
            if ((transform & 2) != 0) {
               px = -(px + pw);
            }
            if ((transform & 1) != 0) {
               py = -(py + h);
            }
            out[outPos++] = (short) px;
            out[outPos++] = (short) py;
         }

         out[outPos++] = (short) pw;
         out[outPos++] = (short) h;
         out[outPos++] = (short) tag;
      }

      return count;
   }

   /**
    * Fills Region objects already in out and stops when out is full; shape is 4 when attribute bit
    * 5 is set, else 3.
    */
   public int fillRects(int group, int transform, Region[] out, int filter) {
      int idx = this.firstPiece[group];
      int end = idx + (this.frameInfo[group] >> 8 & 255);
      int count = 0;

      while (idx < end && count < out.length) {
         int packed = this.pieceData[idx];
         int px = packed >> 21;
         int py = packed << 11 >> 21;
         int pw = packed & 1023;
         char attr = this.pieceAttrs[idx++];
         int h = attr >> 6;
         int tag = attr & 31;
         int circle = (attr & 32) != 0 ? 1 : 0;

         if (filter >= 0 && tag != filter) {
            continue;
         }

         Region region = out[count];
         if (transform != 0) {
            if ((transform & 4) != 0) {
               region.x = transformX(px, py, pw, h, transform);
               region.y = transformY(px, py, pw, h, transform);
               int tmp = pw;
               pw = h;
               h = tmp;
            } else {
               region.x = (transform & 2) == 0 ? px : -(px + pw);
               region.y = (transform & 1) == 0 ? py : -(py + h);
            }
         } else {
            region.x = px;
            region.y = py;
         }

         region.width = pw;
         region.height = h;
         region.tag = tag;
         region.shape = circle != 0 ? 4 : 3;
         ++count;
      }

      return count;
   }

   public int getBoxCount(int group) {
      return this.frameInfo[group] >> 8 & 255;
   }

   public int getEntryCount() {
      return this.groupInfo.length;
   }

   public int getGroupCount() {
      return this.frameInfo.length;
   }

   public int getKeyCount(int group) {
      return this.groupInfo[group] & 1023;
   }

   public void paint(Graphics graphics, int group, int x, int y, int transform) {
      int info = this.frameInfo[group];
      int idx = info >>> 16;
      int end = idx + (info & 255);

      while (idx < end) {
         int ref = this.partRefs[idx++];
         int dx = ref << 10 >> 22;
         int dy = ref << 20 >> 22;
         SheetFrame part = this.parts[ref >>> 22];
         // The part's base is shifted by this ref's offset only for the draw and then shifted
         // back, so the shared SheetFrame keeps its own base for other refs.
         part.baseX += dx;
         part.baseY += dy;
         part.drawAt(graphics, x, y, ref & 3 ^ transform);
         part.baseX -= dx;
         part.baseY -= dy;
      }
   }

   public void setParts(SheetFrame[] parts) {
      this.parts = parts;
   }

   static SpriteSet load(int id) {
      SpriteSet set = new SpriteSet();

      try {
         reader = ResourceManager.getStream(id);
         set.resId = id;
         // One leading byte is read and discarded; each section then starts with a 16-bit count
         // followed by column-wise arrays.
         reader.read();
         int count = reader.readChar();
         set.groupInfo = new int[count];
         set.groupSpan = new int[count];
         int pieceCount = readOffsets(set.groupInfo);
         int value;
         int i;
         for(i = 0; i < count; ++i) {
            set.groupInfo[i] |= (63 & readSigned()) << 10;
         }

         set.pieceIds = new byte[pieceCount];
         set.pieceFlags = new int[pieceCount];

         for(i = 0; i < pieceCount; ++i) {
            value = readUnsigned();
            set.pieceIds[i] = (byte)value;
            // The low byte goes to pieceIds; readPacked then adds index and offsets to pieceFlags.
            set.pieceFlags[i] = value >> 8;
         }

         readPacked(set.pieceFlags);
         count = reader.readChar();
         set.firstPiece = new char[count];
         set.frameInfo = new int[count];
         value = 0;
         int refCount = readOffsets(set.frameInfo);
         set.partRefs = new int[refCount];
         int shift = 0;

         // each byte holds four 2-bit orientations
         for(i = 0; i < refCount; ++i) {
            // Pairs are taken most significant first: byte 0b11010010 gives 3, 1, 0, 2.
            if(shift == 0) {
               shift = 8;
               value = readUnsigned();
            }

            shift -= 2;
            set.partRefs[i] = 3 & value >> shift;
         }

         readPacked(set.partRefs);

         int total;
         // firstPiece is the running sum of box counts: counts 2, 0, 3 give starts 0, 2, 2 and
         // total 5.
         for(i = total = 0; i < count; ++i) {
            value = readUnsigned();
            set.frameInfo[i] |= value << 8;
            set.firstPiece[i] = (char)total;
            total += value;
         }

         set.pieceData = new int[total];
         set.pieceAttrs = new char[total];

         for(i = 0; i < total; ++i) {
            set.pieceData[i] = readSigned() << 21;
         }

         for(i = 0; i < total; ++i) {
            // << 21 >>> 11 places an 11-bit signed y in bits 10 to 20 without touching x.
            set.pieceData[i] |= readSigned() << 21 >>> 11;
         }

         for(i = 0; i < total; ++i) {
            set.pieceData[i] |= readUnsigned();
         }

         for(i = 0; i < total; ++i) {
            set.pieceAttrs[i] = (char)(readUnsigned() << 6);
         }

         for(i = 0; i < total; ++i) {
            set.pieceAttrs[i] |= (char)readUnsigned();
         }

         count = reader.readChar();
         set.extraData = new char[count];

         for(i = 0; i < count; ++i) {
            set.extraData[i] = (char)readUnsigned();
         }
      } catch (Exception ignored) {
      }

      reader = null;
      return set;
   }

   /**
    * A byte of 255 escapes to a following 16-bit unsigned value, so bytes 255, 1, 44 read as 300.
    */
   private static int readUnsigned() throws IOException {
      int value = reader.read();
      return value == 255?reader.readChar():value;
   }

   /**
    * A byte of -128 escapes to a following signed 16-bit value.
    */
   private static int readSigned() throws IOException {
      byte value = reader.readByte();
      return value == -128?reader.readShort():value;
   }

   /**
    * Stores each entry as running start << 16 | count and returns the total: counts 3, 2 give 3
    * and 3 << 16 | 2, total 5.
    */
   private static int readOffsets(int[] offsets) throws IOException {
      int total = 0;
      int i = 0;

      while(i < offsets.length) {
         int value = readUnsigned();
         offsets[i++] = total << 16 | value;
         total += value;
      }

      return total;
   }

   /**
    * Adds three columns: unsigned index in bits 22 to 31, then 10-bit signed x in bits 12 to 21
    * and y in bits 2 to 11; bits 0 and 1 keep what was stored before.
    */
   private static void readPacked(int[] values) throws IOException {
      int length = values.length;

      int i;
      for(i = 0; i < length; ++i) {
         values[i] |= readUnsigned() << 22;
      }

      for(i = 0; i < length; ++i) {
         values[i] |= readSigned() << 22 >>> 10;
      }

      for(i = 0; i < length; ++i) {
         values[i] |= readSigned() << 22 >>> 20;
      }

   }

   /**
    * Bit 4 swaps axes, bit 2 mirrors the source x and bit 1 the source y; a mirrored coordinate
    * becomes -(c + size), flipping the rectangle about 0: x 2, width 5 with transform 2 gives -7.
    */
   public static int transformX(int x, int y, int w, int h, int transform) {
      int result;
      if ((transform & 4) != 0) {
         result = (transform & 1) == 0 ? y : -(y + h);
      } else {
         result = (transform & 2) == 0 ? x : -(x + w);
      }
      return result;
   }

   public static int transformY(int x, int y, int w, int h, int transform) {
      int result;
      if ((transform & 4) != 0) {
         result = (transform & 2) == 0 ? x : -(x + w);
      } else {
         result = (transform & 1) == 0 ? y : -(y + h);
      }
      return result;
   }
}
