/*
 * Builds every resource file the game loads and writes them into the directory given as the first
 * argument. main first fills the shared static tables (strings, parts, animations, object types),
 * then draws the font strips and images and writes a silent WAV. It then serialises the tables
 * into bin.all and finally turns each Level description into a tile map file and an object file,
 * both listed in Levels.bin. binAll only reads tables that main has already filled, so those steps
 * must come first. Every multi-byte value goes out big-endian through DataOutputStream, except
 * inside the WAV header.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes the game's resources at build time (Maven's generate-resources phase):
 * /bin.all, /Levels.bin with the level map and object files, the font strips, the blank
 * image placeholders and a silent sound, in the formats that GameCanvas reads.
 * Usage: java src/gen/DataGen.java OUTPUT_DIR
 */
public class DataGen {

    /**
     * Output directory, set once by main. font, images, sound and write all resolve their file
     * names against it, so it must be set before any of them runs.
     */
    static File out;

    // ---------------------------------------------------------------- strings

    static final List<String> strings = new ArrayList<>();

    /**
     * Strings 0-109 by position. Entries are referred to by number (dialogues 0 and 1 use 108 and
     * 109), so the "-" entries keep a slot and must not be removed. main rejects the table unless
     * it holds exactly 110 entries, because the mission strings are numbered from 110.
     */
    static final String[] UI = {
        "Hellboy", "-", "-", "Please wait", "Mission report", "OK", "Switch", "Delete", "Yes", "No",
        "Back", "Menu", "Buy", "Continue", "-", "Select", "Change", "Start", "-", "Next",
        "Play", "More", "Exit", "Get full game", "Buy full game", "How to play", "Resume", "Options", "Quit level", "Exit",
        "More games", "Controls", "Full version", "Back", "Sound: on", "Sound: off", "Vibration: on", "Vibration: off", "Help", "About",
        "Continue", "New game", "Play", "Bonus", "Restart", "High scores", "Select level",
        // 47 how to play
        "Fight your way through twelve missions. Walk to the end of each to finish it. Pick up ammo and relics on the way. "
            + "Getting hurt fills your rage bar; in rage your punches hit much harder. Do not fall into pits.",
        // 48 about
        "Hellboy\nVersion %1\n\nA mobile game for MIDP 2.0.",
        "-",
        "Do you really want to exit?", "Quit the game?", "Restart this level?",
        "Start a new game? Your progress will be lost.", "Quit to the main menu?", "-", "Play with sound?",
        "This is the demo. Get the full game from your provider.", "Buy the full game now?",
        "Buy the full game now? The game will close.",
        // 60 full version, 61 controls
        "The full version has all twelve missions.",
        "Left, right or 4, 6: walk\nUp or 2: jump, climb\nDown or 8: crouch\nFire or 5: attack, pick up, throw\nLeft soft key: pause",
        "You have beaten the game!", "-", "Find more games on the web.", "Get more games? The game will close.",
        // 66-75 multi-tap letters of the keys 0-9
        " 0", ".,!?1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9",
        "-", "Enter your name", "-", "-", "Time", "Ammo", "Relics", "Score", "Total",
        "ANNA", "LIZ", "ABE", "JOHN", "TOM", "-", "-", "",
        "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-",
        // 108, 109: the texts that light up the health and rage bars
        "The red bar is your health.", "The yellow bar is your rage.",
    };

    /**
     * Title and text pairs are appended right after the UI strings: mission i gets 110 + 2i and
     * 111 + 2i, so the 14 rows fill 110-137. Reordering rows changes which strings each mission
     * points at.
     */
    static final String[][] MISSIONS = {
        { "Graveyard", "Something is digging up the old graves. Find out what." },
        { "Old Church", "The trail leads to a ruined church in the hills." },
        { "Catacombs", "Under the church the tunnels go on for miles." },
        { "Crypt Lord", "The master of the crypt waits below." },
        { "Swamp", "Cross the swamp before night falls." },
        { "Village", "The villagers are not what they seem." },
        { "Factory", "Shut down the machine that makes the creatures." },
        { "Burrower", "Something huge moves under the floor." },
        { "Docks", "Follow the cargo to the harbour." },
        { "Temple", "An old temple hides the way to the tower." },
        { "Tower", "Climb the tower. The relic gun is yours now." },
        { "Shaman", "Face the shaman who started it all." },
        { "The End", "-" },
        { "Arena", "Survive as long as you can." },
    };

