import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean demoMode = false;
    private static long startTime = 0L;
    private static String moreGamesLabel = "MORE GAMES";
    private static String[] localeCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    private static GameCanvas instance;
    private static long frameTime;
    static boolean[] flags = new boolean[21];
    private static int[] counters = new int[8];
    private static int mode = 0;
    private static boolean enabled = true;
    private static int[] rankValues = new int[5];
    private static String[] strings;
    private static int[] fontWidths;
    static short[] shortTable;
    static short[][][] animationTables;
    static Thread thread;
    static Object lock;
    static int counter;
    private static boolean canvasReady;
    private static String[] entryNames;
    private static int[] entryValues;
    private static String[] entryLabels;
    private static int[] entryCounts;
    private static int[] achievements;
    static int[] intTable;
    private static int currentIndex;
    static int currentScreen2;
    private static int[] directionMap;
    private static int animTime;
    private static String statusText;
    private static int msgTicks;
    private static Vector lines;
    private static int lineCount;
    private static int firstLine;
    private static int endLine;
    private static StringBuffer textBuffer;
    private static int charCount;
    private static char currentChar;
    private static int dialogX;
    private static int dialogY;
    private static int defaultId;
    static int level;
    static GameData gameData;
    static int tickCount;
    private static int loadProgress2;
    private static boolean[] visited;
    static boolean active;
    private static boolean inGame;
    private static boolean bonusMode;
    private static boolean alternate;
    private static int cooldown;
    private static int detailCount;
    private static Vector pendingCommands;
    private static boolean debugMode;
    private static int cursorRow;
    private static int scrollRow;
    private static int scrollMax;
    private static String buySetup;

    protected final void paint(Graphics g) {
        if (isReady()) {
            drawTextPage(g);
            // progress bar, filled in proportion to loadProgress2 (0..1000)
            g.setColor(0);
            g.fillRect(10, 144, 108, 2);
            g.setClip(10, 142, (108 * loadProgress2) / 1000, 4);
            drawIfVisible(g, 281, 10, 146);
            g.setClip(0, 0, 128, 160);
            drawFooter(g, loadProgress2 >= 1000 ? strings[17] : null, null);
        } else {
            switch (currentScreen2) {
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
                switch (animTime / 3000) {
                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 160);
                    int i;
                    if ((i = directionMap[directionMap.length * animTime / 3000]) != -1) {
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
                int n3;
                int n4 = n3 = 96;
                int n5 = 64;
                String string3 = textBuffer.toString();
                int n7 = textWidth(1, string3);
                drawText(g, string3, 1, n5, n3, 3);
                String string4 = "";
                // show the pending character, or a blinking cursor while there is room left
                if (0 != currentChar) {
                    string4 = String.valueOf(currentChar);
                } else if (string3.length() < charCount && (frameTime % 1000L < 500L)) {
                    string4 = "_";
                }
                drawText(g, string4, 2, n5 + n7 / 2, n4, 6);
                drawFooter(g, isInputEmpty() ? null : strings[5], isInputEmpty() ? null : strings[7]);
                return;
            }
            case 8: {
                switch (dialogX) {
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
                int n = fontWidths[1];
                int n7 = 82 - lineCount * n / 2 - ((statusText == null) ? 10 : 0);
                int n8 = (endLine - firstLine) * n;
                if (dialogX != 56 && dialogX != 23) {
                    drawPanel(g, 11, n7 - 7, 107, n8 + 14);
                }
                for (int m = firstLine; m < endLine; m++) {
                    drawText(g, (String) lines.elementAt(m), 1, 64, n7 + (m - firstLine) * n, 0x11);
                }
                if (dialogY == 21) {
                    drawFooter(g, moreGamesLabel, (defaultId != -1) ? strings[defaultId] : null);
                } else {
                    drawFooter(g, (dialogY != -1) ? strings[dialogY] : null,
                            (defaultId != -1) ? strings[defaultId] : null);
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
                if (GameCanvas.cooldown > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    drawText(g, strings[4], 3, 64, 80, 3);
                    break;
                }
                drawBlank(g);
                drawStatusText(g);
                paintMenu(g);
                if (!bonusMode) {
                    int n = inGame ? 1 : 0;
                    String string2 = getMissionName(currentIndex - n);
                    if (textWidth(2, string2) >= 98) {
                        // too wide: split at the last space that still fits and alternate both halves
                        String string1 = "";
                        int n4 = string2.indexOf(" ");
                        int n3;
                        do {
                            n3 = n4;
                            if ((n4 = string2.indexOf(" ", n4 + 1)) != -1) {
                                string1 = string2.substring(0, n4);
                            }
                        } while (textWidth(2, string1) <= 98 && n4 != -1);
                        String firstPart = string2.substring(0, n3);
                        String secondPart = string2.substring(n3);
                        if ((System.currentTimeMillis() & 0x3ffL) < 512L) {
                            drawText(g, firstPart, 3, 64, 27 + detailCount / 2, 3);
                        } else {
                            drawText(g, secondPart, 3, 64, 27 + detailCount / 2, 3);
                        }
                        msgTicks++;
                    } else {
                        drawText(g, string2, 3, 64, 27 + detailCount / 2, 3);
                    }
                }
                String string4;
                String string5;
                if (debugMode) {
                    string4 = strings[20];
                    string5 = strings[10];
                } else {
                    boolean bl = inGame || alternate;
                    string4 = bl ? strings[19] : strings[20];
                    string5 = bl ? null : strings[11];
                }
                drawFooter(g, string4, string5);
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
                int n9 = Math.min(2, pendingCommands.size());
                drawBlank(g);
                drawStatusText(g);
                drawPanel(g, 10, 25, 108, 121);
                g.setColor(0xf26c00);
                g.fillRect(16 + 1, 30 + 55 * (cursorRow - scrollRow), 87, 55);
                for (int n10 = 0; n10 < n9; n10++) {
                    drawTextLines(g, (Vector) pendingCommands.elementAt(n10 + scrollRow), 1, 60, 30 + n10 * 55 + 28 - 1, 3);
                }
                int n11 = pendingCommands.size() - 1 + scrollRow - scrollMax;
                drawScrollbar(g, 108, 34, 4, 103, scrollRow * 103 / ((n11 == 0) ? 1 : n11));
                for (int n12 = 1; n12 < n9; n12++) {
                    g.setColor(0xffff00);
                    g.drawLine(16 + 1, 30 + n12 * 55, 104, 30 + n12 * 55);
                }
                drawFooter(g, strings[5], strings[10]);
                break;
            }
            case 16: {
                drawBlank(g);
                drawStatusText(g);
                paintMenu(g);
                String string6 = getMissionName(currentIndex);
                if (textWidth(2, string6) >= 98) {
                    // too wide: split at the last space that still fits and alternate both halves
                    String string1 = "";
                    int n14 = string6.indexOf(" ");
                    int n13;
                    do {
                        n13 = n14;
                        if ((n14 = string6.indexOf(" ", n14 + 1)) != -1) {
                            string1 = string6.substring(0, n14);
                        }
                    } while (textWidth(2, string1) <= 98 && n14 != -1);
                    String firstPart = string6.substring(0, n13);
                    String secondPart = string6.substring(n13);
                    if ((System.currentTimeMillis() & 0x3ffL) < 512L) {
                        drawText(g, firstPart, 3, 64, 27 + detailCount / 2, 3);
                    } else {
                        drawText(g, secondPart, 3, 64, 27 + detailCount / 2, 3);
                    }
                    msgTicks++;
                } else {
                    drawText(g, getMissionName(currentIndex), 3, 64, 27 + detailCount / 2, 3);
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
        int n2 = n;
        flags[n2] = true;
        if (mode < counters.length) {
            counters[mode++] = n2;
        }
    }

    protected final void keyReleased(int keys) {
        int n = mapKeyCode(keys);
        if (-1 == n) {
            return;
        }
        flags[n] = false;
    }

    static void clearKeys() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        mode = 0;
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
            dos.writeBoolean(canvasReady);
            if (!demoMode) {
                for (int i = 0; i < 5; i++) {
                    dos.writeUTF(entryNames[i]);
                    dos.writeInt(entryValues[i]);
                    dos.writeUTF(entryLabels[i]);
                    dos.writeInt(entryCounts[i]);
                }
                for (int j = 0; j < achievements.length; j++) {
                    dos.writeInt(achievements[j]);
                }
                dos.writeInt(currentIndex);
                dos.writeShort(visited.length);
                for (int k = 0; k < visited.length; k++) {
                    dos.writeBoolean(visited[k]);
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
}
