/*
 * Tests share one game started in @BeforeClass and run in name order, each picking up the screen
 * the previous one left. Tests a and b walk level 0 with walkUntil, tests c to d set paused so the
 * loop holds while the test steps updateGame itself, and test e switches to level 3 through
 * setScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 0 played by keys (a death in the pit and a retry, then the walk with a jump over it);
// then the trigger, bullet, drawing and script-timer rules in level 1, with the game loop held and frames run by the test;
// last, the Crypt Lord level ending when its boss dies.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.toMainMenu();
        Game.newGame();
    }

    @Test
    public void a_deathInThePitRetriesFromTheCheckpoint() throws Exception {
        // Walking right without jumping ends on the results screen without a win. The checkpoint x
        // saved on the way, between 300 and 400, is where the player must reappear after the
        // reload.
        Game.walkUntil(11, -1, -1);
        assertEquals(false, Game.get("levelWon"));
        assertEquals(true, Game.get("checkpointSaved"));
        int savedX = Game.getInt("savedX");
        assertTrue(savedX > 300 && savedX < 400);
        Game.leaveResults();
        Game.waitFor(9);
        while (Game.getInt("loadProgress") < 1000)
            Thread.sleep(50);
        assertEquals(savedX, GameCanvas.player.screenX);
    }

    @Test
    public void b_levelZeroIsPlayedToTheResults() throws Exception {
        // Jumping while x is in 880..899 clears the pit. The win must advance storyLevel to 1 and
        // leave a positive stats[1].
        Game.walkUntil(11, 880, 900);
        assertEquals(true, Game.get("levelWon"));
        assertEquals(1, Game.getInt("storyLevel"));
        assertTrue(GameCanvas.stats[1] > 0);
    }

    /**
     * Runs n updates by reflection on the test thread, each with argument 50.
     */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++)
            Game.call("updateGame", 50);
    }

    /**
     * Coming from results (11), this moves into level 1 and closes its briefing. In every case it
     * sets paused and waits 300 ms so that only frames() drives the state afterwards.
     */
    static void toLevelOneHeld() throws Exception {
        if (GameCanvas.currentScreen == 11) {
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
        // Object 26 starts inactive, and one frame with the player at (300, 176) activates it.
        // After it is switched off and the player steps away and back, it must stay off, so the
        // trigger fires only once.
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

    /**
     * A bullet slot is live while its element 6 is not -1.
     */
    static boolean bulletFlying() throws Exception {
        for (int[] b : (int[][]) Game.get("bullets"))
            if (b[6] != -1)
                return true;
        return false;
    }

    @Test
    public void c1_bulletsHitEnemiesAndWalls() throws Exception {
        toLevelOneHeld();
        BattleUnit enemy = GameCanvas.objects[26];
        // With the enemy at x 400, a kind-2 bullet at x 360 must be gone within 5 frames while the
        // enemy keeps 100 health; a second bullet at x 300 must be gone within 2 frames.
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

    /**
     * Drops the alpha byte so that the pixel compares with a plain RGB colour.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void c2_tilesWithNoImageAreFilledAndAHighRageShowsItsBar() throws Exception {
        toLevelOneHeld();
        Image image = Image.createImage(128, 160);
        Graphics g = image.getGraphics();
        short[] index = (short[]) Game.get("tileRefs");
        Object[] tiles = (Object[]) Game.get("cachedTiles");
        short part = index[0];
        Object sky = tiles[0];
        // Clears tile reference 0 and its cached image so drawTiles must fill that cell with the
        // current colour, seen at pixel (0,0). Both are restored right after the call.
        index[0] = -1;
        tiles[0] = null;
        g.setColor(0x123456);
        Game.call("drawTiles", g, 0);
        index[0] = part;
        tiles[0] = sky;
        assertEquals(0x123456, pixel(image, 0, 0));
        // drawBar with 100000000 against 131072000 must paint its colour at pixel (100, 153).
        Game.call("drawBar", g, 92, 100000000, 131072000, 0xf0a000, false);
        assertEquals(0xf0a000, pixel(image, 100, 153));
    }

    @Test
    public void d_scriptTimerFiresTickZeroAndStops() throws Exception {
        toLevelOneHeld();
        // startTimer(1, 500) sets borderClosing at once. After stopTimer and clearing the flag by
        // hand, 30 more frames must not set it again, and scriptTimers[2] must be 0. paused is
        // cleared at the end so the loop runs again for test e.
        Game.call("startTimer", 1, 500);
        assertEquals(true, Game.get("borderClosing"));
        frames(10);
        Game.call("stopTimer", 1);
        Game.set("borderClosing", Boolean.FALSE);
        frames(30);
        assertEquals(false, Game.get("borderClosing"));
        assertEquals(0, ((int[]) Game.get("scriptTimers"))[2]);
        Game.set("paused", Boolean.FALSE);
    }

    // Level 3: the Crypt Lord dies while Red already stands on the end trigger (x 176..191); the level still ends.
    @Test
    public void e_theCryptLordLevelEndsWhenRedStandsOnTheEndTrigger() throws Exception {
        // Returns to the main menu, sets storyLevel to 3 and opens screen 9, which loads that
        // level.
        Game.call("setScreen", 4, false, false);
        Game.waitFor(4);
        Game.set("storyLevel", Integer.valueOf(3));
        Game.call("setScreen", 9, false, false);
        Game.waitFor(9);
        Game.closeBriefing();
        GameCanvas.player.setTilePosition(80, 208);
        BattleUnit boss = GameCanvas.objects[1];
        // Holds the player at x 80 and closes dialogues until the boss is active and
        // scriptTimers[3] is 0.
        while (!boss.isActive() || ((int[]) Game.get("scriptTimers"))[3] != 0)
            Game.pressFireOnDialogue();
        // The loop is held while the player is placed inside the end trigger and the boss is
        // killed, so both take effect before the next update.
        Game.set("paused", Boolean.TRUE);
        Thread.sleep(100);
        GameCanvas.player.setTilePosition(184, 208);
        boss.takeDamage(100000);
        Game.set("paused", Boolean.FALSE);
        // After resuming, results screen 11 must appear within 20 s while any dialogues are
        // closed.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.currentScreen != 11 && System.currentTimeMillis() < end)
            Game.pressFireOnDialogue();
        assertEquals(11, GameCanvas.currentScreen);
    }
}
