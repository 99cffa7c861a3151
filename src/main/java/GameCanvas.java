import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    private static boolean wasPaused;
    private static boolean exiting;
    
    static boolean[] keysDown = new boolean[21];
    
    private static int[] keyQueue = new int[8];
    
    private static int queuedKeys = 0;
    private static boolean keypadMoves = true;
    
    private static int frameDelay = 50;
    
    private static boolean drawEnabled = true;
    
    private static int[] box = new int[5];
    private static int[] clipBounds = new int[5];
    private static int[] overlap = new int[5];
    private static int[] hitPoint = new int[3];
    private static int[] nextPos = new int[3];
    private static int[] routeStep = new int[3];
    private static int[] routeSegment = new int[3];
    
    private static Random random = new Random();
    
    // Quarter-wave sine table (16.16 fixed point), filled in the static block.
    
    private static int[] sineTable;
    private static int sineTableSize;
    
    // Results of the last computeSinCos call.
    
    static int polarX;
    
    private static int polarY;
    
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
    
    private static Image[] fontImages;
    
    private static int[] fontHeights;
    private static short[][][] fontWidths;
    private static short[][][] fontOffsets;
    private static int[] fontSpacing;
    
    private static int fontIndex;
    
    private static Object[] textArgs = new Object[4];
    
    static short[] animDurations;
    
    static short[][][] animFrames;
    
    private static boolean soundOn = true;
    
    private static String[] soundNames;
    private static String[] soundTypes;
    
    private static Player[] players;
    
    private static int[] soundPriorities;
    
    private static boolean[] soundsOnDemand;
    
    static Thread soundThread;
    static Object lock = new Object();
    
    static int pendingSound = -1;
    
    private static boolean vibrationOn = true;
    
    private static String[] storyScoreNames;
    private static int[] storyScores;
    private static String[] bonusScoreNames;
    private static int[] bonusScores;
    
    private static int[] levelScores;
    static int[] stats;
    
    private static int storyLevel;
    
    private static int[] cooldowns = new int[16];
    private static int[] scriptTimers = new int[32];
    
    static int currentScreen = -1;
    private static int nextScreen = -1;
    private static boolean forceRefresh;
    
    private static int[] splashPalettes = { -1, -1, -1, -1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, -1, -1, -1, -1 };
    
    private static int splashTime;
    
    private static int[] mainMenu = { 42, 45, 27, 38, 39, 29 };
    private static int[] mainMenuWithMore = { 42, 45, 27, 38, 39, 30, 29 };
    private static int[] mainMenuWithBuy = { 42, 45, 27, 38, 39, 24, 29 };
    
    private static int[] currentMenu;
    
    private static int selectedIndex;
    
    private static int scrollOffset;
    
    private static int menuEnd;
    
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
    
    private static int[] optionsMenu = { 34, 36 };
    private static int[] helpMenu = { 25, 31 };
    private static int[] helpMenuWithMore = { 25, 31, 30 };
        
    private static int[] helpMenuWithFull = { 25, 31, 32 };
        
    private static boolean fromHelpMenu = false;
    
    private static StringBuffer textBuffer;
    private static int lastKey;
    private static long lastKeyTime;
    private static int maxNameLength;
    private static char currentChar;
    private static int dialogText;
    private static int dialogLeftAction;
    private static int dialogRightAction;
    
    private static int currentTile;
    
    private static boolean[] triggerArmed = new boolean[127];
    
    private static int[][] bulletTypes;
    private static int[][] bullets;
    private static int[] effectAnims;
    private static int[] effectParams;
    private static int[][] effects;
    
    private static short mapWidth;
    private static short mapHeight;
    
    static int tileWidth;
    
    static int tileHeight;
    
    private static byte[] collisionData;
    
    static int tileShiftX;
    
    private static byte collisionKind;
    
    static int tileShiftY;
    
    private static short mapOriginX;
    private static short mapOriginY;
    private static short cellWidth;
    private static short cellHeight;
    private static short mapCols;
    private static short mapRows;
    
    private static byte[] mapCells;
    private static short[] tileRefs;
    private static Image[] cachedTiles;
    static int[][] objectTypes;
    
    static BattleUnit[] objects;
    static int[][][] routes;
    
    static BattleUnit player;
    private static BattleUnit bossEntity;
    
    static int[][] enemyTypes;
    static int[][] emitterTypes;
    
    static int activity;
    private static int activityPhase;
    
    private static int activeObject;
    
    private static int activityTime;
    
    private static int[] pauseMenu = { 26, 44, 27, 38, 28 };
    
    private static boolean pauseMenuOpen;
    
    private static int pauseSubmenu;
    
    private static boolean healthBarBlink;
    
    private static boolean rageBarBlink;
    
    private static boolean borderClosing;
    
    static boolean borderShown;
    
    private static int borderSize;
    
    private static int borderSpeed;
    private static int borderTarget;
    
    static int viewX;
    static int viewY;
    
    static int boundsLeft;
    static int boundsRight;
    
    static boolean unlimitedShots;
    
    private static int[][][] dialogues;
    
    private static boolean[] dialogueFirst;
    
    private static boolean[] dialogueSeen;
    
    private static boolean playHeld;
    
    private static int currentLevel;
    
    private static int idleTime;
    
    private static boolean checkpointSaved;
    
    private static int savedIndex;
    
    private static int savedX;
    private static int savedY;
    
    private static int savedReserve;
    
    private static int[] savedStats = new int[5];
    
    private static int[] resultLabels = { 80, 81, 82, 83, 84 };
    
    private static boolean levelWon;
    
    private static boolean bonusMode;
    
    private static boolean newHighScore;
    private static int resultsDelay;
    
    private static short[][] bonusWaves;
    private static byte[][][] waveSpawnTypes;
    
    private static int bonusTime;
    private static int waveIndex;
    private static int waveDelay;
    
    private static BattleUnit[] spawnPoints;
    private static int[] playMenu = { 40, 41, 43, 46 };
        
    private static boolean bonusScoresShown;
    
    private static int scrollX;
    private static int scrollY;
    
    private static int scrollSpeed;
    
    private static int cameraOffset;
    
    private static int boundsBottom;
    
    private static BattleUnit cameraTarget;
    
    private static int cameraGoalX;
    
    private static int cameraGoalY;
    
    private static int viewCenterX;
    
    private static int viewCenterY;
    private static int shakeTime;
    
    private static int shakeAmplitude;
    
    private static int[] missionLevels;
    private static int[] missionNames;
    
    private static int[] missionSubtitles;
    
    private static int[][] missionPalettes;
    
    private static int[][] missionTilesets;
    private static int[][] missionImages;
    
    private static int loadProgress;
    
    private static boolean briefingClosed = true;
    
    private static Vector messageQueue = new Vector();
    private static Object[] activeDialog;
    private static Vector dialogLines;
    
    private static int dialogTimer;
    private static int lastY;
    private static int lastZ;
    
    private static boolean[] dialogueOnce;
    
    private static int detailCount;
    
    private static Vector levelEntries;
    private static int commandIndex;
    
    private static boolean replayMode;
    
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
    
    GameCanvas(MIDlet m) {
        
        instance = this;
        midlet = m;
        display = Display.getDisplay(m);
        setFullScreenMode(true);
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
    
    // Maps x from [start, end] onto [from, to].
    
    private static int lerp(int from, int to, int start, int end, int x) {
    
        int result = from;
        
        int range = to - from;
        
        int span = end - start;
        
        if (range != 0 && span != 0)
            
            result += (int)((long)range * (x - start) / span);
        
        return result;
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
    
        return toIntSafe(((long)i * j + 32768L) >> 16);
    }
    
    static final int divFixed(int i, int j) {
    
        return toIntSafe((((long)i << 16) / j));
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
    
    static final void copyVec2(int out[], int a[]) {
        
        out[0] = a[0];
        
        out[1] = a[1];
    }
    
    static final void addVec2(int out[], int a[], int b[]) {
        
        out[0] = a[0] + b[0];
        
        out[1] = a[1] + b[1];
    }
    
    static final void subVec2(int out[], int a[], int b[]) {
        
        out[0] = a[0] - b[0];
        
        out[1] = a[1] - b[1];
    }
    
    static final void scaleVec2(int out[], int a[], int s) {
        
        out[0] = mulFixed(a[0], s);
        
        out[1] = mulFixed(a[1], s);
    }
    
    static final void divVec2(int out[], int a[], int s) {
        
        out[0] = divFixed(a[0], s);
        
        out[1] = divFixed(a[1], s);
    }
    
    static final int dotVec2(int a[], int b[]) {
        
        return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
    }
    
    static final int lengthVec2(int a[]) {
        
        return approxHypot(a[0], a[1]);
    }
    
    static final void lerpVec2(int out[], int a[], int b[], int start, int end, int x) {
    
        for (int axis = 0; axis < 2; axis++)
            
            out[axis] = lerp(a[axis], b[axis], start, end, x);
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
    
        polarX = mulFixed(j, sinFixed(i + 102944));
        polarY = mulFixed(j, sinFixed(i));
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
    
    private static boolean isImageRetained(int i) {
    
        if (imageRefCounts[i] > 0) {
            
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

	// Runs the command list of a part; returns false when an image is not loaded yet.
	private static boolean drawPart(Graphics g, int partIndex, int x, int y, int flip) {
		int rect = partIndex << 2;
		int left = frameRects[rect++];
		int top = frameRects[rect++];
		short width = frameRects[rect++];
		short height = frameRects[rect];
		if ((flip & 1) != 0) {
			left = -(left + width - 1);
		}
		if ((flip & 2) != 0) {
			top = -(top + height - 1);
		}
		left += x;
		top += y;
		box[0] = left;
		box[1] = top;
		box[2] = left + width;
		box[3] = top + height;
		clipBounds[0] = g.getClipX();
		clipBounds[1] = g.getClipY();
		clipBounds[2] = clipBounds[0] + g.getClipWidth();
		clipBounds[3] = clipBounds[1] + g.getClipHeight();
		if (Math.max(box[0], clipBounds[0]) < Math.min(box[2], clipBounds[2]) && Math.max(box[1], clipBounds[1]) < Math.min(box[3], clipBounds[3])) {
			int offsetX = 0;
			int offsetY = 0;
			int code = commandStarts[partIndex];
			int n = commandStarts[partIndex + 1];
			while (code != n) {
				short cmd = commandCodes[code++];
				switch (cmd & 255) {
					case 0:
						// image index is kept in the high byte of the command
						Image img = images[cmd >> 8];
						if (null == img) {
							return false;
						}
						int imgX = commandCodes[code++];
						int imgY = commandCodes[code++];
						g.drawRegion(img, imgX, imgY, box[2] - box[0], box[3] - box[1], (flip >> 1 & 1) ^ (flip & 1) << 1, box[0], box[1], 20);
						break;
					case 1:
						flip ^= 1;
						break;
					case 2:
						flip ^= 2;
						break;
					case 3:
						int dx = commandCodes[code++];
						if ((flip & 1) != 0) {
							dx = -dx;
						}
						int dy = commandCodes[code++];
						if ((flip & 2) != 0) {
							dy = -dy;
						}
						offsetX = dx;
						offsetY = dy;
						break;
					case 4:
						if ((flip & 4) == 0) {
							int id = commandCodes[code++];
							if (!drawPart(g, id, x + offsetX, y + offsetY, flip)) {
								return false;
							}
						} else {
							code++;
						}
						break;
					case 5:
						// flag 4 hides following sub-parts except in the matching animation phase
						long phase = commandCodes[code++];
						if (phase == frameTime / commandCodes[code++] % commandCodes[code++]) {
							flip &= ~4;
						} else {
							flip |= 4;
						}
						break;
					case 6:
						int col = commandCodes[code++] << 16;
						col |= commandCodes[code++] & 65535;
						g.setColor(col);
						break;
					case 10:
						int x1 = x + offsetX;
						int y1 = y + offsetY;
						int x2 = x + offsetX;
						if ((flip & 1) == 0) {
							x2 += commandCodes[code++] * 1;
						} else {
							x2 += commandCodes[code++] * -1;
						}
						int y2 = y + offsetY;
						if ((flip & 2) == 0) {
							y2 += commandCodes[code++] * 1;
						} else {
							y2 += commandCodes[code++] * -1;
						}
						g.drawLine(x1, y1, x2, y2);
						break;
					case 11:
					case 12:
					case 13:
					case 14:
						int w = commandCodes[code++];
						int h = commandCodes[code++];
						int x3 = x + offsetX + ((flip & 1) == 0 ? 0 : -w);
						int y3 = y + offsetY + ((flip & 2) == 0 ? 0 : -h);
						switch (cmd & 255) {
							case 11:
								g.fillRect(x3, y3, w, h);
								break;
							case 12:
								g.drawRect(x3, y3, w, h);
								break;
							case 13:
								g.fillArc(x3, y3, w, h, 0, 360);
								break;
							case 14:
								g.drawArc(x3, y3, w, h, 0, 360);
								break;
						}
						break;
				}
			}
			return true;
		}
		return true;
	}

	private static int mapKeyCode(int i) {
		if (keypadMoves) {
			switch (i) {
				case 50:
					return 0;
				case 52:
					return 3;
				case 53:
					return 4;
				case 54:
					return 1;
				case 56:
					return 2;
				default:
					break;
			}
		}
		switch (i) {
			case -10:
				return -1;
			case -8:
				return 9;
			case -7:
				return 8;
			case -6:
				return 7;
			case 35:
				return 6;
			case 42:
				return 5;
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				return i + 11 - 48;
			default:
				try {
					switch (instance.getGameAction(i)) {
						case 1:
							return 0;
						case 2:
							return 3;
						case 5:
							return 1;
						case 6:
							return 2;
						case 8:
							return 4;
						default:
							break;
					}
				} catch (IllegalArgumentException e) {
				}
				return -1;
		}
	}

	private static void loadImages(DataInputStream stream) {
		try {
			fontIndex = 0;
			short imageCount = stream.readShort();
			Image[] imgs = new Image[imageCount];
			String[] imgNames = new String[imageCount];
			short[][][] widths = new short[imageCount][][];
			short[][][] offsets = new short[imageCount][][];
			int[] spacing = new int[imageCount];
			for (int i = 0; i < imageCount; i++) {
				imgNames[i] = stream.readUTF() + "." + "png";
				imgs[i] = Image.createImage(imgNames[i]);
				short fonts = stream.readShort();
				widths[i] = new short[fonts][];
				offsets[i] = new short[fonts][];
				spacing[i] = 0;
				for (int f = 0; f < fonts; f++) {
					stream.readInt();
					widths[i][f] = new short[256];
					offsets[i][f] = new short[256];
					spacing[i] = stream.readShort();
					for (int j = 0; j < 256; j++) {
						offsets[i][f][j] = stream.readShort();
						widths[i][f][j] = stream.readShort();
						widths[i][f][j] = (short) (widths[i][f][j] - spacing[i]);
					}
				}
			}
			short spriteCount = stream.readShort();
			fontImages = new Image[spriteCount];
			fontHeights = new int[spriteCount];
			fontWidths = new short[spriteCount][][];
			fontOffsets = new short[spriteCount][][];
			fontSpacing = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				int imgIndex = stream.readInt();
				int paletteIndex = stream.readInt();
				// -1 means the image is used with its own palette
				if (paletteIndex == -1) {
					fontImages[i] = imgs[imgIndex];
				} else {
					fontImages[i] = createPaletteImage(imgNames[imgIndex], paletteIndex);
				}
				fontHeights[i] = imgs[imgIndex].getHeight();
				fontWidths[i] = widths[imgIndex];
				fontOffsets[i] = offsets[imgIndex];
				fontSpacing[i] = spacing[imgIndex];
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private static int textWidth(int fontId, String s) {
		int w = 0;
		char[] c = s.toCharArray();
		int chars = c.length;
		short[] widths = fontWidths[fontId][fontIndex];
		for (int i = 0; i < chars; i++) {
			w += widths[c[i] & 255];
		}
		w += fontSpacing[fontId];
		return w;
	}

	private static Vector wrapText(String s, int fontId, int width) {
		short[] widths = fontWidths[fontId][fontIndex];
		Vector lines = new Vector();
		int start = 0;
		int spaceIdx = 0;
		int w = 0;
		int sCount = s.length();
		int i = 0;
		while (i <= sCount) {
			boolean endOfLine = false;
			char c = '\n';
			if (i < sCount) {
				c = s.charAt(i);
			}
			if (c == ' ') {
				spaceIdx = i;
			}
			if (c == '\n') {
				endOfLine = true;
			} else if ((w += widths[c & 255]) > width) {
				endOfLine = true;
			}
			if (endOfLine) {
				if (spaceIdx == start || c == '\n') {
					spaceIdx = i;
				}
				if (spaceIdx != start) {
					i = spaceIdx;
				}
				if (c == '\n' || c == ' ') {
					i++;
				}
				lines.addElement(s.substring(start, spaceIdx).trim());
				start = i;
				spaceIdx = i;
				w = 0;
			} else {
				i++;
			}
		}
		return lines;
	}

	private static void drawText(Graphics g, String s, int fontId, int logX, int logY, int align) {
		int w = textWidth(fontId, s);
		int h = fontHeights[fontId];
		if ((align & 1) != 0) {
			logX -= w / 2;
		}
		if ((align & 8) != 0) {
			logX -= w;
		}
		if ((align & 2) != 0) {
			logY -= h / 2;
		}
		if ((align & 32) != 0) {
			logY -= h;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int x = Math.max(clipX, logX);
		int y = Math.max(clipY, logY);
		int w1 = Math.min(clipX + clipW, logX + w) - x;
		int h1 = Math.min(clipY + clipH, logY + h) - y;
		char[] c = s.toCharArray();
		int length = s.length();
		int cOfs2 = y - logY;
		int xp = x - logX;
		int drawX = x;
		// vertical part of the glyph strip that lies inside the clip
		int char_height = Math.max(0, cOfs2);
		int char_boundsHeight = Math.min(fontHeights[fontId], cOfs2 + h1) - char_height;
		if (char_boundsHeight > 0) {
			Image img = fontImages[fontId];
			short[] widths = fontWidths[fontId][fontIndex];
			short[] offsets = fontOffsets[fontId][fontIndex];
			int ofs = fontSpacing[fontId];
			if (null != img) {
				int fxp = 0;
				for (int i = 0; i < length; i++) {
					int fch = c[i] & 255;
					int sx = offsets[fch];
					int wch = widths[fch];
					int char_boundsLeft = Math.max(fxp, xp);
					int char_width = Math.min(fxp + wch, xp + w1) - char_boundsLeft;
					if (char_width > 0) {
						int char_startX = sx + (char_boundsLeft - fxp);
						g.setClip(drawX, y, char_width + ofs, char_boundsHeight);
						g.drawImage(img, drawX - char_startX, y - char_height, 20);
						drawX += char_width;
					}
					fxp += widths[fch];
				}
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawTextLines(Graphics g, Vector lines, int fontId, int logX, int logY, int align) {
		int fH = fontHeights[1];
		int y = (logY - fH * lines.size() / 2) + (fH >> 1);
		for (int i = 0; i < lines.size(); i++) {
			String thisLine = (String) lines.elementAt(i);
			drawText(g, thisLine, 1, logX, y + (i * fH), 3);
		}
	}

	private static void loadAnimations(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		animDurations = new short[count];
		animFrames = new short[count][][];
		for (int i = 0; i < count; i++) {
			animDurations[i] = stream.readShort();
			short[][] anim = new short[stream.readShort()][];
			for (int j = 0; j < anim.length; j++) {
				anim[j] = readShortArray(stream);
			}
			animFrames[i] = anim;
		}
	}

	private static void loadSounds(DataInputStream stream) {
		try {
			short count = stream.readShort();
			soundNames = new String[count];
			soundTypes = new String[count];
			players = new Player[count];
			soundPriorities = new int[count];
			soundsOnDemand = new boolean[count];
			for (int i = 0; i < players.length; i++) {
				soundNames[i] = stream.readUTF();
				soundTypes[i] = stream.readUTF();
				soundPriorities[i] = stream.readInt();
				soundsOnDemand[i] = stream.readBoolean();
				if (!soundsOnDemand[i]) {
					loadSound(i);
				}
			}
		} catch (Exception e) {
		}
		stopAllSounds(true);
		soundThread = new Thread(new LoaderTask());
		soundThread.start();
	}

	private static boolean loadSound(int soundId) {
		boolean res = false;
		if (null != players[soundId]) {
			return true;
		}
		System.gc();
		if (soundNames[soundId].length() != 0 && soundTypes[soundId].length() != 0) {
			Player p = null;
			try {
				Class c = instance.getClass();
				InputStream is = c.getResourceAsStream('/' + soundNames[soundId]);
				p = Manager.createPlayer(is, soundTypes[soundId]);
				p.addPlayerListener(instance);
				p.realize();
				VolumeControl volume = (VolumeControl) p.getControl("javax.microedition.media.control.VolumeControl");
				if (null != volume) {
					volume.setLevel(100);
				}
				players[soundId] = p;
				res = p.getState() >= 200;
			} catch (Exception e) {
			}
		}
		return res;
	}

	private static void releaseSound(int soundId) {
		if (null == players[soundId]) {
			return;
		}
		try {
			players[soundId].close();
		} catch (Exception e) {
		}
		players[soundId] = null;
	}

	private static void stopAllSounds(boolean unload) {
		synchronized (lock) {
			try {
				for (int i = 0; i < players.length; i++) {
					Player p = players[i];
					if (null != p) {
						if (!unload) {
							p.stop();
							if (p.getState() == 300) {
								p.deallocate();
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	static void requestSound(int snd) {
		if (pendingSound != -1) {
			return;
		}
		synchronized (lock) {
			pendingSound = snd;
			lock.notify();
		}
	}

	static void playSound(int snd) {
		if (!soundOn) {
			return;
		}
		if (snd < 0 || snd >= players.length) {
			return;
		}
		// a sound of equal or higher priority is already playing
		if (-1 != findPlayingSound()) {
			int p = soundPriorities[snd];
			int activeP = soundPriorities[findPlayingSound()];
			if (p <= activeP) {
				return;
			}
		}
		try {
			int loadedCount = 0;
			for (int i = 0; i < players.length; i++) {
				if (null != players[i]) {
					loadedCount++;
					if (loadedCount >= 100 && i != snd) {
						releaseSound(i);
					}
				}
			}
			if (!loadSound(snd)) {
				return;
			}
			Player player = players[snd];
			for (int i = 0; i < players.length; i++) {
				Player p = players[i];
				if (null != p) {
					if (p != player) {
						if (p.getState() == 400) {
							p.stop();
						}
						if (p.getState() == 300) {
							p.deallocate();
						}
					}
				}
			}
			player.setLoopCount(1);
			player.prefetch();
			player.setMediaTime(0L);
			player.start();
		} catch (Throwable e) {
		}
	}

	private static void stopSounds() {
		synchronized (lock) {
			pendingSound = -1;
			try {
				for (int i = 0; i < players.length; i++) {
					Player player = players[i];
					if (null != player) {
						if (player.getState() == 400) {
							player.stop();
						}
						if (player.getState() == 300) {
							player.deallocate();
						}
					}
				}
			} catch (MediaException e) {
			}
		}
	}

	private static int findPlayingSound() {
		for (int i = players.length - 1; i >= 0; i--) {
			Player player = players[i];
			if (null != player) {
				if (player.getState() == 400) {
					return i;
				}
			}
		}
		return -1;
	}

	private static boolean isFirstSoundPlaying(int count) {
		Player p = players[0];
		if (null == p) {
			return false;
		}
		if (p.getState() == 400) {
			return true;
		}
		return false;
	}

	public final void playerUpdate(Player player, String evt, Object evtData) {
		if ("endOfMedia" == evt) {
			try {
				player.stop();
			} catch (MediaException ex) {
			}
		}
		if ("endOfMedia" == evt || "stopped" == evt) {
			for (int i = 0; i < soundsOnDemand.length; i++) {
				if (soundsOnDemand[i]) {
					if (players[i] == player) {
						releaseSound(i);
						return;
					}
				}
			}
		}
	}

	static void vibrate(int length) {
		if (vibrationOn) {
			display.vibrate(length);
		}
	}

	private static void initStatus() {
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		stats[2] = countObjectsOfKind(33);
		stats[4] = countObjectsOfKind(34);
	}

	private static int sumLevelScores() {
		int sum = 0;
		for (int i = 0; i < levelScores.length; i++) {
			sum += levelScores[i];
		}
		return sum;
	}

	private static int lastScore(boolean bonus) {
		if (bonus) {
			return bonusScores[bonusScores.length - 1];
		}
		return storyScores[storyScores.length - 1];
	}

	private static void insertScore(String name, int value, boolean bonus) {
		String[] names = bonus ? bonusScoreNames : storyScoreNames;
		int[] values = bonus ? bonusScores : storyScores;
		for (int i = 0; i < values.length; i++) {
			if (value > values[i]) {
				for (int j = values.length - 1; j > i; j--) {
					values[j] = values[j - 1];
					names[j] = names[j - 1];
				}
				values[i] = value;
				names[i] = name;
				return;
			}
		}
	}

	private static boolean isBossLevel(int key) {
		switch (key) {
			case 3:
				return true;
			case 7:
				return true;
			case 11:
				return true;
			default:
				return false;
		}
	}

	private static void resetState() {
		for (int i = 0; i < cooldowns.length; i++) {
			cooldowns[i] = 0;
		}
		for (int i = 0; i < scriptTimers.length; i++) {
			scriptTimers[i] = 0;
		}
		switch (storyLevel) {
			case 0:
				setObjectActive(7, true);
				setObjectActive(9, true);
				setObjectActive(17, true);
				setObjectActive(14, true);
				setObjectActive(1, true);
				setObjectActive(6, true);
				setObjectActive(28, true);
				setObjectActive(23, true);
				setObjectActive(26, true);
				setObjectActive(27, true);
				return;
			case 1:
				setObjectActive(13, true);
				setObjectActive(15, true);
				setObjectActive(17, true);
				setObjectActive(30, true);
				return;
			case 2:
				setObjectActive(21, true);
				setObjectActive(51, true);
				return;
			case 3:
				return;
			case 4:
				setObjectActive(15, true);
				return;
			case 5:
				setObjectActive(1, true);
				setObjectActive(34, true);
				setObjectActive(2, true);
				setObjectActive(16, true);
				setObjectActive(17, true);
				setObjectActive(21, true);
				setObjectActive(24, true);
				setObjectActive(29, true);
				return;
			case 6:
				return;
			case 7:
				setObjectActive(1, true);
				return;
			case 8:
				setObjectActive(3, true);
				setObjectAngle(3, 205888);
				setObjectAngle(0, 205888);
				setObjectActive(14, true);
				return;
			case 9:
				setObjectActive(1, true);
				setObjectActive(2, true);
				setObjectActive(22, true);
				setObjectActive(20, true);
				setObjectActive(54, true);
				setObjectAngle(54, 205888);
				setObjectActive(53, true);
				return;
			case 10:
				setObjectAngle(0, 205888);
				setObjectActive(5, true);
				setObjectActive(1, true);
				setObjectActive(3, true);
				setObjectActive(2, true);
				return;
			default:
				return;
		}
	}

    // Runs the current level's scripted actions: i is the stage (its script timer), j the time point within it
    private static void runScript(int i, int j) {
        switch (storyLevel) {
        case 0:
            if (i == 1)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;

                case 1000:
                	standPlayerUp();
                    aimPlayerAt(1337, 589);
                    return;
                case 3000:
                    dropCameraTarget();
                    if(!player.isCrouching())
                    	player.crouch();
                    return;
                case 4000:
                    standPlayerUp();
                    return;
                case 5000:
                	loadDialogue(8);
                    return;
                case 5500:
                    aimPlayerAt(1504, 587);
                    stopTimer(1);
                    return;
                }
            return;

        case 1:
            if (i == 1)
                switch (j) {
                case 0:
                    setBorder(true);
                    break;

                case 500:
                	standPlayerUp();
                    aimPlayerAt(1138, 172);
                    break;

                case 3000:
                	loadDialogue(9);
                    break;

                case 3500:
                    aimPlayerAt(1309, 172);
                    break;
                case 6000:
                    setBorder(false);
                    setObjectActive(5, false);
                    stopTimer(1);
                    break;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setBorder(true);
                    startShake(2500, 5);
                    return;

                case 1000:
                	standPlayerUp();
                    return;

                case 3000:
                	dropCameraTarget();
                	loadDialogue(11);
                    return;

                case 4000:
                    aimPlayerAt(3172, 317);
                    return;

                case 7000:
                    setBorder(false);
                    endLevel(true);
                    stopTimer(2);
                    return;
                }
            return;

        case 2:
            return;

        case 3:
            if (i == 1)
                switch (j) {
                case 0:
                    setBorder(true);
                    setObjectActive(1, true);
                    setObjectAngle(1, 205888);
                    setObjectAngle(0, 0);
                    setTriggerArmed(95, false);
                    return;

                case 1500:
                    setCameraPosition(206, 156, 100);
                    return;

                case 3000:
                	loadDialogue(12);
                    return;

                case 3500:
                	setCameraTarget(0, 100);
                    return;

                case 4000:
                	focusPlayer(true);
                    setBorder(false);
                    return;

                case 5000:
                	respawnObject(1);
                    stopTimer(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;

                case 500:
                	standPlayerUp();
                	loadDialogue(13);
                    return;

                case 1500:
                    aimPlayerAt(184, 204);
                    setTriggerArmed(95, true);
                    return;
                }
            if (i == 3)
                switch (j) {
                case 500:
                    setObjectActive(6, true);
                    setObjectActive(7, true);
                    return;

                case 1000:
                    aimPlayerAt(352, 204);
                    return;

                case 3000:
                	loadDialogue(14);
                    return;

                case 3500:
                    aimPlayerAt(415, 205);
                    return;
                case 4500:
                    setObjectActive(0, false);
                    setBorder(false);
                    endLevel(true);
                    stopTimer(3);
                    return;
                }
            return;

        case 4:
            if (i == 1)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;

                case 500:
                    standPlayerUp();
                    return;
                case 1000:
                	loadDialogue(15);
                    return;

                case 2000:
                    aimPlayerAt(212, 124);
                    return;

                case 3500:
                    setBorder(false);
                    setObjectActive(15, false);
                    stopTimer(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;
                case 1000:
                	dropCameraTarget();
                	loadDialogue(16);
                    return;

                case 1500:
                	standPlayerUp();
                    aimPlayerAt(1138, 572);
                    return;

                case 6000:
                    setBorder(false);
                    endLevel(true);
                    stopTimer(2);
                    return;
                }
            return;

        case 5:
            if (i == 1)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;

                case 500:
                    standPlayerUp();
                    return;
                case 1500:
                	loadDialogue(17);
                    return;

                case 2000:
                    aimPlayerAt(308, 382);
                    return;

                case 3500:
                    setBorder(false);
                    setObjectActive(37, false);
                    stopTimer(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;
                case 1000:
                	standPlayerUp();
                	dropCameraTarget();
                	aimPlayerAt(1274, 717);
                    return;
                case 8000:
                    setBorder(false);
                    endLevel(true);
                    stopTimer(2);
                    return;
                }
            return;

        case 6:
            return;

        case 7:
            if (i == 1)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;
                case 2000:
                	respawnObject(2);
                	setObjectAngle(2, 205888);
                    setObjectAngle(0, 0);
                    setCameraPosition(233, 245, 200);
                    return;

                case 6000:
                	loadDialogue(18);
                    return;
                case 6500:
                	focusPlayer(true);
                    setBorder(false);
                    stopTimer(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;
                case 1500:
                	loadDialogue(19);
                    return;
                case 3000:
                    setBorder(false);
                    endLevel(true);
                    stopTimer(2);
                    return;
                }
            return;

        case 8:
            if (i == 1)
                switch (j) {
                case 0:
                	setBorder(true);
                    return;
                case 500:
                	standPlayerUp();
                	return;
                case 1500:
                	loadDialogue(20);
                    return;

                case 2000:
                    aimPlayerAt(200, 158);
                    return;

                case 4000:
                    setBorder(false);
                    setObjectActive(3, false);
                    setObjectActive(20, true);
                	setObjectActive(4, true);
                	setObjectActive(15, true);
                    stopTimer(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;
                case 500:
                	loadDialogue(21);
                	return;

                case 1000:
                	dropCameraTarget();
                	aimPlayerAt(1402, 653);
                    return;

                case 6000:
                    setBorder(false);
                    endLevel(true);
                    stopTimer(2);
                    return;
                }
            return;

        case 9:
            if (i == 1)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;
                case 1500:
                	standPlayerUp();
                	aimPlayerAt(154, 204);
                    return;
                case 4000:
                	loadDialogue(22);
                	return;
                case 4500:
                	spawnEffect(4, objects[53].pos, null);
                	return;
                case 5500:
                    setObjectActive(53, false);
                    return;
                case 6500:
                	aimPlayerAt(334, 206);
                    return;
                case 8500:
                	setObjectActive(54, false);
                    setBorder(false);
                    stopTimer(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setBorder(true);
                    return;
                case 500:
                	dropCameraTarget();
                	aimPlayerAt(6, 1102);
                    return;
                case 5000:
                    setBorder(false);
                    endLevel(true);
                    stopTimer(2);
                    return;
                }
            return;
        case 10:
            return;

        case 11:
            if (i == 1)
                switch (j) {
                case 0:
                    setBorder(true);
                    setObjectActive(1, true);
                    setObjectAngle(1, 205888);
                    setObjectAngle(0, 0);
                    return;
                case 3000:
                	loadDialogue(23);
                    return;
                case 4000:
                	focusPlayer(true);
                    setBorder(false);
                    return;
                case 5000:
                	respawnObject(1);
                    stopTimer(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setBorder(true);
                    standPlayerUp();
                    return;

                case 1500:
                	loadDialogue(24);
                    return;

                case 3000:
                    setBorder(false);
                    endLevel(true);
                    stopTimer(2);
                    return;
                }
            return;
        }
    }


    static void onObjectDied(int i) {
        switch (storyLevel) {
        case 0:
            return;

        case 1:
            return;

        case 2:
            return;

        case 3:
            if (i == 1)
                startTimer(2, 500);
            return;

        case 4:
            return;

        case 5:
            return;

        case 6:
            if (i == 54)
                endLevel(true);
            return;

        case 7:
            if (i == 2)
                startTimer(2, 500);
            return;

        case 8:
            return;

        case 9:
            return;

        case 10:
            return;

        case 11:
            if (i == 1)
                startTimer(2, 500);
            return;
        }
    }

	// runs the scripted reaction to an event for the current level
	private static void keyActionGame(int action) {
		switch (storyLevel) {
			case 0:
				switch (action) {
					case 34:
						setObjectActive(18, true);
						setObjectActive(10, true);
						setObjectActive(11, true);
						setObjectActive(19, true);
						setObjectActive(20, true);
						break;
					case 35:
						setObjectActive(30, true);
						setObjectActive(38, true);
						break;
					case 36:
						deactivateAll();
						saveCheckpoint();
						setObjectActive(2, true);
						setObjectActive(3, true);
						setObjectActive(13, true);
						setObjectActive(21, true);
						setObjectActive(31, true);
						setObjectActive(33, true);
						setObjectActive(29, true);
						setObjectActive(32, true);
						break;
					case 37:
						setObjectActive(37, true);
						setObjectActive(12, true);
						setObjectActive(41, true);
						break;
					case 38:
						deactivateAll();
						setObjectActive(22, true);
						setObjectActive(5, true);
						setObjectActive(4, true);
						setObjectActive(35, true);
						setObjectActive(34, true);
						break;
					case 39:
						setObjectActive(39, true);
						setObjectActive(40, true);
						setObjectActive(36, true);
						break;
					case 41:
						setObjectActive(43, true);
						setObjectActive(44, true);
						setObjectActive(42, true);
						break;
					case 42:
						endLevel(true);
						break;
					case 50:
						damageObject(0, 1000);
						break;
					case 100:
						loadDialogue(0);
						break;
					case 101:
						loadDialogue(1);
						break;
					case 102:
						setObjectActive(24, true);
						setObjectActive(25, true);
						loadDialogue(2);
						break;
					case 103:
						loadDialogue(3);
						break;
					case 104:
						loadDialogue(6);
						break;
					case 105:
						loadDialogue(5);
						break;
					case 111:
						startTimer(1, 500);
						break;
					default:
						break;
				}
				break;
			case 1:
				switch (action) {
					case 34:
						deactivateAll();
						setObjectActive(24, true);
						setObjectActive(25, true);
						setObjectActive(19, true);
						setObjectActive(20, true);
						setObjectActive(16, true);
						setObjectActive(18, true);
						setObjectActive(33, true);
						setObjectActive(32, true);
						setObjectActive(31, true);
						setObjectActive(8, true);
						setObjectActive(7, true);
						break;
					case 35:
						setObjectActive(26, true);
						setObjectActive(23, true);
						setObjectActive(10, true);
						break;
					case 37:
						setObjectActive(22, true);
						setObjectActive(27, true);
						break;
					case 38:
						setObjectActive(29, true);
						setObjectActive(34, true);
						break;
					case 39:
						deactivateAll();
						saveCheckpoint();
						setObjectActive(9, true);
						setObjectActive(12, true);
						setObjectActive(14, true);
						setObjectActive(21, true);
						setObjectActive(2, true);
						setObjectActive(11, true);
						setObjectActive(35, true);
						setObjectActive(37, true);
						setObjectActive(38, true);
						setObjectActive(36, true);
						setObjectActive(28, true);
						setObjectActive(39, true);
						break;
					case 41:
						setObjectActive(1, true);
						break;
					case 42:
						stopTimer(2);
						endLevel(true);
						break;
					case 113:
						startTimer(1, 500);
						setObjectActive(5, true);
						break;
					case 114:
						startTimer(2, 1000);
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (action) {
					case 34:
						setObjectActive(20, true);
						setObjectActive(19, true);
						setObjectActive(1, true);
						setObjectActive(2, true);
						setObjectActive(50, true);
						break;
					case 35:
						setObjectActive(23, true);
						setObjectActive(22, true);
						setObjectActive(4, true);
						setObjectActive(3, true);
						setObjectActive(24, true);
						break;
					case 36:
						setObjectActive(15, true);
						setObjectActive(25, true);
						setObjectActive(28, true);
						setObjectActive(13, true);
						setObjectActive(14, true);
						setObjectActive(5, true);
						setObjectActive(49, true);
						break;
					case 37:
						deactivateAll();
						saveCheckpoint();
						setObjectActive(30, true);
						setObjectActive(29, true);
						setObjectActive(48, true);
						setObjectActive(27, true);
						break;
					case 39:
						setObjectActive(18, true);
						setObjectActive(42, true);
						setObjectActive(43, true);
						setObjectActive(6, true);
						setObjectActive(7, true);
						setObjectActive(9, true);
						setObjectActive(8, true);
						break;
					case 40:
						setObjectActive(44, true);
						setObjectActive(11, true);
						setObjectActive(12, true);
						setObjectActive(10, true);
						setObjectActive(45, true);
						break;
					case 41:
						setObjectActive(26, true);
						setObjectActive(46, true);
						setObjectActive(16, true);
						setObjectActive(17, true);
						setObjectActive(47, true);
						break;
					case 42:
						endLevel(true);
						break;
					case 50:
						damageObject(0, 1000);
						break;
					case 60:
						dropCameraTarget();
						break;
					default:
						break;
				}
				break;
			case 3:
				switch (action) {
					case 95:
						stopTimer(2);
						startTimer(3, 500);
						break;
					case 100:
						deactivateAll();
						startTimer(1, 500);
						break;
					default:
						break;
				}
				break;
			case 4:
				switch (action) {
					case 39:
						startTimer(1, 500);
						break;
					case 40:
						setObjectActive(5, true);
						setObjectActive(6, true);
						setObjectActive(2, true);
						break;
					case 41:
						setObjectActive(12, true);
						setObjectActive(39, true);
						setObjectActive(8, true);
						setObjectActive(10, true);
						setObjectActive(11, true);
						setObjectActive(9, true);
						setObjectActive(40, true);
						break;
					case 42:
						setObjectActive(13, true);
						setObjectActive(14, true);
						setObjectActive(19, true);
						break;
					case 43:
						saveCheckpoint();
						deactivateAll();
						setObjectActive(20, true);
						setObjectActive(1, true);
						setObjectActive(25, true);
						setObjectActive(38, true);
						break;
					case 45:
						deactivateAll();
						setObjectActive(17, true);
						setObjectKept(17, true);
						setObjectActive(7, true);
						setObjectActive(22, true);
						setObjectActive(23, true);
						setObjectActive(26, true);
						setObjectActive(27, true);
						setObjectActive(18, true);
						break;
					case 46:
						endLevel(true);
						break;
					case 50:
						damageObject(0, 1000);
						break;
					case 51:
						setObjectActive(16, true);
						break;
					case 60:
						dropCameraTarget();
						break;
					case 98:
						startTimer(2, 500);
						break;
					case 99:
						setObjectActive(3, true);
						setObjectActive(4, true);
						break;
					default:
						break;
				}
				break;
			case 5:
				switch (action) {
					case 37:
						setObjectActive(5, true);
						setObjectActive(6, true);
						setObjectActive(7, true);
						setObjectActive(31, true);
						setObjectActive(37, true);
						break;
					case 39:
						setObjectActive(25, true);
						break;
					case 40:
						deactivateAll();
						setObjectActive(33, true);
						break;
					case 41:
						stopTimer(2);
						endLevel(true);
						break;
					case 42:
						startTimer(1, 500);
						break;
					case 50:
						damageObject(0, 1000);
						break;
					case 60:
						setObjectActive(4, true);
						setObjectActive(3, true);
						setObjectActive(18, true);
						setObjectActive(19, true);
						break;
					case 61:
						setObjectActive(9, true);
						setObjectActive(11, true);
						setObjectActive(12, true);
						setObjectActive(32, true);
						setObjectActive(8, true);
						setObjectActive(10, true);
						setObjectActive(13, true);
						setObjectActive(26, true);
						setObjectActive(22, true);
						setObjectActive(23, true);
						setObjectActive(40, true);
						break;
					case 62:
						saveCheckpoint();
						deactivateAll();
						setObjectActive(12, true);
						setObjectActive(14, true);
						setObjectActive(15, true);
						setObjectActive(27, true);
						setObjectActive(39, true);
						setObjectKept(27, false);
						setObjectActive(41, true);
						break;
					case 63:
						deactivateAll();
						setObjectActive(28, true);
						setObjectActive(35, true);
						break;
					case 64:
						setObjectActive(30, true);
						break;
					case 80:
						dropCameraTarget();
						break;
					case 98:
						startTimer(2, 500);
						break;
					default:
						break;
				}
				break;
			case 6:
				switch (action) {
					case 39:
						setObjectActive(31, true);
						setObjectActive(48, true);
						setObjectActive(53, true);
						setObjectActive(1, true);
						break;
					case 41:
						setObjectActive(21, true);
						setObjectActive(14, true);
						setObjectKept(14, true);
						setObjectActive(51, true);
						setObjectActive(52, true);
						setObjectActive(32, true);
						setObjectActive(33, true);
						setObjectActive(57, true);
						break;
					case 42:
						setObjectActive(20, true);
						setObjectActive(16, true);
						break;
					case 43:
						setObjectActive(18, true);
						break;
					case 44:
						setObjectActive(17, true);
						setObjectActive(56, true);
						setObjectKept(17, false);
						setObjectActive(34, true);
						setObjectActive(36, true);
						setObjectActive(50, true);
						setObjectActive(49, true);
						setObjectActive(47, true);
						setObjectActive(23, true);
						setObjectActive(22, true);
						setObjectActive(46, true);
						break;
					case 45:
						saveCheckpoint();
						deactivateAll();
						setObjectActive(27, true);
						setObjectActive(24, true);
						setObjectActive(37, true);
						setObjectActive(60, true);
						setObjectActive(45, true);
						setObjectActive(58, true);
						break;
					case 46:
						setObjectActive(25, true);
						setObjectActive(26, true);
						break;
					case 47:
						setObjectActive(28, true);
						setObjectActive(38, true);
						setObjectActive(44, true);
						setObjectActive(43, true);
						setObjectActive(59, true);
						break;
					case 48:
						setObjectActive(30, true);
						setObjectActive(15, true);
						setObjectActive(40, true);
						setObjectActive(39, true);
						setObjectActive(42, true);
						setObjectActive(41, true);
						break;
					case 49:
						setObjectActive(29, true);
						break;
					case 50:
						damageObject(0, 1000);
						break;
					case 51:
						endLevel(true);
						break;
					case 60:
						dropCameraTarget();
						break;
					default:
						break;
				}
				break;
			case 7:
				switch (action) {
					case 52:
						deactivateAll();
						startTimer(1, 500);
						break;
					default:
						break;
				}
				break;
			case 8:
				switch (action) {
					case 39:
						startTimer(1, 500);
						break;
					case 40:
						setObjectActive(21, true);
						setObjectKept(21, true);
						setObjectActive(5, true);
						break;
					case 41:
						deactivateAll();
						setObjectActive(25, true);
						setObjectActive(6, true);
						setObjectActive(17, true);
						break;
					case 42:
						setObjectActive(29, true);
						break;
					case 43:
						setObjectActive(23, true);
						break;
					case 44:
						setObjectActive(18, true);
						setObjectActive(10, true);
						setObjectActive(9, true);
						setObjectActive(8, true);
						break;
					case 45:
						deactivateAll();
						setObjectActive(24, true);
						break;
					case 46:
						setObjectActive(2, true);
						setObjectActive(19, true);
						setObjectActive(7, true);
						break;
					case 47:
						saveCheckpoint();
						deactivateAll();
						setObjectActive(12, true);
						setObjectActive(11, true);
						setObjectActive(13, true);
						setObjectActive(28, true);
						setObjectActive(16, true);
						setObjectActive(22, true);
						break;
					case 48:
						setObjectActive(30, true);
						break;
					case 49:
						setObjectActive(31, true);
						setObjectActive(27, true);
						setObjectActive(1, true);
						break;
					case 50:
						damageObject(0, 1000);
						break;
					case 51:
						stopTimer(2);
						endLevel(true);
						break;
					case 98:
						startTimer(2, 500);
						break;
					default:
						break;
				}
				break;
			case 9:
				switch (action) {
					case 37:
						setObjectActive(3, true);
						setObjectActive(4, true);
						setObjectActive(21, true);
						setObjectActive(49, true);
						setObjectActive(51, true);
						break;
					case 38:
						deactivateAll();
						setObjectActive(5, true);
						setObjectActive(6, true);
						setObjectActive(23, true);
						setObjectActive(24, true);
						setObjectActive(25, true);
						break;
					case 39:
						setObjectActive(7, true);
						setObjectActive(10, true);
						setObjectActive(8, true);
						setObjectActive(9, true);
						setObjectActive(11, true);
						setObjectActive(26, true);
						setObjectActive(18, true);
						setObjectActive(52, true);
						break;
					case 40:
						saveCheckpoint();
						deactivateAll();
						setObjectActive(30, true);
						setObjectActive(27, true);
						setObjectActive(29, true);
						break;
					case 41:
						setObjectActive(13, true);
						setObjectActive(15, true);
						setObjectActive(33, true);
						setObjectActive(14, true);
						setObjectActive(48, true);
						setObjectActive(31, true);
						setObjectActive(28, true);
						setObjectActive(32, true);
						break;
					case 42:
						deactivateAll();
						setObjectActive(16, true);
						setObjectActive(12, true);
						setObjectActive(34, true);
						setObjectActive(35, true);
						setObjectActive(50, true);
						setObjectActive(19, true);
						break;
					case 44:
						setObjectActive(17, true);
						setObjectActive(36, true);
						break;
					case 45:
						stopTimer(2);
						endLevel(true);
						break;
					case 50:
						damageObject(0, 1000);
						break;
					case 60:
						dropCameraTarget();
						break;
					case 80:
						startTimer(1, 500);
						break;
					case 98:
						startTimer(2, 500);
						break;
					default:
						break;
				}
				break;
			case 10:
				switch (action) {
					case 37:
						setObjectActive(4, true);
						setObjectActive(28, true);
						break;
					case 38:
						setObjectActive(27, true);
						break;
					case 39:
						setObjectActive(29, true);
						setObjectActive(6, true);
						setObjectActive(7, true);
						setObjectActive(23, true);
						setObjectActive(36, true);
						break;
					case 40:
						setObjectActive(8, true);
						setObjectActive(11, true);
						setObjectActive(9, true);
						setObjectActive(10, true);
						setObjectActive(30, true);
						break;
					case 41:
						setObjectActive(13, true);
						setObjectActive(15, true);
						setObjectActive(12, true);
						setObjectActive(14, true);
						setObjectActive(16, true);
						setObjectActive(31, true);
						setObjectKept(31, true);
						break;
					case 42:
						saveCheckpoint();
						deactivateAll();
						setObjectActive(17, true);
						setObjectActive(25, true);
						setObjectActive(22, true);
						setObjectKept(22, true);
						setObjectActive(24, true);
						break;
					case 43:
						setObjectActive(18, true);
						setObjectActive(35, true);
						break;
					case 44:
						setObjectActive(19, true);
						setObjectActive(20, true);
						setObjectActive(21, true);
						setObjectActive(33, true);
						setObjectActive(34, true);
						break;
					case 45:
						endLevel(true);
						break;
					case 47:
						setObjectActive(32, true);
						break;
					case 50:
						damageObject(0, 1000);
						break;
					case 60:
						dropCameraTarget();
						break;
					default:
						break;
				}
				break;
			case 11:
				switch (action) {
					case 70:
						startTimer(1, 500);
						setObjectActive(2, true);
						setObjectActive(3, true);
						setObjectActive(5, true);
						setObjectActive(4, true);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	private static void clearData() {
		// clear the data
		for (int i = 0; i < levelScores.length; i++) {
			levelScores[i] = 0;
		}

		storyLevel = 0;
		for (int i = 0; i < dialogueSeen.length; i++) {
			dialogueSeen[i] = false;
		}
	}

	// sets up and clears different screens / modes
	private static void setScreen(int s, boolean bRefreshScreen, boolean bClear) {
		nextScreen = s;
		forceRefresh = bClear;
		if (!bRefreshScreen) {
			return;
		}

		// disable the current screen while switching
		int oldScreen = currentScreen;
		currentScreen = 0;

		if (forceRefresh) {
			repaintNow();
		}

		//--------------------------------------------------------------------------
		// process code to exit / clear current screen
		//--------------------------------------------------------------------------
		switch (oldScreen) {
			case 3:
				clearPaletteImages();
				releaseImage(7);
				releaseImage(14);
				break;

			case 4:
				setMenu((int[]) null);
				break;

			case 5:
				clearText();
				break;

			case 6:
				setMenu((int[]) null);
				break;

			case 7:
				textBuffer = null;
				keypadMoves = true;
				break;

			case 8:
				clearText();
				break;

			case 9:
				unloadLevel();
				break;

			case 11:
				detailLabels = null;
				detailValues = null;
				detailCount = 0;
				// store the score if it beats the best one
				if (replayMode && levelWon && currentScore > levelScores[currentLevel]) {
					levelScores[currentLevel] = currentScore;
				}
				break;

			case 12:
				unloadLevel();
				spawnPoints = null;
				break;

			case 13:
				setMenu((int[]) null);
				break;

			case 14:
				detailLabels = null;
				detailValues = null;
				break;

			case 15:
				lines = null;
				subtitle = null;
				break;

			case 16:
				detailLabels = null;
				detailValues = null;
				detailCount = 0;
				break;

			case 17:
				setMenu((int[]) null);
				break;

			default:
				break;
		}

		//--------------------------------------------------------------------------
		// prepare for next screen
		//--------------------------------------------------------------------------
		clearKeys();
		switch (s) {
			case 3:
				retainImage(7);
				retainImage(14);

				// load any pending images
				loadPendingImages();

				copyBaseImages();

				for (int i = 0; i < splashPalettes.length; i++) {
					if (splashPalettes[i] != -1) {
						loadPaletteImage(14, splashPalettes[i]);
					}
				}
				break;

			case 4:
				checkpointSaved = false;
				if (!isFirstSoundPlaying(0))
					requestSound(0); // request main menu music
				if (demoMode && shouldShowBuy(true)) {
					setMenu(mainMenuWithBuy);
				} else if (shouldShowBuy(true)) {
					setMenu(mainMenuWithMore);
				} else {
					setMenu(mainMenu);
				}
				break;

			case 5:
				paginateText();
				break;

			case 6:
				resetMenu();
				break;

			case 7:
				(textBuffer = new StringBuffer()).append(strings[92]);
				currentChar = '\0';
				maxNameLength = 8;
				keypadMoves = false;
				break;

			case 8:
				loadPageText();
				break;

			case 9:
				loadLevel();
				break;

			case 10:
				requestSound(3);
				break;

			case 11:
				showResults();
				break;

			case 12:
				startBonus();
				break;

			case 13:
				int newMenu[] = playMenu;

				// setup menu
				if (storyLevel == 0 || storyLevel == 12) {
					newMenu = removeValue(newMenu, 40);
				}
				if (storyLevel == 0) {
					newMenu = removeValue(newMenu, 46);
				}

				setMenu(newMenu);

				statusText = strings[42];

				break;

			case 14:
				bonusScoresShown = false;
				setupScoreTable();
				break;

			case 15:
				setupLevelList();
				break;

			case 16:
				statusText = strings[46];
				detailLabels = new String[2];
				detailValues = new String[2];
				detailLabels[0] = strings[83];
				detailValues[0] = "" + levelScores[storyLevel];
				detailLabels[1] = strings[84];
				detailValues[1] = "" + sumLevelScores();
				detailCount = 16;
				break;

			case 17:
				if (demoMode && shouldShowBuy(true)) {
					setMenu(helpMenuWithFull);
				} else if (shouldShowBuy(true)) {
					setMenu(helpMenuWithMore);
				} else {
					setMenu(helpMenu);
				}
				currentMenu = refreshToggleItems(currentMenu);
				statusText = strings[38];
				break;

			default:
				break;
		}

		frameTime = System.currentTimeMillis();
		currentScreen = nextScreen;
	}

	private static void setMenu(int[] m) {
		currentMenu = m;
		selectedIndex = 0;
		scrollOffset = 0;
		menuEnd = 0;
	}

	// boxed menu with a title, drawn centred on the screen
	private static void drawMenuPanel(Graphics g, int x, int y, int w, int h, String title) {
		if (null == currentMenu)
			return;

		int numToDraw = Math.min(3, currentMenu.length);
		int menuHeight = numToDraw * 20;

		h = menuHeight + 20 + 14;
		y = 26 + ((112 - h) / 2);
		int by = y + 20 + 7;

		drawPanel(g, 4, y, 122, h);

		menuEnd = Math.min(scrollOffset + numToDraw, currentMenu.length);

		if (currentMenu.length > numToDraw) {
			drawText(g, title, 1, 65, by - 7 - 10, Graphics.HCENTER | Graphics.VCENTER);

			g.setColor(0xffff00);

			// up arrow
			g.drawLine(60, by - 1, 64, by - 1 - 4);
			g.drawLine(68, by - 1, 64, by - 1 - 4);

			// down arrow
			int downY = by + numToDraw * 20;
			g.drawLine(60, downY, 64, downY + 4);
			g.drawLine(68, downY, 64, downY + 4);

		} else {
			drawText(g, title, 1, 65, by - 10, Graphics.HCENTER | Graphics.VCENTER);
		}

		for (int i = scrollOffset; i < menuEnd; i++) {
			final String t = strings[currentMenu[i]];
			y = by + ((i - scrollOffset) * 20);
			boolean selected = selectedIndex == i;

			// unselected items are drawn narrower
			int itemX = 11;
			int itemW = 108;
			if (!selected) {
				itemX += 5;
				itemW -= 10;
			}

			drawCenteredSprite(g, itemX, y, itemW, 20);
			drawText(g, t, selected ? 1 : 2, itemX + itemW / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// full screen menu display
	private static void drawMenuItems(Graphics g) {
		menuEnd = currentMenu.length;
		int first = scrollOffset;
		int last = menuEnd = Math.min(scrollOffset + 3, currentMenu.length);

		if (currentMenu.length > 3) {
			// up arrow
			g.setColor(0xffff00);
			g.drawLine(60, 79, 64, 79 - 4);
			g.drawLine(68, 79, 64, 79 - 4);

			// down arrow
			g.drawLine(60, 140, 64, 144);
			g.drawLine(68, 140, 64, 144);
		}

		// flashing demo label
		if ((currentMenu == mainMenuWithBuy)
				|| (demoMode && (currentMenu == mainMenu))) {
			if ((demoFrame & 0x0F) < 8) {
				drawText(g, "Demo", 3, 64, 8, Graphics.HCENTER | Graphics.VCENTER);
			}
			demoFrame++;
		}

		int by = 0;
		for (int i = first; i < last; i++) {
			int iMenuOption = by * 20;
			drawCenteredSprite(g, 6, iMenuOption + 20 * 4, 116, 20);

			if ((currentMenu[i] != 30) && (currentMenu[i] != 24))
				drawText(g, strings[currentMenu[i]], i == selectedIndex ? 3 : 2, 64, iMenuOption + 30 + 60, Graphics.HCENTER | Graphics.VCENTER);
			else
				drawText(g, moreGamesLabel, i == selectedIndex ? 3 : 2, 64, iMenuOption + 30 + 60, Graphics.HCENTER | Graphics.VCENTER);

			by++;
		}
	}

	private static void drawFooter(Graphics g, String left, String right) {
		g.setColor(0x33291c);
		g.fillRect(0, 148, 128, 12);
		g.setColor(0x818787);
		g.drawLine(0, 148, 128, 148);

		if (null != left)
			drawText(g, left, 0, 1, 155, Graphics.VCENTER | Graphics.LEFT);

		if (null != right) {
			drawText(g, right, 0, 127, 155, Graphics.VCENTER | Graphics.RIGHT);
		}
	}

	// generic menu interface used by all menus
	private static int handleMenuInput(int action) {
		// check we have a menu to draw
		if (null == currentMenu) {
			return -1;
		}
		if (0 == currentMenu.length) {
			return -1;
		}
		if (0 == menuEnd) {
			return -1;
		}

		if (action == 2) {
			selectedIndex++;
		} else if (action == 0) {
			selectedIndex--;
		} else {
			// menu selection
			if ((action == 4) || (action == 7)) {
				return currentMenu[selectedIndex];
			}
			// back
			if ((action == 8) || (action == 9)) {
				return 33;
			}
		}

		// wrap around at either end of the list
		selectedIndex = floorMod(selectedIndex, currentMenu.length);

		// keep the selected option on the screen
		if (selectedIndex < scrollOffset)
			scrollOffset = selectedIndex;
		if (selectedIndex >= menuEnd)
			scrollOffset = selectedIndex - ((menuEnd - scrollOffset) - 1);

		return -1;
	}

    private static int[] removeValue(int[] a, int value) {
        int count = 0;

        int i;
        for(i = 0; i < a.length; ++i) {
            if (value != a[i]) {
                ++count;
            }
        }

        int[] result = new int[count];
        count = 0;

        for(i = 0; i < a.length; ++i) {
            if (value != a[i]) {
                result[count++] = a[i];
            }
        }

        return result;
    }

    private static void drawBackground(Graphics g) {
        g.setColor(3538944);
        g.fillRect(0, 0, 128, 160);
        if(isImageRetained(11) && currentScreen != 6 && currentScreen != 13) {
            drawIfVisible(g, 290, 64, 80);
        }

    }

    private static void drawStatusText(Graphics g) {
        drawCenteredSprite(g, 7, 1, 114, 20);
        if(textWidth(2, statusText) >= 98) {
            // Too wide for one line: split at the last space that still fits and alternate both halves
            String head = "";
            int space = statusText.indexOf(" ");

            int split;
            do {
                split = space;
                space = statusText.indexOf(" ", space + 1);
                if(space != -1) {
                    head = statusText.substring(0, space);
                }
            } while(textWidth(2, head) <= 98 && space != -1);

            String firstPart = statusText.substring(0, split);
            String secondPart = statusText.substring(split);
            if((System.currentTimeMillis() & 1023L) < 512L) {
                drawText(g, firstPart, 2, 64, 12, 3);
            } else {
                drawText(g, secondPart, 2, 64, 12, 3);
            }

            ++msgTicks;
        } else {
            drawText(g, statusText, 2, 64, 12, 3);
        }

    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(8978432);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.setColor(8488839);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        drawIfVisible(g, 276, x, y);
        drawIfVisible(g, 277, x + w, y);
        drawIfVisible(g, 278, x, y + h);
        drawIfVisible(g, 279, x + w, y + h);
    }

    private static void drawCenteredSprite(Graphics g, int x, int y, int w, int h) {
        drawIfVisible(g, 283, x + w / 2, y + h / 2);
    }

    private static void drawBlank(Graphics g) {
        g.setColor(3538944);
        g.fillRect(0, 0, 128, 160);
        if(!isImageRetained(11)) {
            return;
        }

    }

    private static void drawScrollbar(Graphics g, int x, int y, int w, int h, int scrollPercent) {
        int track = h - getFrameHeight(284) - getFrameHeight(286);
        int frame = track / getFrameHeight(285);
        int cx = x + w / 2;
        int sy = y + getFrameHeight(284) + getFrameHeight(285) / 2;
        frame = frame > 0 ? frame : 0;

        for(int i = 0; i < frame + 1; ++i) {
            drawIfVisible(g, 285, cx, sy);
            sy += getFrameHeight(285);
        }

        drawIfVisible(g, 284, cx, y + getFrameHeight(284) / 2);
        drawIfVisible(g, 286, cx, y + h - getFrameHeight(286) / 2);
        int thumbHeight = getFrameHeight(287);
        int thumbOffset = thumbHeight / 2 + (h - thumbHeight) * scrollPercent / h + 1;
        drawIfVisible(g, 287, cx, y + thumbOffset);
    }

    private static void paginateText() {
        String text = subtitle;
        int pageHeight = null == statusText ? 137 : 112;
        byte font = 1;
        int wrapWidth = 93;
        lines = wrapText(text, font, wrapWidth);
        fontId = font;
        lineCount = lines.size();
        firstLine = 0;
        endLine = Math.min(lineCount, firstLine + pageHeight / fontHeights[fontId]);
    }

    private static void clearText() {
        lines = null;
        subtitle = null;
    }

    private static void drawTextPage(Graphics g) {
        drawBlank(g);
        drawStatusText(g);
        drawPanel(g, 8, 22, 112, 119);
        int top = statusText == null ? 1 : 26;
        byte left = 15;
        int lineHeight = fontHeights[fontId];

        for(int line = firstLine; line < endLine; ++line) {
            String text = (String)lines.elementAt(line);
            drawText(g, text, fontId, left, top + (line - firstLine) * lineHeight, 20);
        }

        if(endLine - firstLine != lineCount) {
            drawScrollbar(g, 112, 29, 2, 104, firstLine * 104 / (lineCount + firstLine - endLine));
        }

        drawFooter(g, null, strings[10]);
    }

    private static boolean moveCursor(int direction, boolean unused) {
        if(direction == 2) {
            cursor = endLine - 1;
            if(cursor < lineCount - 1) {
                ++cursor;
                if(cursor >= endLine) {
                    ++firstLine;
                    ++endLine;
                }

                return true;
            }
        } else if(direction == 0) {
            cursor = firstLine;
            if(cursor > 0) {
                --cursor;
                if(cursor < firstLine) {
                    --firstLine;
                    --endLine;
                }

                return true;
            }
        }

        return false;
    }

    private static void resetMenu() {
        setMenu(optionsMenu);
        currentMenu = refreshToggleItems(currentMenu);
        statusText = strings[27];
    }

    private static void handleOptionsKey(int key) {
        switch(handleMenuInput(key)) {
            case 33:
                setScreen(4, true, false);
                break;
            case 34:
            case 35:
                soundOn = !soundOn;
                stopAllSounds(soundOn);
                currentMenu = refreshToggleItems(currentMenu);
                break;
            case 36:
            case 37:
                vibrationOn = !vibrationOn;
                vibrate(1000);
                saveRecords();
                currentMenu = refreshToggleItems(currentMenu);
        }

    }

    private static int[] refreshToggleItems(int[] items) {
        for(int i = 0; i < items.length; ++i) {
            switch(items[i]) {
                case 34:
                case 35:
                    items[i] = soundOn ? 34 : 35;
                    break;
                case 36:
                case 37:
                    items[i] = vibrationOn ? 36 : 37;
            }
        }

        return items;
    }

    private static boolean isInputEmpty() {
        return textBuffer.length() == 0 && currentChar == 0;
    }

    private static boolean flushPendingChar() {
        if(textBuffer.length() < maxNameLength && '\u0000' != currentChar) {
            textBuffer.append(currentChar);
            currentChar = 0;
            return true;
        } else {
            return false;
        }
    }

    private static void loadPageText() {
        subtitle = strings[dialogText];
        paginateText();
    }

    private static void handleAction(int rawAction) {
        int choice = 0;
        switch(dialogText) {
            case 23:
            case 58:
                if(rawAction == 12 || rawAction == 21) {
                    choice = 8;
                } else if(rawAction == 22) {
                    choice = 22;
                }

                if(choice == 22) {
                    quit();
                } else if(choice == 8) {
                    stopSounds();
                    String url;
                    if((url = getUrl(localeCodes[0])) != null) {
                        try {
                            ((MIDlet) Hellboy.instance).platformRequest(url);
                        } catch (Exception e) {
                        }
                    }

                    quit();
                }
            default:
                break;
            case 50:
                if(rawAction == 8) {
                    if(demoMode) {
                        if(shouldShowBuy(false)) {
                            statusText = strings[24];
                            subtitle = strings[58];
                            dialogText = 58;
                            dialogLeftAction = 12;
                            dialogRightAction = 22;
                            setScreen(8, true, false);
                            startTime = frameTime + 5000L;
                        } else if(getUrl(localeCodes[0]) == null) {
                            if(buySetup == null) {
                                buySetup = ((MIDlet) Hellboy.instance).getAppProperty("HO-BuySetup");
                            }

                            boolean exitOnBuy;
                            if(buySetup != null && buySetup.length() != 0) {
                                exitOnBuy = buySetup.indexOf("exit") > -1;
                            } else {
                                exitOnBuy = false;
                            }

                            if(exitOnBuy) {
                                statusText = strings[24];
                                subtitle = strings[57];
                                dialogText = 57;
                                dialogLeftAction = -1;
                                dialogRightAction = 22;
                                setScreen(8, true, false);
                                startTime = frameTime + 5000L;
                            } else {
                                quit();
                            }
                        } else {
                            quit();
                        }

                        stopSounds();
                    } else if(shouldShowBuy(false)) {
                        statusText = strings[23];
                        subtitle = strings[23];
                        dialogText = 23;
                        dialogLeftAction = 21;
                        dialogRightAction = 22;
                        setScreen(8, true, false);
                        startTime = frameTime + 5000L;
                        stopSounds();
                    } else {
                        quit();
                    }
                } else {
                    setScreen(4, true, false);
                }
                break;
            case 51:
                clearText();
                nextScreen = 9;
                currentScreen = 9;
                if(spawnPoints != null) {
                    nextScreen = 12;
                    currentScreen = 12;
                }

                if(rawAction == 8) {
                    quit();
                }
                break;
            case 52:
                clearText();
                nextScreen = 9;
                currentScreen = 9;
                if(spawnPoints != null) {
                    nextScreen = 12;
                    currentScreen = 12;
                }

                if(rawAction == 8) {
                    if(isBossLevel(storyLevel)) {
                        --storyLevel;
                    }

                    checkpointSaved = false;
                    setScreen(currentLevel == 13 ? 12 : 9, true, false);
                }
                break;
            case 53:
                if(rawAction == 8) {
                    clearData();
                    setScreen(9, true, true);
                } else {
                    setScreen(13, true, false);
                }
                break;
            case 54:
                clearText();
                nextScreen = 9;
                currentScreen = 9;
                if(spawnPoints != null) {
                    nextScreen = 12;
                    currentScreen = 12;
                }

                if(rawAction == 8) {
                    restoreStoryLevel();
                    setScreen(4, true, false);
                }
                break;
            case 56:
                if(rawAction == 10) {
                    quit();
                } else {
                    soundOn = rawAction == 8;
                    stopAllSounds(soundOn);
                    setScreen(3, true, false);
                }
                break;
            case 57:
                if(rawAction == 22) {
                    quit();
                }
                break;
            case 59:
            case 65:
                if(rawAction == 12) {
                    rawAction = 8;
                }

                if(rawAction == 8) {
                    System.out.println("Exit is true");
                    stopSounds();
                    String url;
                    if(shouldShowBuy(true) && (url = getUrl(localeCodes[0])) != null) {
                        try {
                            ((MIDlet) Hellboy.instance).platformRequest(url);
                        } catch (Exception e) {
                        }
                    }

                    quit();
                } else {
                    setScreen(4, true, false);
                }
        }

    }

    private static void loadBullets(DataInputStream stream) throws IOException {
        bullets = new int[8][10];
        bulletTypes = new int[stream.readShort()][6];

        for(int bullet = 0; bullet < bulletTypes.length; ++bullet) {
            for(int element = 0; element < 6; ++element) {
                bulletTypes[bullet][element] = stream.readInt();
            }
        }

    }

    static void spawnBullet(int type, int x, int y, int angle, int velocity) {
        int slot;
        // A slot whose type entry is -1 is free
        for(slot = 0; slot < bullets.length && -1 != bullets[slot][6]; ++slot) {
        }

        if(slot != bullets.length) {
            int[] bullet = bullets[slot];
            computeSinCos(angle, bulletTypes[type][1]);
            bullet[0] = x;
            bullet[1] = y;
            bullet[2] = 0;
            bullet[3] = polarX;
            bullet[4] = polarY;
            bullet[5] = velocity;
            bullet[6] = type;
            bullet[7] = 0;
            bullet[8] = angle;
            bullet[9] = 0;
        }
    }

    private static void loadEffects(DataInputStream stream) throws IOException {
        short effectCount = stream.readShort();
        effectAnims = new int[effectCount];
        effectParams = new int[effectCount];

        for(int i = 0; i < effectCount; ++i) {
            effectAnims[i] = stream.readInt();
            effectParams[i] = stream.readInt();
        }

        effects = new int[16][5];
    }

    final static int spawnEffect(int type, int[] position, BattleUnit source) {
        if(effectAnims[type] < 0) {
            return -1;
        } else {
            for(int i = 0; i < effects.length; ++i) {
                int[] effect = effects[i];
                if(-1 == effect[3]) {
                    effect[3] = type;
                    effect[4] = 0;
                    effect[0] = position[0] >> 16;
                    effect[1] = position[1] >> 16;
                    effect[2] = -1;
                    return i;
                }
            }

            return -1;
        }
    }

    private static void releaseEffect(int index) {
        if(index != -1) {
            int[] effect = effects[index];
            effect[3] = -1;
        }

    }

    static int tileAt(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight?collisionData[y * mapWidth + x]:1;
    }

    static boolean sweepTileCollision(int cx, int cy, int hw, int hh) {
        collisionKind = 0;
        if(collisionData == null) {
            return false;
        } else {
            box[0] = cx - hw;
            box[2] = cx + hw;
            box[1] = cy - hh;
            box[3] = cy + hh;
            int firstCol = floorDiv(box[0], tileWidth);
            int lastCol = floorDiv(box[2], tileWidth);
            int firstRow = floorDiv(box[1], tileHeight);
            int lastRow = floorDiv(box[3], tileHeight);

            for(int tx = firstCol; tx <= lastCol; ++tx) {
                for(int ty = firstRow; ty <= lastRow; ++ty) {
                    if(isSolidTile(tx, ty)) {
                        clipBounds[0] = tx * tileWidth;
                        clipBounds[2] = clipBounds[0] + tileWidth;
                        clipBounds[1] = ty * tileHeight;
                        clipBounds[3] = clipBounds[1] + tileHeight;
                        int left = Math.max(box[0], clipBounds[0]);
                        int top = Math.max(box[1], clipBounds[1]);
                        int right = Math.min(box[2], clipBounds[2]);
                        int bottom = Math.min(box[3], clipBounds[3]);
                        overlap[0] = left;
                        overlap[1] = top;
                        overlap[2] = right;
                        overlap[3] = bottom;
                        boolean overlaps = left < right && top < bottom;
                        if(overlaps) {
                            // Kind 3 is a diagonal tile; its slope side follows from the solid neighbours
                            boolean hit;
                            if(collisionKind != 3) {
                                hit = true;
                            } else if(isSolidTile(tx - 1, ty) && isSolidTile(tx, ty - 1)) {
                                hit = overlap[1] < clipBounds[3] - overlap[0] + clipBounds[0];
                            } else if(isSolidTile(tx + 1, ty) && isSolidTile(tx, ty - 1)) {
                                hit = overlap[1] - clipBounds[1] < overlap[2] - clipBounds[0];
                            } else if(isSolidTile(tx + 1, ty) && isSolidTile(tx, ty + 1)) {
                                hit = overlap[3] > clipBounds[3] - overlap[2] + clipBounds[0];
                            } else if(isSolidTile(tx - 1, ty) && isSolidTile(tx, ty + 1) && overlap[3] - clipBounds[1] > overlap[0] - clipBounds[0]) {
                                hit = true;
                            } else {
                                hit = false;
                            }

                            if(hit) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    static boolean isSolidTile(int tx, int ty) {
        if(tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight) {
            collisionKind = collisionData[ty * mapWidth + tx];
            switch(collisionKind) {
                case 1:
                case 2:
                case 3:
                    return true;
                default:
                    return false;
            }
        } else {
            collisionKind = 2;
            return true;
        }
    }

    static boolean sweepMove(int[] start, int[] end, int[] hitPos) {
        int distance = approxHypot(start[0] - end[0], start[1] - end[1]);
        int step = Math.min(tileWidth, tileHeight);
        int steps = (distance + step - 1) / step;

        for(int i = 1; i <= steps; ++i) {
            for(int axis = 0; axis < 3; ++axis) {
                hitPoint[axis] = lerp(start[axis], end[axis], 0, steps, i);
            }
            if(isSolidTile(floorDiv(hitPoint[0], tileWidth), floorDiv(hitPoint[1], tileHeight))) {
                if(2 == collisionKind) {
                    continue;
                }

                if(null != hitPos) {
                    hitPos[0] = hitPoint[0];
                    hitPos[1] = hitPoint[1];
                    hitPos[2] = hitPoint[2];
                }

                return true;
            }
        }

        return false;
    }

    private static void drawTiles(Graphics g, int layer) {
        if(layer != 0) {
            return;
        }

        int startCol = Math.max(0, (g.getClipX() - mapOriginX) / cellWidth);
        int startRow = Math.max(0, (g.getClipY() - mapOriginY) / cellHeight);
        int endCol = Math.min(mapCols, startCol + (g.getClipWidth() + (cellWidth - 1)) / cellWidth + 1);
        int endRow = Math.min(mapRows, startRow + (g.getClipHeight() + (cellHeight - 1)) / cellHeight + 1);
        short originX = mapOriginX;
        short originY = mapOriginY;

        for(int row = startRow; row < endRow; ++row) {
            int cell = row * mapCols + startCol;
            int px = originX + cellWidth * startCol;
            int py = originY + cellHeight * row;

            for(int col = startCol; col < endCol; ++cell) {
                int tile = mapCells[cell] & 255;
                if(-1 == tileRefs[tile] && null != cachedTiles[0]) {
                    g.drawImage(cachedTiles[0], px, py, 20);
                } else if(-1 == tileRefs[tile]) {
                    g.fillRect(px, py, 16, 16);
                } else {
                    g.drawImage(cachedTiles[tile], px, py, 20);
                }

                ++col;
                px += cellWidth;
            }
        }

    }

    private static int[][] loadRoutes(DataInputStream stream) throws IOException {
        int[][] route = new int[stream.readByte()][5];

        for(int i = 0; i < route.length; ++i) {
            route[i][0] = stream.readShort() << 16;
            route[i][1] = stream.readShort() << 16;
            route[i][4] = stream.readUnsignedByte();
        }

        computeRouteDistances(route);
        return route;
    }

    static void computeRouteDistances(int[][] route) {
        int total = 0;

        for(int i = 1; i < route.length; ++i) {
            subVec2(routeSegment, route[i], route[i - 1]);
            total += lengthVec2(routeSegment);
            route[i][3] = total;
        }

    }

    static void moveAlongRoute(int[] out, int[][] route, int distance) {
        for(int i = 1; i < route.length; ++i) {
            if(distance <= route[i][3]) {
                lerpVec2(out, route[i - 1], route[i], route[i - 1][3], route[i][3], distance);
                return;
            }
        }

    }

    static int routeAngle(int[][] route, int distance, int unused) {
        for(int i = 1; i < route.length; ++i) {
            if(distance <= route[i][3]) {
                subVec2(routeStep, route[i], route[i - 1]);
                int angle = atan2Fixed(routeStep[0], routeStep[1]);
                return floorMod(angle, 411776);
            }
        }

        return -2147483648;
    }

    private static void loadObjectTypes(DataInputStream stream) throws IOException {
        objectTypes = new int[stream.readShort()][7];

        for(int i = 0; i < objectTypes.length; ++i) {
            objectTypes[i][0] = stream.readInt();
            objectTypes[i][1] = stream.readInt();
            objectTypes[i][2] = stream.readUnsignedShort();
            objectTypes[i][3] = stream.readInt();
            objectTypes[i][4] = stream.readInt();
            objectTypes[i][5] = stream.readInt();
            objectTypes[i][6] = stream.readInt();
        }

    }

    private static void loadObjects(DataInputStream stream) throws IOException {
        objects = new BattleUnit[stream.readUnsignedByte()];

        int i;
        BattleUnit unit;
        for(i = 0; i < objects.length; ++i) {
            int typeId = stream.readUnsignedByte();
            objects[i] = unit = new BattleUnit(objectTypes[typeId][0]);
            unit.objectIndex = i;
            unit.typeId = typeId;
            unit.params = objectTypes[typeId];
            unit.screenX = stream.readShort();
            unit.screenY = stream.readShort();
            stream.readShort();
            unit.pathIndex = stream.readByte();
        }

        routes = new int[stream.readShort()][][];

        for(i = 0; i < routes.length; ++i) {
            routes[i] = loadRoutes(stream);
        }

        for(i = 0; i < objects.length; ++i) {
            unit = objects[i];
            unit.initState();
        }

        player = objects[0];
        bossEntity = findObjectByType(15);
        player.setFlag(true);
    }

    private static BattleUnit findObjectByType(int type) {
        for(int i = 0; i < objects.length; ++i) {
            BattleUnit unit = objects[i];
            if(unit.type == type && !unit.isActive()) {
                return unit;
            }
        }

        return null;
    }

    // Always looks up kind 25; the argument is ignored
    static BattleUnit findObjectByKind(int kind) {
        byte wantedKind = 25;

        for(int i = 0; i < objects.length; ++i) {
            if(objects[i].typeId == wantedKind) {
                return objects[i];
            }
        }

        return null;
    }

    private static int countObjectsOfKind(int kind) {
        int count = 0;

        for(int i = 0; i < objects.length; ++i) {
            if(objects[i].typeId == kind) {
                ++count;
            }
        }

        return count;
    }

    private static void loadEnemies(DataInputStream stream) throws IOException {
        short enemyCount = stream.readShort();
        enemyTypes = new int[enemyCount][7];

        for(int i = 0; i < enemyCount; ++i) {
            for(int j = 0; j < 7; ++j) {
                enemyTypes[i][j] = stream.readInt();
            }
        }

    }

    private static void loadEmitters(DataInputStream stream) throws IOException {
        short emitterCount = stream.readShort();
        emitterTypes = new int[emitterCount][3];

        for(int i = 0; i < emitterCount; ++i) {
            for(int j = 0; j < 3; ++j) {
                emitterTypes[i][j] = stream.readInt();
            }
        }

    }

    // Moves the player back out of the active object and ends the activity.
    static void exitActivity() {
        player.setState(0);
        player.onGround = true;
        BattleUnit unit;
        int targetY = (unit = objects[activeObject]).pos[1] - player.params[4];
        int targetX = unit.pos[0];
        switch(unit.typeId)
        {
        case 19: // '\023'
            targetX += player.params[3];
            break;

        case 20: // '\024'
            targetX -= player.params[3];
            break;

        default:
            break;
        }
        player.setPixelPos(targetX, targetY);
        setActivity(-1);
    }

    static void endActivityPhase() {
        if (0 == activityPhase) {
            return;
        }
        activityPhase = 2;
    }

    private static void updateActivity() {
        switch(activity)
        {
        case 1: // '\001'
            BattleUnit unit = objects[activeObject];
            int targetY = unit.pos[1] + player.params[4];
            int targetX = unit.pos[0];
            switch(unit.typeId)
            {
            default:
                break;

            case 19: // '\023'
                targetX -= player.params[3];
                break;

            case 20: // '\024'
                targetX += player.params[3];
                break;
            }
            player.speed = 0;
            player.velocity[0] = 0;
            player.velocity[1] = 0;
            player.pos[0] = targetX;
            player.pos[1] = targetY;
            player.updateScreenPos();
            player.standUp();
            player.setState(17);
            break;

        case 2: // '\002'
            objects[activeObject].enableChase();
            setActivity(-1);
            break;

        case 3: // '\003'
            player.grab(objects[activeObject]);
            setActivity(-1);
            break;

        default:
            break;
        }
    }

    static void setActivity(int type)
    {
        activity = type;
        activityPhase = 0;
        activeObject = -1;
        activityTime = 0;
    }

    private static boolean setPauseMenu(boolean paused) {
        if (paused && playHeld) {
            return false;
        }
        pauseMenuOpen = paused;
        pauseSubmenu = -1;
        if (pauseMenuOpen) {
            setMenu(pauseMenu);
            stopSounds();
        } else {
            setMenu((int[]) null);
            clearKeys();
            requestSound(4);
        }
        return true;
    }

    private static void startBorderTransition() {
        borderClosing = true;
        borderShown = true;
        borderSize = 0;
        borderSpeed = 55;
        borderTarget = 27;
    }

    private static void setCameraTarget(int objectIdx, int speed) {
        cameraTarget = objects[objectIdx];
        if(0 == speed)
        {
            clampCamera();
            scrollX = cameraGoalX;
            scrollY = cameraGoalY;
            viewX = scrollX >> 16;
            viewY = scrollY >> 16;
            speed = 320;
        }
        scrollSpeed = speed << 16;
    }

    private static void setCameraPosition(int x, int y, int speed) {
        cameraTarget = null;
        cameraGoalX = x << 16;
        cameraGoalY = y << 16;
        if(0 == speed)
        {
            scrollX = cameraGoalX;
            scrollY = cameraGoalY;
            viewX = x;
            viewY = y;
            speed = 320;
        }
        scrollSpeed = speed << 16;
    }

    private static void focusPlayer(boolean immediate) {
        setCameraTarget(player.objectIndex, immediate ? 0 : 320);
    }

    static void startShake(int duration, int amplitude) {
        shakeTime = duration;
        shakeAmplitude = amplitude;
    }

    private static void clampCamera() {
        if(null == cameraTarget)
            return;
        cameraGoalX = cameraTarget.pos[0];
        cameraGoalY = cameraTarget.pos[1];
        if(cameraTarget == player)
        {
            cameraGoalY += cameraTarget.params[4];
            boolean flip = player.pos[2] > 102944 && player.pos[2] < 308832;
            if(flip)
                cameraGoalX -= 2097152;
            else
                cameraGoalX += 2097152;
            if(!player.onGround)
                cameraGoalY -= 2621440;
        }
        int halfW = viewCenterX << 16;
        int halfH = viewCenterY << 16;
        cameraGoalX = Math.max(boundsLeft + halfW, Math.min(boundsRight - halfW, cameraGoalX));
        cameraGoalY = Math.max(halfH + 0, Math.min(boundsBottom - halfH, cameraGoalY));
    }

    static BattleUnit findObjectAt(int x1, int y1, int x2, int y2, int excludeIdx, int ignoredFlags) {
        for (int idx = 0; idx < objects.length; idx++) {
            BattleUnit unit = objects[idx];
            if (0 != (unit.flags & 8) && 0 == (unit.flags & ignoredFlags) && unit.overlaps(x1, y1, x2, y2)) {
                return unit;
            }
        }
        return null;
    }

    private static void loadMissions(DataInputStream levelsFile) throws IOException {
        short numMissions = levelsFile.readShort();
        missionLevels = new int[numMissions];
        missionNames = new int[numMissions];
        missionSubtitles = new int[numMissions];
        missionTilesets = new int[numMissions][];
        missionImages = new int[numMissions][];
        missionPalettes = new int[numMissions][];
        for (int idx = 0; idx < numMissions; idx++) {
            missionLevels[idx] = levelsFile.readInt();
            missionNames[idx] = levelsFile.readInt();
            missionSubtitles[idx] = levelsFile.readInt();
            missionTilesets[idx] = readIntArray(levelsFile);
            missionImages[idx] = readIntArray(levelsFile);
            int numPairs = levelsFile.readShort() << 1;
            missionPalettes[idx] = new int[numPairs];
            for (int k2 = 0; k2 < numPairs; k2++) {
                missionPalettes[idx][k2] = levelsFile.readInt();
            }

        }

    }

    private static String getMissionName(int levelId) {
        return strings[missionNames[findMissionIndex(levelId)]];
    }

    private static int[] getMissionImages(int levelId) {
        return missionImages[findMissionIndex(levelId)];
    }

    private static int findMissionIndex(int levelId) {
        for (int idx = 0; idx < missionLevels.length; idx++) {
            if (missionLevels[idx] == levelId) {
                return idx;
            }
        }

        return -1;
    }

    private static boolean inBriefing() {
        if (!briefingClosed) {
            return true;
        }
        return false;
    }

    private static void setLoadProgress(int target) {
        if (target < loadProgress) {
            return;
        }
        loadProgress = target;
        repaintNow();
    }

    private static void clearMessages() {
        if (activeDialog != null) {
            onMessageDone(activeDialog);
        }
        activeDialog = null;
        dialogLines = null;
        dialogTimer = 0;
        lastY = 0;
        messageQueue.removeAllElements();
    }

    private static void insertMessage(int position, String title, String text, int value) {
        Object[] message;
        (message = new Object[4])[0] = title;
        message[2] = text;
        message[1] = new Integer(value);
        messageQueue.insertElementAt(message, position);
    }

    private static boolean hasCurrentMessage() {
        if (activeDialog == null) {
            return false;
        }
        if (null != activeDialog[0]) {
            return true;
        }
        return false;
    }

    private static void onMessageDone(Object[] message) {
        String textId;
        if ((textId = (String) message[2]).equals(strings[108])) {
            healthBarBlink = false;
            return;
        }
        if (textId.equals(strings[109])) {
            rageBarBlink = false;
        }
    }

    private static void loadDialogues(DataInputStream stream) throws IOException {
        dialogues = new int[(dialogueOnce = new boolean[stream.readShort()]).length][][];
        dialogueFirst = new boolean[dialogueOnce.length];
        dialogueSeen = new boolean[dialogueOnce.length];
        for (int idx = 0; idx < dialogueOnce.length; idx++) {
            dialogueOnce[idx] = stream.readBoolean();
            dialogueFirst[idx] = stream.readBoolean();
            dialogues[idx] = new int[stream.readShort()][3];
            for (int point = 0; point < dialogues[idx].length; point++) {
                dialogues[idx][point][0] = stream.readInt();
                dialogues[idx][point][1] = stream.readInt();
                dialogues[idx][point][2] = stream.readShort();
            }
        }
    }

    private static void loadLevel() {
        releaseImage(11);
        playHeld = false;
        currentLevel = storyLevel;
        String levelName = getMissionName(currentLevel);
        String subtitle = strings[missionSubtitles[findMissionIndex(currentLevel)]];
        loadProgress = 0;
        briefingClosed = false;
        statusText = levelName;
        GameCanvas.subtitle = subtitle;
        paginateText();
        setLoadProgress(0);
        activity = -1;
        activityPhase = 0;
        for (int slot = 0; slot < bullets.length; slot++) {
            bullets[slot][6] = -1;
        }

        for (int idx = 0; idx < effects.length; idx++) {
            releaseEffect(idx);
        }

        borderShown = false;
        currentTile = -1;
        for (int idx = 0; idx < triggerArmed.length; idx++) {
            triggerArmed[idx] = true;
        }

        stopSounds();
        setLoadProgress(100);
        Thread.yield();
        try {
            int[] imageIds = missionTilesets[findMissionIndex(currentLevel)];
            int[] paletteData = getMissionImages(currentLevel);
            int[] paletteData2 = missionPalettes[findMissionIndex(currentLevel)];
            DataInputStream levelFile = openResourceStream("/Levels.bin", currentLevel);
            levelFile.readShort();
            mapOriginX = levelFile.readShort();
            mapOriginY = levelFile.readShort();
            cellWidth = levelFile.readShort();
            cellHeight = levelFile.readShort();
            mapCols = levelFile.readShort();
            mapRows = levelFile.readShort();
            mapOriginX -= cellWidth >> 1;
            mapOriginY -= cellHeight >> 1;
            tileRefs = readShortArray(levelFile);
            mapCells = new byte[mapCols * mapRows];
            levelFile.readFully(mapCells);
            cachedTiles = new Image[256];
            for (int idx = 0; idx < imageIds.length; idx++) {
                Thread.yield();
                retainImage(imageIds[idx]);
                loadPendingImages();
                Image tileImage = null;
                for (int t = 0; t < mapCells.length; t++) {
                    int tileId = mapCells[t] & 0xff;
                    short tileRef = tileRefs[tileId];
                    if (tileRef != -1) {
                        int tilesetIdx = tileRef & 0xffff;
                        if (null == cachedTiles[tileId]) {
                            if (tileImage == null) {
                                tileImage = Image.createImage(cellWidth, cellHeight);
                            }
                            if (drawPart(tileImage.getGraphics(), tilesetIdx, -frameRects[tilesetIdx << 2], -frameRects[(tilesetIdx << 2) + 1], 8)) {
                                cachedTiles[tileId] = tileImage;
                                tileImage = null;
                            }
                        }
                    }
                }

                releaseImage(imageIds[idx]);
            }

            Thread.yield();
            tileWidth = levelFile.readInt() << 4;
            tileHeight = levelFile.readInt() << 4;
            tileShiftX = log2Ceil(tileWidth);
            tileShiftY = log2Ceil(tileHeight);
            byte hasExtra;
            if ((hasExtra = levelFile.readByte()) > 0) {
                levelFile.readShort();
                levelFile.readShort();
                mapWidth = levelFile.readShort();
                mapHeight = levelFile.readShort();
                if (mapWidth > 0 && mapHeight > 0) {
                    collisionData = new byte[mapWidth * mapHeight];
                    levelFile.readFully(collisionData);
                }
            }
            levelFile.close();
            int memory = 0;
            for (int idx = 0; idx < imageRefCounts.length; idx++) {
                if (null != images[idx]) {
                    memory += images[idx].getWidth() * images[idx].getHeight();
                }
            }

            imageMemoryUsage = memory;
            setLoadProgress(300);
            Thread.yield();
            for (int idx = 0; idx < paletteData.length; idx++) {
                retainImage(paletteData[idx]);
            }

            loadPendingImages();
            setLoadProgress(500);
            Thread.yield();
            copyBaseImages();
            for (int idx = 0; idx < paletteData2.length; idx += 2) {
                loadPaletteImage(paletteData2[idx], paletteData2[idx + 1]);
            }

            setLoadProgress(600);
            DataInputStream levelConfig = openResourceStream("/Levels.bin", currentLevel + 12 + 2);
            loadObjects(levelConfig);
            levelConfig.close();
        } catch (Exception exception) {
        }
        setLoadProgress(700);
        Thread.yield();
        if (!isBossLevel(storyLevel)) {
            initStatus();
        }
        unlimitedShots = currentLevel == 10 || currentLevel == 11;
        if (isBossLevel(storyLevel)) {
            System.out.println("Boss level started");
            if (savedReserve > 0) {
                BattleUnit.reserve = savedReserve;
            }
        }
        if (!isBossLevel(storyLevel)) {
            BattleUnit.reserve = 36;
            if (checkpointSaved) {
                player.setTilePosition(savedX, savedY);
                System.arraycopy(savedStats, 0, stats, 0, 5);
                BattleUnit.reserve = savedReserve;
            }
        }
        boundsLeft = 0;
        cameraOffset = 0;
        boundsRight = mapWidth * tileWidth;
        boundsBottom = mapHeight * tileHeight;
        viewCenterX = 64;
        viewCenterY = 74;
        shakeTime = 0;
        focusPlayer(true);
        setLoadProgress(800);
        Thread.yield();
        resetState();
        setLoadProgress(900);
        Thread.yield();
        setLoadProgress(1000);
    }

    private static void unloadLevel() {
        pauseMenuOpen = false;
        clearMessages();
        setActivity(-1);
        for (int idx = 0; idx < objects.length; idx++) {
            objects[idx].release();
        }

        routes = null;
        player = null;
        bossEntity = null;
        objects = null;
        cachedTiles = null;
        mapCells = null;
        tileRefs = null;
        collisionData = null;
        clearPaletteImages();
        for (int idx = 0; idx < getMissionImages(currentLevel).length; idx++) {
            releaseImage(getMissionImages(currentLevel)[idx]);
        }

        retainImage(11);
        loadPendingImages();
    }

    private static void updateGame(int dt) {
        if (!player.isActive() && 0 != (player.flags & 2)) {
            endLevel(false);
            return;
        }
        boolean flag;
        if (!pauseMenuOpen) {
            if (0 == dialogTimer) {
                if (activeDialog != null) {
                    onMessageDone(activeDialog);
                }
                activeDialog = null;
                dialogLines = null;
                lastY = 0;
                if (!messageQueue.isEmpty()) {
                    activeDialog = (Object[]) messageQueue.firstElement();
                    messageQueue.removeElementAt(0);
                    dialogTimer = hasCurrentMessage() ? Integer.MAX_VALUE : 2000;
                    String textId;
                    if ((textId = (String) activeDialog[2]).equals(strings[108])) {
                        healthBarBlink = true;
                    } else if (textId.equals(strings[109])) {
                        rageBarBlink = true;
                    }
                }
            }
            int waiting;
            if (dialogTimer == Integer.MAX_VALUE) {
                waiting = 1;
            } else {
                dialogTimer = Math.max(0, dialogTimer - dt);
                waiting = 0;
            }
            if (waiting == 0) {
                if (activityPhase > 0) {
                    activityTime += dt;
                }
                int blocking;
                switch (activity) {
                case 1: // '\001'
                    switch (activityPhase) {
                    case 1: // '\001'
                        if (keysDown[2]) {
                            player.setState(0);
                            activityPhase = 2;
                            break;
                        }
                        if (keysDown[0]) {
                            player.setState(18);
                            player.delay = player.getCooldown(18);
                            activityPhase = 3;
                        }
                        break;

                    case 2: // '\002'
                        {
                            BattleUnit unit;
                            if (!(unit = objects[activeObject]).isPlayerInRange()) {
                                setActivity(-1);
                            }
                            break;
                        }

                    default:
                        break;
                    }
                    blocking = 0;
                    break;

                case 2: // '\002'
                    if (!objects[activeObject].touchesPlayer()) {
                        setActivity(-1);
                    }
                    blocking = 0;
                    break;

                case 3: // '\003'
                    if (!objects[activeObject].isPlayerNear()) {
                        setActivity(-1);
                    }
                    blocking = 0;
                    break;

                case 5: // '\005'
                    if (!objects[activeObject].isInRange()) {
                        setActivity(-1);
                    }
                    blocking = 0;
                    break;

                default:
                    blocking = 0;
                    break;
                }
                if (blocking == 0) {
                    flag = false;
                } else {
                    flag = true;
                }
            } else {
                flag = true;
            }
        } else {
            flag = true;
        }
        playHeld = flag;
        if (!flag) {
            // Attract mode: after a long idle period return to the title message
            if (demoMode && (idleTime += dt) > 90000) {
                storyLevel = 0;
                idleTime = 0;
                checkpointSaved = false;
                endLevel(false);
                statusText = strings[24];
                if (getUrl(localeCodes[0]) == null) {
                    subtitle = strings[57];
                    dialogText = 57;
                    dialogLeftAction = -1;
                } else {
                    subtitle = strings[58];
                    dialogText = 58;
                    dialogLeftAction = 12;
                }
                dialogRightAction = 22;
                setScreen(8, false, false);
            }
            for (int slot = 0; slot < cooldowns.length; slot++) {
                if (cooldowns[slot] > 0) {
                    cooldowns[slot] -= dt;
                }
            }

            // scriptTimers holds pairs of (elapsed time, interval); an event fires at every interval boundary
            for (int slot = 0; slot < scriptTimers.length; slot += 2) {
                if (0 != scriptTimers[slot + 1]) {
                    int interval = scriptTimers[slot + 1];
                    int start = scriptTimers[slot];
                    int end = scriptTimers[slot] + dt;
                    for (int tick = start - start % interval + interval; tick <= end; tick += interval) {
                        runScript(slot / 2, tick);
                        if (0 == scriptTimers[slot + 1]) {
                            break;
                        }
                    }

                    scriptTimers[slot] += dt;
                }
            }

            stats[0] += dt;
            for (int idx = 0; idx < objects.length; idx++) {
                objects[idx].update(dt);
            }

            int tile = tileAt(player.pos[0] >> tileShiftX, player.pos[1] >> tileShiftY);
            if (currentTile != tile) {
                currentTile = tile;
                if (triggerArmed[currentTile]) {
                    keyActionGame(currentTile);
                    triggerArmed[currentTile] = false;
                }
            }
            for (int slot = 0; slot < bullets.length; slot++) {
                int[] bullet = bullets[slot];
                if (-1 != bullet[6]) {
                    int[] bulletType = bulletTypes[bullet[6]];
                    switch (bullet[6]) {
                    case 8: // '\b'
                        if (bullet[7] == 0) {
                            bullet[8] = fairRand(411776);
                            bullet[9] = bullet[1];
                        }
                        nextPos[0] = bullet[0] + (int) ((long) bullet[3] * dt >> 10);
                        nextPos[1] = bullet[9] + mulFixed(Math.min(917504, Math.abs(bullet[7] * 917504 / 400)), sinFixed(mulFixed(3276, bullet[0]) + bullet[8]));
                        break;

                    default:
                        nextPos[0] = bullet[0] + (int) ((long) bullet[3] * dt >> 10);
                        nextPos[1] = bullet[1] + (int) ((long) bullet[4] * dt >> 10);
                        break;
                    }
                    int ownerIdx = bullet[5];
                    int hitIndex;
                    int j2 = 0;
                    while (true) {
                        if (j2 >= objects.length) {
                            hitIndex = sweepMove(bullet, nextPos, bullet) ? -2 : -1;
                            break;
                        }
                        BattleUnit unit = objects[j2];
                        if (0 == (unit.flags & 3) && j2 != ownerIdx && unit.sweepAgainst(bullet, nextPos, bullet)) {
                            hitIndex = j2;
                            break;
                        }
                        j2++;
                    }
                    boolean destroyed;
                    if (hitIndex != -1) {
                        int bulletCmd = bulletType[5];
                        if (hitIndex != -2) {
                            BattleUnit victim;
                            if ((victim = objects[hitIndex]).params[5] > 0) {
                                nextPos[0] = bullet[3];
                                nextPos[1] = bullet[4];
                                scaleVec2(nextPos, nextPos, bulletType[2]);
                                divVec2(nextPos, nextPos, victim.params[5]);
                                victim.velocity[0] += nextPos[0];
                                victim.velocity[1] += nextPos[1];
                            }
                            victim.takeDamage(bulletType[0]);
                            int victimCmd;
                            if ((bulletCmd == 0 || bulletCmd == -1) && (victimCmd = victim.getKind()) != -1) {
                                bulletCmd = victimCmd;
                            }
                        }
                        if (bulletCmd != -1) {
                            spawnEffect(bulletCmd, bullet, null);
                        }
                        destroyed = true;
                    } else {
                        bullet[0] = nextPos[0];
                        bullet[1] = nextPos[1];
                        bullet[7] += dt;
                        destroyed = bullet[7] >= bulletType[3];
                    }
                    if (destroyed) {
                        bullet[6] = -1;
                    }
                }
            }
            for (int slot = 0; slot < effects.length; slot++) {
                int[] effectState = effects[slot];
                if (-1 != effectState[3]) {
                    if (-1 != effectState[2]) {
                        effectState[0] = objects[effectState[2]].pos[0] >> 16;
                        effectState[1] = objects[effectState[2]].pos[1] >> 16;
                    }
                    effectState[4] += dt;
                    boolean alive;
                    if (effectState[4] >= animDurations[effectAnims[effectState[3]]]) {
                        effectState[4] = animDurations[effectAnims[effectState[3]]] - 1;
                        alive = false;
                    } else {
                        alive = true;
                    }
                    if (!alive) {
                        releaseEffect(slot);
                    }
                }
            }

            if (borderShown) {
                if (borderClosing) {
                    if (borderSize < borderTarget && (borderSize += Math.max(borderSpeed * dt / 1000, 1)) >= borderTarget) {
                        borderSize = borderTarget;
                        if (borderSpeed == 75) {
                            setScreen(11, false, false);
                        }
                    }
                } else {
                    if (borderSize > 0) {
                        borderSize -= Math.max(borderSpeed * dt / 1000, 1);
                    }
                    if (borderSize <= 0) {
                        borderSize = 0;
                        borderShown = false;
                    }
                }
            }
            if (shakeTime > 0) {
                if ((shakeTime -= dt) > 0) {
                    viewCenterX = 64 + fairRand(shakeAmplitude) - shakeAmplitude / 2;
                    viewCenterY = 74 + fairRand(shakeAmplitude) - shakeAmplitude / 2;
                } else {
                    viewCenterX = 64;
                    viewCenterY = 74;
                }
            }
            clampCamera();
            int pullX = cameraGoalX - scrollX;
            int pullY = cameraGoalY - scrollY;
            int pullDist = approxHypot(pullX, pullY);
            int chaseRate = scrollSpeed * dt >> 10;
            if (pullDist != 0 && pullDist >= chaseRate) {
                scrollX += mulFixed(divFixed(pullX, pullDist), chaseRate);
                scrollY += mulFixed(divFixed(pullY, pullDist), chaseRate);
            } else {
                scrollX = cameraGoalX;
                scrollY = cameraGoalY;
            }
            viewX = scrollX >> 16;
            viewY = scrollY >> 16;
            if (activity == -1) {
                if (null != BattleUnit.heldUnit || 0 != (player.flags & 2) || borderShown) {
                    return;
                }
                for (int idx = 0; idx < objects.length; idx++) {
                    BattleUnit unit2 = objects[idx];
                    if (0 == (unit2.flags & 7)) {
                        switch (unit2.type) {
                        case 7: // '\007'
                            if (unit2.touchesPlayer()) {
                                setActivity(2);
                                activeObject = unit2.objectIndex;
                                return;
                            }
                            break;

                        case 9: // '\t'
                            if (unit2.isPlayerInRange()) {
                                setActivity(1);
                                activeObject = unit2.objectIndex;
                                activityPhase = 1;
                                updateActivity();
                                return;
                            }
                            break;

                        case 10: // '\n'
                            if (unit2.isPlayerNear()) {
                                setActivity(3);
                                activeObject = unit2.objectIndex;
                                return;
                            }
                            break;

                        case 17: // '\021'
                            if (unit2.isInRange()) {
                                setActivity(5);
                                activeObject = unit2.objectIndex;
                                activityPhase = 1;
                            }
                            break;

                        default:
                            break;
                        }
                    }
                }

            }
        }
    }

    static void startGame() {
        try {
            DataInputStream dis;

            readPalettes(dis = new DataInputStream(instance.getClass().getResourceAsStream("/bin.all")));
            loadImages(dis);

            dis.readShort();
            dis.readInt();

            int stringCount = dis.readShort();
            strings = new String[stringCount];

            for (int i = 0; i < strings.length; i++) {
                int stringLength = dis.readShort();
                byte[] buffer = new byte[stringLength];
                dis.readFully(buffer);
                strings[i] = new String(buffer, "ISO-8859-1");
            }

            fontIndex = dis.readShort();
            if (demoFlag < 0) {
                demoFlag = 0;
                String appProp = ((MIDlet) Hellboy.instance).getAppProperty("HO-Demo");
                if (null != appProp && appProp.toLowerCase().compareTo("WDR2G87T3E".toLowerCase()) == 0)
                    demoFlag = 1;
            }
            demoMode = demoFlag != 1;
            String version = midlet.getAppProperty("MIDlet-Version");
            if (null == version)
                version = "1.0";
            // put the version in place of the "%1" token of string 48
            textArgs[0] = version;
            String text = new String(strings[48]);
            if (null != textArgs) {
                for (int arg = 0; arg >= 0; arg--) {
                    String token = new StringBuffer().append("%").append(1).toString();
                    int index;
                    if ((index = text.indexOf(token)) >= 0) {
                        String tail = text.substring(index + token.length());
                        String value = null == textArgs[0] ? "null" : textArgs[0].toString();
                        text = new StringBuffer().append(text.substring(0, index)).append(value).append(tail).toString();
                    }
                }
            }
            strings[48] = text;
            moreGamesLabel = getLabel(localeCodes[0]);
            setScreen(1, true, false);
            repaintNow();
            readFrameTable(dis);
            allocatePaletteImages();
            loadAnimations(dis);
            loadSounds(dis);
            loadBullets(dis);
            loadEffects(dis);
            loadObjectTypes(dis);
            loadEnemies(dis);
            loadEmitters(dis);
            loadMissions(dis);
            loadBonusWaves(dis);
            loadDialogues(dis);
            dis.close();
            System.gc();
            storyScoreNames = new String[5];
            bonusScoreNames = new String[5];
            for (int index = 0; index < 5; index++) {
                storyScoreNames[index] = strings[index + 85];
                bonusScoreNames[index] = strings[index + 85];
            }

            storyScores = new int[]{ 10000, 9000, 8000, 6000, 4000 };
            bonusScores = new int[]{ 5000, 4000, 3000, 2000, 1000 };

            levelScores = new int[12];
            stats = new int[5];

            clearData();
            try {
                byte[] record = null;
                RecordStore rs = RecordStore.openRecordStore("hellboy2_en_6070", true);
                try {
                    record = rs.getRecord(1);
                } catch (Exception e) {
                }
                rs.closeRecordStore();
                if (null != record) {
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));

                    // only records of save format 5 are read
                    if (5 == dataInputStream.readByte()) {
                        vibrationOn = dataInputStream.readBoolean();
                        for (int index = 0; index < 5; index++) {
                            storyScoreNames[index] = dataInputStream.readUTF();
                            storyScores[index] = dataInputStream.readInt();
                            bonusScoreNames[index] = dataInputStream.readUTF();
                            bonusScores[index] = dataInputStream.readInt();
                        }

                        for (int index = 0; index < levelScores.length; index++)
                            levelScores[index] = dataInputStream.readInt();

                        storyLevel = dataInputStream.readInt();
                        int flagCount = Math.min(dataInputStream.readShort(), dialogueSeen.length);
                        for (int index = 0; index < flagCount; index++)
                            dialogueSeen[index] = dataInputStream.readBoolean();
                    }
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.toString();
                clearData();
            }

            retainImage(15);
            retainImage(11);
            loadPendingImages();
            frameTime = System.currentTimeMillis();
            frameCount = 0L;
            statusText = null;
            dialogText = 56;
            dialogLeftAction = 8;
            dialogRightAction = 9;
            setScreen(8, true, false);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    static void setPaused(boolean paused) {
        if (exiting)
            return;
        GameCanvas.paused = paused;
        if (paused)
            switch (currentScreen) {
            case 9:
            case 12:
                setPauseMenu(true);
                break;
            }
    }

    final void startLoop() {
        run();
    }

    static void quit() {
        paused = false;
        exiting = true;
        restoreStoryLevel();
        saveRecords();
    }

    public final void run() {
        while (!exiting) {
            if (paused != wasPaused) {
                if (paused) {
                    stopAllSounds(false);
                    clearKeys();
                } else {
                    stopAllSounds(true);
                    frameTime = System.currentTimeMillis();
                }
                wasPaused = paused;
            }
            if (paused) {
                try {
                    Thread.sleep(200L);
                } catch (Exception exception) {
                }
                frameTime = System.currentTimeMillis();
                continue;
            }
            long now;
            int elapsed;
            do {
                Thread.yield();
            } while ((elapsed = (int) ((now = System.currentTimeMillis()) - frameTime)) < frameDelay);

            if (elapsed > 100)
                elapsed = 100;
            frameTime = now;
            frameCount += 1L;
            if (currentScreen != nextScreen)
                setScreen(nextScreen, true, forceRefresh);
            if (!inBriefing())
                switch (currentScreen) {
                case 3:
                    splashTime += elapsed;
                    break;
                case 4:
                case 5:
                case 6:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    if (soundOn && !isFirstSoundPlaying(0))
                        requestSound(0);
                    break;
                case 7:
                    if ((int) (frameTime - lastKeyTime) >= 1000)
                        flushPendingChar();
                    break;
                case 9:
                    updateGame(elapsed);
                    break;
                case 11:
                    if (resultsDelay > 0)
                        resultsDelay -= elapsed;
                    break;
                case 12:
                    if (!player.isActive()) {
                        levelWon = false;
                        bonusMode = true;
                        setScreen(11, false, false);
                        break;
                    }
                    updateGame(elapsed);
                    if (!playHeld) {
                        bonusTime += elapsed;
                        if ((waveDelay -= elapsed) <= 0) {
                            short[] wave = bonusWaves[waveIndex];
                            byte[][] spawnTypes = waveSpawnTypes[waveIndex];
                            int spawned;
                            for (spawned = 0; spawned < wave[1]; spawned++) {
                                // move a random unused spawn point to the end of the list
                                int pick = fairRand(spawnPoints.length - spawned);
                                BattleUnit point = spawnPoints[pick];
                                spawnPoints[pick] = spawnPoints[spawnPoints.length - spawned - 1];
                                spawnPoints[spawnPoints.length - spawned - 1] = point;
                                BattleUnit unit;
                                if ((unit = findObjectByType(2)) == null)
                                    break;
                                // pick a type by its weight
                                int totalWeight = 0;
                                for (int type = 0; type < spawnTypes.length; type++)
                                    totalWeight += spawnTypes[type][1];
                                int roll = fairRand(totalWeight);
                                int chosen = -1;
                                for (; roll >= 0; roll -= spawnTypes[chosen][1])
                                    chosen++;
                                unit.setType(spawnTypes[chosen][0]);
                                unit.restart();
                                unit.setTilePosition(point.screenX, point.screenY);
                                unit.setFlag(true);
                                unit.flags |= 0x80;
                            }
                            // the next wave starts only once the whole wave has spawned; the last one repeats
                            if (spawned == wave[1]) {
                                if (waveIndex < bonusWaves.length - 1)
                                    waveIndex++;
                                waveDelay += bonusWaves[waveIndex][0];
                            }
                        }
                    }
                    break;
                }
            for (int index = 0; index < queuedKeys; index++) {
                int key = keyQueue[index];
                if (inBriefing()) {
                    if (!moveCursor(key, false) && (7 == key || 4 == key || 9 == key)) {
                        if (loadProgress >= 1000)
                            briefingClosed = true;
                        clearKeys();
                    }
                    continue;
                }
                switch (currentScreen) {
                case 3:
                    if (key == 9)
                        quit();
                    break;
                case 4:
                    switch (handleMenuInput(key)) {
                    case 24:
                        statusText = strings[24];
                        subtitle = strings[59];
                        dialogText = 59;
                        dialogLeftAction = 12;
                        dialogRightAction = 10;
                        setScreen(8, true, false);
                        break;
                    case 27:
                        setScreen(6, true, false);
                        break;
                    case 29:
                        statusText = strings[29];
                        dialogText = 50;
                        dialogLeftAction = 8;
                        dialogRightAction = 9;
                        setScreen(8, true, false);
                        break;
                    case 30:
                        statusText = moreGamesLabel;
                        subtitle = strings[65];
                        dialogText = 65;
                        dialogLeftAction = 8;
                        dialogRightAction = 9;
                        setScreen(8, true, false);
                        break;
                    case 38:
                        setScreen(17, true, false);
                        break;
                    case 39:
                        statusText = strings[39];
                        subtitle = strings[48];
                        setScreen(5, true, false);
                        break;
                    case 42:
                        setScreen(13, true, false);
                        break;
                    case 45:
                        setScreen(14, true, false);
                        break;
                    }
                    break;
                case 5:
                    if (!moveCursor(key, false) && (key == 8 || key == 9)) {
                        if (fromHelpMenu) {
                            setScreen(17, true, false);
                            fromHelpMenu = false;
                            break;
                        }
                        setScreen(4, true, false);
                    }
                    break;
                case 6:
                    handleOptionsKey(key);
                    break;
                case 7:
                    boolean submit = false;
                    switch (key) {
                    case 4:
                    case 7:
                        flushPendingChar();
                        if (!isInputEmpty())
                            submit = true;
                        break;
                    case 8:
                    case 9:
                        if ('\0' != currentChar) {
                            currentChar = '\0';
                        } else {
                            if (textBuffer.length() > 0)
                                textBuffer.deleteCharAt(textBuffer.length() - 1);
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        // multi-tap entry: repeated presses of a key cycle through its letters
                        String letters = strings[key - 11 + 66];
                        if (key == lastKey && '\0' != currentChar && 1 < letters.length()) {
                            int letterIndex = letters.indexOf(currentChar);
                            currentChar = letters.charAt(-1 == letterIndex ? 0 : (letterIndex + 1) % letters.length());
                        } else {
                            flushPendingChar();
                            if (textBuffer.length() < maxNameLength)
                                currentChar = letters.charAt(0);
                        }
                        lastKey = key;
                        lastKeyTime = frameTime;
                        break;
                    }
                    if (!submit)
                        break;
                    insertScore(new String(textBuffer), bonusMode ? stats[0] : sumLevelScores(), bonusMode);
                    setScreen(14, true, false);
                    if (bonusMode)
                        toggleScorePage();
                    break;
                case 8:
                    switch (key) {
                    case 4:
                    case 7:
                        handleAction(dialogLeftAction);
                        break;
                    case 8:
                        handleAction(dialogRightAction);
                        break;
                    case 9:
                        handleAction(10);
                        break;
                    }
                    break;
                case 9:
                    handleKey(key);
                    break;
                case 10:
                    if (key == 7 || key == 4)
                        setScreen(4, true, false);
                    break;
                case 11:
                    if (resultsDelay > 0)
                        break;
                    if (replayMode) {
                        switch (key) {
                        case 4:
                        case 7:
                            if (levelWon && isBossLevel(--storyLevel))
                                storyLevel--;
                            setScreen(9, true, false);
                            break;
                        case 8:
                        case 9:
                            setScreen(15, true, false);
                            break;
                        }
                        break;
                    }
                    switch (key) {
                    case 4:
                    case 7:
                        if (newHighScore) {
                            setScreen(7, true, false);
                            break;
                        }
                        if (bonusMode) {
                            setScreen(12, true, true);
                            break;
                        }
                        if (levelWon && currentLevel >= 11) {
                            setScreen(4, true, false);
                            break;
                        }
                        setScreen(9, true, false);
                        break;
                    case 8:
                    case 9:
                        if (!levelWon && !newHighScore)
                            setScreen(4, true, false);
                        break;
                    }
                    break;
                case 12:
                    handleKey(key);
                    break;
                case 13:
                    switch (handleMenuInput(key)) {
                    case 33:
                        setScreen(4, true, false);
                        break;
                    case 40:
                        if (isBossLevel(storyLevel))
                            storyLevel--;
                        setScreen(9, true, false);
                        break;
                    case 41:
                        if (storyLevel == 0) {
                            clearData();
                            setScreen(9, true, true);
                            break;
                        }
                        statusText = strings[41];
                        dialogText = 53;
                        dialogLeftAction = 8;
                        dialogRightAction = 9;
                        setScreen(8, true, false);
                        break;
                    case 43:
                        setScreen(12, true, true);
                        break;
                    case 46:
                        setScreen(15, true, false);
                        break;
                    }
                    break;
                case 14:
                    switch (key) {
                    case 4:
                    case 7:
                        toggleScorePage();
                        break;
                    case 8:
                    case 9:
                        setScreen(4, true, false);
                        break;
                    }
                    break;
                case 15:
                    navigateList(key);
                    break;
                case 16:
                    switch (key) {
                    case 4:
                    case 7:
                        setScreen(9, true, false);
                        break;
                    case 8:
                    case 9:
                        setScreen(15, true, false);
                        break;
                    }
                    break;
                case 17:
                    switch (handleMenuInput(key)) {
                    case 25:
                        statusText = strings[25];
                        subtitle = strings[47];
                        setScreen(5, true, false);
                        fromHelpMenu = true;
                        break;
                    case 30:
                        statusText = moreGamesLabel;
                        subtitle = strings[64];
                        setScreen(5, true, false);
                        fromHelpMenu = true;
                        break;
                    case 31:
                        statusText = strings[31];
                        subtitle = strings[61];
                        setScreen(5, true, false);
                        fromHelpMenu = true;
                        break;
                    case 32:
                        statusText = strings[32];
                        subtitle = strings[60];
                        setScreen(5, true, false);
                        fromHelpMenu = true;
                        break;
                    case 33:
                        setScreen(4, true, false);
                        break;
                    }
                    break;
                }
            }
            queuedKeys = 0;
            repaintNow();
        }
        restoreStoryLevel();
        saveRecords();
        midlet.notifyDestroyed();
    }

    protected final void paint(Graphics g) {
        if (inBriefing()) {
            drawTextPage(g);
            // progress bar, filled in proportion to loadProgress (0..1000)
            g.setColor(0);
            g.fillRect(10, 144, 108, 2);
            g.setClip(10, 142, (108 * loadProgress) / 1000, 4);
            drawIfVisible(g, 281, 10, 146);
            g.setClip(0, 0, 128, 160);
            drawFooter(g, loadProgress >= 1000 ? strings[17] : null, null);
        } else {
            switch (currentScreen) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                drawText(g, strings[3], 1, 64, 80, 3);
                return;
            }
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                drawText(g, "Loading...", 1, 64, 80, 3);
                return;
            }
            case 3: {
                switch (splashTime / 3000) {
                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 160);
                    int i;
                    if ((i = splashPalettes[splashPalettes.length * splashTime / 3000]) != -1) {
                        restoreSpecialImage(14, i);
                        drawIfVisible(g, 493, 64, 80);
                        restoreSpecialImage(14, 0);
                    }
                    break;
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    drawIfVisible(g, 494, 64, 80);
                    break;
                default:
                    GameCanvas.setScreen(4, true, false);
                }
                return;
            }
            case 4: {
                drawBackground(g);
                drawMenuItems(g);
                drawFooter(g, strings[15], null);
                return;
            }
            case 5: {
                drawTextPage(g);
                return;
            }
            case 6: {
                drawBackground(g);
                drawStatusText(g);
                drawMenuItems(g);
                drawFooter(g, strings[16], strings[10]);
                return;
            }
            case 7: {
                drawBackground(g);
                drawPanel(g, 1, 32 + 4, 126, 80 + 2);
                drawText(g, strings[77], 1, 64, 32 + 16, 3);
                drawCenteredSprite(g, 8, 97 - 8, 96 + 17, 11 + 4);
                String name = textBuffer.toString();
                int nameWidth = textWidth(1, name);
                drawText(g, name, 1, 64, 96, 3);
                String pending = "";
                // show the pending character, or a blinking cursor while there is room left
                if (0 != currentChar) {
                    pending = String.valueOf(currentChar);
                } else if (name.length() < maxNameLength && (frameTime % 1000L < 500L)) {
                    pending = "_";
                }
                drawText(g, pending, 2, 64 + nameWidth / 2, 96, 6);
                drawFooter(g, isInputEmpty() ? null : strings[5], isInputEmpty() ? null : strings[7]);
                return;
            }
            case 8: {
                switch (dialogText) {
                case 51:
                case 52:
                case 54:
                    paintScene(g);
                    break;

                case 56:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    break;
                default:
                    drawBackground(g);
                    if (GameCanvas.startTime > 0L && GameCanvas.frameTime > GameCanvas.startTime) {
                        GameCanvas.quit();
                    }
                }
                int lineHeight = fontHeights[1];
                int top = 82 - lineCount * lineHeight / 2 - ((statusText == null) ? 10 : 0);
                int textHeight = (endLine - firstLine) * lineHeight;
                if (dialogText != 56 && dialogText != 23) {
                    drawPanel(g, 11, top - 7, 107, textHeight + 14);
                }
                for (int m = firstLine; m < endLine; m++) {
                    drawText(g, (String) lines.elementAt(m), 1, 64, top + (m - firstLine) * lineHeight, 0x11);
                }
                if (dialogLeftAction == 21) {
                    drawFooter(g, moreGamesLabel, (dialogRightAction != -1) ? strings[dialogRightAction] : null);
                } else {
                    drawFooter(g, (dialogLeftAction != -1) ? strings[dialogLeftAction] : null,
                            (dialogRightAction != -1) ? strings[dialogRightAction] : null);
                }
                break;
            }
            case 9: {
                paintScene(g);
                break;
            }
            case 10: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                drawText(g, strings[62], 1, 64, 80, 3);
                drawFooter(g, strings[13], null);
                break;
            }
            case 11: {
                if (GameCanvas.resultsDelay > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    drawText(g, strings[4], 3, 64, 80, 3);
                    break;
                }
                drawBlank(g);
                drawStatusText(g);
                paintMenu(g);
                if (!bonusMode) {
                    int n = levelWon ? 1 : 0;
                    String name = getMissionName(storyLevel - n);
                    if (textWidth(2, name) >= 98) {
                        // too wide: split at the last space that still fits and alternate both halves
                        String head = "";
                        int space = name.indexOf(" ");
                        int split;
                        do {
                            split = space;
                            if ((space = name.indexOf(" ", space + 1)) != -1) {
                                head = name.substring(0, space);
                            }
                        } while (textWidth(2, head) <= 98 && space != -1);
                        String firstPart = name.substring(0, split);
                        String secondPart = name.substring(split);
                        if ((System.currentTimeMillis() & 0x3ffL) < 512L) {
                            drawText(g, firstPart, 3, 64, 27 + detailCount / 2, 3);
                        } else {
                            drawText(g, secondPart, 3, 64, 27 + detailCount / 2, 3);
                        }
                        msgTicks++;
                    } else {
                        drawText(g, name, 3, 64, 27 + detailCount / 2, 3);
                    }
                }
                String leftLabel;
                String rightLabel;
                if (replayMode) {
                    leftLabel = strings[20];
                    rightLabel = strings[10];
                } else {
                    boolean next = levelWon || newHighScore;
                    leftLabel = next ? strings[19] : strings[20];
                    rightLabel = next ? null : strings[11];
                }
                drawFooter(g, leftLabel, rightLabel);
                break;
            }
            case 12: {
                paintScene(g);
                break;
            }
            case 13: {
                drawBackground(g);
                drawStatusText(g);
                drawMenuItems(g);
                drawFooter(g, strings[15], strings[10]);
                break;
            }
            case 14: {
                drawBlank(g);
                drawStatusText(g);
                paintMenu(g);
                drawFooter(g, strings[6], strings[10]);
                break;
            }
            case 15: {
                int shown = Math.min(2, levelEntries.size());
                drawBlank(g);
                drawStatusText(g);
                drawPanel(g, 10, 25, 108, 121);
                g.setColor(0xf26c00);
                g.fillRect(16 + 1, 30 + 55 * (cursorRow - scrollRow), 87, 55);
                for (int row = 0; row < shown; row++) {
                    drawTextLines(g, (Vector) levelEntries.elementAt(row + scrollRow), 1, 60, 30 + row * 55 + 28 - 1, 3);
                }
                int lastStart = levelEntries.size() - 1 + scrollRow - scrollMax;
                drawScrollbar(g, 108, 34, 4, 103, scrollRow * 103 / ((lastStart == 0) ? 1 : lastStart));
                for (int row = 1; row < shown; row++) {
                    g.setColor(0xffff00);
                    g.drawLine(16 + 1, 30 + row * 55, 104, 30 + row * 55);
                }
                drawFooter(g, strings[5], strings[10]);
                break;
            }
            case 16: {
                drawBlank(g);
                drawStatusText(g);
                paintMenu(g);
                String name = getMissionName(storyLevel);
                if (textWidth(2, name) >= 98) {
                    // too wide: split at the last space that still fits and alternate both halves
                    String head = "";
                    int space = name.indexOf(" ");
                    int split;
                    do {
                        split = space;
                        if ((space = name.indexOf(" ", space + 1)) != -1) {
                            head = name.substring(0, space);
                        }
                    } while (textWidth(2, head) <= 98 && space != -1);
                    String firstPart = name.substring(0, split);
                    String secondPart = name.substring(split);
                    if ((System.currentTimeMillis() & 0x3ffL) < 512L) {
                        drawText(g, firstPart, 3, 64, 27 + detailCount / 2, 3);
                    } else {
                        drawText(g, secondPart, 3, 64, 27 + detailCount / 2, 3);
                    }
                    msgTicks++;
                } else {
                    drawText(g, getMissionName(storyLevel), 3, 64, 27 + detailCount / 2, 3);
                }
                drawFooter(g, strings[20], strings[10]);
                break;
            }
            case 17: {
                g.setColor(3538944);
                g.fillRect(0, 0, 128, 160);
                drawStatusText(g);
                drawMenuItems(g);
                drawFooter(g, strings[15], strings[10]);
            }
            case 2:
            default:
                break;
            }
        }
    }

    protected final void hideNotify() {
        setPaused(true);
    }

    protected final void showNotify() {
        setPaused(false);
    }

    protected final void keyPressed(int keys) {
        int n = mapKeyCode(keys);
        if (-1 == n) {
            return;
        }
        keysDown[n] = true;
        if (queuedKeys < keyQueue.length) {
            keyQueue[queuedKeys++] = n;
        }
    }

    protected final void keyReleased(int keys) {
        int n = mapKeyCode(keys);
        if (-1 == n) {
            return;
        }
        keysDown[n] = false;
    }

    static void clearKeys() {
        for (int i = 0; i < keysDown.length; i++) {
            keysDown[i] = false;
        }
        queuedKeys = 0;
    }

    private static void repaintNow() {
        ((Canvas)instance).repaint();
        ((Canvas)instance).serviceRepaints();
    }

    private static String getLabel(String aName) {
        String key = "HO-Label-" + aName;
        String label = ((MIDlet) Hellboy.instance).getAppProperty(key);
        if (label == null || label.length() == 0) {
            if (GameCanvas.demoMode) {
                return strings[24];
            }
        } else {
            // decode \\uXXXX escapes in the application property
            if (label.indexOf("\\u") >= 0) {
                StringBuffer buffer = new StringBuffer(label);
                int n = 0;
                char[] arr = new char[4];
                do {
                    if (buffer.charAt(n++) == '\\' && buffer.charAt(n) == 'u') {
                        buffer.getChars(n + 1, n + 5, arr, 0);
                        char c = (char) Integer.parseInt(new String(arr), 16);
                        buffer.setCharAt(n - 1, c);
                        buffer.delete(n, n + 5);
                    }
                } while (n < buffer.length());
                label = buffer.toString();
            }
            if (label.length() > 16) {
                label = label.substring(0, 16);
            }
            return label;
        }
        return strings[30];
    }

    private static String getUrl(String locale) {
        String key = "HO-URL-" + locale;
        String url = ((MIDlet) Hellboy.instance).getAppProperty(key);
        System.out.println("url called = " + url);
        if (url == null || url.length() == 0) {
            return null;
        }
        return url;
    }

    private static boolean shouldShowBuy(boolean aPos) {
        if (getUrl(localeCodes[0]) == null) {
            return false;
        }
        if (GameCanvas.buySetup == null) {
            GameCanvas.buySetup = ((MIDlet) Hellboy.instance).getAppProperty("HO-BuySetup");
        }
        if (GameCanvas.buySetup == null || GameCanvas.buySetup.length() == 0) {
            return false;
        }
        if (aPos) {
            if (GameCanvas.buySetup.indexOf("menu") > -1) {
                return true;
            }
        } else if (GameCanvas.buySetup.indexOf("exit") > -1) {
            return true;
        }
        return false;
    }

    private static void saveRecords() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(5);
            dos.writeBoolean(vibrationOn);
            if (!demoMode) {
                for (int i = 0; i < 5; i++) {
                    dos.writeUTF(storyScoreNames[i]);
                    dos.writeInt(storyScores[i]);
                    dos.writeUTF(bonusScoreNames[i]);
                    dos.writeInt(bonusScores[i]);
                }
                for (int j = 0; j < levelScores.length; j++) {
                    dos.writeInt(levelScores[j]);
                }
                dos.writeInt(storyLevel);
                dos.writeShort(dialogueSeen.length);
                for (int k = 0; k < dialogueSeen.length; k++) {
                    dos.writeBoolean(dialogueSeen[k]);
                }
            }
            byte[] bytes = baos.toByteArray();
            try {
                RecordStore.deleteRecordStore("hellboy2_en_6070");
            } catch (Exception exception) {
            }
            RecordStore rs = RecordStore.openRecordStore("hellboy2_en_6070", true);
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Rethrows an Error as it is; anything else comes back as an unchecked exception to throw.
    private static RuntimeException rethrowUnchecked(Throwable t) {
        
        if (t instanceof Error)
            
            throw (Error) t;
        
        if (t instanceof RuntimeException)
            
            return (RuntimeException) t;
        
        return new RuntimeException(t.toString());
    }
    
    // Bonus waves: per wave the time to the next one, the units to spawn and the weighted types.
    private static void loadBonusWaves(DataInputStream stream) throws IOException {
        
        bonusWaves = new short[stream.readShort()][2];
        waveSpawnTypes = new byte[bonusWaves.length][][];
        
        for (int w = 0; w < bonusWaves.length; w++) {
            
            bonusWaves[w][0] = stream.readShort();
            bonusWaves[w][1] = stream.readShort();
            waveSpawnTypes[w] = new byte[stream.readByte()][2];
            
            for (int k = 0; k < waveSpawnTypes[w].length; k++)
                
                stream.readFully(waveSpawnTypes[w][k]);
        }
    }
    
    // Script helpers: i is an object index of the current level.
    private static void setObjectActive(int i, boolean b) { objects[i].setFlag(b); }
    
    private static void setObjectAngle(int i, int angle) { objects[i].setAngle(angle); }
    
    private static void respawnObject(int i) { objects[i].onSpawn(); }
    
    private static void damageObject(int i, int damage) { objects[i].takeDamage(damage); }
    
    private static void aimPlayerAt(int x, int y) { player.aimAt(x, y); }
    
    // Arms or disarms trigger code; an armed trigger also fires under a player who already stands on it.
    private static void setTriggerArmed(int code, boolean b) {
        
        triggerArmed[code] = b;
        
        if (b)
            
            currentTile = -1;
    }
    
    private static void dropCameraTarget() { cameraTarget = null; }
    
    // Stands the crouching player up before a scripted walk.
    private static void standPlayerUp() {
        
        if (player.isCrouching())
            
            player.standUp();
    }
    
    // Cut-scene bars: true closes them and blocks the player, false lets them open again.
    private static void setBorder(boolean b) {
        
        if (b)
            
            startBorderTransition();
        else
            
            borderClosing = false;
    }
    
    // Script timer n calls runScript(n, t) at t = 0 and then every interval ms.
    private static void startTimer(int n, int interval) {
        
        scriptTimers[n << 1] = 0;
        scriptTimers[(n << 1) + 1] = interval;
        runScript(n, 0);
    }
    
    private static void stopTimer(int n) {
        
        scriptTimers[n << 1] = 0;
        scriptTimers[(n << 1) + 1] = 0;
    }
    
    // Objects kept by setObjectKept survive deactivateAll (flag 0x400, cleared when the level loads).
    private static void setObjectKept(int i, boolean b) {
        
        if (b)
            
            objects[i].flags |= 0x400;
        else
            
            objects[i].flags &= ~0x400;
    }
    
    private static void deactivateAll() {
        
        for (int i = 1; i < objects.length; i++) {
            
            if (0 == (objects[i].flags & 0x400))
                
                objects[i].setFlag(false);
        }
    }
    
    private static void saveCheckpoint() {
        
        checkpointSaved = true;
        savedX = player.screenX;
        savedY = player.screenY;
        System.arraycopy(stats, 0, savedStats, 0, 5);
        savedReserve = BattleUnit.reserve;
    }
    
    // The level ends: a win closes the bars and then shows the results, a loss shows them at once.
    private static void endLevel(boolean won) {
        
        levelWon = won;
        bonusMode = false;
        
        if (!won) {
            
            setScreen(11, false, false);
            return;
        }
        
        storyLevel++;
        checkpointSaved = false;
        savedReserve = BattleUnit.reserve;
        startBorderTransition();
        borderSpeed = 75;
        borderTarget = 74;
    }
    
    // Queues dialogue n: dialogueOnce shows it only once, dialogueFirst puts it before the waiting messages.
    private static void loadDialogue(int n) {
        
        if (dialogueOnce[n] && dialogueSeen[n])
            
            return;
        
        dialogueSeen[n] = true;
        
        int position = dialogueFirst[n] ? 0 : messageQueue.size();
        
        for (int i = 0; i < dialogues[n].length; i++) {
            
            int[] e = dialogues[n][i];
            
            insertMessage(position++, e[0] < 0 ? null : strings[e[0]], strings[e[1]], e[2]);
        }
    }
    
    // Opens a confirm dialog over the running level without leaving it.
    private static void openSceneDialog(int title, int text) {
        
        statusText = strings[title];
        dialogText = text;
        dialogLeftAction = 8;
        dialogRightAction = 9;
        loadPageText();
        nextScreen = currentScreen = 8;
    }
    
    // Keys on the level screens 9 and 12.
    private static void handleKey(int key) {
        
        idleTime = 0;
        
        if (dialogTimer == Integer.MAX_VALUE) {
            
            if (key == 4 || key == 7)
                
                dialogTimer = 0;
            
            return;
        }
        
        if (!pauseMenuOpen) {
            
            if (key == 7)
                
                setPauseMenu(true);
            
            else if (key == 4 && (activity == 2 || activity == 3))
                
                updateActivity();
            
            else if (key == 0 && activity == 5)
                
                objects[activeObject].activate();
            
            return;
        }
        
        if (pauseSubmenu == 38) {
            
            if (!moveCursor(key, false) && (key == 8 || key == 9)) {
                
                clearText();
                pauseSubmenu = -1;
            }
            
            return;
        }
        
        if (pauseSubmenu == 27) {
            
            if (key != 8 && key != 9)
                
                handleOptionsKey(key);
            
            else {
                
                pauseSubmenu = -1;
                setMenu(pauseMenu);
            }
            
            return;
        }
        
        switch (handleMenuInput(key)) {
            
        case 26:
        case 33:
            setPauseMenu(false);
            break;
            
        case 44:
            openSceneDialog(44, 52);
            break;
            
        case 28:
            openSceneDialog(28, 54);
            break;
            
        case 27:
            pauseSubmenu = 27;
            resetMenu();
            break;
            
        case 38:
            pauseSubmenu = 38;
            statusText = strings[38];
            subtitle = strings[47];
            paginateText();
            break;
        }
    }
    
    private static void drawAnimation(Graphics g, int anim, int angle, int time, int x, int y) {
        
        short[][] frames = animFrames[anim];
        short[] frame = frames[modFixed(angle, frames.length, false)];
        
        drawIfVisible(g, frame[(time * frame.length / animDurations[anim]) % frame.length], x, y);
    }
    
    private static void drawBar(Graphics g, int x, int value, int max, int color, boolean blink) {
        
        g.setColor(0);
        g.fillRect(x, 151, 34, 6);
        g.setColor(blink && frameTime % 500L < 250L ? 0xffffff : color);
        g.fillRect(x + 1, 152, max > 0 ? (int) (32L * Math.max(0, value) / max) : 0, 4);
    }
    
    // The level view: tiles, objects, bullets and effects around the camera, then bars, status, messages and the pause panel.
    private static void paintScene(Graphics g) {
        
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.translate(viewCenterX - viewX, viewCenterY - viewY);
        
        drawTiles(g, 0);
        
        for (int i = 0; i < objects.length; i++)
            
            objects[i].paint(g);
        
        for (int i = 0; i < bullets.length; i++) {
            
            int[] b = bullets[i];
            
            if (-1 != b[6])
                
                drawAnimation(g, bulletTypes[b[6]][4], b[8], b[7], b[0] >> 16, b[1] >> 16);
        }
        
        for (int i = 0; i < effects.length; i++) {
            
            int[] e = effects[i];
            
            if (-1 != e[3])
                
                drawAnimation(g, effectAnims[e[3]], 0, e[4], e[0], e[1]);
        }
        
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        
        if (borderShown) {
            
            g.setColor(0);
            g.fillRect(0, 0, 128, borderSize);
            g.fillRect(0, 148 - borderSize, 128, borderSize);
        }
        
        drawFooter(g, null, null);
        drawBar(g, 2, player.health, player.params[2], 0xd02020, healthBarBlink);
        drawBar(g, 92, BattleUnit.rage, 131072000, 0xf0a000, rageBarBlink);
        drawText(g, "" + BattleUnit.reserve, 0, 40, 154, 2);
        
        if (null != bossEntity && BattleUnit.bossFight && bossEntity.isActive())
            
            drawBar(g, 56, bossEntity.health, bossEntity.params[2], 0x80ff80, false);
        
        if (null != activeDialog) {
            
            if (null == dialogLines)
                
                dialogLines = wrapText((String) activeDialog[2], 1, 110);
            
            int h = fontHeights[1];
            int top = 140 - dialogLines.size() * h - (null == activeDialog[0] ? 0 : h);
            
            drawPanel(g, 4, top - 4, 120, 146 - top);
            
            if (null != activeDialog[0])
                
                drawText(g, (String) activeDialog[0], 3, 10, top, 20);
            
            drawTextLines(g, dialogLines, 1, 64, 140 - dialogLines.size() * h / 2, 3);
        }
        
        if (pauseMenuOpen) {
            
            if (pauseSubmenu == 38)
                
                drawTextPage(g);
            else {
                
                drawMenuPanel(g, 4, 0, 122, 0, pauseSubmenu == 27 ? strings[27] : getMissionName(currentLevel));
                drawFooter(g, strings[15], strings[10]);
            }
        }
    }
    
    // Label and value rows of the results, high-score and level-info screens.
    private static void paintMenu(Graphics g) {
        
        int top = 40 + detailCount / 2;
        int h = fontHeights[1] + 4;
        
        drawPanel(g, 6, top, 116, 142 - top);
        
        for (int i = 0; i < detailLabels.length; i++) {
            
            drawText(g, detailLabels[i], 1, 12, top + 8 + i * h, 20);
            drawText(g, detailValues[i], 1, 116, top + 8 + i * h, 24);
        }
    }
    
    private static String formatTime(int ms) {
        
        int s = ms / 1000;
        
        return s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60;
    }
    
    private static void showResults() {
        
        int score = stats[1] * 50 + stats[3] * 100 + (levelWon ? Math.max(0, 3000 - stats[0] / 100) : 0);
        
        if (bonusMode)
            
            score = stats[0];
        
        currentScore = score;
        
        if (levelWon && !replayMode)
            
            levelScores[currentLevel] = score;
        
        statusText = strings[bonusMode ? 43 : 4];
        
        detailLabels = new String[resultLabels.length];
        
        for (int i = 0; i < resultLabels.length; i++)
            
            detailLabels[i] = strings[resultLabels[i]];
        
        detailValues = new String[] { formatTime(stats[0]), stats[1] + "/" + stats[2], stats[3] + "/" + stats[4], "" + score, "" + sumLevelScores() };
        
        newHighScore = (bonusMode || (levelWon && !replayMode && currentLevel >= 11)) && (bonusMode ? score : sumLevelScores()) > lastScore(bonusMode);
        resultsDelay = 2000;
    }
    
    private static void setupScoreTable() {
        
        String[] names = bonusScoresShown ? bonusScoreNames : storyScoreNames;
        int[] values = bonusScoresShown ? bonusScores : storyScores;
        
        statusText = strings[bonusScoresShown ? 43 : 45];
        detailLabels = new String[names.length];
        detailValues = new String[names.length];
        
        for (int i = 0; i < names.length; i++) {
            
            detailLabels[i] = names[i];
            detailValues[i] = bonusScoresShown ? formatTime(values[i]) : "" + values[i];
        }
    }
    
    private static void toggleScorePage() {
        
        bonusScoresShown = !bonusScoresShown;
        setupScoreTable();
    }
    
    // Level list: one entry of wrapped lines for each level already completed.
    private static void setupLevelList() {
        
        restoreStoryLevel();
        statusText = strings[46];
        levelEntries = new Vector();
        
        for (int i = 0; i < storyLevel; i++)
            
            levelEntries.addElement(wrapText(getMissionName(i), 1, 87));
        
        cursorRow = 0;
        scrollRow = 0;
        scrollMax = Math.min(2, levelEntries.size()) - 1;
    }
    
    private static void navigateList(int key) {
        
        switch (key) {
            
        case 0:
        case 2:
            cursorRow = floorMod(cursorRow + key - 1, levelEntries.size());
            
            if (cursorRow < scrollRow) {
                
                scrollMax -= scrollRow - cursorRow;
                scrollRow = cursorRow;
            }
            
            if (cursorRow > scrollMax) {
                
                scrollRow += cursorRow - scrollMax;
                scrollMax = cursorRow;
            }
            break;
            
        case 4:
        case 7:
            savedIndex = storyLevel;
            storyLevel = cursorRow;
            replayMode = true;
            setScreen(16, true, false);
            break;
            
        case 8:
        case 9:
            setScreen(13, true, false);
            break;
        }
    }
    
    // Puts the story progress back after a level was replayed from the level list.
    private static void restoreStoryLevel() {
        
        if (replayMode) {
            
            storyLevel = savedIndex;
            replayMode = false;
        }
    }
    
    // Bonus survival: the arena (level 13), its spawn points (type 14) and the first wave.
    private static void startBonus() {
        
        int story = storyLevel;
        
        storyLevel = 13;
        loadLevel();
        storyLevel = story;
        
        Vector points = new Vector();
        
        for (int i = 0; i < objects.length; i++) {
            
            if (objects[i].type == 14)
                
                points.addElement(objects[i]);
        }
        
        spawnPoints = new BattleUnit[points.size()];
        points.copyInto(spawnPoints);
        
        waveIndex = 0;
        bonusTime = 0;
        waveDelay = bonusWaves[0][0];
    }
}