    // Dialogues 0-24 (loadDialogue): speaker (-1 = a hint that goes by itself) and text.
    static final String[] SPEAKERS = { "Hellboy", "Abe", "Liz", "Shaman" };
    /**
     * The second field is either an Integer, used directly as a string index, or a String that
     * main appends and binAll finds again by indexOf. The first field indexes SPEAKERS.
     */
    static final Object[][] DIALOGUES = {
        { -1, 108 }, { -1, 109 }, { 1, "Careful, Red. More of them ahead." }, { -1, "Shoot with fire when nobody is near." },
        { 0, "Quiet here." }, { 2, "Jump over the pit!" }, { 0, "Almost through." }, { 0, "-" },
        { 0, "What is that smell?" }, { 1, "The church is just ahead." }, { 0, "-" }, { 0, "The floor is shaking. Move!" },
        { 0, "So you are the crypt lord." }, { 0, "That's one less." }, { 2, "Red, over here!" },
        { 0, "A swamp. Great." }, { 0, "Time to go." }, { 1, "The villagers are gone." },
        { 0, "Come out, worm." }, { 0, "Too big to live." }, { 1, "The cargo went this way." },
        { 0, "To the boat." }, { 1, "The spirit leaves us here." }, { 3, "You are too late." }, { 0, "Not this time." },
    };

    static int string(String s) {
        strings.add(s);
        return strings.size() - 1;
    }

    // ---------------------------------------------------------------- parts and animations

    static final int NPARTS = 512;
    static final short[][] partRect = new short[NPARTS][4];
    /**
     * Filled with 512 empty arrays up front because List.set only replaces an existing index.
     * Parts never set keep empty commands and a zero rectangle, so bin.all always carries all 512.
     */
    static final List<short[]> partCmds = new ArrayList<>();
    static { for (int i = 0; i < NPARTS; i++) partCmds.add(new short[0]); }

    /**
     * Records a part's rectangle and commands, each narrowed to 16 bits. Calling it again with the
     * same n replaces the earlier part.
     */
    static void part(int n, int left, int top, int w, int h, int... cmds) {
        partRect[n] = new short[] { (short) left, (short) top, (short) w, (short) h };
        short[] c = new short[cmds.length];
        for (int i = 0; i < c.length; i++) c[i] = (short) cmds[i];
        partCmds.set(n, c);
    }

    // A coloured rectangle (ops 6, 3, 11) standing where a sprite would be.
    static void box(int n, int rgb, int left, int top, int w, int h) {
        // The colour is split across two values: rgb >> 16 is the red byte and rgb & 0xFFFF holds
        // green and blue, so 0x3060e0 becomes 0x30 and 0x60e0. Each box produces nine command
        // values.
        part(n, left, top, w, h, 6, rgb >> 16, rgb & 0xFFFF, 3, left, top, 11, w, h);
    }

    static final int ANIMS = 160;
    static final short[] animDuration = new short[ANIMS];
    /**
     * binAll reads the length of every entry, so all 160 indices have to be filled before it runs.
     */
    static final short[][] animFrame = new short[ANIMS][];

    /**
     * Gives each animation from..to inclusive the same duration and frame list, each index with
     * its own array. Later calls overwrite earlier ones for overlapping indices.
     */
    static void anim(int from, int to, int duration, int... frames) {
        for (int a = from; a <= to; a++) {
            animDuration[a] = (short) duration;
            animFrame[a] = new short[frames.length];
            for (int i = 0; i < frames.length; i++) animFrame[a][i] = (short) frames[i];
        }
    }

    static void same(int from, int to, int duration, int frame) {
        anim(from, to, duration, frame, frame, frame, frame, frame);
    }

    // ---------------------------------------------------------------- object types

    // typeId -> {type, animBase, health, halfW px, halfH px, mass (1 = 65536, 0 = immovable)}
    static final int[][] TYPES = new int[35][];
    static void type(int id, int type, int base, int health, int hw, int hh, int mass) {
        TYPES[id] = new int[] { type, base, health, hw, hh, mass };
    }
    static {
        // This loop runs first so that every typeId not set below (3-6, 24, 31 and 32) stays an
        // inert type 0 with animation base -1. FILLER relies on id 24 staying this way.
        for (int i = 0; i < TYPES.length; i++) type(i, 0, -1, 0, 4, 4, 0);    // inert filler
        type(0, 1, 2, 1000, 6, 14, 1);      // player
        type(1, 1, 52, 1000, 6, 8, 1);      // player crouching
        type(2, 1, 2, 1000, 6, 14, 1);      // player holding something
        for (int t = 7; t <= 11; t++) type(t, 2, 100, t == 11 ? 300 : 200, 6, 14, 1);
        for (int t = 12; t <= 15; t++) type(t, 15, 107, t == 14 ? 800 : 1500, 12, 20, 2);
        for (int t = 16; t <= 18; t++) type(t, 7, 117, 0, 8, 8, 0);
        type(19, 9, 153, 0, 8, 4, 0);
        type(20, 9, 153, 0, 8, 4, 0);
        for (int t = 21; t <= 23; t++) type(t, 10, 120, 100, 6, 6, 1);
        type(25, 0, 147, 0, 10, 6, 0);      // burrowing boss's mound
        type(26, 17, 152, 0, 6, 8, 0);      // lever
        type(27, 11, -1, 0, 4, 4, 0);       // effect emitter
        type(28, 0, 148, 0, 6, 14, 0);      // ally / spirit
        type(29, 17, 149, 300, 10, 16, 0);  // machine that can be shot
        type(30, 14, -1, 0, 4, 4, 0);       // bonus spawn point
        type(33, 16, 150, 0, 4, 4, 0);      // ammo
        type(34, 16, 151, 0, 4, 4, 0);      // relic
    }

