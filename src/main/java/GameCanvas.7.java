import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas
    implements Runnable, PlayerListener {

    private static boolean fullVersion = false;
    private static String moreGamesLabel = "MORE GAMES";

    private static String[] LOCALES = new String[]{ "en-GB", "fr-FR", "it-IT", "de-DE", "es-ES" };

    private static MIDlet m_midlet;
    private static GameCanvas instance;

    private static Display display;
    private static long timeMillis;
    private static long frameCount;
    private static boolean busy;
    private static boolean wasPaused;
    private static boolean quitting;
    static boolean[] variables = new boolean[21];

    private static int[] keyQueue = new int[8];
    private static int keyQueueLength = 0;
    private static boolean hasFocus = true;
    private static int delay = 50;

    private static String[] strArray;
    private static int fontIndex;
    private static Object[] objArray;

    static short[] data;
    static short[][][] animFrames;

    private static boolean musicEnabled;

    static Thread m_thread;
    static Object m_synchronized;
    static int status;

    private static boolean settingsFlag;
    private static String[] scoreNames;
    private static int[] scoreValues;
    private static String[] bonusNames;
    private static int[] bonusValues;
    private static int[] levelRecords;
    static int[] bonusResults;
    private static int savedLevel;
    static int screenId;
    private static int nextScreen;
    private static boolean nextScreenFlag;
    private static int splashTime;

    private static String dialogTitle;
    private static String dialogText;
    private static boolean returnToSubmenu;

    private static StringBuffer nameBuffer;
    private static int lastTextKey;
    private static long lastTextKeyTime;
    private static int maxNameLength;
    private static char pendingChar;

    private static int dialogTextId;
    private static int dialogOkAction;
    private static int dialogBackAction;

    static int mapWidth;
    static int mapHeight;
    static int count;
    static int[][] tileMap;
    static BattleUnit[] battleunitArray;
    static int[][][] frameData;
    static BattleUnit player;
    static int[][] layerData;
    static int levelTimer;
    static boolean levelDone;
    static int bestScore;
    static int bestRounds;
    static int bestDays;

    private static int popupTime;
    private static boolean popupTimedOut;
    private static boolean[] unlocked;
    private static boolean spawnPaused;
    private static int currentLevel;
    static boolean spawnFlag;
    private static boolean inGame;
    private static boolean bonusMode;
    private static boolean alternate;
    private static int cooldown;

    private static short[][] scriptData;
    private static byte[][][] compressedData;
    private static int loadProgress;
    private static int loadTotal;
    private static int loadStep;

    private static BattleUnit[] spawnPoints;

    private static boolean retryPrompt;
    private static int demoFlag;

    static void startGame() {
        try {
            DataInputStream dis;

            readPalettes(dis = new DataInputStream(instance.getClass().getResourceAsStream("/bin.all")));
            loadImages(dis);

            dis.readShort();
            dis.readInt();

            int stringCount = dis.readShort();
            strArray = new String[stringCount];

            for (int i = 0; i < strArray.length; i++) {
                int stringLength = dis.readShort();
                byte[] buffer = new byte[stringLength];
                dis.readFully(buffer);
                strArray[i] = new String(buffer, "ISO-8859-1");
            }

            fontIndex = dis.readShort();
            if (demoFlag < 0) {
                demoFlag = 0;
                String appProp = ((MIDlet) Hellboy.instance).getAppProperty("HO-Demo");
                if (null != appProp && appProp.toLowerCase().compareTo("WDR2G87T3E".toLowerCase()) == 0)
                    demoFlag = 1;
            }
            fullVersion = demoFlag != 1;
            String version = m_midlet.getAppProperty("MIDlet-Version");
            if (null == version)
                version = "1.0";
            // put the version in place of the "%1" token of string 48
            objArray[0] = version;
            String text = new String(strArray[48]);
            if (null != objArray) {
                for (int arg = 0; arg >= 0; arg--) {
                    String token = new StringBuffer().append("%").append(1).toString();
                    int index;
                    if ((index = text.indexOf(token)) >= 0) {
                        String tail = text.substring(index + token.length());
                        String value = null == objArray[0] ? "null" : objArray[0].toString();
                        text = new StringBuffer().append(text.substring(0, index)).append(value).append(tail).toString();
                    }
                }
            }
            strArray[48] = text;
            moreGamesLabel = getLabel(LOCALES[0]);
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
            loadSpawns(dis);
            loadTriggers(dis);
            dis.close();
            System.gc();
            scoreNames = new String[5];
            bonusNames = new String[5];
            for (int index = 0; index < 5; index++) {
                scoreNames[index] = strArray[index + 85];
                bonusNames[index] = strArray[index + 85];
            }

            scoreValues = new int[]{ 10000, 9000, 8000, 6000, 4000 };
            bonusValues = new int[]{ 5000, 4000, 3000, 2000, 1000 };

            levelRecords = new int[12];
            bonusResults = new int[5];

            reset();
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
                        settingsFlag = dataInputStream.readBoolean();
                        for (int index = 0; index < 5; index++) {
                            scoreNames[index] = dataInputStream.readUTF();
                            scoreValues[index] = dataInputStream.readInt();
                            bonusNames[index] = dataInputStream.readUTF();
                            bonusValues[index] = dataInputStream.readInt();
                        }

                        for (int index = 0; index < levelRecords.length; index++)
                            levelRecords[index] = dataInputStream.readInt();

                        savedLevel = dataInputStream.readInt();
                        int flagCount = Math.min(dataInputStream.readShort(), unlocked.length);
                        for (int index = 0; index < flagCount; index++)
                            unlocked[index] = dataInputStream.readBoolean();
                    }
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.toString();
                reset();
            }

            retainImage(15);
            retainImage(11);
            loadPendingImages();
            timeMillis = System.currentTimeMillis();
            frameCount = 0L;
            dialogTitle = null;
            dialogTextId = 56;
            dialogOkAction = 8;
            dialogBackAction = 9;
            setScreen(8, true, false);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    static void setPaused(boolean paused) {
        if (quitting)
            return;
        busy = paused;
        if (paused)
            switch (screenId) {
            case 9:
            case 12:
                setPaused2(true);
                break;
            }
    }

    final void start2() {
        run();
    }

    static void quit() {
        busy = false;
        quitting = true;
        restoreScreen();
        saveRecords();
    }

    public final void run() {
        while (!quitting) {
            if (busy != wasPaused) {
                if (busy) {
                    stopAllSounds(false);
                    clearKeys();
                } else {
                    stopAllSounds(true);
                    timeMillis = System.currentTimeMillis();
                }
                wasPaused = busy;
            }
            if (busy) {
                try {
                    Thread.sleep(200L);
                } catch (Exception exception) {
                }
                timeMillis = System.currentTimeMillis();
                continue;
            }
            long now;
            int elapsed;
            do {
                Thread.yield();
            } while ((elapsed = (int) ((now = System.currentTimeMillis()) - timeMillis)) < delay);

            if (elapsed > 100)
                elapsed = 100;
            timeMillis = now;
            frameCount += 1L;
            if (screenId != nextScreen)
                setScreen(nextScreen, true, nextScreenFlag);
            if (!isPopupActive())
                switch (screenId) {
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
                    if (musicEnabled && !isFirstSoundPlaying(0))
                        requestSound(0);
                    break;
                case 7:
                    if ((int) (timeMillis - lastTextKeyTime) >= 1000)
                        flushPendingChar();
                    break;
                case 9:
                    updateGame(elapsed);
                    break;
                case 11:
                    if (cooldown > 0)
                        cooldown -= elapsed;
                    break;
                case 12:
                    if (!player.isAlive()) {
                        inGame = false;
                        bonusMode = true;
                        setScreen(11, false, false);
                        break;
                    }
                    updateGame(elapsed);
                    if (!spawnPaused) {
                        loadProgress += elapsed;
                        if ((loadStep -= elapsed) <= 0) {
                            short[] wave = scriptData[loadTotal];
                            byte[][] spawnTypes = compressedData[loadTotal];
                            int spawned;
                            for (spawned = 0; spawned < wave[1]; spawned++) {
                                // move a random unused spawn point to the end of the list
                                int pick = randomInt(spawnPoints.length - spawned);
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
                                int roll = randomInt(totalWeight);
                                int chosen = -1;
                                for (; roll >= 0; roll -= spawnTypes[chosen][1])
                                    chosen++;
                                unit.setType((short) spawnTypes[chosen][0]);
                                unit.reset();
                                unit.setPosition(point.screenX, point.screenY);
                                unit.setActive(true);
                                unit.flags |= 0x80;
                            }
                            // the next wave starts only once the whole wave has spawned
                            if (spawned == wave[1]) {
                                loadTotal++;
                                loadStep += scriptData[loadTotal][0];
                            }
                        }
                    }
                    break;
                }
            for (int index = 0; index < keyQueueLength; index++) {
                int key = keyQueue[index];
                if (isPopupActive()) {
                    if (!moveCursor(key, false) && (7 == key || 4 == key || 9 == key)) {
                        if (popupTime >= 1000)
                            popupTimedOut = true;
                        clearKeys();
                    }
                    continue;
                }
                switch (screenId) {
                case 3:
                    if (key == 9)
                        quit();
                    break;
                case 4:
                    switch (handleMenuInput(key)) {
                    case 24:
                        dialogTitle = strArray[24];
                        dialogText = strArray[59];
                        dialogTextId = 59;
                        dialogOkAction = 12;
                        dialogBackAction = 10;
                        setScreen(8, true, false);
                        break;
                    case 27:
                        setScreen(6, true, false);
                        break;
                    case 29:
                        dialogTitle = strArray[29];
                        dialogTextId = 50;
                        dialogOkAction = 8;
                        dialogBackAction = 9;
                        setScreen(8, true, false);
                        break;
                    case 30:
                        dialogTitle = moreGamesLabel;
                        dialogText = strArray[65];
                        dialogTextId = 65;
                        dialogOkAction = 8;
                        dialogBackAction = 9;
                        setScreen(8, true, false);
                        break;
                    case 38:
                        setScreen(17, true, false);
                        break;
                    case 39:
                        dialogTitle = strArray[39];
                        dialogText = strArray[48];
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
                        if (returnToSubmenu) {
                            setScreen(17, true, false);
                            returnToSubmenu = false;
                            break;
                        }
                        setScreen(4, true, false);
                    }
                    break;
                case 6:
                    handleKey2(key);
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
                        if ('\0' != pendingChar) {
                            pendingChar = '\0';
                        } else {
                            if (nameBuffer.length() > 0)
                                nameBuffer.deleteCharAt(nameBuffer.length() - 1);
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
                        String letters = strArray[key - 11 + 66];
                        if (key == lastTextKey && '\0' != pendingChar && 1 < letters.length()) {
                            int letterIndex = letters.indexOf(pendingChar);
                            pendingChar = letters.charAt(-1 == letterIndex ? 0 : (letterIndex + 1) % letters.length());
                        } else {
                            flushPendingChar();
                            if (nameBuffer.length() < maxNameLength)
                                pendingChar = letters.charAt(0);
                        }
                        lastTextKey = key;
                        lastTextKeyTime = timeMillis;
                        break;
                    }
                    if (!submit)
                        break;
                    insertScore(new String(nameBuffer), bonusMode ? bonusResults[0] : sumItemCounts(), bonusMode);
                    setScreen(14, true, false);
                    if (bonusMode)
                        toggleMenuPage();
                    break;
                case 8:
                    switch (key) {
                    case 4:
                    case 7:
                        handleAction(dialogOkAction);
                        break;
                    case 8:
                        handleAction(dialogBackAction);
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
                    if (cooldown > 0)
                        break;
                    if (retryPrompt) {
                        switch (key) {
                        case 4:
                        case 7:
                            if (inGame && isSoftKey(--savedLevel))
                                savedLevel--;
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
                        if (alternate) {
                            setScreen(7, true, false);
                            break;
                        }
                        if (bonusMode) {
                            setScreen(12, true, true);
                            break;
                        }
                        if (inGame && currentLevel >= 11) {
                            setScreen(4, true, false);
                            break;
                        }
                        setScreen(9, true, false);
                        break;
                    case 8:
                    case 9:
                        if (!inGame && !alternate)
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
                        if (isSoftKey(savedLevel))
                            savedLevel--;
                        setScreen(9, true, false);
                        break;
                    case 41:
                        if (savedLevel == 0) {
                            reset();
                            setScreen(9, true, true);
                            break;
                        }
                        dialogTitle = strArray[41];
                        dialogTextId = 53;
                        dialogOkAction = 8;
                        dialogBackAction = 9;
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
                        toggleMenuPage();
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
                        dialogTitle = strArray[25];
                        dialogText = strArray[47];
                        setScreen(5, true, false);
                        returnToSubmenu = true;
                        break;
                    case 30:
                        dialogTitle = moreGamesLabel;
                        dialogText = strArray[64];
                        setScreen(5, true, false);
                        returnToSubmenu = true;
                        break;
                    case 31:
                        dialogTitle = strArray[31];
                        dialogText = strArray[61];
                        setScreen(5, true, false);
                        returnToSubmenu = true;
                        break;
                    case 32:
                        dialogTitle = strArray[32];
                        dialogText = strArray[60];
                        setScreen(5, true, false);
                        returnToSubmenu = true;
                        break;
                    case 33:
                        setScreen(4, true, false);
                        break;
                    }
                    break;
                }
            }
            keyQueueLength = 0;
            repaintNow();
        }
        restoreScreen();
        saveRecords();
        m_midlet.notifyDestroyed();
    }
}
