import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static boolean isDemoVersion = false;
	private static String moreGamesText = "MORE GAMES";
	private static String[] strLanguage = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
	private static int langId = 0;
	private static MIDlet midlet;
	private static Display display;
	private static long millis;
	private static boolean bPaused;
	private static boolean bLoading;
	private static boolean bExiting;
	static boolean[] bEnabled = new boolean[21];
	private static int[] objLoadingNo = new int[8];
	private static int numLoadingImages = 0;
	private static boolean utcMode = true;
	private static String[] text;
	static short[] shortData;
	static Object syncObject;
	private static int[] scores;
	static int[] gameValues;
	private static int level;
	static int screen;
	private static int nextScreen;
	private static boolean reloadScreenSameMode;
	private static int[] screenImages;
	// menus
	private static int[] options1;
	private static int[] options2;
	private static int[] optionsDemo;
	private static int[] menu;
	private static int menuSelected;
	private static int menuFirstDisplayed;// first displayed option on the screen
	private static int menuLastDisplayed;// last displayed option on the screen
	private static String infoLine;
	private static int demoFrame;
	private static String infoPageText;
	private static Vector helpLines;
	private static int[] levelMenu1;
	private static int[] levelMenu2;
	private static int[] levelMenuDemo;
	// name entry
	private static StringBuffer sbName;
	private static int charFlashTimer;
	private static char charFlashToggle;
	static int layer;
	static int lives;
	static int zone;
	static int phase;
	static int[][] mapLayers;
	static BattleUnit[] objects;
	static int[][][] images;
	// player variables
	static BattleUnit player;
	static int[][] spawnsObj;
	static int[][] spawnsPlayer;
	static int numObjects;
	static int miniGame;
	static int frameCount;
	private static boolean[] levelFlags;
	private static int bestIndex;
	private static boolean hasPurchased;
	private static boolean inGame;
	private static BattleUnit[] menuObjects;
	private static int[] pauseOptions;
	private static boolean boxActive;
	private static String[] infoLabels;
	private static String[] infoValues;
	private static int infoMode;
	private static boolean debug;
	private static int currentScore;

	// runs the scripted reaction to an event for the current level
	private static void keyActionGame(int action) {
		switch (level) {
			case 0:
				switch (action) {
					case 34:
						setLayerEnabled(18, true);
						setLayerEnabled(10, true);
						setLayerEnabled(11, true);
						setLayerEnabled(19, true);
						setLayerEnabled(20, true);
						break;
					case 35:
						setLayerEnabled(30, true);
						setLayerEnabled(38, true);
						break;
					case 36:
						deactivateAll();
						saveCheckpoint();
						setLayerEnabled(2, true);
						setLayerEnabled(3, true);
						setLayerEnabled(13, true);
						setLayerEnabled(21, true);
						setLayerEnabled(31, true);
						setLayerEnabled(33, true);
						setLayerEnabled(29, true);
						setLayerEnabled(32, true);
						break;
					case 37:
						setLayerEnabled(37, true);
						setLayerEnabled(12, true);
						setLayerEnabled(41, true);
						break;
					case 38:
						deactivateAll();
						setLayerEnabled(22, true);
						setLayerEnabled(5, true);
						setLayerEnabled(4, true);
						setLayerEnabled(35, true);
						setLayerEnabled(34, true);
						break;
					case 39:
						setLayerEnabled(39, true);
						setLayerEnabled(40, true);
						setLayerEnabled(36, true);
						break;
					case 41:
						setLayerEnabled(43, true);
						setLayerEnabled(44, true);
						setLayerEnabled(42, true);
						break;
					case 42:
						enterStageMode(true);
						break;
					case 50:
						triggerFirstObject(0, 1000);
						break;
					case 100:
						loadDialogue(0);
						break;
					case 101:
						loadDialogue(1);
						break;
					case 102:
						setLayerEnabled(24, true);
						setLayerEnabled(25, true);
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
						startThread(1, 500);
						break;
					default:
						break;
				}
				break;
			case 1:
				switch (action) {
					case 34:
						deactivateAll();
						setLayerEnabled(24, true);
						setLayerEnabled(25, true);
						setLayerEnabled(19, true);
						setLayerEnabled(20, true);
						setLayerEnabled(16, true);
						setLayerEnabled(18, true);
						setLayerEnabled(33, true);
						setLayerEnabled(32, true);
						setLayerEnabled(31, true);
						setLayerEnabled(8, true);
						setLayerEnabled(7, true);
						break;
					case 35:
						setLayerEnabled(26, true);
						setLayerEnabled(23, true);
						setLayerEnabled(10, true);
						break;
					case 37:
						setLayerEnabled(22, true);
						setLayerEnabled(27, true);
						break;
					case 38:
						setLayerEnabled(29, true);
						setLayerEnabled(34, true);
						break;
					case 39:
						deactivateAll();
						saveCheckpoint();
						setLayerEnabled(9, true);
						setLayerEnabled(12, true);
						setLayerEnabled(14, true);
						setLayerEnabled(21, true);
						setLayerEnabled(2, true);
						setLayerEnabled(11, true);
						setLayerEnabled(35, true);
						setLayerEnabled(37, true);
						setLayerEnabled(38, true);
						setLayerEnabled(36, true);
						setLayerEnabled(28, true);
						setLayerEnabled(39, true);
						break;
					case 41:
						setLayerEnabled(1, true);
						break;
					case 42:
						stopThread(2);
						enterStageMode(true);
						break;
					case 113:
						startThread(1, 500);
						setLayerEnabled(5, true);
						break;
					case 114:
						startThread(2, 1000);
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (action) {
					case 34:
						setLayerEnabled(20, true);
						setLayerEnabled(19, true);
						setLayerEnabled(1, true);
						setLayerEnabled(2, true);
						setLayerEnabled(50, true);
						break;
					case 35:
						setLayerEnabled(23, true);
						setLayerEnabled(22, true);
						setLayerEnabled(4, true);
						setLayerEnabled(3, true);
						setLayerEnabled(24, true);
						break;
					case 36:
						setLayerEnabled(15, true);
						setLayerEnabled(25, true);
						setLayerEnabled(28, true);
						setLayerEnabled(13, true);
						setLayerEnabled(14, true);
						setLayerEnabled(5, true);
						setLayerEnabled(49, true);
						break;
					case 37:
						deactivateAll();
						saveCheckpoint();
						setLayerEnabled(30, true);
						setLayerEnabled(29, true);
						setLayerEnabled(48, true);
						setLayerEnabled(27, true);
						break;
					case 39:
						setLayerEnabled(18, true);
						setLayerEnabled(42, true);
						setLayerEnabled(43, true);
						setLayerEnabled(6, true);
						setLayerEnabled(7, true);
						setLayerEnabled(9, true);
						setLayerEnabled(8, true);
						break;
					case 40:
						setLayerEnabled(44, true);
						setLayerEnabled(11, true);
						setLayerEnabled(12, true);
						setLayerEnabled(10, true);
						setLayerEnabled(45, true);
						break;
					case 41:
						setLayerEnabled(26, true);
						setLayerEnabled(46, true);
						setLayerEnabled(16, true);
						setLayerEnabled(17, true);
						setLayerEnabled(47, true);
						break;
					case 42:
						enterStageMode(true);
						break;
					case 50:
						triggerFirstObject(0, 1000);
						break;
					case 60:
						refreshViewport();
						break;
					default:
						break;
				}
				break;
			case 3:
				switch (action) {
					case 95:
						stopThread(2);
						startThread(3, 500);
						break;
					case 100:
						deactivateAll();
						startThread(1, 500);
						break;
					default:
						break;
				}
				break;
			case 4:
				switch (action) {
					case 39:
						startThread(1, 500);
						break;
					case 40:
						setLayerEnabled(5, true);
						setLayerEnabled(6, true);
						setLayerEnabled(2, true);
						break;
					case 41:
						setLayerEnabled(12, true);
						setLayerEnabled(39, true);
						setLayerEnabled(8, true);
						setLayerEnabled(10, true);
						setLayerEnabled(11, true);
						setLayerEnabled(9, true);
						setLayerEnabled(40, true);
						break;
					case 42:
						setLayerEnabled(13, true);
						setLayerEnabled(14, true);
						setLayerEnabled(19, true);
						break;
					case 43:
						saveCheckpoint();
						deactivateAll();
						setLayerEnabled(20, true);
						setLayerEnabled(1, true);
						setLayerEnabled(25, true);
						setLayerEnabled(38, true);
						break;
					case 45:
						deactivateAll();
						setLayerEnabled(17, true);
						setLayerLocked(17, true);
						setLayerEnabled(7, true);
						setLayerEnabled(22, true);
						setLayerEnabled(23, true);
						setLayerEnabled(26, true);
						setLayerEnabled(27, true);
						setLayerEnabled(18, true);
						break;
					case 46:
						enterStageMode(true);
						break;
					case 50:
						triggerFirstObject(0, 1000);
						break;
					case 51:
						setLayerEnabled(16, true);
						break;
					case 60:
						refreshViewport();
						break;
					case 98:
						startThread(2, 500);
						break;
					case 99:
						setLayerEnabled(3, true);
						setLayerEnabled(4, true);
						break;
					default:
						break;
				}
				break;
			case 5:
				switch (action) {
					case 37:
						setLayerEnabled(5, true);
						setLayerEnabled(6, true);
						setLayerEnabled(7, true);
						setLayerEnabled(31, true);
						setLayerEnabled(37, true);
						break;
					case 39:
						setLayerEnabled(25, true);
						break;
					case 40:
						deactivateAll();
						setLayerEnabled(33, true);
						break;
					case 41:
						stopThread(2);
						enterStageMode(true);
						break;
					case 42:
						startThread(1, 500);
						break;
					case 50:
						triggerFirstObject(0, 1000);
						break;
					case 60:
						setLayerEnabled(4, true);
						setLayerEnabled(3, true);
						setLayerEnabled(18, true);
						setLayerEnabled(19, true);
						break;
					case 61:
						setLayerEnabled(9, true);
						setLayerEnabled(11, true);
						setLayerEnabled(12, true);
						setLayerEnabled(32, true);
						setLayerEnabled(8, true);
						setLayerEnabled(10, true);
						setLayerEnabled(13, true);
						setLayerEnabled(26, true);
						setLayerEnabled(22, true);
						setLayerEnabled(23, true);
						setLayerEnabled(40, true);
						break;
					case 62:
						saveCheckpoint();
						deactivateAll();
						setLayerEnabled(12, true);
						setLayerEnabled(14, true);
						setLayerEnabled(15, true);
						setLayerEnabled(27, true);
						setLayerEnabled(39, true);
						setLayerLocked(27, false);
						setLayerEnabled(41, true);
						break;
					case 63:
						deactivateAll();
						setLayerEnabled(28, true);
						setLayerEnabled(35, true);
						break;
					case 64:
						setLayerEnabled(30, true);
						break;
					case 80:
						refreshViewport();
						break;
					case 98:
						startThread(2, 500);
						break;
					default:
						break;
				}
				break;
			case 6:
				switch (action) {
					case 39:
						setLayerEnabled(31, true);
						setLayerEnabled(48, true);
						setLayerEnabled(53, true);
						setLayerEnabled(1, true);
						break;
					case 41:
						setLayerEnabled(21, true);
						setLayerEnabled(14, true);
						setLayerLocked(14, true);
						setLayerEnabled(51, true);
						setLayerEnabled(52, true);
						setLayerEnabled(32, true);
						setLayerEnabled(33, true);
						setLayerEnabled(57, true);
						break;
					case 42:
						setLayerEnabled(20, true);
						setLayerEnabled(16, true);
						break;
					case 43:
						setLayerEnabled(18, true);
						break;
					case 44:
						setLayerEnabled(17, true);
						setLayerEnabled(56, true);
						setLayerLocked(17, false);
						setLayerEnabled(34, true);
						setLayerEnabled(36, true);
						setLayerEnabled(50, true);
						setLayerEnabled(49, true);
						setLayerEnabled(47, true);
						setLayerEnabled(23, true);
						setLayerEnabled(22, true);
						setLayerEnabled(46, true);
						break;
					case 45:
						saveCheckpoint();
						deactivateAll();
						setLayerEnabled(27, true);
						setLayerEnabled(24, true);
						setLayerEnabled(37, true);
						setLayerEnabled(60, true);
						setLayerEnabled(45, true);
						setLayerEnabled(58, true);
						break;
					case 46:
						setLayerEnabled(25, true);
						setLayerEnabled(26, true);
						break;
					case 47:
						setLayerEnabled(28, true);
						setLayerEnabled(38, true);
						setLayerEnabled(44, true);
						setLayerEnabled(43, true);
						setLayerEnabled(59, true);
						break;
					case 48:
						setLayerEnabled(30, true);
						setLayerEnabled(15, true);
						setLayerEnabled(40, true);
						setLayerEnabled(39, true);
						setLayerEnabled(42, true);
						setLayerEnabled(41, true);
						break;
					case 49:
						setLayerEnabled(29, true);
						break;
					case 50:
						triggerFirstObject(0, 1000);
						break;
					case 51:
						enterStageMode(true);
						break;
					case 60:
						refreshViewport();
						break;
					default:
						break;
				}
				break;
			case 7:
				switch (action) {
					case 52:
						deactivateAll();
						startThread(1, 500);
						break;
					default:
						break;
				}
				break;
			case 8:
				switch (action) {
					case 39:
						startThread(1, 500);
						break;
					case 40:
						setLayerEnabled(21, true);
						setLayerLocked(21, true);
						setLayerEnabled(5, true);
						break;
					case 41:
						deactivateAll();
						setLayerEnabled(25, true);
						setLayerEnabled(6, true);
						setLayerEnabled(17, true);
						break;
					case 42:
						setLayerEnabled(29, true);
						break;
					case 43:
						setLayerEnabled(23, true);
						break;
					case 44:
						setLayerEnabled(18, true);
						setLayerEnabled(10, true);
						setLayerEnabled(9, true);
						setLayerEnabled(8, true);
						break;
					case 45:
						deactivateAll();
						setLayerEnabled(24, true);
						break;
					case 46:
						setLayerEnabled(2, true);
						setLayerEnabled(19, true);
						setLayerEnabled(7, true);
						break;
					case 47:
						saveCheckpoint();
						deactivateAll();
						setLayerEnabled(12, true);
						setLayerEnabled(11, true);
						setLayerEnabled(13, true);
						setLayerEnabled(28, true);
						setLayerEnabled(16, true);
						setLayerEnabled(22, true);
						break;
					case 48:
						setLayerEnabled(30, true);
						break;
					case 49:
						setLayerEnabled(31, true);
						setLayerEnabled(27, true);
						setLayerEnabled(1, true);
						break;
					case 50:
						triggerFirstObject(0, 1000);
						break;
					case 51:
						stopThread(2);
						enterStageMode(true);
						break;
					case 98:
						startThread(2, 500);
						break;
					default:
						break;
				}
				break;
			case 9:
				switch (action) {
					case 37:
						setLayerEnabled(3, true);
						setLayerEnabled(4, true);
						setLayerEnabled(21, true);
						setLayerEnabled(49, true);
						setLayerEnabled(51, true);
						break;
					case 38:
						deactivateAll();
						setLayerEnabled(5, true);
						setLayerEnabled(6, true);
						setLayerEnabled(23, true);
						setLayerEnabled(24, true);
						setLayerEnabled(25, true);
						break;
					case 39:
						setLayerEnabled(7, true);
						setLayerEnabled(10, true);
						setLayerEnabled(8, true);
						setLayerEnabled(9, true);
						setLayerEnabled(11, true);
						setLayerEnabled(26, true);
						setLayerEnabled(18, true);
						setLayerEnabled(52, true);
						break;
					case 40:
						saveCheckpoint();
						deactivateAll();
						setLayerEnabled(30, true);
						setLayerEnabled(27, true);
						setLayerEnabled(29, true);
						break;
					case 41:
						setLayerEnabled(13, true);
						setLayerEnabled(15, true);
						setLayerEnabled(33, true);
						setLayerEnabled(14, true);
						setLayerEnabled(48, true);
						setLayerEnabled(31, true);
						setLayerEnabled(28, true);
						setLayerEnabled(32, true);
						break;
					case 42:
						deactivateAll();
						setLayerEnabled(16, true);
						setLayerEnabled(12, true);
						setLayerEnabled(34, true);
						setLayerEnabled(35, true);
						setLayerEnabled(50, true);
						setLayerEnabled(19, true);
						break;
					case 44:
						setLayerEnabled(17, true);
						setLayerEnabled(36, true);
						break;
					case 45:
						stopThread(2);
						enterStageMode(true);
						break;
					case 50:
						triggerFirstObject(0, 1000);
						break;
					case 60:
						refreshViewport();
						break;
					case 80:
						startThread(1, 500);
						break;
					case 98:
						startThread(2, 500);
						break;
					default:
						break;
				}
				break;
			case 10:
				switch (action) {
					case 37:
						setLayerEnabled(4, true);
						setLayerEnabled(28, true);
						break;
					case 38:
						setLayerEnabled(27, true);
						break;
					case 39:
						setLayerEnabled(29, true);
						setLayerEnabled(6, true);
						setLayerEnabled(7, true);
						setLayerEnabled(23, true);
						setLayerEnabled(36, true);
						break;
					case 40:
						setLayerEnabled(8, true);
						setLayerEnabled(11, true);
						setLayerEnabled(9, true);
						setLayerEnabled(10, true);
						setLayerEnabled(30, true);
						break;
					case 41:
						setLayerEnabled(13, true);
						setLayerEnabled(15, true);
						setLayerEnabled(12, true);
						setLayerEnabled(14, true);
						setLayerEnabled(16, true);
						setLayerEnabled(31, true);
						setLayerLocked(31, true);
						break;
					case 42:
						saveCheckpoint();
						deactivateAll();
						setLayerEnabled(17, true);
						setLayerEnabled(25, true);
						setLayerEnabled(22, true);
						setLayerLocked(22, true);
						setLayerEnabled(24, true);
						break;
					case 43:
						setLayerEnabled(18, true);
						setLayerEnabled(35, true);
						break;
					case 44:
						setLayerEnabled(19, true);
						setLayerEnabled(20, true);
						setLayerEnabled(21, true);
						setLayerEnabled(33, true);
						setLayerEnabled(34, true);
						break;
					case 45:
						enterStageMode(true);
						break;
					case 47:
						setLayerEnabled(32, true);
						break;
					case 50:
						triggerFirstObject(0, 1000);
						break;
					case 60:
						refreshViewport();
						break;
					default:
						break;
				}
				break;
			case 11:
				switch (action) {
					case 70:
						startThread(1, 500);
						setLayerEnabled(2, true);
						setLayerEnabled(3, true);
						setLayerEnabled(5, true);
						setLayerEnabled(4, true);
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
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 0;
		}

		level = 0;
		for (int i = 0; i < levelFlags.length; i++) {
			levelFlags[i] = false;
		}
	}

	// sets up and clears different screens / modes
	private static void setScreen(int s, boolean bRefreshScreen, boolean bClear) {
		nextScreen = s;
		reloadScreenSameMode = bClear;
		if (!bRefreshScreen) {
			return;
		}

		// disable the current screen while switching
		int oldScreen = screen;
		screen = 0;

		if (reloadScreenSameMode) {
			prepareScreenChange();
		}

		//--------------------------------------------------------------------------
		// process code to exit / clear current screen
		//--------------------------------------------------------------------------
		switch (oldScreen) {
			case 3:
				releaseResources();
				freeImage(7);
				freeImage(14);
				break;

			case 4:
				setMenu((int[]) null);
				break;

			case 5:
				freeTextScreen();
				break;

			case 6:
				setMenu((int[]) null);
				break;

			case 7:
				sbName = null;
				utcMode = true;
				break;

			case 8:
				freeTextScreen();
				break;

			case 9:
				freeAllLevelImages();
				break;

			case 11:
				infoLabels = null;
				infoValues = null;
				infoMode = 0;
				// store the score if it beats the best one
				if (debug && inGame && currentScore > scores[bestIndex]) {
					scores[level] = currentScore;
				}
				break;

			case 12:
				freeAllLevelImages();
				menuObjects = null;
				break;

			case 13:
				setMenu((int[]) null);
				break;

			case 14:
				infoLabels = null;
				infoValues = null;
				break;

			case 15:
				helpLines = null;
				infoPageText = null;
				break;

			case 16:
				infoLabels = null;
				infoValues = null;
				infoMode = 0;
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
				loadImage(7);
				loadImage(14);

				copyBaseImages();

				// load any pending images
				loadPendingImages();

				for (int i = 0; i < screenImages.length; i++) {
					if (screenImages[i] != -1) {
						loadPaletteImage(14, screenImages[i]);
					}
				}
				break;

			case 4:
				hasPurchased = false;
				if (!isFirstSoundPlaying(0))
					requestSound(0); // request main menu music
				if (isDemoVersion && shouldShowBuy(true)) {
					setMenu(optionsDemo);
				} else if (shouldShowBuy(true)) {
					setMenu(options2);
				} else {
					setMenu(options1);
				}
				break;

			case 5:
				loadTextScreen();
				break;

			case 6:
				setupCredits();
				break;

			case 7:
				(sbName = new StringBuffer()).append(text[92]);
				charFlashToggle = '\0';
				charFlashTimer = 8;
				utcMode = false;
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
				resetLevelState();
				break;

			case 13:
				int newMenu[] = pauseOptions;

				// setup menu
				if (level == 0 || level == 12) {
					newMenu = removeItem(newMenu, 40);
				}
				if (level == 0) {
					newMenu = removeItem(newMenu, 46);
				}

				setMenu(newMenu);

				infoLine = text[42];

				break;

			case 14:
				boxActive = false;
				setupInfoBox();
				break;

			case 15:
				setupHelp();
				break;

			case 16:
				infoLine = text[46];
				infoLabels = new String[2];
				infoValues = new String[2];
				infoLabels[0] = text[83];
				infoValues[0] = "" + scores[level];
				infoLabels[1] = text[84];
				infoValues[1] = "" + computeTotal();
				infoMode = 16;
				break;

			case 17:
				if (isDemoVersion && shouldShowBuy(true)) {
					setMenu(levelMenuDemo);
				} else if (shouldShowBuy(true)) {
					setMenu(levelMenu2);
				} else {
					setMenu(levelMenu1);
				}
				menu = filterMenu(menu);
				infoLine = text[38];
				break;

			default:
				break;
		}

		millis = System.currentTimeMillis();
		screen = nextScreen;
	}

	private static void setMenu(int[] m) {
		menu = m;
		menuSelected = 0;
		menuFirstDisplayed = 0;
		menuLastDisplayed = 0;
	}

	// boxed menu with a title, drawn centred on the screen
	private static void drawMenuPanel(Graphics g, int x, int y, int w, int h, String title) {
		if (null == menu)
			return;

		int numToDraw = Math.min(3, menu.length);
		int menuHeight = numToDraw * 20;

		h = menuHeight + 20 + 14;
		y = 26 + ((112 - h) / 2);
		int by = y + 20 + 7;

		drawPanel(g, 4, y, 122, h);

		menuLastDisplayed = Math.min(menuFirstDisplayed + numToDraw, menu.length);

		if (menu.length > numToDraw) {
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

		for (int i = menuFirstDisplayed; i < menuLastDisplayed; i++) {
			final String t = text[menu[i]];
			y = by + ((i - menuFirstDisplayed) * 20);
			boolean selected = menuSelected == i;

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
		menuLastDisplayed = menu.length;
		int first = menuFirstDisplayed;
		int last = menuLastDisplayed = Math.min(menuFirstDisplayed + 3, menu.length);

		if (menu.length > 3) {
			// up arrow
			g.setColor(0xffff00);
			g.drawLine(60, 79, 64, 79 - 4);
			g.drawLine(68, 79, 64, 79 - 4);

			// down arrow
			g.drawLine(60, 140, 64, 144);
			g.drawLine(68, 140, 64, 144);
		}

		// flashing demo label
		if ((menu == optionsDemo)
				|| (isDemoVersion && (menu == options1))) {
			if ((demoFrame & 0x0F) < 8) {
				drawText(g, "Demo", 3, 64, 8, Graphics.HCENTER | Graphics.VCENTER);
			}
			demoFrame++;
		}

		int by = 0;
		for (int i = first; i < last; i++) {
			int iMenuOption = by * 20;
			drawCenteredSprite(g, 6, iMenuOption + 20 * 4, 116, 20);

			if ((menu[i] != 30) && (menu[i] != 24))
				drawText(g, text[menu[i]], i == menuSelected ? 3 : 2, 64, iMenuOption + 30 + 60, Graphics.HCENTER | Graphics.VCENTER);
			else
				drawText(g, moreGamesText, i == menuSelected ? 3 : 2, 64, iMenuOption + 30 + 60, Graphics.HCENTER | Graphics.VCENTER);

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
		if (null == menu) {
			return -1;
		}
		if (0 == menu.length) {
			return -1;
		}
		if (0 == menuLastDisplayed) {
			return -1;
		}

		if (action == 2) {
			menuSelected++;
		} else if (action == 0) {
			menuSelected--;
		} else {
			// menu selection
			if ((action == 4) || (action == 7)) {
				return menu[menuSelected];
			}
			// back
			if ((action == 8) || (action == 9)) {
				return 33;
			}
		}

		// wrap around at either end of the list
		menuSelected = floorMod(menuSelected, menu.length);

		// keep the selected option on the screen
		if (menuSelected < menuFirstDisplayed)
			menuFirstDisplayed = menuSelected;
		if (menuSelected >= menuLastDisplayed)
			menuFirstDisplayed = menuSelected - ((menuLastDisplayed - menuFirstDisplayed) - 1);

		return -1;
	}
}