    // ---------------------------------------------------------------- levels

    static final int FILLER = 24;

    /**
     * Builder for one level: t, o, r and wall each return this, so a level is one chained
     * expression. levels() then flattens special into objects, keeping slot 0 for the player.
     */
    static class Level {
        int floorY, width, minObjects;
        List<int[]> triggers = new ArrayList<>();   // {code, x}
        List<int[]> objects = new ArrayList<>();    // {typeId, x, y, pathIndex}
        List<int[][]> routes = new ArrayList<>();
        List<int[]> walls = new ArrayList<>();      // {x, cells high}
        int[][] special = new int[256][];

        Level(int floorY, int width, int minObjects) {
            this.floorY = floorY;
            this.width = width;
            this.minObjects = minObjects;
        }
        Level t(int code, int x) { triggers.add(new int[] { code, x }); return this; }
        Level o(int index, int typeId, int x) { special[index] = new int[] { typeId, x, floorY, -1 }; return this; }
        Level o(int index, int typeId, int x, int y) { special[index] = new int[] { typeId, x, y, -1 }; return this; }
        /**
         * o must be called for the same index first, since r writes into that object's fourth
         * field and would fail on a null slot. The route number is taken before adding, so it
         * equals the route's list position: in level 2, r(21, ...) becomes route 0 and r(18, ...)
         * route 1. Every point sits on the floor line.
         */
        Level r(int index, int... xs) {
            int[][] route = new int[xs.length][];
            for (int i = 0; i < xs.length; i++) route[i] = new int[] { xs[i], floorY };
            special[index][3] = routes.size();
            routes.add(route);
            return this;
        }
        /**
         * x is in pixels and cells is the height in 16-pixel cells. mapFile makes the wall two
         * columns wide.
         */
        Level wall(int x, int cells) { walls.add(new int[] { x, cells }); return this; }
    }

