import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.function.ToIntFunction;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resource packs /RP<bank>.rp that the game reads, into the directory args[0].
 * Run by the build (exec-maven-plugin, phase generate-resources): java src/build/MakePacks.java target/classes
 * A resource id is bank << 10 | index. The layouts are those the loaders read: ResourceArchive (pack),
 * ResourceManager.decodeSprites (sheet), SpriteSet.load (sprite set), LevelInfo (texts), GameScreen.loadLevel and
 * SpriteData.readRecord (level). Art is a placeholder: plain rectangles, one colour per kind of object (sprite-set
 * parts that show sheet frames cut out of one PNG of colour stripes per bank), the screens' backgrounds light, the
 * levels' floor plain grey with darker floors; fonts are empty (the system font is used), music is a few MIDI notes.
 */
public class MakePacks {

    /** Banks of sprite sets and sheets: bank, one letter per set (its profile), sheet count. In a bank the sets come
     *  first, then the sheets (64 frames each), then the PNG all sheets of the bank show. Profiles:
     *  U menu/HUD (big text boxes), C menu item cursor (a U that never ends an animation), H hero, N guard or other
     *  person, G objective, M objective marker, B hero's bubble, K keycard, L laser, Q a guard's "?/!" sign,
     *  S stairs, E lift, D paired door, W door that a keycard opens, P anything else (one small box). */
    static final Object[][] SPRITE_BANKS = {
        {1, "U", 2}, {2, "U", 1}, {3, "UUUUUCU", 7},                       // intro, menus
        {4, "SDEEWW" + "P".repeat(6), 12}, {5, "SDEEWW" + "P".repeat(7), 13}, {7, "SDEEWW" + "P".repeat(11), 17},
        {8, "SDEEWW" + "P".repeat(4), 10}, {9, "SDEEWWWW" + "P".repeat(9), 17}, // stairs, doors, lifts, gates, decor
        {6, "G".repeat(11), 11},                                           // objectives (MoveScreen)
        {10, "LLLLL", 5},                                                  // lasers (ActionSprite)
        {11, "P".repeat(8), 8},                                            // props (BattleScreen)
        {12, "NNNQNNNN", 8},                                               // guards and people (GameScene), 12291 = "?/!" sign
        {13, "BKHM", 4},                                                   // hero bubble, keycard, hero, objective marker
        {14, "UU", 3}, {15, "", 20}, {17, "", 3}, {18, "UUUU", 4},        // HUD and pause menu, level map, banners
    };

    /** Plain colours (RGB) of the placeholder art. */
    static final int LIGHT = 0xF0F0F0, HERO = 0x2050D0, PERSON = 0xC02020, GOAL = 0xF09000, CARD = 0x20A040,
        LASER = 0xFF2020, DOOR = 0x805030, TRANSIT = 0x208080, PROP = 0x9060C0, BAR = 0x3080F0, WON = 0x40B040,
        FAILED = 0xB02020, CURSOR = 0xB0D0F0, WHITE = 0xFFFFFF,
        BACKDROP = 0xD0D0D0, FLOOR_COLOUR = 0x707070, CHECKPOINT_COLOUR = 0x60A0E0;  // the levels' tiles

    /** A plain rectangle, relative to where the code puts the sprite (for people and objects: their feet). */
    record Rect(int x, int y, int w, int h, int rgb) {}

    /** The pause menu's cursor is animation 4 of set 14337 (CursorListScreen); its frame group 4 is also a yes/no
     *  button of the menu (blank), so the cursor's key shows this frame group instead. */
    static final int PAUSE_CURSOR = 40;

    /** Menu and HUD art: set, frame group, rectangle. All other menu frame groups draw nothing. */
    static final Object[][] UI_ART = {
        {3074, 0, new Rect(-120, -160, 240, 320, LIGHT)},  // background of the menus and the level map (at 120,160)
        {3077, 1, new Rect(0, 0, 120, 30, CURSOR)},        // behind the chosen menu item (at the item's corner)
        {14336, 3, new Rect(4, 4, 64, 8, BAR)},            // HUD: disguise time bar (clipped to the time left)
        {14337, PAUSE_CURSOR, new Rect(0, 0, 160, 30, CURSOR)}, // behind the chosen pause menu item (at its corner)
        {18432, 0, new Rect(-100, -30, 200, 60, WON)},     // banners: level complete,
        {18432, 1, new Rect(-100, -30, 200, 60, FAILED)}, {18432, 2, new Rect(-100, -30, 200, 60, FAILED)}, // caught
    };

    /** Sheets drawn on their own (placeStatic), with their frames; the other ones of their banks show the bank's art.
     *  1026 is drawn last at (120,0) on the main menu and the intro: the area between the top and the bottom bar. */
    static final Map<Integer, Rect[]> STATIC_SHEETS = Map.of(1026, new Rect[] {new Rect(-120, 38, 240, 232, WHITE)},
        14338, new Rect[0]); // HUD: disguise icon

    /** Animations of the hero and the people that run once and then go on to the next one; all others loop.
     *  The code waits for 4->5, 6->7, 8->9, 11->12, 17->18, 21->22, 26->27 (GameWorld, ResultStage) and 23->24 (GameScene). */
    static final int[] ACTOR_ONCE = {4, 6, 8, 10, 11, 13, 15, 17, 20, 21, 23, 24, 26};

