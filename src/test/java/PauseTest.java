/*
 * All tests share one level-0 session that @BeforeClass starts. Before each test, @Before waits
 * for play screen 9 and opens the pause menu, so each test must end back on screen 9. stats[0]
 * serves as a clock that must stand still while paused. Restart and quit reload or discard the
 * level, so they come last in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The in-game pause menu {26, 44, 27, 38, 28} in level 0; each test opens it with the left soft key.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    /**
     * SOFT is the left soft key, which opens the pause menu and confirms dialogs; BACK is the
     * right soft key.
     */
    static final int DOWN = 56, FIRE = 53, BACK = -7, SOFT = -6;

    @BeforeClass
    public static void inLevel() throws Exception {
        Game.toMainMenu();
        Game.newGame();
        Game.closeBriefing();
    }

    @Before
    public void openPauseMenu() throws Exception {
        Game.waitFor(9);
        Game.press(SOFT);
        assertEquals(true, Game.get("pauseMenuOpen"));
    }

    /**
     * Moves the cursor down n entries from the first one and fires, so n indexes the pause menu's
     * item list.
     */
    static void choose(int n) throws Exception {
        for (int i = 0; i < n; i++)
            Game.press(DOWN);
        Game.press(FIRE);
    }

    @Test
    public void a_resumeGoesOnPlaying() throws Exception {
        // The clock must not move for 300 ms while the menu is open, and it must grow again after
        // Resume.
        int time = GameCanvas.stats[0];
        Thread.sleep(300);
        assertEquals(time, GameCanvas.stats[0]);
        choose(0);
        assertEquals(false, Game.get("pauseMenuOpen"));
        Thread.sleep(300);
        assertTrue(GameCanvas.stats[0] > time);
    }

    @Test
    public void b_optionsAndHelpComeBackToThePauseMenu() throws Exception {
        // Options opens a menu whose second item id is 36. DOWN and FIRE then switch vibration
        // off, and BACK must restore the very pauseMenu array as currentMenu.
        choose(2);
        assertEquals(36, ((int[]) Game.get("currentMenu"))[1]);
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals(false, Game.get("vibrationOn"));
        Game.press(BACK);
        assertEquals(Game.get("pauseMenu"), Game.get("currentMenu"));
        // Help records 38 in pauseSubmenu. The first BACK clears it to -1, and the second BACK
        // closes the pause menu.
        choose(3);
        assertEquals(38, Game.getInt("pauseSubmenu"));
        Game.press(BACK);
        assertEquals(-1, Game.getInt("pauseSubmenu"));
        Game.press(BACK);
        assertEquals(false, Game.get("pauseMenuOpen"));
    }

    @Test
    public void c_restartAsksThenReloadsTheLevel() throws Exception {
        // Moves the player away from the start so the reload is visible. Restart asks with dialog
        // 52, and after the soft key confirms and the new briefing closes, screenX is back at 40.
        GameCanvas.player.setTilePosition(300, 592);
        choose(1);
        Game.waitFor(8);
        assertEquals(52, Game.getInt("dialogText"));
        Game.press(SOFT);
        Game.waitFor(9);
        Game.closeBriefing();
        assertEquals(40, GameCanvas.player.screenX);
    }

    @Test
    public void d_hideNotifyPausesAndShowNotifyRunsAgain() throws Exception {
        // BACK closes the menu first, so that hideNotify has to reopen it and set paused.
        // showNotify clears only paused, and BACK then closes the menu, after which the clock runs
        // again.
        Game.press(BACK);
        Thread.sleep(200);
        GameCanvas canvas = (GameCanvas) Game.get("instance");
        canvas.hideNotify();
        assertEquals(true, Game.get("pauseMenuOpen"));
        assertEquals(true, Game.get("paused"));
        Thread.sleep(300);
        canvas.showNotify();
        assertEquals(false, Game.get("paused"));
        Thread.sleep(300);
        Game.press(BACK);
        int time = GameCanvas.stats[0];
        Thread.sleep(300);
        assertTrue(GameCanvas.stats[0] > time);
    }

    @Test
    public void e_quitAsksThenReturnsToTheMainMenu() throws Exception {
        // Quit asks with dialog 54. Confirming returns to the main menu with the level's objects
        // array set to null.
        choose(4);
        Game.waitFor(8);
        assertEquals(54, Game.getInt("dialogText"));
        Game.press(SOFT);
        Game.waitFor(4);
        assertEquals(null, GameCanvas.objects);
    }
}