    static Level[] levels() {
        Level[] l = new Level[14];
        l[0] = new Level(592, 1600, 45)
            .t(34, 200).t(35, 270).t(36, 340).t(100, 410).t(37, 480).t(101, 550).t(38, 620).t(102, 690).t(39, 760)
            .t(103, 830).t(50, 912).t(41, 1000).t(104, 1070).t(105, 1140).t(111, 1210).t(42, 1490)
            .o(1, 33, 120).o(6, 34, 160).o(10, 10, 290).o(11, 33, 240).o(30, 26, 300).o(2, 8, 440).o(13, 34, 400)
            .o(37, 27, 520).o(22, 10, 720).o(5, 33, 660).o(39, 34, 800).o(43, 11, 1080);
        l[1] = new Level(176, 3300, 40)
            .t(34, 200).t(35, 300).t(37, 400).t(38, 500).t(113, 800).t(39, 1400).t(41, 1600).t(114, 2800).t(42, 3100)
            .o(13, 21, 120).o(24, 10, 260).o(26, 7, 360).o(22, 33, 440).o(29, 34, 540).o(5, 28, 1200)
            .o(9, 19, 1500, 176 - 48 + 4).o(12, 8, 1700).o(1, 34, 1650).wall(1504, 3);
        l[2] = new Level(176, 1200, 52)
            .t(34, 200).t(35, 300).t(36, 400).t(37, 500).t(39, 600).t(40, 700).t(50, 784).t(41, 860).t(60, 1040).t(42, 1100)
            .o(21, 16, 150).r(21, 150, 400).o(20, 10, 260).o(23, 33, 360).o(15, 11, 460).o(30, 22, 560)
            .o(18, 9, 660).r(18, 660, 760).o(44, 34, 760).o(26, 10, 880);
        l[3] = new Level(208, 480, 8)
            .t(100, 80).t(95, 184)
            .o(1, 13, 300).r(1, 250, 330, 400).o(6, 28, 330).o(7, 28, 380);
        l[4] = new Level(128, 1200, 41)
            .t(39, 100).t(40, 300).t(99, 380).t(41, 460).t(42, 540).t(43, 620).t(50, 704).t(45, 780).t(51, 860)
            .t(60, 940).t(98, 1000).t(46, 1100)
            .o(15, 28, 200).o(5, 10, 340).o(3, 33, 420).o(12, 8, 500).o(13, 34, 580).o(20, 11, 660).o(17, 26, 820)
            .o(7, 10, 830).o(16, 33, 900);
        l[5] = new Level(384, 1300, 42)
            .t(42, 150).t(37, 400).t(39, 480).t(40, 560).t(60, 640).t(61, 720).t(62, 800).t(50, 880).t(63, 960)
            .t(64, 1040).t(80, 1120).t(98, 1180).t(41, 1240)
            .o(1, 33, 120).o(2, 10, 230).o(37, 28, 300).o(5, 8, 460).o(25, 34, 500).o(33, 11, 600).o(4, 33, 680)
            .o(9, 10, 760).o(14, 34, 860).o(28, 7, 1000).o(30, 33, 1060);
        l[6] = new Level(176, 1400, 61)
            .t(39, 200).t(41, 300).t(42, 400).t(43, 500).t(44, 600).t(45, 700).t(46, 800).t(47, 900).t(50, 976)
            .t(48, 1060).t(49, 1140).t(60, 1220).t(51, 1300)
            .o(31, 10, 260).o(14, 33, 340).o(21, 8, 360).o(20, 34, 440).o(18, 11, 540).o(17, 10, 640).o(27, 7, 760)
            .o(25, 34, 840).o(28, 10, 940).o(30, 33, 1100).o(29, 8, 1180).o(54, 29, 1260);
        l[7] = new Level(256, 480, 4)
            .t(52, 120)
            .o(1, 28, 90).o(2, 12, 320).o(3, 25, 320);
        l[8] = new Level(160, 1450, 32)
            .t(39, 320).t(40, 420).t(41, 500).t(42, 580).t(43, 660).t(44, 740).t(45, 820).t(46, 900).t(47, 980)
            .t(50, 1056).t(48, 1140).t(49, 1220).t(98, 1300).t(51, 1380)
            .o(3, 28, 260).o(14, 33, 360).o(4, 34, 400).o(20, 10, 420).o(5, 8, 480).o(25, 11, 560).o(29, 33, 640)
            .o(18, 10, 800).o(24, 7, 880).o(2, 34, 960).o(12, 10, 1040).o(30, 33, 1200).o(31, 11, 1280);
        l[9] = new Level(208, 1300, 55)
            .t(80, 90).t(37, 450).t(38, 530).t(39, 610).t(40, 690).t(41, 770).t(50, 848).t(42, 930).t(44, 1010)
            .t(60, 1090).t(98, 1150).t(45, 1250)
            .o(1, 33, 120).o(2, 34, 300).o(53, 28, 200).o(54, 28, 380).o(3, 10, 500).o(5, 8, 580).o(7, 11, 660)
            .o(30, 33, 740).o(13, 10, 820).o(16, 7, 980).o(17, 34, 1060);
        l[10] = new Level(176, 1150, 37)
            .t(37, 200).t(38, 280).t(39, 360).t(40, 440).t(41, 520).t(42, 600).t(43, 680).t(50, 752).t(44, 840)
            .t(47, 920).t(60, 1000).t(45, 1080)
            .o(1, 33, 120).o(5, 10, 160).o(4, 8, 260).o(29, 34, 380).o(8, 11, 460).o(13, 10, 540).o(17, 7, 640)
            .o(18, 33, 700).o(19, 10, 880).o(32, 34, 960);
        l[11] = new Level(176, 480, 8)
            .t(70, 120)
            .o(1, 15, 330).r(1, 280, 380, 440).o(6, 7, 420).o(7, 10, 440);
        l[12] = new Level(176, 256, 1);
        l[13] = new Level(176, 480, 1);
        // Eight typeId 30 points at x = 40 + 57i, from 40 to 439, and six typeId 10 objects
        // stacked at x 240 in slots 9-14.
        for (int i = 0; i < 8; i++) l[13].o(1 + i, 30, 40 + 57 * i);
        for (int i = 0; i < 6; i++) l[13].o(9 + i, 10, 240);
        // Each list starts with the player (typeId 0) at x 40, or at x 240 in level 13. Slots are
        // copied in order and padded with FILLER, so each object lands at the list index equal to
        // its slot. The list is then padded up to minObjects. In level 3 slots 1, 6 and 7 are
        // used, so indices 2-5 become filler, and the total of 8 already meets its minimum.
        for (int n = 0; n < 14; n++) {
            Level v = l[n];
            v.objects.add(new int[] { 0, n == 13 ? 240 : 40, v.floorY, -1 });
            for (int i = 1; i < 256; i++) {
                if (v.special[i] != null) {
                    while (v.objects.size() < i) v.objects.add(new int[] { FILLER, 40, v.floorY, -1 });
                    v.objects.add(v.special[i]);
                }
            }
            while (v.objects.size() < v.minObjects) v.objects.add(new int[] { FILLER, 40, v.floorY, -1 });
        }
        return l;
    }