    /** Where the menus put their texts: set, frame group, box tag, x, y, w, h relative to where the code puts the sprite.
     *  Every other box of a menu set is {-100, -60, 200, 120}. */
    static final int[][] UI_BOXES = {
        {2048, 1, 3, -120, 0, 240, 36}, {2048, 1, 4, -120, 36, 240, 2},     // intro, main menu: top bar (at 120,0)
        {2048, 2, 5, -120, -50, 240, 50}, {2048, 2, 6, -120, -52, 240, 2},  // bottom bar = main menu list (at 120,320)
        {3072, 0, 1, -110, -112, 220, 214},                                   // About text (at 120,160)
        {3073, 0, 1, -60, -40, 120, 30}, {3073, 0, 2, -60, 10, 120, 30},     // sound: items Off, On
        {3073, 1, 0, 0, 0, 120, 30}, {3073, 2, 0, 0, 0, 120, 30},             //   text of an item, from its corner
        {3074, 0, 0, -100, 8, 200, 30}, {3074, 0, 1, -100, 38, 200, 2},      // menu title bar (moved up 160, made 240 wide)
        {3075, 12, 0, -100, -130, 200, 30},                                   // level map: area name
        {3076, 0, 1, -60, -100, 120, 30}, {3076, 0, 2, -60, -60, 120, 30}, {3076, 0, 3, -60, -20, 120, 30},
        {3076, 0, 4, -60, 20, 120, 30}, {3076, 0, 5, -60, 60, 120, 30},      // language: five items
        {3076, 1, 0, 0, 0, 120, 30}, {3076, 2, 0, 0, 0, 120, 30}, {3076, 3, 0, 0, 0, 120, 30},
        {3076, 4, 0, 0, 0, 120, 30}, {3076, 5, 0, 0, 0, 120, 30},
        {14336, 3, 0, 4, 4, 64, 8},                                           // HUD: disguise time bar
        {14336, 8, 1, -110, 196, 220, 116},                                   // level dialogs (moved up 160)
        {14337, 0, 5, 0, 0, 160, 30}, {14337, 0, 0, 10, 0, 140, 30},         // list item: size, text inset
        {14337, 1, 1, -120, -220, 240, 120},                                  // pause menu list (at 120,320)
        {14337, 1, 2, -120, -210, 240, 30}, {14337, 1, 3, -120, -170, 240, 30}, // pause: chosen action, "Are you sure?"
    };

    /** Levels, one per id 22528.. (the tutorial first); an indented line goes on the line before. The map is
     *  COLUMNS x ROWS tiles of 16 px; floor f (counted from the bottom) has its feet at y = FLOOR - 64 f (GameEntity:
     *  4 tiles a floor). Floor 0 runs from wall to wall; floor1 = its stretches from-to (walls 2 tiles wide at both
     *  ends). A place is x or x/floor. hero = start (facing right); laser (always on); check = checkpoint strip (64 px
     *  wide from x); card = keycard of access level 1; lock = door that opens with FIRE from access level 1 on;
     *  guard = one standing and facing right; prop = the prop level 10's ending pans to; stairs = foot-top (one
     *  floor up, 64 px to the right); lift = x (floor 0)-top floor; doors = the two doors of a pair; goals =
     *  objectives kind@place in the order of the step texts (kind 1 touch, 2 touch after all others, 3-9/11 FIRE,
     *  0 FIRE after a kind 1, 10 FIRE after a kind 9). */
    static final String LEVELS = """
        tutorial hero=64 goals=1@160,3@496,3@928/1,2@1216 floor1=256-448,640-1088
                 stairs=224-288/1 card=384/1 lock=416 check=544 lift=672-1 guard=832/1 doors=1024/1-1152 laser=1040
        0        hero=200 laser=80 check=250 card=340 lock=380 goals=1@420,3@540
        1        hero=200 laser=80 check=250 card=340 goals=1@420,3@530,4@640,2@750
        2        hero=200 laser=80 check=250 card=340 goals=1@420,5@530,2@640
        3        hero=200 laser=80 check=250 card=340 goals=3@420
        4        hero=200 laser=80 check=250 card=340 goals=1@420,0@530
        5        hero=200 laser=80 check=250 card=340 goals=9@420,10@530
        6        hero=200 laser=80 check=250 card=340 goals=6@420
        7        hero=200 laser=80 check=250 card=340 goals=1@420,7@530
        8        hero=200 laser=80 check=250 card=340 goals=1@420,3@530,8@640,11@750,2@860
        9        hero=200 laser=80 check=250 card=340 goals=3@420
        10       hero=200 laser=80 check=250 card=340 goals=3@540 prop=700
        """;
    static final int FLOOR = 304, COLUMNS = 80, ROWS = 20, TILE = 16, STOREY = 4 * TILE, STRIDE = 2048;

