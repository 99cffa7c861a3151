import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean demoMode = false;
    private static long startTime = 0L;
    private static String[] localeCodes = new String[]{"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    private static long frameTime;
    private static long frameCount;

    static boolean[] flags = new boolean[21];
    private static boolean active = true;
    private static int[] boxA = new int[5];
    private static int[] clipBounds = new int[5];
    private static int[] levelSlots = new int[5];
    private static int[] hitPoint = new int[3];
    private static int[] ammo = new int[3];
    private static int[] colors = new int[3];
    static int cosValue;
    private static int shotSeed;
    private static String[] strings;
    private static int[] fontWidths;
    static short[] shortTable;
    static short[][][] animFrames;
    private static boolean autoFire;

    static Thread gameThread;
    static Object lock;

    static int currentScreen;
    private static boolean canvasReady;

    static int[] stats;

    private static int currentIndex;
    static int currentScreen2;

    private static int nextScreen;

    private static int[] currentMenu;

    private static String statusText;

    private static int msgTicks;

    private static String subtitle;

    private static Vector lines;

    private static int fontId;

    private static int lineCount;

    private static int cursor;

    private static int firstLine;

    private static int endLine;

    private static int[] jumpKeys;

    private static StringBuffer textBuffer;

    private static int charCount;

    private static char currentChar;

    private static int dialogX;

    private static int dialogY;

    private static int defaultId;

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
    static int ammoCount;

    private static byte collisionKind;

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
    static boolean dirty;

    static int scoreValue;
    static int bestScore;

    static int scrollX2;
    static int scrollY2;
    private static int bestIndex;

    static boolean redraw;
    private static boolean bossAlive;
    private static BattleUnit[] menuItems;
    private static String buySetup;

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
        if(isFlagActive(11) && currentScreen2 != 6 && currentScreen2 != 13) {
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
        if(!isFlagActive(11)) {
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
        endLine = Math.min(lineCount, firstLine + pageHeight / fontWidths[fontId]);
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
        int lineHeight = fontWidths[fontId];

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
        setMenu(jumpKeys);
        currentMenu = refreshToggleItems(currentMenu);
        statusText = strings[27];
    }

    private static void handleKey2(int key) {
        switch(handleMenuInput(key)) {
            case 33:
                setScreen(4, true, false);
                break;
            case 34:
            case 35:
                autoFire = !autoFire;
                stopAllSounds(autoFire);
                currentMenu = refreshToggleItems(currentMenu);
                break;
            case 36:
            case 37:
                canvasReady = !canvasReady;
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
                    items[i] = autoFire ? 34 : 35;
                    break;
                case 36:
                case 37:
                    items[i] = canvasReady ? 36 : 37;
            }
        }

        return items;
    }

    private static boolean isInputEmpty() {
        return textBuffer.length() == 0 && currentChar == 0;
    }

    private static boolean flushPendingChar() {
        if(textBuffer.length() < charCount && '\u0000' != currentChar) {
            textBuffer.append(currentChar);
            currentChar = 0;
            return true;
        } else {
            return false;
        }
    }

    private static void loadPageText() {
        subtitle = strings[dialogX];
        paginateText();
    }

    private static void handleAction(int rawAction) {
        int choice = 0;
        switch(dialogX) {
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
                            dialogX = 58;
                            dialogY = 12;
                            defaultId = 22;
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
                                dialogX = 57;
                                dialogY = -1;
                                defaultId = 22;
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
                        dialogX = 23;
                        dialogY = 21;
                        defaultId = 22;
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
                currentScreen2 = 9;
                if(menuItems != null) {
                    nextScreen = 12;
                    currentScreen2 = 12;
                }

                if(rawAction == 8) {
                    quit();
                }
                break;
            case 52:
                clearText();
                nextScreen = 9;
                currentScreen2 = 9;
                if(menuItems != null) {
                    nextScreen = 12;
                    currentScreen2 = 12;
                }

                if(rawAction == 8) {
                    if(isSoftKey(currentIndex)) {
                        --currentIndex;
                    }

                    bossAlive = false;
                    setScreen(bestIndex == 13 ? 12 : 9, true, false);
                }
                break;
            case 53:
                if(rawAction == 8) {
                    reset();
                    setScreen(9, true, true);
                } else {
                    setScreen(13, true, false);
                }
                break;
            case 54:
                clearText();
                nextScreen = 9;
                currentScreen2 = 9;
                if(menuItems != null) {
                    nextScreen = 12;
                    currentScreen2 = 12;
                }

                if(rawAction == 8) {
                    restoreScreen();
                    setScreen(4, true, false);
                }
                break;
            case 56:
                if(rawAction == 10) {
                    quit();
                } else {
                    autoFire = rawAction == 8;
                    stopAllSounds(autoFire);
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
        bulletSlots = new int[8][10];
        bulletData = new int[stream.readShort()][6];

        for(int bullet = 0; bullet < bulletData.length; ++bullet) {
            for(int element = 0; element < 6; ++element) {
                bulletData[bullet][element] = stream.readInt();
            }
        }

        new StringBuffer().append("Bullets loaded: ").append(bulletData.length).toString();
    }

    static void spawnBullet(int type, int x, int y, int angle, int velocity) {
        int slot;
        // A slot whose type entry is -1 is free
        for(slot = 0; slot < 8 && -1 != bulletSlots[slot][6]; ++slot) {
        }

        if(slot != 8) {
            int[] bullet = bulletSlots[slot];
            computeSinCos(angle, bulletData[type][1]);
            bullet[0] = x;
            bullet[1] = y;
            bullet[2] = 0;
            bullet[3] = cosValue;
            bullet[4] = shotSeed;
            bullet[5] = velocity;
            bullet[6] = type;
            bullet[7] = 0;
            bullet[8] = angle;
            bullet[9] = 0;
        }
    }

    private static void loadEffects(DataInputStream stream) throws IOException {
        short effectCount = stream.readShort();
        animIndex = new int[effectCount];
        effectParams = new int[effectCount];

        for(int i = 0; i < effectCount; ++i) {
            animIndex[i] = stream.readInt();
            effectParams[i] = stream.readInt();
        }

        animTable = new int[16][5];
        new StringBuffer().append("Effects loeaded: ").append(effectCount).toString();
    }

    final static int spawnEffect(int type, int[] position, BattleUnit source) {
        if(animIndex[type] < 0) {
            return -1;
        } else {
            for(int i = 0; i < 16; ++i) {
                int[] effect = animTable[i];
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
            int[] effect = animTable[index];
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
            boxA[0] = cx - hw;
            boxA[2] = cx + hw;
            boxA[1] = cy - hh;
            boxA[3] = cy + hh;
            int firstCol = floorDiv(boxA[0], frameIndex);
            int lastCol = floorDiv(boxA[2], frameIndex);
            int firstRow = floorDiv(boxA[1], bestCounter);
            int lastRow = floorDiv(boxA[3], bestCounter);

            for(int tx = firstCol; tx <= lastCol; ++tx) {
                for(int ty = firstRow; ty <= lastRow; ++ty) {
                    if(isSolidTile(tx, ty)) {
                        clipBounds[0] = tx * frameIndex;
                        clipBounds[2] = clipBounds[0] + frameIndex;
                        clipBounds[1] = ty * bestCounter;
                        clipBounds[3] = clipBounds[1] + bestCounter;
                        int left = Math.max(boxA[0], clipBounds[0]);
                        int top = Math.max(boxA[1], clipBounds[1]);
                        int right = Math.min(boxA[2], clipBounds[2]);
                        int bottom = Math.min(boxA[3], clipBounds[3]);
                        levelSlots[0] = left;
                        levelSlots[1] = top;
                        levelSlots[2] = right;
                        levelSlots[3] = bottom;
                        boolean overlaps = left < right && top < bottom;
                        if(overlaps) {
                            // Kind 3 is a diagonal tile; its slope side follows from the solid neighbours
                            boolean hit;
                            if(collisionKind != 3) {
                                hit = true;
                            } else if(isSolidTile(tx - 1, ty) && isSolidTile(tx, ty - 1)) {
                                hit = levelSlots[1] < clipBounds[3] - levelSlots[0] + clipBounds[0];
                            } else if(isSolidTile(tx + 1, ty) && isSolidTile(tx, ty - 1)) {
                                hit = levelSlots[1] - clipBounds[1] < levelSlots[2] - clipBounds[0];
                            } else if(isSolidTile(tx + 1, ty) && isSolidTile(tx, ty + 1)) {
                                hit = levelSlots[3] > clipBounds[3] - levelSlots[2] + clipBounds[0];
                            } else if(isSolidTile(tx - 1, ty) && isSolidTile(tx, ty + 1) && levelSlots[3] - clipBounds[1] > levelSlots[0] - clipBounds[0]) {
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
        int step = Math.min(frameIndex, bestCounter);
        int steps = (distance + step - 1) / step;

        for(int i = 1; i <= steps; ++i) {
            for(int axis = 0; axis < 3; ++axis) {
                hitPoint[axis] = lerp(start[axis], end[axis], 0, steps, i);
            }
            if(isSolidTile(floorDiv(hitPoint[0], frameIndex), floorDiv(hitPoint[1], bestCounter))) {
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

        int startCol = Math.max(0, (g.getClipX() - mapOriginX) / playerVx);
        int startRow = Math.max(0, (g.getClipY() - mapOriginY) / playerVy);
        int endCol = Math.min(mapCols, startCol + (g.getClipWidth() + (playerVx - 1)) / playerVx + 1);
        int endRow = Math.min(mapRows, startRow + (g.getClipHeight() + (playerVy - 1)) / playerVy + 1);
        short originX = mapOriginX;
        short originY = mapOriginY;

        for(int row = startRow; row < endRow; ++row) {
            int cell = row * mapCols + startCol;
            int px = originX + playerVx * startCol;
            int py = originY + playerVy * row;

            for(int col = startCol; col < endCol; ++cell) {
                int tile = levelData[cell] & 255;
                if(-1 == levelIndex[tile]) {
                    g.drawImage(cachedTiles[0], px, py, 20);
                } else if(-1 == levelIndex[tile]) {
                    g.fillRect(px, py, 16, 16);
                } else {
                    g.drawImage(cachedTiles[tile], px, py, 20);
                }

                ++col;
                px += playerVx;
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
            subVec2(colors, route[i], route[i - 1]);
            total += lengthVec2(colors);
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
                subVec2(ammo, route[i], route[i - 1]);
                int angle = atan2Fixed(ammo[0], ammo[1]);
                return floorMod(angle, 411776);
            }
        }

        return -2147483648;
    }

    private static void loadObjectTypes(DataInputStream stream) throws IOException {
        levelData2 = new int[stream.readShort()][7];

        for(int i = 0; i < levelData2.length; ++i) {
            levelData2[i][0] = stream.readInt();
            levelData2[i][1] = stream.readInt();
            levelData2[i][2] = stream.readUnsignedShort();
            levelData2[i][3] = stream.readInt();
            levelData2[i][4] = stream.readInt();
            levelData2[i][5] = stream.readInt();
            levelData2[i][6] = stream.readInt();
        }

    }

    private static void loadObjects(DataInputStream stream) throws IOException {
        objects = new BattleUnit[stream.readUnsignedByte()];

        int i;
        BattleUnit unit;
        for(i = 0; i < objects.length; ++i) {
            int typeId = stream.readUnsignedByte();
            objects[i] = unit = new BattleUnit(levelData2[typeId][0]);
            unit.index = i;
            unit.typeId = typeId;
            unit.template = levelData2[typeId];
            unit.screenX = stream.readShort();
            unit.screenY = stream.readShort();
            stream.readShort();
            unit.pathIndex = stream.readByte();
        }

        new StringBuffer().append("Objects loaded: ").append(objects.length).toString();
        animations = new int[stream.readShort()][][];

        for(i = 0; i < animations.length; ++i) {
            animations[i] = loadRoutes(stream);
        }

        new StringBuffer().append("Routes loaded: ").append(animations.length).toString();

        for(i = 0; i < objects.length; ++i) {
            unit = objects[i];
            unit.prepare();
        }

        player = objects[0];
        bossEntity = findObjectByType(15);
        player.setActive(true);
    }

    private static BattleUnit findObjectByType(int type) {
        for(int i = 0; i < objects.length; ++i) {
            BattleUnit unit = objects[i];
            if(unit.type == type && !unit.isDead()) {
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
        rowTable = new int[enemyCount][7];

        for(int i = 0; i < enemyCount; ++i) {
            for(int j = 0; j < 7; ++j) {
                rowTable[i][j] = stream.readInt();
            }
        }

        new StringBuffer().append("Enemies loaded: ").append(enemyCount).toString();
    }

    private static void loadEmitters(DataInputStream stream) throws IOException {
        short emitterCount = stream.readShort();
        colTable = new int[emitterCount][3];

        for(int i = 0; i < emitterCount; ++i) {
            for(int j = 0; j < 3; ++j) {
                colTable[i][j] = stream.readInt();
            }
        }

        new StringBuffer().append("Emitters loaded: ").append(emitterCount).toString();
    }

}