    static byte[] mapFile(Level v) throws IOException {
        // Cells are 16 pixels, and the map reaches four rows below the floor row. Level 0 (width
        // 1600, floorY 592) gives 100 columns, floor row 37 and 41 rows.
        int cols = v.width / 16, floorRow = v.floorY / 16, rows = floorRow + 4;
        byte[] tiles = new byte[cols * rows];
        byte[] cells = new byte[cols * rows];
        for (int c = 0; c < cols; c++) {
            for (int r = floorRow; r < rows; r++) {
                tiles[r * cols + c] = (byte) (r == floorRow ? 1 : 2);
                cells[r * cols + c] = 1;
            }
        }
        for (int[] w : v.walls) {
            // Level 1's wall at x 1504 with 3 cells covers columns 94 and 95, rows 8-10, above
            // floor row 11.
            for (int c = w[0] / 16; c < w[0] / 16 + 2; c++) {
                for (int r = floorRow - w[1]; r < floorRow; r++) {
                    tiles[r * cols + c] = 1;
                    cells[r * cols + c] = 1;
                }
            }
        }
        // Triggers are applied after walls, so a trigger column crossing a wall replaces the
        // wall's cell values while its tiles stay.
        for (int[] t : v.triggers) {
            int c = t[1] / 16;
            // Level 0's code 50 at x 912 gives column 57, so columns 57-58 on the floor row and
            // the row under it get tile 0 and cell 50.
            if (t[0] == 50) {
                // a pit two cells wide: falling in kills
                for (int k = c; k < c + 2; k++) {
                    for (int r = floorRow; r < floorRow + 2; r++) {
                        tiles[r * cols + k] = 0;
                        cells[r * cols + k] = 50;
                    }
                }
            } else {
                // a trigger column up to the top row, so that no jump passes over it
                for (int r = 0; r < floorRow; r++) cells[r * cols + c] = (byte) t[0];
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(0);
        d.writeShort(8);
        d.writeShort(8);
        d.writeShort(16);
        d.writeShort(16);
        d.writeShort(cols);
        d.writeShort(rows);
        d.writeShort(3);
        // Parts 300-302 are the sky, ground top and ground boxes made in main, in the same order
        // as tile bytes 0, 1 and 2.
        for (int part = 300; part <= 302; part++) d.writeShort(part);
        d.write(tiles);
        d.writeInt(16 << 12);
        d.writeInt(16 << 12);
        d.writeByte(1);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(cols);
        d.writeShort(rows);
        d.write(cells);
        return b.toByteArray();
    }

    /**
     * Route numbers stored in the objects index the route list written after them.
     */
    static byte[] objectFile(Level v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(v.objects.size());
        for (int[] o : v.objects) {
            // Per object: typeId byte, x and y shorts, a zero short and the route byte, where -1
            // goes out as 0xFF. The count before them keeps only the low eight bits of the size.
            d.writeByte(o[0]);
            d.writeShort(o[1]);
            d.writeShort(o[2]);
            d.writeShort(0);
            d.writeByte(o[3]);
        }
        d.writeShort(v.routes.size());
        for (int[][] route : v.routes) {
            d.writeByte(route.length);
            for (int[] p : route) {
                d.writeShort(p[0]);
                d.writeShort(p[1]);
                d.writeByte(0);
            }
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- images and sounds

    static int fontHeight;

    // The font strip: Latin-1 glyphs side by side, drawn with a JDK font. Returns {xOffset, width} per char.
    static int[][] font(String name, Color color) throws IOException {
        // Widths are measured on a throwaway 1x1 image, because the strip's own size is known only
        // after every width is summed.
        Font f = new Font("DejaVu Sans", Font.PLAIN, 10);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics m = probe.getFontMetrics(f);
        int[][] glyph = new int[256][2];
        int x = 0;
        // Offsets accumulate, and control codes (0-31, 127-159) get width 0, so they share the
        // next printable glyph's offset. Space therefore starts at 0.
        for (int c = 0; c < 256; c++) {
            boolean printable = c >= 32 && (c < 127 || c >= 160);
            glyph[c][0] = x;
            glyph[c][1] = printable ? m.charWidth((char) c) : 0;
            x += glyph[c][1];
        }
        fontHeight = m.getAscent() + m.getDescent();
        BufferedImage img = new BufferedImage(x, fontHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setColor(color);
        for (int c = 32; c < 256; c++) {
            if (glyph[c][1] > 0) {
                // Clipping to the glyph's own box keeps overhanging pixels out of its neighbours.
                // Drawing on the ascent line lets descenders fit inside fontHeight.
                g.setClip(glyph[c][0], 0, glyph[c][1], fontHeight);
                g.drawString(String.valueOf((char) c), glyph[c][0], m.getAscent());
            }
        }
        ImageIO.write(img, "png", new File(out, name + ".png"));
        return glyph;
    }

    static final int[] SPLASH_PALETTE = { 0x000000, 0x802020, 0xffffff, 0x404040, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    static int[] recoloured(int colour) {
        // Works on a copy, so the shared palette keeps its own entry 1.
        int[] p = SPLASH_PALETTE.clone();
        p[1] = colour;
        return p;
    }

    static void images() throws IOException {
        ImageIO.write(new BufferedImage(128, 160, BufferedImage.TYPE_INT_ARGB), "png", new File(out, "blank.png"));
        byte[] r = new byte[16], g = new byte[16], b = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) (SPLASH_PALETTE[i] >> 16);
            g[i] = (byte) (SPLASH_PALETTE[i] >> 8);
            b[i] = (byte) SPLASH_PALETTE[i];
        }
        BufferedImage splash = new BufferedImage(64, 32, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, r, g, b));
        // Every pixel uses index 1, so the whole splash takes the colour of palette entry 1.
        // Changing that one entry recolours the image, which is what the palettes from recoloured
        // do.
        for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) splash.getRaster().setSample(x, y, 0, 1);
        ImageIO.write(splash, "png", new File(out, "splash.png"));
    }

    // A short silent WAV (8 kHz, 8 bit, mono).
    static void sound() throws IOException {
        int n = 800;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // DataOutputStream is big-endian but WAV fields are little-endian, hence reverseBytes. 36
        // + n counts everything after the size field: WAVE (4), the fmt chunk (24), the data
        // header (8) and the n samples. 800 unsigned samples of 128, the 8-bit midpoint, give 0.1
        // s of silence at 8000 Hz.
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) d.writeByte(128);
        write("silent.wav", b.toByteArray());
    }

    // ---------------------------------------------------------------- bin.all

    static void writeInts(DataOutputStream d, int... v) throws IOException {
        for (int x : v) d.writeInt(x);
    }

    /**
     * Each section begins with a count, and entry fields have fixed widths, so the sections can
     * only be parsed in this exact order.
     */
    static byte[] binAll() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);