    /** The text table 20480: id, text ("|" = line break). Ids not listed are empty. */
    static final String TEXTS = """
        0 Menu
        1 Language
        2 English
        3 German
        4 French
        5 Spanish
        6 Italian
        7 Are you sure?
        9 Continue
        10 On
        11 Off
        12 Sound
        13 About
        15 Exit
        16 Quit
        17 Play
        18 Options
        20 Sam
        21 Version\s
        23 Tutorial
        25 Loading...
        26 Restart
        27 A stealth game for mobile phones.||Game design: Jalvito|Programming: Jalvito|Graphics: Jalvito|Music: Jalvito||Thanks to everyone who tested the game.||All rights reserved.||Thank you for playing!
        32 Harbour
        33 Warehouse
        34 Office Block
        35 Laboratory
        36 Bank
        37 Embassy
        38 Sam, a gang hides stolen goods in this warehouse. Get in, find proof and get out unseen.
        39 Walk to the loading bay on the right. On the way, walk over the keycard: it opens the locked door there when you press FIRE at it.
        40 You are in. Find the office computer further right and press FIRE to copy the delivery lists.
        41 You have the lists. Good work, Sam!
        42 The lists lead to an office block. Someone here pays the gang.
        43 Sneak to the reception on the right.
        44 Find the manager's computer and press FIRE to read his mail.
        45 The mail speaks of a safe. Open it with FIRE.
        46 You have the payment records. Now walk to the exit.
        47 You are out. Mission complete.
        48 The goods leave by ship tonight. Look around the harbour.
        49 Walk to the pier.
        50 There is the container. Press FIRE to put a tracker on it.
        51 The tracker is on. Walk to the exit.
        52 Now the ship can be followed. Well done.
        53 The gang keeps its money in a private bank. Find the account records.
        54 The records are in the archive. Stand at the cabinet and press FIRE.
        55 You have the account records.
        56 A guest of the embassy works with the gang. Find out who.
        57 Walk to the guest rooms on the right.
        58 Now press FIRE at the desk to photograph the guest list.
        59 You know the name of the contact. Job done.
        60 The contact has an office in the office block.
        61 Press FIRE at the panel to switch off the alarm.
        62 The alarm is off. Press FIRE at the safe to open it.
        63 The safe held the orders of the contact. Well done.
        64 The orders name a box in the vault of the bank.
        65 Press FIRE at the vault door to open it.
        66 The box is empty. Someone was faster.
        67 The warehouse is busy again. Find out what came in.
        68 Walk to the new crates.
        69 Press FIRE at the crates to open one.
        70 Stolen paintings! Now you know what they smuggle.
        71 The boss of the gang meets his people in the office block tonight. Get all the proof you can.
        72 Walk to the meeting room.
        73 Press FIRE at the phone to tap it.
        74 Press FIRE at the camera to record the meeting.
        75 Press FIRE at the files to take them.
        76 You have it all. Walk to the exit.
        77 Great work, Sam. The gang will not get away.
        78 The chemist of the gang works in a secret laboratory.
        79 Find his notes and press FIRE to take them.
        80 You have the notes.
        81 Last job: the boss is in the bank tonight. Take his files.
        82 The files are in the office of the boss. Press FIRE at his desk.
        83 The alarm! Time to go, Sam. The police are on their way.
        84 Welcome to the training, Sam. Four lessons teach you how to work unseen. The camera shows you where each one ends.
        85 Press LEFT and RIGHT to walk. Walk right to the first marker.
        86 Well done. The door ahead is locked: it needs a keycard. Stand at the foot of the stairs and hold UP to climb them. Walk over the keycard upstairs to take it, then hold DOWN at the top of the stairs to come back.|Press FIRE at the door to open it, then press FIRE at the computer behind it.
        87 Good. Walk over the checkpoint on the right: when you are caught, you start again there. Further right on this floor a laser beam catches anyone who walks into it.|Instead, stand in the lift and press FIRE, press UP to ride up and FIRE to get out. Upstairs a guard keeps watch: never walk into his view. Sneak up behind him and press FIRE to knock him out, then press FIRE over him to put on his uniform (the bar at the top shows how long it lasts). Then press FIRE at the computer behind him.
        88 Now go through the door on the right: press FIRE at it to come out of the other door of the pair, downstairs behind the laser. Then walk to the exit on the far right.
        89 Training complete. Good luck, Sam!
        """;

    /** Music 21504..21509: MIDI notes (middle C = 60) of each placeholder tune. */
    static final int[][] TUNES = {{60, 64, 67, 72}, {57, 60, 64, 60}, {62, 65, 69, 65}, {55, 59, 62, 67}, {64, 62, 60, 55}, {60, 67, 64, 72}};

