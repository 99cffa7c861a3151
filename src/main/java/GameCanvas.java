import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    
    private static boolean demoMode = false;
    private static long startTime = 0;
    
    private static String moreGamesLabel = "MORE GAMES";
    
    private static String[] localeCodes = { "en-GB", "fr-FR", "it-IT", "de-DE", "es-ES" };
    private static int localeIndex = 0;
    
    private static MIDlet midlet; 
    private static GameCanvas instance;
    
    private static Display display;
    
    private static long frameTime;
    private static long frameCount;
    
    private static boolean paused;
    private static boolean busy;
    private static boolean exiting;
    
    static boolean[] flags = new boolean[21];
    
    private static int[] counters = new int[8];
    
    private static int mode = 0;
    private static boolean active = true;
    
    private static int frameDelay = 50;
    
    private static boolean drawEnabled = true;
    
    private static int[] boxA = new int[5];
    private static int[] clipBounds = new int[5];
    private static int[] levelSlots = new int[5];
    private static int[] hitPoint = new int[3];
    private static int[] speeds = new int[3];
    private static int[] ammo = new int[3];
    private static int[] colors = new int[3];
    
    private static Random random = new Random();
    
    // Quarter-wave sine table (16.16 fixed point), filled in the static block.
    
    private static int[] sineTable;
    private static int sineTableSize;
    
    // Results of the last computeSinCos call.
    
    static int cosValue;
    
    private static int shotSeed;
    
    private static String[] resourceNames;
    
    private static int[][] palettes;
    
    private static Image[][] paletteImages;
    private static String[] imageNames;
    private static byte[] imageRefCounts;
    
    private static Image[] images;
    
    private static short[] commandStarts;
    private static short[] commandCodes;
    private static short[] frameRects;
    
    private static boolean imagesLoaded;
    
    private static int imageMemoryUsage;
    
    private static String[] strings;
    
    private static Image[] spriteImages;
    
    private static int[] fontWidths;
    private static short[][][] fontWidths2;
    private static short[][][] fontOffsets;
    private static int[] fontSpacing;
    
    private static int fontIndex;
    
    private static Object[] appArgs = new Object[4];
    
    static short[] shortTable;
    
    static short[][][] animFrames;
    
    private static boolean autoFire = true;
    
    private static String[] soundNames;
    private static String[] musicNames;
    
    private static Player[] players;
    
    private static int[] playerSlots;
    
    private static boolean[] playerFlags;
    
    static Thread gameThread;
    static Object lock = new Object();
    
    static int currentScreen = -1;
    
    private static boolean canvasReady = true;
    
    private static String[] entryNames;
    private static int[] entryValues;
    private static String[] entryLabels;
    private static int[] entryCounts;
    
    private static int[] achievements;
    static int[] stats;
    
    private static int currentIndex;
    
    private static int[] cooldowns = new int[16];
    private static int[] keyTimes = new int[32];
    
    static int currentScreen2 = -1;
    private static int nextScreen = -1;
    private static boolean forceRefresh;
    
    private static int[] directionMap = { -1, -1, -1, -1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, -1, -1, -1, -1 };
    
    private static int animTime;
    
    private static int[] keyCodesA = { 42, 45, 27, 38, 39, 29 };
    private static int[] keyCodesB = { 42, 45, 27, 38, 39, 30, 29 };
    private static int[] keyCodesC = { 42, 45, 27, 38, 39, 24, 29 };
    
    private static int[] currentMenu;
    
    private static int selectedIndex;
    
    private static int scrollOffset;
    
    private static int touchState;
    
    private static String statusText;
    
    private static int demoFrame = 0;
    private static int msgTicks = 0;
    
    private static String subtitle;
    private static Vector lines;
    private static int fontId;
    private static int lineCount;
    private static int cursor;
    private static int firstLine;
    private static int endLine;
    
    private static int[] jumpKeys = { 34, 36 };
    private static int[] fireKeys = { 25, 31 };
    private static int[] leftKeys = { 25, 31, 30 };
        
    private static int[] menuPremium = { 25, 31, 32 };
        
    private static boolean pendingShow = false;
    
    private static StringBuffer textBuffer;
    private static int lastKey;
    private static long lastFrameMillis;
    private static int charCount;
    private static char currentChar;
    private static int dialogX;
    private static int dialogY;
    private static int defaultId;
    
    private static int currentTile;
    
    private static boolean[] actionFlags = new boolean[127];
    
    private static int[][] bulletData;
    private static int[][] bulletSlots;
    private static int[] animIndex;
    private static int[] effectParams;
    private static int[][] animTable;
    
    private static short mapWidth;
    private static short mapHeight;
    
    static int frameIndex;
    
    static int bestCounter;
    
    private static byte[] collisionData;
    
    static int level;
    
    private static byte collisionKind;
    
    static int ammoCount;
    
    private static short mapOriginX;
    private static short mapOriginY;
    private static short playerVx;
    private static short playerVy;
    private static short mapCols;
    private static short mapRows;
    
    private static byte[] levelData;
    private static short[] levelIndex;
    private static Image[] cachedTiles;
    static int[][] levelData2;
    
    static BattleUnit[] objects;
    static int[][][] animations;
    
    static BattleUnit player;
    private static BattleUnit bossEntity;
    
    static int[][] rowTable;
    static int[][] colTable;
    
    static int activity;
    private static int activityPhase;
    
    private static int activeObject;
    
    private static int activityTime;
    
    private static int[] pauseSnapshot = { 26, 44, 27, 38, 28 };
    
    private static boolean gameOver;
    
    private static int menuState;
    
    private static boolean hintVisible;
    
    private static boolean barBlink;
    
    private static boolean scrollPending;
    
    static boolean dirty;
    
    private static int borderSize;
    
    private static int hits;
    private static int misses;
    
    static int scoreValue;
    static int bestScore;
    
    static int scrollX2;
    static int scrollY2;
    
    static boolean redraw;
    
    private static int[][][] animTable2;
    
    private static boolean[] lockedFlags;
    
    private static boolean[] visited;
    
    private static boolean busy2;
    
    private static int bestIndex;
    
    private static int idleTime;
    
    private static boolean bossAlive;
    
    private static int cooldownA;
    
    private static int savedX;
    private static int savedY;
    
    private static int bossTrack;
    
    private static int[] savedStats = new int[5];
    
    private static int[] resultKeys = { 80, 81, 82, 83, 84 };
    
    private static boolean inGame;
    
    private static boolean bonusMode;
    
    private static boolean alternate;
    private static int cooldown;
    
    private static short[][] scriptData;
    private static byte[][][] compressedData;
    
    private static int loadProgress;
    private static int loadTotal;
    private static int loadStep;
    
    private static BattleUnit[] menuItems;
    private static int[] pageIds = { 40, 41, 43, 46 };
        
    private static boolean listDirty;
    
    private static int scrollX;
    private static int scrollY;
    
    private static int scrollSpeed;
    
    private static int cameraOffset;
    
    private static int airTime;
    
    private static BattleUnit cameraTarget;
    
    private static int fireCooldown;
    
    private static int reloadTimer;
    
    private static int cursorX;
    
    private static int coinCount;
    private static int keyCount;
    
    private static int doorCount;
    
    private static int[] comboValues;
    private static int[] bonusValues;
    
    private static int[] penaltyValues;
    
    private static int[][] waveTable;
    
    private static int[][] pathTable;
    private static int[][] colorTable;
    
    private static int loadProgress2;
    
    private static boolean audioOn = true;
    
    private static Vector messageQueue = new Vector();
    private static Object[] activeDialog;
    private static Vector currentList;
    
    private static int dialogTimer;
    private static int lastY;
    private static int lastZ;
    
    private static boolean[] flags3;
    
    private static int detailCount;
    
    private static Vector pendingCommands;
    private static int commandIndex;
    
    private static boolean debugMode;
    
    private static int currentScore;
    
    private static int cursorRow;
    
    private static int scrollRow;
    private static int scrollMax;
    
    private static String buySetup = null;
    private static int demoFlag = -1;
    
    private static String[] detailLabels;
    private static String[] detailValues;
    
    static {
        
        // Factorials 0! to 8! in 16.16 fixed point (the last one overflows).
        
        int[] factorials = { 65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776 };
        
        sineTable = new int[] { 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039,
                41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276,
                64826, 65220, 65457, 65536 };
        
        sineTableSize = sineTable.length - 1;
    }
    
    // Uniform random integer in [0, max), or 0 when max is not positive.
    
    static final int fairRand(int max)
    {
        int temp = 0;
        if (max > 0) {
            
            int rand;
            do {
                
                temp = (rand = random.nextInt() & Integer.MAX_VALUE) % max;
                
            } while ((rand - temp) + (max - 1) < 0);
        }
        
        return temp;
    }
    
    static final int sign(int x) { return (x > 0) ? 1 :((x < 0) ? -1 :0); }
    
    private static int floorDiv(int i, int j) {
    
        return (i - floorMod(i, j)) / j;
    }
    
    private static int floorMod(int i, int j) {
    
        int k = i % j;
        
        if (k < 0)
            
            k += j;
        
        return k;
    }
    
    // Maps x from [k, l] onto [i, j].
    
    private static int lerp(int i, int j, int k, int l, int i1) {
    
        int j1 = i;
        
        int k1 = j - i;
        
        int l1 = l - k;
        
        if (k1 != 0 && l1 != 0)
            
            j1 += (int)((long)k1 * (long)(i1 - k) / (long)l1);
        
        return j1;
    }
    
    private static int log2Ceil(int i) {
    
        int j = 0;
        
        for (int k = 1; k < i; k <<= 1)
            
            j++;
        
        return j;
    }
    
    private static int toIntSafe(long l) {
    
        if (l <= 2147483647L && l >= 0xffffffff80000000L)
            
            return (int)l;
        
        return 0;
    }
    
    static final int mulFixed(int i, int j) {
    
        return toIntSafe(((long)i * (long)j + 32768L) >> 16);
    }
    
    static final int divFixed(int i, int j) {
    
        return toIntSafe((((long)i << 16) / (long)j));
    }
    
    static final int approxHypot(int i, int j) {
        
        if (i < 0) {
            
            i = -i;
        }
        
        if (j < 0) {
            
            j = -j;
        }
        
        int k = i;
        
        if (j < i) {
            
            k = j;
        }
        
        return (i + j) - (k >> 1) - (k >> 2) + (k >> 4);
    }
    
    static final void copyVec2(int ai[], int ai1[]) {
        
        ai[0] = ai1[0];
        
        ai[1] = ai1[1];
    }
    
    static final void addVec2(int ai[], int ai1[], int ai2[]) {
        
        ai[0] = ai1[0] + ai2[0];
        
        ai[1] = ai1[1] + ai2[1];
    }
    
    static final void subVec2(int ai[], int ai1[], int ai2[]) {
        
        ai[0] = ai1[0] - ai2[0];
        
        ai[1] = ai1[1] - ai2[1];
    }
    
    static final void scaleVec2(int ai[], int ai1[], int i) {
        
        ai[0] = mulFixed(ai1[0], i);
        
        ai[1] = mulFixed(ai1[1], i);
    }
    
    static final void divVec2(int ai[], int ai1[], int i) {
        
        ai[0] = divFixed(ai1[0], i);
        
        ai[1] = divFixed(ai1[1], i);
    }
    
    static final int dotVec2(int ai[], int ai1[]) {
        
        return mulFixed(ai[0], ai1[0]) + mulFixed(ai[1], ai1[1]);
    }
    
    static final int lengthVec2(int ai[]) {
        
        return approxHypot(ai[0], ai[1]);
    }
    
    static final void lerpVec2(int ai[], int ai1[], int ai2[], int i, int j, int k) {
    
        for (int l = 0; l < 2; l++)
            
            ai[l] = lerp(ai1[l], ai2[l], i, j, k);
    }
    
    // Angles are 16.16 fixed point radians: 411776 is a full turn, 102944 a quarter turn.
    
    static final int sinFixed(int i)
    {
        int j = floorMod(i, 411776);
        
        int k = 1;
        
        if (j > 205888)
        {
            j = j - 205888;
            
            k = -1;
        }
        
        if (j > 102944) {
    
            j = 205888 - j;
        }
        
        int l = 0;
        
        for (int i1 = 0; i1 < sineTableSize; i1++) {
        
            int j1 = (102944 * (i1 + 1)) / sineTableSize;
            
            if (j >= l && j <= j1)
                
                return lerp(sineTable[i1], sineTable[i1 + 1], l, j1, j) * k;
            
            l = j1;
        }
        
        return 0;
    }
    
    static final int cosFixed(int i) {
    
        return sinFixed(i + 102944);
    }
    
    static final int atan2Fixed(int i, int j) {
    
        if (i == 0 && j == 0)
            
            return 0x80000000;
        
        int k = -1;
        
        int l = 102944;
        
        if (i < 0) {
            
            k = 1;
            
            i = -i;
        }
        
        if (j < 0) {
            
            k = -k;
            
            l = -l;
            
            j = -j;
        }
        
        int i1 = mulFixed(j, sineTable[0]) - mulFixed(i, sineTable[sineTableSize]);
        
        for (int j1 = 0; j1 < sineTableSize; j1++) {
        
            int k1 = mulFixed(j, sineTable[j1 + 1]) - mulFixed(i, sineTable[(sineTableSize - 1) - j1]);
            
            if (i1 <= 0 && k1 >= 0) {
                
                return lerp(l + (((k * 102944) * j1) / sineTableSize), l + (((k * 102944) * (j1 + 1)) / sineTableSize), i1, k1, 0);
            }
            
            i1 = k1;
        }
        
        return 0x80000000;
    }
    
    static final int normalizeAngle(int i) { return floorMod(i, 411776); }
    
    // Signed difference of two angles, in (-half turn, half turn].
    
    static final int angleDelta(int i, int j) {
        
        int k;
        int l;
        
        if ((l = floorMod((k = i - j), 411776)) > 205888) {
            
            l -= 411776;
        }
        
        return l;
    }
    
    // Index of the nearest of j equal sectors of a full turn.
    
    static final int modFixed(int i, int j, boolean b) {
        
        for (; i < 0; i += 411776) {
        }
        
        return ((i * j) + 205888) / 411776 % j;
    }
    
    static final void computeSinCos(int i, int j) {
        
        int temp = i;
    
        cosValue = mulFixed(j, sinFixed(i + 102944));
        shotSeed = mulFixed(j, sinFixed(i));
    }
    
    private static DataInputStream openResourceStream(String s, int i) {
        
        if (null == resourceNames) {
            
            DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream(s));
            
            if (null == is)
                
                return null;
            
            try {
                
                resourceNames = readStringArray(is);
                
                is.close();
                
            } catch (Exception e) {
                
                return null;
            }
        }
        
        return new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[i]));
    }
    
    private static String[] readStringArray(DataInputStream is) throws IOException {
        
        String as[] = new String[is.readShort()];
        
        for (int i = 0; i < as.length; i++) {
            
            as[i] = is.readUTF();
        }
        
        return as;
    }
    
    private static short[] readShortArray(DataInputStream is) throws IOException {
        
        short as[] = new short[is.readShort()];
        
        for (int i  = 0; i < as.length; i++)
            
            as[i] = is.readShort();
        
        return as;
    }
    
    private static int[] readIntArray(DataInputStream is) throws IOException {
        
        int ai[] = new int[is.readShort()];
        
        for (int i = 0; i < ai.length; i++)
            
            ai[i] = is.readInt();
        
        return ai;
    }
    
    private static void readPalettes(DataInputStream is) throws IOException {
        
        palettes = new int[is.readShort()][];
        
        for (int i = 0; i < palettes.length; i++) {
            
            int j = is.readInt();
            
            palettes[i] = new int[j / 3];
            
            for (int k = 0; k < j / 3; k++) {
                
                int l = is.readUnsignedByte();
                
                int i1 = is.readUnsignedByte();
                
                int j1 = is.readUnsignedByte();
                
                palettes[i][k] = (l << 16) + (i1 << 8) + j1;
            }
        }
        
        new StringBuffer().append("Palettes loaded: ").append(palettes.length).toString();
    }
    
    private static void allocatePaletteImages() {
        
        paletteImages = new Image[palettes.length][];
        
        for (int i = 0; i < paletteImages.length; i++) {
            
            paletteImages[i] = new Image[images.length];
        }
    }
    
    private static void copyBaseImages() {
        
        clearPaletteImages();
        
        for (int i = 0; i < paletteImages[0].length; i++) {
            
            paletteImages[0][i] = images[i];
        }
    }
    
    private static void loadPaletteImage(int i, int j) {
        
        if (null != paletteImages[j][i])
            
            return;
        
        if (j == 0) {
            
            return;
        }
        
        paletteImages[j][i] = createPaletteImage(imageNames[i], j);
    }
    
    private static void clearPaletteImages() {
        
        for (int i = 0; i < paletteImages.length; i++) {
            
            for (int j = 0; j < paletteImages[i].length; j++) {
                
                paletteImages[i][j] = null;
            }
        }
    }
    
    private static void restoreSpecialImage(int i, int j) {
        
        if (null != paletteImages[j][14]) {
            
            images[14] = paletteImages[j][14];
            
        } else {
            
            images[14] = paletteImages[0][14];
        }
    }
    
    private static Image createPaletteImage(String s, int i) {
        
        try {
            
            InputStream is;
            Image image = Image.createImage(is = new PaletteInputStream(instance.getClass().getResourceAsStream(s), palettes[i]));
            
            try {
                
                is.close();
                
            } catch (IOException e) {
            }
            
            return image;
            
        } catch (IOException e) {
            
            return null;
        }
    }
    
    private static void readFrameTable(DataInputStream is) throws IOException {
        
        System.gc();
        
        imagesLoaded = false;
        
        int i = is.readShort();
        
        commandStarts = new short[i + 1];
        frameRects = new short[i << 2];
        
        int j = 0;
        
        for (int k = 1; k <= i; k++) {
        
            frameRects[j++] = is.readShort();
            frameRects[j++] = is.readShort();
            frameRects[j++] = is.readShort();
            frameRects[j++] = is.readShort();
            
            commandStarts[k] = is.readShort();
        }
        
        int l = commandStarts[commandStarts.length - 1];
        
        commandCodes = new short[l];
        
        for (int i1 = 0; i1 < l; i1++) {
        
            commandCodes[i1] = is.readShort();
        }
        
        imageRefCounts = new byte[20];
        images = new Image[20];
        imageNames = readStringArray(is);
    }
    
    private static void retainImage(int i) {
        
        if (imageRefCounts[i]++ == 0)
            
            imagesLoaded = false;
    }
    
    private static boolean isFlagActive(int i) {
    
        if (imageRefCounts[11] > 0) {
            
            return true;
        }
        
        return false;
    }
    
    private static void loadPendingImages() {
        
        if (imagesLoaded)
            
            return;
        
        try {
            
            for (int i = 0; i < imageRefCounts.length; i++) {
            
                if (imageRefCounts[i] > 0 && null == images[i]) {
                    
                    new StringBuffer().append("Loading image: ").append(imageNames[i]).toString();
                    
                    System.gc();
                    
                    images[i] = Image.createImage(imageNames[i]);
                    
                    imageMemoryUsage += images[i].getWidth() * images[i].getHeight();
                    
                    Thread.yield();
                }
            }
            
            imagesLoaded = true;
            
        } catch (Exception e) {
        }
    }
    
    private static void releaseImage(int i) {
        
        if (imageRefCounts[i] == 0)
            
            return;
        
        if (--imageRefCounts[i] == 0) {
            
            new StringBuffer().append("Unloading image: ").append(imageNames[i]).toString();
            
            imageMemoryUsage -= images[i].getWidth() * images[i].getHeight();
            
            images[i] = null;
            
            System.gc();
        }
    }
    
    private static short getFrameHeight(int i) {
        
        return frameRects[(i << 2) + 3];
    }
    
    static final boolean drawIfVisible(Graphics g, int i, int j, int k) {
        
        return drawPart(g, i, j, k, 0);
    }
}
