/*
 * The cursor and all other GameCanvas state are static and shared across tests, so each test must
 * leave the game on main menu screen 4. Exit runs last because it ends the MIDlet. choose counts
 * DOWN presses from the top entry, and back uses the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The main menu's entries as a player uses them; each test starts and ends on the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

    static final int DOWN = 56, FIRE = 53, BACK = -7, OK = -6;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Game.toMainMenu();
    }

    // Chooses main-menu entry n (0 = Play ... 5 = Exit) and waits for screen s.
    static void choose(int n, int s) throws Exception {
        for (int i = 0; i < n; i++)
            Game.press(DOWN);
        Game.press(FIRE);
        Game.waitFor(s);
    }

    static void back() throws Exception {
        Game.press(BACK);
        Game.waitFor(4);
    }

    @Test
    public void a_everySubmenuOpensAndComesBack() throws Exception {
        // Entries 0 to 5 lead to screens 13, 14, 6, 17, 5 and 8. Entry 3's first item opens screen
        // 5 showing strings[25], and BACK there returns to 17 before the main menu.
        choose(0, 13);
        back();
        choose(1, 14);
        back();
        choose(2, 6);
        back();
        choose(3, 17);
        Game.press(FIRE);
        Game.waitFor(5);
        assertEquals(((String[]) Game.get("strings"))[25], Game.get("statusText"));
        Game.press(BACK);
        Game.waitFor(17);
        back();
        choose(4, 5);
        // Because indexOf must be greater than 0, the version text has to follow other subtitle
        // text.
        assertTrue(((String) Game.get("subtitle")).indexOf("Version 1.0") > 0);
        back();
        choose(5, 8);
        // Exit first asks with dialog 50, and BACK cancels it.
        assertEquals(50, Game.getInt("dialogText"));
        back();
    }

    @Test
    public void b_vibrationSurvivesARestart() throws Exception {
        choose(2, 6);
        // The options screen's second item turns vibration off.
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals(false, Game.get("vibrationOn"));
        back();
        // Setting the field on by hand and calling startGame again must restore the stored off
        // value. startGame also asks the sound question again, which BACK answers before the main
        // menu returns.
        Game.set("vibrationOn", Boolean.TRUE);
        Game.call("startGame");
        assertEquals(false, Game.get("vibrationOn"));
        Game.press(BACK);
        Game.waitFor(4);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        choose(5, 8);
        // OK confirms exit, and after that the emulator must no longer report this MIDlet as
        // current.
        Game.press(OK);
        Thread.sleep(500);
        assertEquals(true, Game.get("exiting"));
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Hellboy.instance);
    }
}