    public static void main(String[] args) throws IOException {
        String dir = args[0];
        new java.io.File(dir).mkdirs();
        for (Object[] bank : SPRITE_BANKS) {
            int id = (Integer) bank[0], sheets = (Integer) bank[2];
            String sets = (String) bank[1];
            List<Rect> all = new ArrayList<>();
            for (int s = 0; s < sets.length(); s++) for (int g = 0; g < 64; g++) all.addAll(art(sets.charAt(s), id << 10 | s, g));
            // Rectangles of static sheets join the bank's list only so their colours get a stripe.
            // Their frames come from their own list.
            STATIC_SHEETS.forEach((sheet, own) -> { if (sheet >> 10 == id) all.addAll(List.of(own)); });
            // Record equality merges identical rectangles across all sets of the bank, so equal
            // art shares one sheet frame. A sheet has only 64 frames, so a bank may hold at most
            // 64 distinct rectangles. Beyond that, a part index would point past the frames.
            List<Rect> rects = all.stream().distinct().toList(); // the bank's art; sheet frame i shows rects[i]
            List<Integer> colours = rects.stream().map(Rect::rgb).distinct().toList();
            List<byte[]> res = new ArrayList<>();
            for (int s = 0; s < sets.length(); s++) res.add(spriteSet(sets.charAt(s), id << 10 | s, rects));
            // Resources in a bank are ordered sets, sheets, then PNG. Bank 3, with 7 sets and 7
            // sheets, has its PNG at index 14.
            int png = sets.length() + sheets;  // the PNG: one stripe w x h per colour, one under the other
            // Every stripe is as large as the largest rectangle, so any frame's cell fits in its
            // stripe's top-left corner. A bank with no art (15, 17) gets a 1 x 1 PNG.
            int w = rects.stream().mapToInt(Rect::w).max().orElse(1), h = rects.stream().mapToInt(Rect::h).max().orElse(1);
            for (int s = 0; s < sheets; s++) {
                // + binds tighter than |, so this is id << 10 | (sets + s). For example, 1026 is
                // bank 1's second sheet, index 2 after its one set, and 14338 is bank 14's first
                // sheet after two sets.
                Rect[] own = STATIC_SHEETS.get(id << 10 | sets.length() + s);
                res.add(sheet(png, own != null ? List.of(own) : rects, rect -> colours.indexOf(rect.rgb()) * h));
            }
            res.add(png(w, h * Math.max(1, colours.size()), (x, y) -> colours.isEmpty() ? LIGHT : colours.get(y / h)));
            writePack(dir, id, res);
        }
        // Ids 19456 and 19457 exist but have zero length.
        writePack(dir, 19, List.of(new byte[0], new byte[0]));
        writePack(dir, 20, List.of(textTable()));
        List<byte[]> music = new ArrayList<>();
        for (int[] tune : TUNES) music.add(midi(tune));
        writePack(dir, 21, music);
        List<byte[]> levels = new ArrayList<>();
        // A level starts on each line that begins without indentation. An indented line runs on
        // from the line before, and split("\\s+") in level() absorbs the joined newline. The order
        // here gives the ids: the tutorial is 22528 and level 10 is 22539. There must be 12
        // entries, because the tile PNG appended after them has to land on 22540, the id the tile
        // map names.
        for (String line : LEVELS.strip().split("\n(?=\\S)")) levels.add(level(line.strip()));
        int[] tiles = {BACKDROP, FLOOR_COLOUR, CHECKPOINT_COLOUR};
        levels.add(png(TILE * tiles.length, TILE, (x, y) -> tiles[x / TILE])); // 22540, the tile set of every level
        writePack(dir, 22, levels);
    }

    /** A pack: u8 flags (1 = 4-byte sizes), u16 count, sizes, type bytes, s32 blob length, the resources. */
    static void writePack(String dir, int bank, List<byte[]> res) throws IOException {
        Out o = new Out();
        // Flag 1 makes every size field 4 bytes.
        o.u8(1);
        o.u16(res.size());
        int total = 0;
        for (byte[] r : res) { o.data.writeInt(r.length); total += r.length; }
        // One type byte per resource, all 0.
        for (byte[] r : res) o.u8(0);
        o.data.writeInt(total);
        for (byte[] r : res) o.data.write(r);
        try (FileOutputStream f = new FileOutputStream(dir + "/RP" + bank + ".rp")) { f.write(o.bytes()); }
    }

    /** A sprite sheet of 64 frames: frame i is the cell of rects[i] in the bank's PNG (stripe = y of its colour's
     *  stripe), drawn at the rectangle's place. Only the drawn cell is given (baseX/Y, anchorX/Y, frameWidth/Height,
     *  2 bytes each); the bounds stay empty, so static sprites keep no hit box. */
    static byte[] sheet(int png, List<Rect> rects, ToIntFunction<Rect> stripe) throws IOException {
        Out o = new Out();
        o.u16(png);
        o.u8(0);
        // This gives the byte length of what follows. 772 = 2 (flags) + 2 (frame count) + 6 fields
        // x 64 frames x 2 bytes.
        o.u16(4 + 6 * 64 * 2);
        o.u16(0xF81C);  // flags clear = fields 0-5 present, each 2 bytes
        o.u16(64);      // frame count
        // Each field is written for all 64 frames before the next one starts. writeShort keeps the
        // low 16 bits, so x = -120 is stored as 0xFF88.
        for (int field = 0; field < 6; field++) {
            for (int i = 0; i < 64; i++) {
                // Frames past the bank's art are empty (size 0). 14338 has none of its own, so all
                // 64 of its frames are empty.
                Rect r = i < rects.size() ? rects.get(i) : new Rect(0, 0, 0, 0, 0);
                // The frame's cell in the PNG is at x 0 and the top of its colour's stripe. Its
                // place relative to the sprite is the rectangle's x, y.
                int[] values = {r.x(), r.y(), 0, stripe.applyAsInt(r), r.w(), r.h()};
                o.u16(values[field]);
            }
        }
        return o.bytes();
    }

    /** A sprite set: 64 animations (animation a shows frame group a; keys() gives its motion), 64 frame groups that
     *  draw their art() as parts (sheet frame = index in rects), the hit boxes of each group, 2 durations (100 ms,
     *  and 20 ms for a walking key). */
    static byte[] spriteSet(char profile, int id, List<Rect> rects) throws IOException {
        Out o = new Out();
        o.u8(0);
        o.u16(64);
        List<int[]> keys = new ArrayList<>();
        for (int a = 0; a < 64; a++) { List<int[]> k = keys(profile, id, a); o.U(k.size()); keys.addAll(k); }
        // 1 means the animation runs once and goes on to the next one; -1 means it loops.
        for (int a = 0; a < 64; a++) o.S(once(profile, a) ? 1 : -1);
        // All keys of all animations are written one field at a time: duration index and frame
        // group unsigned, dx and dy signed.
        for (int field = 0; field < 4; field++) for (int[] k : keys) { if (field < 2) o.U(k[field]); else o.S(k[field]); }
        o.u16(64);
        List<Integer> parts = new ArrayList<>();
        for (int g = 0; g < 64; g++) {
            List<Rect> art = art(profile, id, g);
            o.U(art.size());
            // The part number is the rectangle's sheet frame. Every rectangle of art() is in
            // rects, because main built rects from the same calls.
            for (Rect r : art) parts.add(rects.indexOf(r));
        }
        // ceil(parts / 4) bytes. Stairs have 4 parts in each of 64 groups, so 256 parts take 64
        // bytes.
        for (int i = 0; i < parts.size(); i += 4) o.U(0);  // orientations, four a byte: none flipped
        for (int p : parts) o.U(p);
        // These stay 0, since each rectangle's place already sits in its sheet frame.
        for (int p : parts) o.S(0);
        for (int p : parts) o.S(0);
        List<int[]> all = new ArrayList<>();
        for (int g = 0; g < 64; g++) {
            int[][] boxes = boxes(profile, id, g);
            o.U(boxes.length);
            all.addAll(List.of(boxes));
        }
        for (int field = 0; field < 5; field++) {
            for (int[] b : all) {
                // x and y may be negative (-220 needs the 3-byte form); w, h and tag are unsigned.
                if (field < 2) o.S(b[field]); else o.U(b[field]);
            }
        }
        // Walk keys use duration index 1 (20 ms); all other keys use index 0 (100 ms).
        o.u16(2);
        o.U(100);
        o.U(20);
        return o.bytes();
    }