        // 1. palettes: 0 is the splash image's own, 1-3 recolour it
        int[][] palettes = { SPLASH_PALETTE, recoloured(0xc03020), recoloured(0xe08020), recoloured(0xf0d040) };
        d.writeShort(palettes.length);
        for (int[] p : palettes) {
            // Byte length first (16 entries x 3 = 48), then red, green and blue bytes; writeByte
            // keeps the low eight bits of each shift.
            d.writeInt(p.length * 3);
            for (int c : p) {
                d.writeByte(c >> 16);
                d.writeByte(c >> 8);
                d.writeByte(c);
            }
        }

        // 2. font images and the four sprite fonts: 0 and 1 white, 2 (menu items, titles) beige, 3 (selected) yellow
        int[][][] glyphs = { font("font0", Color.WHITE), font("font1", new Color(0xd8c0a0)), font("font2", new Color(0xffd040)) };
        // font() saves each strip as it is called, so font0-font2.png appear only when binAll
        // runs. /fontN follows the array index, and each of the 256 glyphs is written as an offset
        // and width pair.
        d.writeShort(glyphs.length);
        for (int i = 0; i < glyphs.length; i++) {
            d.writeUTF("/font" + i);
            d.writeShort(1);
            d.writeInt(0);
            d.writeShort(0);
            for (int[] g : glyphs[i]) {
                d.writeShort(g[0]);
                d.writeShort(g[1]);
            }
        }
        d.writeShort(4);
        // The first int of each pair picks the font image: 0, 0, 1 and 2, matching the colours in
        // the comment above.
        writeInts(d, 0, -1, 0, -1, 1, -1, 2, -1);

        // 3. skipped; 4. strings; 5. glyph set
        d.writeShort(0);
        d.writeInt(0);
        // ISO-8859-1 stores one byte per character, preceded by the byte length; characters
        // outside Latin-1 become '?'.
        d.writeShort(strings.size());
        for (String s : strings) {
            byte[] b = s.getBytes("ISO-8859-1");
            d.writeShort(b.length);
            d.write(b);
        }
        d.writeShort(0);

        // 6. parts, their commands and the 20 image slots
        d.writeShort(NPARTS);
        // Each part stores the running end of its commands in the shared list, so part i's
        // commands run from the previous end to its own. Parts 0-9 are empty and end at 0, part
        // 10's nine box values end at 9, and part 11's end at 18.
        int end = 0;
        for (int i = 0; i < NPARTS; i++) {
            for (short v : partRect[i]) d.writeShort(v);
            end += partCmds.get(i).length;
            d.writeShort(end);
        }
        for (short[] c : partCmds) for (short v : c) d.writeShort(v);
        d.writeShort(20);
        for (int i = 0; i < 20; i++) d.writeUTF(i == 14 ? "/splash.png" : "/blank.png");

        // 7. animations
        d.writeShort(ANIMS);
        for (int a = 0; a < ANIMS; a++) {
            d.writeShort(animDuration[a]);
            d.writeShort(1);
            d.writeShort(animFrame[a].length);
            for (short f : animFrame[a]) d.writeShort(f);
        }

