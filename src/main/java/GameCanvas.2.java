import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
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

final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	private static long startTime = 0L;
	private static GameCanvas instance;
	private static Display display;
	private static long frameTime;
	static boolean[] keyDown = new boolean[21];
	private static boolean active = true;
	private static int[] boxA = new int[5];
	private static int[] clipBounds = new int[5];
	private static Image[] images;
	private static short[] commandStarts;
	private static short[] commandCodes;
	private static short[] frameRects;
	private static Image[] spriteImages;
	private static int[] fontHeights;
	private static short[][][] fontWidths2;
	private static short[][][] fontOffsets;
	private static int[] fontSpacing;
	private static int fontIndex;
	static short[] shortTable;
	static short[][][] animFrames;
	private static boolean autoFire;
	private static String[] soundNames;
	private static String[] musicNames;
	private static Player[] players;
	private static int[] playerSlots;
	private static boolean[] playerFlags;
	static Thread gameThread;
	static Object lock;
	static int currentScreen;
	private static boolean canvasReady;
	private static String[] entryNames;
	private static int[] entryValues;
	private static String[] entryLabels;
	private static int[] entryCounts;
	private static int[] achievements;
	static int[] stats;
	private static int currentIndex;
	private static int[] cooldowns;
	private static int[] keyTimes;
	static int gameState;
	static int nextState;
	static int stateTimer;
	static int[][] tileGrid;
	static GameObject[] objects;
	static GameObject selectedObject;
	static int[][] rowTable;
	static int[][] colTable;
	static int objectCount;
	static boolean dirty;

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
		boxA[0] = left;
		boxA[1] = top;
		boxA[2] = left + width;
		boxA[3] = top + height;
		clipBounds[0] = g.getClipX();
		clipBounds[1] = g.getClipY();
		clipBounds[2] = clipBounds[0] + g.getClipWidth();
		clipBounds[3] = clipBounds[1] + g.getClipHeight();
		if (Math.max(boxA[0], clipBounds[0]) < Math.min(boxA[2], clipBounds[2]) && Math.max(boxA[1], clipBounds[1]) < Math.min(boxA[3], clipBounds[3])) {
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
						g.drawRegion(img, imgX, imgY, boxA[2] - boxA[0], boxA[3] - boxA[1], (flip >> 1 & 1) ^ (flip & 1) << 1, boxA[0], boxA[1], 20);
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
						long LONGTIMER = commandCodes[code++];
						if (LONGTIMER == frameTime / commandCodes[code++] % commandCodes[code++]) {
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
		if (active) {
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
				new StringBuffer().append("Unknown key: ").append(i).toString();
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
			spriteImages = new Image[spriteCount];
			fontHeights = new int[spriteCount];
			fontWidths2 = new short[spriteCount][][];
			fontOffsets = new short[spriteCount][][];
			fontSpacing = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				int imgIndex = stream.readInt();
				int paletteIndex = stream.readInt();
				// -1 means the image is used with its own palette
				if (paletteIndex == -1) {
					spriteImages[i] = imgs[imgIndex];
				} else {
					spriteImages[i] = createPaletteImage(imgNames[imgIndex], paletteIndex);
				}
				fontHeights[i] = imgs[imgIndex].getHeight();
				fontWidths2[i] = widths[imgIndex];
				fontOffsets[i] = offsets[imgIndex];
				fontSpacing[i] = spacing[imgIndex];
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static int textWidth(int fontId, String s) {
		int w = 0;
		char[] c = s.toCharArray();
		int chars = c.length;
		short[] widths = fontWidths2[fontId][fontIndex];
		for (int i = 0; i < chars; i++) {
			w += widths[c[i] & 255];
		}
		w += fontSpacing[fontId];
		return w;
	}

	private static Vector wrapText(String s, int fontId, int width) {
		short[] widths = fontWidths2[fontId][fontIndex];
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
			Image img = spriteImages[fontId];
			short[] widths = fontWidths2[fontId][fontIndex];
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
		shortTable = new short[count];
		animFrames = new short[count][][];
		for (int i = 0; i < count; i++) {
			shortTable[i] = stream.readShort();
			short[][] anim = new short[stream.readShort()][];
			for (int j = 0; j < anim.length; j++) {
				anim[j] = readShortArray(stream);
			}
			animFrames[i] = anim;
		}
		new StringBuffer().append("Animations loaded: ").append(count).toString();
	}

	private static void loadSounds(DataInputStream stream) {
		try {
			short count = stream.readShort();
			soundNames = new String[count];
			musicNames = new String[count];
			players = new Player[count];
			playerSlots = new int[count];
			playerFlags = new boolean[count];
			for (int i = 0; i < players.length; i++) {
				new StringBuffer().append("Loading sound: ").append(i).toString();
				soundNames[i] = stream.readUTF();
				musicNames[i] = stream.readUTF();
				playerSlots[i] = stream.readInt();
				playerFlags[i] = stream.readBoolean();
				if (!playerFlags[i]) {
					loadSound(i);
				}
			}
		} catch (Exception e) {
		}
		stopAllSounds(true);
		gameThread = new Thread(new LoaderTask());
		gameThread.start();
	}

	private static boolean loadSound(int soundId) {
		boolean res = false;
		if (null != players[soundId]) {
			return true;
		}
		System.gc();
		if (soundNames[soundId].length() != 0 && musicNames[soundId].length() != 0) {
			Player p = null;
			try {
				Class c = instance.getClass();
				InputStream is = c.getResourceAsStream('/' + soundNames[soundId]);
				p = Manager.createPlayer(is, musicNames[soundId]);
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
		new StringBuffer().append("Sound_Release: ").append(soundId).toString();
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
		if (currentScreen != -1) {
			return;
		}
		synchronized (lock) {
			currentScreen = snd;
			lock.notify();
		}
	}

	static void playSound(int snd) {
		if (!autoFire) {
			return;
		}
		if (snd < 0 || snd >= players.length) {
			return;
		}
		// a sound of equal or higher priority is already playing
		if (-1 != findPlayingSound()) {
			int p = playerSlots[snd];
			int activeP = playerSlots[findPlayingSound()];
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
			currentScreen = -1;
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
			for (int i = 0; i < playerFlags.length; i++) {
				if (playerFlags[i]) {
					if (players[i] == player) {
						releaseSound(i);
						return;
					}
				}
			}
		}
	}

	static void vibrate(int length) {
		if (canvasReady) {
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

	private static int sumItemCounts() {
		int sum = 0;
		for (int i = 0; i < achievements.length; i++) {
			sum += achievements[i];
		}
		return sum;
	}

	private static int lastScore(boolean isString) {
		if (isString) {
			return entryCounts[entryCounts.length - 1];
		}
		return entryValues[entryValues.length - 1];
	}

	private static void insertScore(String name, int value, boolean isString) {
		String[] names = isString ? entryLabels : entryNames;
		int[] values = isString ? entryCounts : entryValues;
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

	private static boolean isSoftKey(int key) {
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
		for (int i = 0; i < keyTimes.length; i++) {
			keyTimes[i] = 0;
		}
		switch (currentIndex) {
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
				sendObjectCommand(3, 205888);
				sendObjectCommand(0, 205888);
				setObjectActive(14, true);
				return;
			case 9:
				setObjectActive(1, true);
				setObjectActive(2, true);
				setObjectActive(22, true);
				setObjectActive(20, true);
				setObjectActive(54, true);
				sendObjectCommand(54, 205888);
				setObjectActive(53, true);
				return;
			case 10:
				sendObjectCommand(0, 205888);
				setObjectActive(5, true);
				setObjectActive(1, true);
				setObjectActive(3, true);
				setObjectActive(2, true);
				return;
			default:
				return;
		}
	}

}
