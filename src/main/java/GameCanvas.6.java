import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static boolean demoMode = false;
    private static long startTime = 0L;
    private static String moreGamesLabel = "MORE GAMES";
    private static String[] localeCodes = new String[] { "en-GB", "fr-FR", "it-IT", "de-DE", "es-ES" };
    private static int localeIndex = 0;
    private static MIDlet midlet;
    private static GameCanvas instance;
    static boolean flags[] = new boolean[21];
    private static int mode = 0;
    private static int[] speeds = new int[3];
    private static byte[] imageRefCounts;
    private static Image[] images;
    private static short[] frameRects;
    private static int imageMemoryUsage;
    private static String[] strings;
    static short[] shortTable;
    static short[][][] animFrames;
    static Thread gameThread;
    static Object lock;
    static int currentScreen;
    static int[] stats;
    private static int currentIndex;
    private static int[] cooldowns;
    private static int[] keyTimes;
    static int currentScreen2;
    private static String statusText;
    private static String subtitle;
    private static int defaultId;
    private static int dialogAction;
    private static int dialogX;
    private static int currentTile;
    private static boolean actionFlags[];
    private static int[][] bulletData;
    private static int[][] bulletSlots;
    private static int[] animIndex;
    private static int[][] animTable;
    private static short levelWidth;
    private static short levelHeight;
    static int frameIndex;
    static int bestCounter;
    private static byte[] collisionData;
    static int cellShiftX;
    static int cellShiftY;
    private static short mapOriginX;
    private static short mapOriginY;
    private static short tileWidth;
    private static short tileHeight;
    private static short mapCols;
    private static short mapRows;
    private static byte[] levelData;
    private static short[] levelIndex;
    private static Image[] cachedTiles;
    static int[][] objectData;
    static BattleUnit objects[];
    static int[][][] animations;
    static BattleUnit player;
    private static BattleUnit bossEntity;
    static int activity;
    private static int activityPhase;
    private static int activeObject;
    private static int activityTime;
    private static int[] pauseSnapshot;
    private static boolean gameOver;
    private static int menuState;
    private static boolean hintVisible;
    private static boolean barBlink;
    private static boolean scrollPending;
    static boolean dirty;
    private static int borderSize;
    private static int hits;
    private static int misses;
    static int x1;
    static int y1;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    static int cameraMinX;
    private static int cameraOffset;
    static int cameraMaxX;
    private static int airTime;
    private static BattleUnit cameraTarget;
    private static int scrollX2;
    private static int scrollY2;
    private static int cursorX;
    private static int coinCount;
    private static int keyCount;
    private static int doorCount;
    private static int[] missionLevels;
    private static int[] bonusValues;
    private static int[] penaltyValues;
    private static int[][] pathTable;
    private static int[][] colorTable;
    private static int[][] waveTable;
    private static int loadProgress2;
    private static boolean audioOn;
    private static Vector messageQueue;
    private static Object[] activeDialog;
    private static Vector currentList;
    private static int dialogTimer;
    private static int lastY;
    private static boolean[] zoneStates;
    private static int[][][] zonePoints;
    private static boolean[] zoneOptions;
    private static boolean[] zoneMarks;
    private static boolean busy2;
    private static int bestIndex;
    static boolean redraw;
    private static int idleTime;
    private static boolean bossAlive;
    private static int savedX;
    private static int savedY;
    private static int bossTrack;
    private static int[] savedStats;

    // Moves the player back out of the active object and ends the activity.
    static void exitActivity() {
        player.setState(0);
        player.exiting = true;
        BattleUnit unit;
        int targetY = (unit = objects[activeObject]).pos[1] - player.params[4];
        int targetX = unit.pos[0];
        switch(unit.moveType)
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
        player.moveTo(targetX, targetY);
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
            switch(unit.moveType)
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
            player.clearVelocity();
            player.resetMotion();
            player.setState(17);
            break;

        case 2: // '\002'
            objects[activeObject].activate();
            setActivity(-1);
            break;

        case 3: // '\003'
            player.attachTo(objects[activeObject]);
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
        (new StringBuffer()).append("Activity_SetCurrent: ").append(type).toString();
    }

    private static boolean setPaused2(boolean paused) {
        if (paused && busy2) {
            return false;
        }
        gameOver = paused;
        menuState = -1;
        if (gameOver) {
            setMenu(pauseSnapshot);
            stopSounds();
        } else {
            setMenu((int[]) null);
            clearKeys();
            requestSound(4);
        }
        return true;
    }

    private static void startBorderTransition() {
        scrollPending = true;
        dirty = true;
        borderSize = 0;
        hits = 55;
        misses = 27;
    }

    private static void setCameraTarget(int objectIdx, int speed) {
        cameraTarget = objects[objectIdx];
        if(0 == speed)
        {
            clampCamera();
            scrollX = scrollX2;
            scrollY = scrollY2;
            x1 = scrollX >> 16;
            y1 = scrollY >> 16;
            speed = 320;
        }
        scrollSpeed = speed << 16;
    }

    private static void setCameraPosition(int x, int y, int speed) {
        cameraTarget = null;
        scrollX2 = x << 16;
        scrollY2 = y << 16;
        if(0 == speed)
        {
            scrollX = scrollX2;
            scrollY = scrollY2;
            x1 = x;
            y1 = y;
            speed = 320;
        }
        scrollSpeed = speed << 16;
    }

    private static void focusPlayer(boolean immediate) {
        setCameraTarget(player.index, immediate ? 0 : 320);
    }

    static void startShake(int duration, int amplitude) {
        keyCount = duration;
        doorCount = amplitude;
    }

    private static void clampCamera() {
        if(null == cameraTarget)
            return;
        scrollX2 = cameraTarget.pos[0];
        scrollY2 = cameraTarget.pos[1];
        if(cameraTarget == player)
        {
            scrollY2 += cameraTarget.params[4];
            boolean flip = player.pos[2] > 102944 && player.pos[2] < 308832;
            if(flip)
                scrollX2 -= 2097152;
            else
                scrollX2 += 2097152;
            if(!player.isGrounded())
                scrollY2 -= 2621440;
        }
        int halfW = cursorX << 16;
        int halfH = coinCount << 16;
        scrollX2 = Math.max(cameraMinX + halfW, Math.min(cameraMaxX - halfW, scrollX2));
        scrollY2 = Math.max(halfH + 0, Math.min(airTime - halfH, scrollY2));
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
        bonusValues = new int[numMissions];
        penaltyValues = new int[numMissions];
        pathTable = new int[numMissions][];
        colorTable = new int[numMissions][];
        waveTable = new int[numMissions][];
        for (int idx = 0; idx < numMissions; idx++) {
            missionLevels[idx] = levelsFile.readInt();
            bonusValues[idx] = levelsFile.readInt();
            penaltyValues[idx] = levelsFile.readInt();
            pathTable[idx] = readIntArray(levelsFile);
            colorTable[idx] = readIntArray(levelsFile);
            int numPairs = levelsFile.readShort() << 1;
            waveTable[idx] = new int[numPairs];
            for (int k2 = 0; k2 < numPairs; k2++) {
                waveTable[idx][k2] = levelsFile.readInt();
            }

        }

        (new StringBuffer()).append("Missions loaded: ").append(numMissions).toString();
    }

    private static String getMissionName(int levelId) {
        return strings[bonusValues[findMissionIndex(levelId)]];
    }

    private static int[] getMissionData(int levelId) {
        return colorTable[findMissionIndex(levelId)];
    }

    private static int findMissionIndex(int levelId) {
        for (int idx = 0; idx < missionLevels.length; idx++) {
            if (missionLevels[idx] == levelId) {
                return idx;
            }
        }

        (new StringBuffer()).append("!!! Can't find mission for level: ").append(levelId).toString();
        return -1;
    }

    private static boolean isReady() {
        if (!audioOn) {
            return true;
        }
        return false;
    }

    private static void setLoadProgress(int target) {
        if (target < loadProgress2) {
            return;
        }
        loadProgress2 = target;
        repaintNow();
    }

    private static void clearMessages() {
        if (activeDialog != null) {
            onMessageDone(activeDialog);
        }
        activeDialog = null;
        currentList = null;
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
            hintVisible = false;
            return;
        }
        if (textId.equals(strings[109])) {
            barBlink = false;
        }
    }

    private static void loadZones(DataInputStream stream) throws IOException {
        zonePoints = new int[(zoneStates = new boolean[stream.readShort()]).length][][];
        zoneOptions = new boolean[zoneStates.length];
        zoneMarks = new boolean[zoneStates.length];
        for (int idx = 0; idx < zoneStates.length; idx++) {
            zoneStates[idx] = stream.readBoolean();
            zoneOptions[idx] = stream.readBoolean();
            zonePoints[idx] = new int[stream.readShort()][3];
            for (int point = 0; point < zonePoints[idx].length; point++) {
                zonePoints[idx][point][0] = stream.readInt();
                zonePoints[idx][point][1] = stream.readInt();
                zonePoints[idx][point][2] = stream.readShort();
            }
        }
    }

    private static void loadLevel() {
        releaseImage(11);
        busy2 = false;
        bestIndex = currentIndex;
        String levelName = getMissionName(bestIndex);
        String subtitle = strings[penaltyValues[findMissionIndex(bestIndex)]];
        loadProgress2 = 0;
        audioOn = false;
        statusText = levelName;
        GameCanvas.subtitle = subtitle;
        paginateText();
        setLoadProgress(0);
        activity = -1;
        activityPhase = 0;
        for (int slot = 0; slot < 8; slot++) {
            bulletSlots[slot][6] = -1;
        }

        for (int idx = 0; idx < animTable.length; idx++) {
            releaseEffect(idx);
        }

        dirty = false;
        currentTile = -1;
        for (int idx = 0; idx < actionFlags.length; idx++) {
            actionFlags[idx] = true;
        }

        stopSounds();
        setLoadProgress(100);
        Thread.yield();
        try {
            int[] imageIds = pathTable[findMissionIndex(bestIndex)];
            int[] paletteData = getMissionData(bestIndex);
            int[] paletteData2 = waveTable[findMissionIndex(bestIndex)];
            DataInputStream levelFile = openResourceStream("/Levels.bin", bestIndex);
            levelFile.readShort();
            mapOriginX = levelFile.readShort();
            mapOriginY = levelFile.readShort();
            tileWidth = levelFile.readShort();
            tileHeight = levelFile.readShort();
            mapCols = levelFile.readShort();
            mapRows = levelFile.readShort();
            mapOriginX -= tileWidth >> 1;
            mapOriginY -= tileHeight >> 1;
            levelIndex = readShortArray(levelFile);
            levelData = new byte[mapCols * mapRows];
            levelFile.readFully(levelData);
            cachedTiles = new Image[256];
            for (int idx = 0; idx < imageIds.length; idx++) {
                Thread.yield();
                retainImage(imageIds[idx]);
                loadPendingImages();
                Image tileImage = null;
                for (int t = 0; t < levelData.length; t++) {
                    int tileId = levelData[t] & 0xff;
                    short tileRef = levelIndex[tileId];
                    if (tileRef != -1) {
                        int tilesetIdx = tileRef & 0xffff;
                        if (null == cachedTiles[tileId]) {
                            if (tileImage == null) {
                                tileImage = Image.createImage(tileWidth, tileHeight);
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
            frameIndex = levelFile.readInt() << 4;
            bestCounter = levelFile.readInt() << 4;
            cellShiftX = log2Ceil(frameIndex);
            cellShiftY = log2Ceil(bestCounter);
            byte hasExtra;
            if ((hasExtra = levelFile.readByte()) > 0) {
                levelFile.readShort();
                levelFile.readShort();
                levelWidth = levelFile.readShort();
                levelHeight = levelFile.readShort();
                if (levelWidth > 0 && levelHeight > 0) {
                    collisionData = new byte[levelWidth * levelHeight];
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
            (new StringBuffer()).append("Tilesets use ").append(imageMemoryUsage >> 9).append(" kbytes").toString();
            copyBaseImages();
            for (int idx = 0; idx < paletteData2.length; idx += 2) {
                loadPaletteImage(paletteData2[idx], paletteData2[idx + 1]);
            }

            setLoadProgress(600);
            DataInputStream levelConfig = openResourceStream("/Levels.bin", bestIndex + 12 + 2);
            loadObjects(levelConfig);
            levelConfig.close();
        } catch (Exception exception) {
        }
        setLoadProgress(700);
        Thread.yield();
        if (!isSoftKey(currentIndex)) {
            initStatus();
        }
        redraw = bestIndex == 10 || bestIndex == 11;
        if (isSoftKey(currentIndex)) {
            System.out.println("Boss level started");
            if (bossTrack > 0) {
                BattleUnit.reserve = bossTrack;
            }
        }
        if (!isSoftKey(currentIndex)) {
            BattleUnit.reserve = 36;
            if (bossAlive) {
                player.teleportTo(savedX, savedY);
                System.arraycopy(savedStats, 0, stats, 0, 5);
                BattleUnit.reserve = bossTrack;
            }
        }
        cameraMinX = 0;
        cameraOffset = 0;
        cameraMaxX = levelWidth * frameIndex;
        airTime = levelHeight * bestCounter;
        cursorX = 64;
        coinCount = 74;
        keyCount = 0;
        focusPlayer(true);
        setLoadProgress(800);
        Thread.yield();
        resetState();
        setLoadProgress(900);
        Thread.yield();
        setLoadProgress(1000);
    }

    private static void unloadLevel() {
        gameOver = false;
        clearMessages();
        setActivity(-1);
        for (int idx = 0; idx < objects.length; idx++) {
            objects[idx].release();
        }

        animations = null;
        player = null;
        bossEntity = null;
        objects = null;
        cachedTiles = null;
        levelData = null;
        levelIndex = null;
        collisionData = null;
        clearPaletteImages();
        for (int idx = 0; idx < getMissionData(bestIndex).length; idx++) {
            releaseImage(getMissionData(bestIndex)[idx]);
        }

        retainImage(11);
        loadPendingImages();
    }

    private static void updateGame(int dt) {
        if (!player.isOnGround() && 0 != (player.flags & 2)) {
            enterStageMode(false);
            return;
        }
        boolean flag;
        if (!gameOver) {
            int deltaTime = dt;
            if (0 == dialogTimer) {
                if (activeDialog != null) {
                    onMessageDone(activeDialog);
                }
                activeDialog = null;
                currentList = null;
                lastY = 0;
                if (!messageQueue.isEmpty()) {
                    activeDialog = (Object[]) messageQueue.firstElement();
                    messageQueue.removeElementAt(0);
                    dialogTimer = hasCurrentMessage() ? Integer.MAX_VALUE : 2000;
                    String textId;
                    if ((textId = (String) activeDialog[2]).equals(strings[108])) {
                        hintVisible = true;
                    } else if (textId.equals(strings[109])) {
                        barBlink = true;
                    }
                }
            }
            int waiting;
            if (dialogTimer == Integer.MAX_VALUE) {
                waiting = 1;
            } else {
                dialogTimer = Math.max(0, dialogTimer - deltaTime);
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
                        if (flags[2]) {
                            player.setState(0);
                            activityPhase = 2;
                            break;
                        }
                        if (flags[0]) {
                            player.setState(18);
                            player.delay = player.computeDelay(18);
                            activityPhase = 3;
                        }
                        break;

                    case 2: // '\002'
                        {
                            BattleUnit unit;
                            if (!(unit = objects[activeObject]).canTalk()) {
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
                    if (!objects[activeObject].canEnter()) {
                        setActivity(-1);
                    }
                    blocking = 0;
                    break;

                case 3: // '\003'
                    if (!objects[activeObject].canRide()) {
                        setActivity(-1);
                    }
                    blocking = 0;
                    break;

                case 5: // '\005'
                    if (!objects[activeObject].canDrive()) {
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
        busy2 = flag;
        if (!flag) {
            // Attract mode: after a long idle period return to the title message
            if (demoMode && (idleTime += dt) > 90000) {
                currentIndex = 0;
                idleTime = 0;
                bossAlive = false;
                enterStageMode(false);
                statusText = strings[24];
                if (getUrl(localeCodes[0]) == null) {
                    subtitle = strings[57];
                    defaultId = 57;
                    dialogAction = -1;
                } else {
                    subtitle = strings[58];
                    defaultId = 58;
                    dialogAction = 12;
                }
                dialogX = 22;
                setScreen(8, false, false);
            }
            for (int slot = 0; slot < 16; slot++) {
                if (cooldowns[slot] > 0) {
                    cooldowns[slot] -= dt;
                }
            }

            int deltaTime = dt;
            // keyTimes holds pairs of (elapsed time, interval); an event fires at every interval boundary
            for (int slot = 0; slot < keyTimes.length; slot += 2) {
                if (0 != keyTimes[slot + 1]) {
                    int interval = keyTimes[slot + 1];
                    int start = keyTimes[slot];
                    int end = keyTimes[slot] + deltaTime;
                    for (int tick = start - start % interval + interval; tick <= end; tick += interval) {
                        handleEvent(slot / 2, tick);
                        if (0 == keyTimes[slot + 1]) {
                            break;
                        }
                    }

                    keyTimes[slot] += deltaTime;
                }
            }

            stats[0] += dt;
            int deltaTime2 = dt;
            for (int idx = 0; idx < objects.length; idx++) {
                objects[idx].update(deltaTime2);
            }

            int tile = tileAt(player.pos[0] >> cellShiftX, player.pos[1] >> cellShiftY);
            if (currentTile != tile) {
                currentTile = tile;
                if (actionFlags[currentTile]) {
                    dispatchKey(currentTile);
                    actionFlags[currentTile] = false;
                }
            }
            int bulletDt = dt;
            for (int slot = 0; slot < 8; slot++) {
                int[] bulletState = bulletSlots[slot];
                if (-1 != bulletState[6]) {
                    int dt2 = bulletDt;
                    int[] bullet = bulletState;
                    int[] bulletType = bulletData[bullet[6]];
                    switch (bullet[6]) {
                    case 8: // '\b'
                        if (bullet[7] == 0) {
                            bullet[8] = randomInt(411776);
                            bullet[9] = bullet[1];
                        }
                        speeds[0] = bullet[0] + (int) ((long) bullet[3] * dt2 >> 10);
                        speeds[1] = bullet[9] + mulFixed(Math.min(917504, Math.abs(bullet[7] * 917504 / 400)), sinFixed(mulFixed(3276, bullet[0]) + bullet[8]));
                        break;

                    default:
                        speeds[0] = bullet[0] + (int) ((long) bullet[3] * dt2 >> 10);
                        speeds[1] = bullet[1] + (int) ((long) bullet[4] * dt2 >> 10);
                        break;
                    }
                    int ownerIdx = bullet[5];
                    int hitIndex;
                    int j2 = 0;
                    while (true) {
                        if (j2 >= objects.length) {
                            hitIndex = sweepMove(bullet, speeds, bullet) ? -2 : -1;
                            break;
                        }
                        BattleUnit unit = objects[j2];
                        if (0 == (unit.flags & 3) && j2 != ownerIdx && unit.collides(bullet, speeds, bullet)) {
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
                                speeds[0] = bullet[3];
                                speeds[1] = bullet[4];
                                scaleVec2(speeds, speeds, bulletType[2]);
                                divVec2(speeds, speeds, victim.params[5]);
                                victim.velocity[0] += speeds[0];
                                victim.velocity[1] += speeds[1];
                            }
                            victim.applyCommand(bulletType[0]);
                            int victimCmd;
                            if ((bulletCmd == 0 || bulletCmd == -1) && (victimCmd = victim.takeCommand()) != -1) {
                                bulletCmd = victimCmd;
                            }
                        }
                        if (bulletCmd != -1) {
                            spawnEffect(bulletCmd, bullet, null);
                        }
                        destroyed = true;
                    } else {
                        bullet[0] = speeds[0];
                        bullet[1] = speeds[1];
                        bullet[7] += dt2;
                        destroyed = bullet[7] >= bulletType[3];
                    }
                    if (destroyed) {
                        bulletState[6] = -1;
                    }
                }
            }
            int effectDt = dt;
            for (int slot = 0; slot < 16; slot++) {
                int[] effectState = animTable[slot];
                if (-1 != effectState[3]) {
                    int dt2 = effectDt;
                    if (-1 != effectState[2]) {
                        effectState[0] = objects[effectState[2]].pos[0] >> 16;
                        effectState[1] = objects[effectState[2]].pos[1] >> 16;
                    }
                    effectState[4] += dt2;
                    boolean alive;
                    if (effectState[4] >= shortTable[animIndex[effectState[3]]]) {
                        effectState[4] = shortTable[animIndex[effectState[3]]] - 1;
                        alive = false;
                    } else {
                        alive = true;
                    }
                    if (!alive) {
                        releaseEffect(slot);
                    }
                }
            }

            int deltaTime3 = dt;
            if (dirty) {
                if (scrollPending) {
                    if (borderSize < misses && (borderSize += Math.max(hits * deltaTime3 / 1000, 1)) >= misses) {
                        borderSize = misses;
                        if (hits == 75) {
                            setScreen(11, false, false);
                        }
                    }
                } else {
                    if (borderSize > 0) {
                        borderSize -= Math.max(hits * deltaTime3 / 1000, 1);
                    }
                    if (borderSize <= 0) {
                        borderSize = 0;
                        dirty = false;
                    }
                }
            }
            int deltaTime4 = dt;
            if (keyCount > 0) {
                if ((keyCount -= deltaTime4) > 0) {
                    cursorX = 64 + randomInt(doorCount) - doorCount / 2;
                    coinCount = 74 + randomInt(doorCount) - doorCount / 2;
                } else {
                    cursorX = 64;
                    coinCount = 74;
                }
            }
            clampCamera();
            int pullX = scrollX2 - scrollX;
            int pullY = scrollY2 - scrollY;
            int pullDist = approxHypot(pullX, pullY);
            int chaseRate = scrollSpeed * deltaTime4 >> 10;
            if (pullDist != 0 && pullDist >= chaseRate) {
                scrollX += mulFixed(divFixed(pullX, pullDist), chaseRate);
                scrollY += mulFixed(divFixed(pullY, pullDist), chaseRate);
            } else {
                scrollX = scrollX2;
                scrollY = scrollY2;
            }
            x1 = scrollX >> 16;
            y1 = scrollY >> 16;
            if (activity == -1) {
                if (null != BattleUnit.heldUnit || 0 != (player.flags & 2) || dirty) {
                    return;
                }
                for (int idx = 0; idx < objects.length; idx++) {
                    BattleUnit unit2 = objects[idx];
                    if (0 == (unit2.flags & 7)) {
                        switch (unit2.kind) {
                        case 7: // '\007'
                            if (unit2.canEnter()) {
                                setActivity(2);
                                activeObject = unit2.index;
                                return;
                            }
                            break;

                        case 9: // '\t'
                            if (unit2.canTalk()) {
                                int index = unit2.index;
                                setActivity(1);
                                activeObject = index;
                                activityPhase = 1;
                                updateActivity();
                                return;
                            }
                            break;

                        case 10: // '\n'
                            if (unit2.canRide()) {
                                setActivity(3);
                                activeObject = unit2.index;
                                return;
                            }
                            break;

                        case 17: // '\021'
                            if (unit2.canDrive()) {
                                setActivity(5);
                                activeObject = unit2.index;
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
}