    static boolean once(char profile, int a) {
        switch (profile) {
            // Animations 0, 2, ... 62 run once; odd ones and 63 loop.
            case 'U': case 'P': return a % 2 == 0 && a < 63; // the menus wait in odd animations (LevelSelectScreen, ResultStage)
            case 'G': return a == 1;  // switched on -> 2, which level 9 waits for; 0 (off) and 2 stay
            case 'M': return a == 0;  // the camera tour waits for the marker 0 -> 1
            case 'B': return a == 2;  // the hero's bubble closes 2 -> 3
            case 'D': return a == 1 || a == 3;  // paired door (StageScreen type 3): opening 1 -> 2, closing 3 -> 4
            case 'E': return a == 1 || a == 3 || a == 6 || a == 8; // lift: cabin down 1 -> 2, up 3 -> 4; door 6 -> 7, 8 -> 9
            case 'W': return a == 1 || a == 3 || a == 5;  // keycard door (PlayerUnit): opens 1 -> 2, 5 -> 6, closes 3 -> 4
            case 'H': case 'N':
                for (int once : ACTOR_ONCE) if (once == a) return true;
                // Animations 28 to 62 also run once.
                return a >= 28 && a < 63;
            default: return false;    // C, K, L, Q, S: menu cursor, keycards, lasers, signs, stairs stay as they are
        }
    }

    /** Keys {duration index, frame group, dx, dy} of animation a: one still key of 100 ms, but a walk (people's 1
     *  and 3) moves 2 px per 20 ms (100 px/s) and a lift cabin rides one floor (64 px) down (1) or up (3) in 0.8 s. */
    static List<int[]> keys(char profile, int id, int a) {
        // This key is checked before the profile rules, so it is the only key of this animation.
        if (id == 14337 && a == 4) return List.of(new int[] {0, PAUSE_CURSOR, 0, 0});
        if ((profile == 'H' || profile == 'N') && (a == 1 || a == 3)) return List.of(new int[] {1, a, 2, 0});
        List<int[]> keys = new ArrayList<>(List.of(new int[] {0, a, 0, 0}));
        if (profile == 'E' && (a == 1 || a == 3)) {
            // Keys 2 to 9 carry dy 8, 16, ... 64, negated for 3. Each is held 100 ms, so the cabin
            // covers 64 px in 0.8 s.
            for (int dy = 8; dy <= STOREY; dy += 8) keys.add(new int[] {0, a, 0, a == 1 ? dy : -dy});
        }
        return keys;
    }

    /** Boxes {x, y, w, h, tag} relative to the sprite's position (the feet). U: 8 boxes tagged 0..7, wide enough
     *  for text; H: the body; N: body (tag 0), behind him (1), his sight (2), knocked out: the body on the floor (3);
     *  S: the foot (0, hold UP) and the top (1, hold DOWN) of the stairs; E, D: where FIRE uses the lift or door;
     *  W: the door leaf that stops the hero (0, closed only) and where FIRE works (1); others: one small box (tag 0)
     *  that the hero's body holds when he stands within 14 px of the object. */
    static int[][] boxes(char profile, int id, int group) {
        switch (profile) {
            case 'U': case 'C': {
                int[][] b = new int[8][];
                for (int t = 0; t < 8; t++) b[t] = new int[] {-100, -60, 200, 120, t};
                // Tags must be below 8. A listed box replaces the default box of its tag.
                for (int[] u : UI_BOXES) if (u[0] == id && u[1] == group) b[u[2]] = new int[] {u[3], u[4], u[5], u[6], u[2]};
                return b;
            }
            case 'H': return new int[][] {{-16, -40, 32, 44, 0}};
            case 'N':
                if (group == 14) return new int[][] {{-24, -12, 48, 16, 3}};
                if (group == 16 || group == 19) return new int[0][];
                return new int[][] {{-12, -40, 24, 44, 0}, {-48, -40, 36, 44, 1}, {12, -40, 96, 44, 2}};
            // The top box sits one storey up and 64 px to the right (48 - 16 = STOREY - 16),
            // matching the step art.
            case 'S': return new int[][] {{-16, -40, 32, 40, 0}, {STOREY - 16, -STOREY - 40, 32, 40, 1}};
            case 'E': case 'D': return new int[][] {{-16, -40, 32, 40, 0}};
            case 'W':
                if (closed(group)) return new int[][] {{-8, -44, 16, 44, 0}, {-32, -44, 64, 44, 1}};
                return new int[][] {{-32, -44, 64, 44, 1}};
            default: return new int[][] {{-2, -24, 4, 4, 0}};
        }
    }