        // 8. sounds 0-20: menu music 0, ending 3 and level music 4 are made on demand
        d.writeShort(21);
        for (int i = 0; i <= 20; i++) {
            d.writeUTF("silent.wav");
            d.writeUTF("audio/x-wav");
            // Sounds 0 and 4 get 1, sound 3 gets 5, and the rest cycle through 2 + i % 3, so sound
            // 7 gets 3.
            d.writeInt(i == 0 || i == 4 ? 1 : i == 3 ? 5 : 2 + i % 3);
            d.writeBoolean(i == 0 || i == 3 || i == 4);
        }

        // 9. bullets: damage, speed, knockback, lifetime, animation, hit effect
        int[][] bullets = {
            { 100, 300 << 16, 20000, 120, 158, 2 }, { 250, 300 << 16, 40000, 120, 158, 2 },
            { 100, 250 << 16, 10000, 800, 157, 2 }, { 200, 250 << 16, 20000, 800, 157, 8 },
            { 50, 300 << 16, 20000, 100, 158, 2 }, { 60, 150 << 16, 10000, 1200, 157, 2 },
            { 100, 150 << 16, 20000, 1500, 157, 2 }, { 150, 300 << 16, 40000, 120, 158, 2 },
            { 60, 120 << 16, 0, 1500, 157, 2 },
        };
        d.writeShort(bullets.length);
        for (int[] b : bullets) writeInts(d, b);

        // 10. effects 0-10
        d.writeShort(11);
        for (int e = 0; e <= 10; e++) writeInts(d, e == 2 || e == 3 ? 159 : 156, 0);

        // 11. object types
        d.writeShort(TYPES.length);
        // Half width, half height and mass go out in 16.16 fixed point, so the player's half width
        // 6 becomes 393216 and mass 1 becomes 65536.
        for (int[] t : TYPES) {
            writeInts(d, t[0], t[1]);
            d.writeShort(t[2]);
            writeInts(d, t[3] << 16, t[4] << 16, t[5] << 16, 65536);
        }

        // 12. enemies and bosses, typeIds 7-15: speed, close bullet, range, ranged bullet, offsets, cooldown
        int[][] enemies = {
            { 40 << 16, 4, 20 << 16, -1, 0, -8 << 16, 800 }, { 0, 4, 20 << 16, 5, 8 << 16, -10 << 16, 1500 },
            { 30 << 16, 4, 20 << 16, -1, 0, 0, 1000 }, { 40 << 16, 4, 22 << 16, -1, 0, 0, 900 },
            { 30 << 16, 4, 20 << 16, 8, 8 << 16, -10 << 16, 1800 }, { 60 << 16, 7, 30 << 16, 6, 0, -10 << 16, 2000 },
            { 80 << 16, 7, 30 << 16, 6, 10 << 16, -10 << 16, 1500 }, { 90 << 16, 7, 30 << 16, 6, 0, 0, 1500 },
            { 50 << 16, 7, 30 << 16, 6, 0, -10 << 16, 2500 },
        };
        d.writeShort(enemies.length);
        for (int[] e : enemies) writeInts(d, e);

        // 13. emitters
        d.writeShort(1);
        writeInts(d, 27, 4, 1500);

        // 14. missions 0-13
        d.writeShort(MISSIONS.length);
        for (int i = 0; i < MISSIONS.length; i++) {
            // These match main's append order: mission 3 points at 116 and 117.
            writeInts(d, i, 110 + 2 * i, 111 + 2 * i);
            d.writeShort(1);
            d.writeInt(15);
            d.writeShort(0);
            d.writeShort(0);
        }

        // 15. bonus waves: delay before the wave, units, weighted typeIds; the last one never completes
        int[][] waves = { { 2000, 2 }, { 8000, 3 }, { 10000, 7 } };
        d.writeShort(waves.length);
        // Wave 0 writes its count 1 and the first two bytes of the shared array; the other waves
        // write count 3 and all six bytes.
        for (int w = 0; w < waves.length; w++) {
            d.writeShort(waves[w][0]);
            d.writeShort(waves[w][1]);
            d.writeByte(w == 0 ? 1 : 3);
            d.write(new byte[] { 10, 3, 7, 1, 8, 1 }, 0, w == 0 ? 2 : 6);
        }

        // 16. dialogues: once-only, first in the queue, messages {title, text, value}
        d.writeShort(DIALOGUES.length);
        // Speaker names follow the 28 mission strings, so SPEAKERS take 138-141.
        int speakers = 110 + 2 * MISSIONS.length;
        for (Object[] m : DIALOGUES) {
            d.writeBoolean(false);
            d.writeBoolean(false);
            d.writeShort(1);
            int who = (Integer) m[0];
            // A negative speaker stays -1. indexOf returns the first match, so a repeated text
            // such as "-" resolves to its earliest copy, index 1 in UI.
            writeInts(d, who < 0 ? -1 : speakers + who, m[1] instanceof Integer ? (Integer) m[1] : strings.indexOf(m[1]));
            d.writeShort(0);
        }
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();

