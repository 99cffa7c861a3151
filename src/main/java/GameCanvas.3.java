import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static long frameCount;
    private static boolean paused;
    private static boolean busy;

    static boolean[] flags = new boolean[21];
    private static int[] counters = new int[8];
    static short[] shortTable;

    static short[][][] animFrames;
    static Thread gameThread;
    static Object lock;
    static int currentScreen;
    private static int currentIndex;
    static int currentScreen2;
    static int[][] levelData2;
    static BattleUnit[] objects;
    static BattleUnit player;
    static int[][] rowTable;
    static int[][] colTable;

    // 按当前场景执行脚本动作: i 为阶段, j 为该阶段内的时间点
    private static void handleEvent(int i, int j) {
        switch (currentIndex) {
        case 0:
            if (i == 1)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;

                case 1000:
                	tryPlayerAction();
                    relayToPlayer(1337, 589);
                    return;
                case 3000:
                    refreshViewport();
                    if(!player.isStarted())
                    	player.start();
                    return;
                case 4000:
                    tryPlayerAction();
                    return;
                case 5000:
                	loadDialogue(8);
                    return;
                case 5500:
                    relayToPlayer(1504, 587);
                    stopThread(1);
                    return;
                }
            return;

        case 1:
            if (i == 1)
                switch (j) {
                case 0:
                    setPausedState(true);
                    break;

                case 500:
                	tryPlayerAction();
                    relayToPlayer(1138, 172);
                    break;

                case 3000:
                	loadDialogue(9);
                    break;

                case 3500:
                    relayToPlayer(1309, 172);
                    break;
                case 6000:
                    setPausedState(false);
                    setObjectActive(5, false);
                    stopThread(1);
                    break;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setPausedState(true);
                    int k1 = 5;
                    int j1 = 2500;
                    startShake(2500, k1);
                    return;

                case 1000:
                	tryPlayerAction();
                    return;

                case 3000:
                	refreshViewport();
                	loadDialogue(11);
                    return;

                case 4000:
                    relayToPlayer(3172, 317);
                    return;

                case 7000:
                    setPausedState(false);
                    enterStageMode(true);
                    stopThread(2);
                    return;
                }
            return;

        case 2:
            return;

        case 3:
            if (i == 1)
                switch (j) {
                case 0:
                    setPausedState(true);
                    setObjectActive(1, true);
                    sendObjectCommand(1, 205888);
                    sendObjectCommand(0, 0);
                    updateSoundFlag(95, false);
                    return;

                case 1500:
                    int j3 = 100;
                    int k3 = 156;
                    int l3 = 206;
                    setCameraPosition(206, k3, j3);
                    return;

                case 3000:
                	loadDialogue(12);
                    return;

                case 3500:
                	int j2 = 100;
                    int k2 = 0;
                    setCameraTarget(0, 100);
                    return;

                case 4000:
                	int i2 = 1;
                	focusPlayer(true);
                    setPausedState(false);
                    return;

                case 5000:
                	resetObject(1);
                    stopThread(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;

                case 500:
                	tryPlayerAction();
                	loadDialogue(13);
                    return;

                case 1500:
                    relayToPlayer(184, 204);
                    updateSoundFlag(95, true);
                    return;
                }
            if (i == 3)
                switch (j) {
                case 500:
                    setObjectActive(6, true);
                    setObjectActive(7, true);
                    return;

                case 1000:
                    relayToPlayer(352, 204);
                    return;

                case 3000:
                	loadDialogue(14);
                    return;

                case 3500:
                    relayToPlayer(415, 205);
                    return;
                case 4500:
                    setObjectActive(0, false);
                    setPausedState(false);
                    enterStageMode(true);
                    stopThread(3);
                    return;
                }
            return;

        case 4:
            if (i == 1)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;

                case 500:
                    tryPlayerAction();
                    return;
                case 1000:
                	loadDialogue(15);
                    return;

                case 2000:
                    relayToPlayer(212, 124);
                    return;

                case 3500:
                    setPausedState(false);
                    setObjectActive(15, false);
                    stopThread(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;
                case 1000:
                	refreshViewport();
                	loadDialogue(16);
                    return;

                case 1500:
                	tryPlayerAction();
                    relayToPlayer(1138, 572);
                    return;

                case 6000:
                    setPausedState(false);
                    enterStageMode(true);
                    stopThread(2);
                    return;
                }
            return;

        case 5:
            if (i == 1)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;

                case 500:
                    tryPlayerAction();
                    return;
                case 1500:
                	loadDialogue(17);
                    return;

                case 2000:
                    relayToPlayer(308, 382);
                    return;

                case 3500:
                    setPausedState(false);
                    setObjectActive(37, false);
                    stopThread(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;
                case 1000:
                	tryPlayerAction();
                	refreshViewport();
                	relayToPlayer(1274, 717);
                    return;
                case 8000:
                    setPausedState(false);
                    enterStageMode(true);
                    stopThread(2);
                    return;
                }
            return;

        case 6:
            return;

        case 7:
            if (i == 1)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;
                case 2000:
                	resetObject(2);
                	sendObjectCommand(2, 205888);
                    sendObjectCommand(0, 0);
                    int j4 = 200;
                    int k4 = 245;
                    int l4 = 233;
                    setCameraPosition(233, k4, j4);
                    return;

                case 6000:
                	loadDialogue(18);
                    return;
                case 6500:
                	int i3 = 1;
                	focusPlayer(true);
                    setPausedState(false);
                    stopThread(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;
                case 1500:
                	loadDialogue(19);
                    return;
                case 3000:
                    setPausedState(false);
                    enterStageMode(true);
                    stopThread(2);
                    return;
                }
            return;

        case 8:
            if (i == 1)
                switch (j) {
                case 0:
                	setPausedState(true);
                    return;
                case 500:
                	tryPlayerAction();
                	return;
                case 1500:
                	loadDialogue(20);
                    return;

                case 2000:
                    relayToPlayer(200, 158);
                    return;

                case 4000:
                    setPausedState(false);
                    setObjectActive(3, false);
                    setObjectActive(20, true);
                	setObjectActive(4, true);
                	setObjectActive(15, true);
                    stopThread(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;
                case 500:
                	loadDialogue(21);
                	return;

                case 1000:
                	refreshViewport();
                	relayToPlayer(1402, 653);
                    return;

                case 6000:
                    setPausedState(false);
                    enterStageMode(true);
                    stopThread(2);
                    return;
                }
            return;

        case 9:
            if (i == 1)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;
                case 1500:
                	tryPlayerAction();
                	relayToPlayer(154, 204);
                    return;
                case 4000:
                	loadDialogue(22);
                	return;
                case 4500:
                	int k2 = 53;
                	int l2 = 4;
                	spawnEffect(4, objects[k2].pos, null);
                	return;
                case 5500:
                    setObjectActive(53, false);
                    return;
                case 6500:
                	relayToPlayer(334, 206);
                    return;
                case 8500:
                	setObjectActive(54, false);
                    setPausedState(false);
                    stopThread(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setPausedState(true);
                    return;
                case 500:
                	refreshViewport();
                	relayToPlayer(6, 1102);
                    return;
                case 5000:
                    setPausedState(false);
                    enterStageMode(true);
                    stopThread(2);
                    return;
                }
            return;
        case 10:
            return;

        case 11:
            if (i == 1)
                switch (j) {
                case 0:
                    setPausedState(true);
                    setObjectActive(1, true);
                    sendObjectCommand(1, 205888);
                    sendObjectCommand(0, 0);
                    return;
                case 3000:
                	loadDialogue(23);
                    return;
                case 4000:
                	int i1 = 1;
                	focusPlayer(true);
                    setPausedState(false);
                    return;
                case 5000:
                	resetObject(1);
                    stopThread(1);
                    return;
                }
            if (i == 2)
                switch (j) {
                case 0:
                    setPausedState(true);
                    tryPlayerAction();
                    return;

                case 1500:
                	loadDialogue(24);
                    return;

                case 3000:
                    setPausedState(false);
                    enterStageMode(true);
                    stopThread(2);
                    return;
                }
            return;
        }
    }


    static void updateStep(int i) {
        switch (currentIndex) {
        case 0:
            return;

        case 1:
            return;

        case 2:
            return;

        case 3:
            if (i == 1)
                startThread(2, 500);
            return;

        case 4:
            return;

        case 5:
            return;

        case 6:
            if (i == 54)
                enterStageMode(true);
            return;

        case 7:
            if (i == 2)
                startThread(2, 500);
            return;

        case 8:
            return;

        case 9:
            return;

        case 10:
            return;

        case 11:
            if (i == 1)
                startThread(2, 500);
            return;
        }
    }
}