    /** Frame groups of a keycard door in which it is shut: 0, closing (3) and shut again (4). */
    static boolean closed(int group) { return group == 0 || group == 3 || group == 4; }

    /** What a frame group draws: plain rectangles about the size of the thing, at its feet. Stairs are four steps up
     *  to the right under the line the hero climbs; a keycard that was taken (0), a door that is open, a guard in
     *  the moment he is knocked out (16) and once his uniform is taken (19), signs, bubbles and markers draw nothing. */
    static List<Rect> art(char profile, int id, int group) {
        switch (profile) {
            case 'U': case 'C': {
                List<Rect> art = new ArrayList<>();
                for (Object[] u : UI_ART) if ((Integer) u[0] == id && (Integer) u[1] == group) art.add((Rect) u[2]);
                return art;
            }
            case 'H': return List.of(new Rect(-10, -40, 20, 40, HERO));
            case 'N':
                if (group == 14) return List.of(new Rect(-20, -10, 40, 10, PERSON));
                return group == 16 || group == 19 ? List.of() : List.of(new Rect(-10, -40, 20, 40, PERSON));
            case 'G': return List.of(new Rect(-8, -24, 16, 24, GOAL));
            case 'K': return group == 0 ? List.of() : List.of(new Rect(-5, -16, 10, 12, CARD));
            case 'L': return List.of(new Rect(-2, -48, 4, 48, LASER));
            case 'S': {
                List<Rect> steps = new ArrayList<>();
                // Four 16 x 8 steps at (0,0), (16,-16), (32,-32), (48,-48).
                for (int x = 0; x < STOREY; x += 16) steps.add(new Rect(x, -x, 16, 8, TRANSIT));
                return steps;
            }
            case 'E': return List.of(new Rect(-16, -48, 32, 48, TRANSIT));
            case 'D': return List.of(new Rect(-12, -48, 24, 48, DOOR));
            case 'W': return closed(group) ? List.of(new Rect(-6, -48, 12, 48, DOOR)) : List.of();
            case 'P': return List.of(new Rect(-8, -32, 16, 32, PROP));
            default: return List.of();  // M, B, Q
        }
    }

    /** The text table: u16 count, then the strings in writeUTF form. */
    static byte[] textTable() throws IOException {
        Map<Integer, String> texts = new HashMap<>();
        int count = 0;
        for (String line : TEXTS.split("\n")) {
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            // Text from the first space on is kept whole, including the trailing space written as
            // \s. A repeated id keeps its last text.
            texts.put(id, line.substring(space + 1).replace("|", "\n"));
            // The table has max id + 1 entries (90 here). The gaps are written as empty strings.
            count = Math.max(count, id + 1);
        }
        Out o = new Out();
        o.u16(count);
        // writeUTF prefixes each string with its u16 length and encodes it as modified UTF-8.
        for (int i = 0; i < count; i++) o.data.writeUTF(texts.getOrDefault(i, ""));
        return o.bytes();
    }

    /** A format 0 MIDI file: piano, the notes as quarters at 120 bpm. */
    static byte[] midi(int[] notes) throws IOException {
        Out track = new Out();
        // Delta 0, then a program change on channel 0 to program 0 (piano).
        track.data.write(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            // A note-on with delta 0 and velocity 100.
            track.data.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            // The note-off comes 0x60 = 96 ticks later, which is one quarter at 96 ticks per
            // quarter. With no tempo event the MIDI default of 120 bpm applies, so four notes last
            // 2 s.
            track.data.write(new byte[] {0x60, (byte) 0x80, (byte) note, 0});
        }
        track.data.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        byte[] events = track.bytes();
        Out o = new Out();
        o.data.writeBytes("MThd");
        o.data.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        o.u16(0); o.u16(1); o.u16(96);
        o.data.writeBytes("MTrk");
        o.data.writeInt(events.length);
        o.data.write(events);
        return o.bytes();
    }