        // Strings must be complete before binAll, which writes them and looks dialogue texts up by
        // value. The append order here fixes every index.
        strings.addAll(Arrays.asList(UI));
        if (strings.size() != 110) throw new IllegalStateException("strings 0-109: " + strings.size());
        for (String[] m : MISSIONS) {
            string(m[0]);
            string(m[1]);
        }
        for (String s : SPEAKERS) string(s);
        for (Object[] m : DIALOGUES) if (m[1] instanceof String) string((String) m[1]);

        // UI parts: loading bar, menu item, scrollbar, splash screens; the panel corners and part 0 stay empty
        box(281, 0xf08020, 0, -4, 108, 4);
        box(283, 0x5a1a10, -56, -9, 112, 18);
        box(284, 0x808080, -2, -2, 4, 4);
        box(285, 0x404040, -1, -2, 2, 4);
        box(286, 0x808080, -2, -2, 4, 4);
        box(287, 0xffd040, -2, -4, 4, 8);
        part(290, -64, -80, 128, 160, 11 << 8, 0, 0);
        part(493, -32, -16, 64, 32, 14 << 8, 0, 0);
        part(494, -40, -20, 80, 40, 7 << 8, 0, 0, 6, 0xc0, 0x3020, 3, -40, -20, 12, 79, 39);
        // tiles: sky, ground top, ground
        box(300, 0x101830, 0, 0, 16, 16);
        box(301, 0x6a4a2a, 0, 0, 16, 16);
        box(302, 0x3a2a1a, 0, 0, 16, 16);
        // sprites stand on their feet at the anchor
        box(10, 0x3060e0, -6, -28, 12, 28);
        box(11, 0x3060e0, -6, -16, 12, 16);
        box(12, 0xd03030, -6, -28, 12, 28);
        box(13, 0x9030c0, -12, -40, 24, 40);
        box(14, 0xf0e040, -4, -8, 8, 8);
        box(15, 0x40e0e0, -4, -8, 8, 8);
        box(16, 0x8a5a2a, -6, -12, 12, 12);
        box(17, 0xa0a0a0, -8, -8, 16, 8);
        box(18, 0x707070, -8, -16, 16, 16);
        box(19, 0xffffff, -1, -1, 3, 3);
        box(20, 0xf08020, -3, -3, 6, 6);
        box(21, 0x808080, -6, -16, 12, 16);
        box(22, 0x40c040, -6, -16, 12, 16);
        part(23, -8, -30, 16, 30, 6, 0xff, 0x2020, 3, -8, -30, 12, 15, 29);
        box(24, 0x8a5a2a, -6, -42, 12, 12);
        box(25, 0x5a3a1a, -10, -12, 20, 12);
        box(26, 0x40c060, -6, -28, 12, 28);
        box(27, 0x505060, -10, -32, 20, 32);
        box(28, 0x906060, -10, -32, 20, 32);
        box(29, 0xff4040, -2, -2, 4, 4);
        box(168, 0x5a3a1a, -14, -4, 28, 8);

        // Broad ranges come first and single indices after, since same overwrites: 20 and 70 end
        // with duration 600. Together the calls cover 0-159, which binAll needs.
        same(0, 23, 400, 10);
        same(24, 49, 400, 23);
        same(50, 73, 400, 11);
        same(74, 99, 400, 23);
        same(20, 20, 600, 10);
        same(70, 70, 600, 11);
        same(100, 106, 500, 12);
        same(107, 116, 1000, 13);
        same(117, 119, 500, 18);
        same(120, 122, 400, 16);
        same(123, 146, 400, 24);
        same(147, 147, 500, 25);
        same(148, 148, 500, 26);
        anim(149, 149, 500, 27, 28, 27, 27, 27);
        same(150, 150, 500, 14);
        same(151, 151, 500, 15);
        anim(152, 152, 500, 21, 22, 21, 21, 21);
        same(153, 155, 500, 17);
        same(156, 156, 300, 20);
        same(157, 157, 500, 19);
        same(158, 158, 500, 0);
        same(159, 159, 200, 29);

        images();
        sound();
        write("bin.all", binAll());

        Level[] levels = levels();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(names);
        // Map names come first, then object names, so level i's files are entries i and i + 14.
        d.writeShort(28);
        for (int i = 0; i < 14; i++) d.writeUTF("/l" + i + ".map");
        for (int i = 0; i < 14; i++) d.writeUTF("/l" + i + ".obj");
        write("Levels.bin", names.toByteArray());
        for (int i = 0; i < 14; i++) {
            write("l" + i + ".map", mapFile(levels[i]));
            write("l" + i + ".obj", objectFile(levels[i]));
        }
    }
}
