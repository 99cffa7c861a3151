import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 0 played by keys (a death in the pit and a retry, then the walk with a jump over it);
// then the trigger and script-timer rules in level 1, with the game loop held and frames run by the test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    static final int UP = 50, RIGHT = 54, FIRE = 53, BACK = -7;

    @BeforeClass
    public static void newGame() throws Exception {
        Game.toMainMenu();
        Game.press(FIRE);
        Game.waitFor(13);
        Game.press(FIRE);
        Game.waitFor(9);
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) Game.get("instance");
    }

    // Closes the briefing once it has loaded, then walks right until the screen is s; jumps where x is in jumpAt.
    static void walkUntil(int s, int jumpFrom, int jumpTo) throws Exception {
        Game.closeBriefing();
        long end = System.currentTimeMillis() + 60000;
        canvas().keyPressed(RIGHT);
        while (GameCanvas.currentScreen2 != s && System.currentTimeMillis() < end) {
            if (Game.getInt("dialogTimer") == Integer.MAX_VALUE)
                Game.press(FIRE);
            int x = GameCanvas.player == null ? 0 : GameCanvas.player.pos[0] >> 16;
            if (x >= jumpFrom && x < jumpTo)
                Game.press(UP);
            Thread.sleep(50);
        }
        canvas().keyReleased(RIGHT);
        Game.waitFor(s);
    }

    @Test
    public void a_deathInThePitRetriesFromTheCheckpoint() throws Exception {
        walkUntil(11, -1, -1);
        assertEquals(false, Game.get("inGame"));
        assertEquals(true, Game.get("bossAlive"));
        int savedX = Game.getInt("savedX");
        assertTrue(savedX > 300 && savedX < 400);
        Game.leaveResults();
        Game.waitFor(9);
        while (Game.getInt("loadProgress2") < 1000)
            Thread.sleep(50);
        assertEquals(savedX, GameCanvas.player.screenX);
    }

    @Test
    public void b_levelZeroIsPlayedToTheResults() throws Exception {
        walkUntil(11, 880, 900);
        assertEquals(true, Game.get("inGame"));
        assertEquals(1, Game.getInt("currentIndex"));
        assertTrue(GameCanvas.stats[1] > 0);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++)
            Game.call("updateGame", 50);
    }

    static void toLevelOneHeld() throws Exception {
        if (GameCanvas.currentScreen2 == 11) {
            Game.leaveResults();
            Game.waitFor(9);
            Game.closeBriefing();
        }
        Game.set("paused", Boolean.TRUE);
        Thread.sleep(300);
    }

    @Test
    public void c_aTriggerTileRunsOnce() throws Exception {
        toLevelOneHeld();
        BattleUnit enemy = GameCanvas.objects[26];
        assertEquals(false, enemy.isActive());
        GameCanvas.player.setTilePosition(300, 176);
        frames(1);
        assertEquals(true, enemy.isActive());
        enemy.setFlag(false);
        GameCanvas.player.setTilePosition(340, 176);
        frames(1);
        GameCanvas.player.setTilePosition(300, 176);
        frames(1);
        assertEquals(false, enemy.isActive());
    }

    static boolean bulletFlying() throws Exception {
        for (int[] b : (int[][]) Game.get("bulletSlots"))
            if (b[6] != -1)
                return true;
        return false;
    }

    @Test
    public void c1_bulletsHitEnemiesAndWalls() throws Exception {
        toLevelOneHeld();
        BattleUnit enemy = GameCanvas.objects[26];
        enemy.setTilePosition(400, 176);
        enemy.setFlag(true);
        GameCanvas.spawnBullet(2, 360 << 16, 162 << 16, 0, 0);
        frames(5);
        assertEquals(100, enemy.health);
        assertEquals(false, bulletFlying());
        GameCanvas.spawnBullet(2, 300 << 16, 168 << 16, 102944, 0);
        frames(2);
        assertEquals(false, bulletFlying());
        enemy.setFlag(false);
    }

    @Test
    public void d_scriptTimerFiresTickZeroAndStops() throws Exception {
        toLevelOneHeld();
        Game.call("startThread", 1, 500);
        assertEquals(true, Game.get("scrollPending"));
        frames(10);
        Game.call("stopThread", 1);
        Game.set("scrollPending", Boolean.FALSE);
        frames(30);
        assertEquals(false, Game.get("scrollPending"));
        assertEquals(0, ((int[]) Game.get("keyTimes"))[2]);
        Game.set("paused", Boolean.FALSE);
    }
}