    /** A PNG, 8-bit RGB, of w x h pixels with the given colour at (x, y). */
    static byte[] png(int w, int h, IntBinaryOperator rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // Closing the stream finishes the zlib data before pixels is read. DeflaterOutputStream
        // writes zlib format, which IDAT needs.
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                // Every scanline starts with its filter-type byte.
                z.write(0);  // no filter
                // write(int) keeps only the low 8 bits, so the shifts pick out red, green and
                // blue.
                for (int x = 0; x < w; x++) { int c = rgb.applyAsInt(x, y); z.write(c >> 16); z.write(c >> 8); z.write(c); }
            }
        }
        Out header = new Out();
        // Bit depth 8, colour type 2 (RGB), and compression, filter and interlace all 0.
        header.data.writeInt(w); header.data.writeInt(h); header.data.write(new byte[] {8, 2, 0, 0, 0});
        Out o = new Out();
        o.data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        for (Object[] chunk : new Object[][] {{"IHDR", header.bytes()}, {"IDAT", pixels.toByteArray()}, {"IEND", new byte[0]}}) {
            byte[] data = (byte[]) chunk[1];
            CRC32 crc = new CRC32();
            // The CRC covers the chunk type and data but not the length.
            crc.update(((String) chunk[0]).getBytes());
            crc.update(data);
            o.data.writeInt(data.length);
            o.data.writeBytes((String) chunk[0]);
            o.data.write(data);
            o.data.writeInt((int) crc.getValue());
        }
        return o.bytes();
    }

    /** A level, as a bit stream: no header, the tile map (floors drawn darker, checkpoints blue), then the objects by
     *  record type. */
    static byte[] level(String line) {
        Map<String, String> v = new HashMap<>();
        // The first token, the level's name, has no "=" and is dropped.
        for (String token : line.split("\\s+")) {
            if (token.contains("=")) v.put(token.substring(0, token.indexOf('=')), token.substring(token.indexOf('=') + 1));
        }
        Map<Integer, List<int[]>> chunks = new java.util.TreeMap<>(); // type -> records {x, y, payload bits, value, ...}
        // The TreeMap writes chunks in ascending type order. These types exist even with no
        // records, since the loader otherwise keeps the previous level's arrays.
        for (int type : new int[] {1, 2, 7, 8, 9, 10, 14}) chunks.put(type, new ArrayList<>()); // arrays the loaders need,
        int[] cells = new int[COLUMNS * ROWS];                               // even empty (else the last level's stay)
        // Cell values index the three blocks: 1 backdrop, 2 floor, 3 checkpoint, in the column
        // order of the tile PNG. Each cell is 2 bits, so the values must stay within 0..3.
        java.util.Arrays.fill(cells, 1);
        // Floor 0 runs from x 32 to 1248 (1280 - 32), leaving 2 tiles on each side for the walls.
        List<int[]> floors = new ArrayList<>(List.of(new int[] {0, 32, COLUMNS * TILE - 32})); // {floor, from, to}
        if (v.containsKey("floor1")) for (String s : v.get("floor1").split(",")) floors.add(new int[] {1, num(s, 0), num(s, 1)});
        for (int[] f : floors) {                                              // walls 2 tiles wide at both ends
            // The wall left of a stretch starts 32 px before it, and the wall right of it starts
            // where it ends.
            add(chunks, 6, f[1] - 32, feet(f[0]) - 48, 16, 2, 16, f[0]);
            add(chunks, 6, f[2], feet(f[0]) - 48, 16, 2, 16, f[0]);
            // The floor is the tile row the feet stand on. Floor 0 (y 304) is row 19 and floor 1
            // (y 240) is row 15.
            for (int x = f[1]; x < f[2]; x += TILE) cells[feet(f[0]) / TILE * COLUMNS + x / TILE] = 2;
        }
        int[] p = at(v.get("hero"));
        add(chunks, 21, p[0], p[1], 7, 0);                                    // hero start, standing
        p = at(v.get("check"));
        add(chunks, 7, p[0], p[1] - STOREY);                                  // checkpoint strip, 64 x 48 px
        // The strip covers 4 columns of the feet's row. check=250 on floor 0 marks columns 15 to
        // 18 of row 19.
        for (int x = p[0]; x < p[0] + STOREY; x += TILE) cells[p[1] / TILE * COLUMNS + x / TILE] = 3;
        p = at(v.get("card"));
        add(chunks, 14, p[0], p[1], 2, 0);                                    // keycard of access level 1
        p = at(v.get("laser"));
        add(chunks, 8, p[0], p[1], 3, 0, 16, 0);                              // laser mode 0
        if (v.containsKey("lock")) {                                          // door (slot 1): no uniform, level 1
            p = at(v.get("lock"));
            add(chunks, 2, p[0], p[1], 2, 0, 1, 0, 16, 0, 16, 1);
        }
        if (v.containsKey("guard")) {                                         // guard kind 0 facing right, standing
            p = at(v.get("guard"));
            add(chunks, 9, p[0], p[1], 4, 0, 16, 0, 16, 4, 16, 0);
        }
        // x() takes a plain number, so a prop is always on floor 0; "x/floor" would fail to parse.
        if (v.containsKey("prop")) add(chunks, 10, x(v, "prop"), FLOOR, 4, 0, 16, 0);
        String[] goals = v.get("goals").split(",");
        for (int i = 0; i < goals.length; i++) {
            String[] kx = goals[i].split("@");
            p = at(kx[1]);
            // Kinds must fit in 4 bits (0..15). The 16-bit value i is the goal's place in the
            // goals list, which matches the order of the step texts.
            add(chunks, 23, p[0], p[1], 4, Integer.parseInt(kx[0]), 16, i);
        }
        // Transit points (StageScreen): vertices (type 1: graphics v3 of set row 1 = bank 4, layer group) and the
        // route points of each group (type 24: group, order, link, transit type; x + 8 or 16, y + 16 are stored).
        int group = 0;
        if (v.containsKey("stairs")) {
            int[] foot = at(v.get("stairs").split("-")[0]), top = at(v.get("stairs").split("-")[1]);
            add(chunks, 1, foot[0], foot[1], 3, 0, 16, group);
            add(chunks, 24, foot[0] - 8, foot[1] - 16, 16, group, 16, 0, 16, 0, 16, 0);
            // group++ after its last use, so the foot and top share one group and the next transit
            // starts a new one.
            add(chunks, 24, top[0] - 8, top[1] - 16, 16, group++, 16, 1, 16, 0, 16, 0);
        }
        if (v.containsKey("lift")) {                                          // the bottom stop first
            int x = num(v.get("lift"), 0);
            add(chunks, 1, x, FLOOR, 3, 4, 16, group);
            add(chunks, 24, x - 16, FLOOR - 16, 16, group, 16, 0, 16, 0, 16, 2);
            // lift=672-1 places the top stop at feet(1) - 16 = 224, and the bottom stop at FLOOR -
            // 16 = 288.
            add(chunks, 24, x - 16, feet(num(v.get("lift"), 1)) - 16, 16, group++, 16, 1, 16, 0, 16, 2);
        }
        if (v.containsKey("doors")) {
            for (int i = 0; i < 2; i++) {
                int[] door = at(v.get("doors").split("-")[i]);
                add(chunks, 1, door[0], door[1], 3, 2, 16, group);
                add(chunks, 24, door[0] - 16, door[1] - 16, 16, group, 16, i, 16, 0, 16, 3);
            }
            group++;
        }
        // Type 24 always gets at least one record, even in a level with no stairs, lift or doors.
        if (group == 0) add(chunks, 24, 0, 0, 16, 0, 16, 0, 16, 0, 16, 0);   // one (unused) route point
        Bits b = new Bits();
        b.put(8, 0);                                              // no padding
        b.put(1, 0);                                              // no header
        b.put(1, 1);                                              // tile map:
        // 22540 is the tile PNG, which main adds as the 13th resource of bank 22 (22 << 10 | 12).
        b.put(8, 0); b.put(12, 3); b.put(17, 22540); b.put(10, TILE); b.put(10, TILE); // type, columns, image, tile size
        b.put(1, 0); b.put(12, 3); b.put(4, 2);                   // no layer, 3 blocks: tiles 1..3 (2-bit indices)
        for (int t = 1; t <= 3; t++) b.put(2, t);
        b.put(12, COLUMNS); b.put(12, ROWS);                      // each cell shows one of them (2 bits each)
        for (int cell : cells) b.put(2, cell);
        b.put(1, 1);                                              // objects: stride, origin 0,0, 20-bit positions
        // Field widths: stride 16 bits, origin 10 + 10, type count 10, position delta 20.
        b.put(16, STRIDE); b.put(10, 0); b.put(10, 0); b.put(10, chunks.size()); b.put(5, 20);
        for (Map.Entry<Integer, List<int[]>> chunk : chunks.entrySet()) {
            List<int[]> records = chunk.getValue();
            // Positions are written as deltas from the record before (at most 20 bits each), so
            // the records of a type must be in ascending y * STRIDE + x order, or a delta goes
            // negative. x must stay below STRIDE (2048); the map is only 1280 px wide. The largest
            // value, 304 * 2048 = 622592, still fits in 20 bits.
            records.sort((r, q) -> (r[1] * STRIDE + r[0]) - (q[1] * STRIDE + q[0]));
            b.put(10, chunk.getKey());
            // A type holds at most 4095 records (12 bits).
            b.put(12, records.size());
            int last = 0;
            // The first record's delta is taken from 0. All positions of a type come first, and
            // only then their payloads.
            for (int[] r : records) { b.put(20, r[1] * STRIDE + r[0] - last); last = r[1] * STRIDE + r[0]; }
            // Payload pairs are (bit count, value). A value wider than its bit count loses its
            // high bits in Bits.put.
            for (int[] r : records) for (int i = 2; i < r.length; i += 2) b.put(r[i], r[i + 1]);
        }
        return b.bytes();
    }

    static int x(Map<String, String> v, String key) { return Integer.parseInt(v.get(key)); }

    /** The n-th number of "a-b" (a place's floor after "/" is dropped). */
    static int num(String s, int n) { return Integer.parseInt(s.split("-")[n].split("/")[0]); }

    /** A place "x" or "x/floor" as {x, y of the feet}. */
    static int[] at(String place) {
        String[] xf = place.split("/");
        // A place without "/floor" is on floor 0.
        return new int[] {Integer.parseInt(xf[0]), feet(xf.length > 1 ? Integer.parseInt(xf[1]) : 0)};
    }

    /**
     * Floor 0 stands at 304 and floor 1 at 240.
     */
    static int feet(int floor) { return FLOOR - STOREY * floor; }

    /** A record: x, y, then pairs (bit count, value) of its payload. */
    static void add(Map<Integer, List<int[]>> chunks, int type, int... record) {
        chunks.computeIfAbsent(type, t -> new ArrayList<>()).add(record);
    }

    /** Big-endian writer with the packed numbers of SpriteSet.load: U = u8 or FF u16, S = s8 or 80 s16. */
    static class Out {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(buffer);
        void u8(int v) throws IOException { data.writeByte(v); }
        void u16(int v) throws IOException { data.writeShort(v); }
        /**
         * 255 is the escape byte, so 255 itself takes three bytes: FF 00 FF. Values above 65535
         * lose their high bits.
         */
        void U(int v) throws IOException { if (v < 255) u8(v); else { u8(255); u16(v); } }
        /**
         * 0x80 is the escape byte, so -128 also takes three bytes: 80 FF 80.
         */
        void S(int v) throws IOException { if (v > -128 && v < 128) u8(v); else { u8(0x80); u16(v); } }
        byte[] bytes() { return buffer.toByteArray(); }
    }

    /** MSB-first bit writer (GameScreen.readBits); the last byte is padded with zeros. */
    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, used;
        void put(int count, int value) {
            for (int i = count - 1; i >= 0; i--) {
                // Bits go out most significant first. A negative value is written as the low bits
                // of its two's complement.
                current = current << 1 | (value >> i & 1);
                if (++used == 8) { out.write(current); current = used = 0; }
            }
        }
        byte[] bytes() {
            // Pads the last byte with zeros; it leaves a stream that is already whole untouched.
            if (used > 0) put(8 - used, 0);
            return out.toByteArray();
        }
    }
}
