/*
 * Test a runs with sound left off from the boot question, and test b turns it on, so name order
 * matters. SilentMixerProvider.starts counts player starts on the test device, and GameCanvas's
 * private players array is read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Sound requests through LoaderTask and MicroEmulator's MMAPI players (on the silent test device).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    static final int FIRE = 53, DOWN = 56, BACK = -7;

    @BeforeClass
    public static void soundOff() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void a_soundOffPlaysNothing() throws Exception {
        // After a reset, three requests 200 ms apart must start nothing and create no first
        // player.
        SilentMixerProvider.starts = 0;
        for (int i = 0; i < 3; i++) {
            GameCanvas.requestSound(5);
            Thread.sleep(200);
        }
        assertEquals(0, SilentMixerProvider.starts);
        assertEquals(null, ((Object[]) Game.get("players"))[0]);
    }

    @Test
    public void b_soundOnPlaysRequestsAndMenuMusic() throws Exception {
        // The third main-menu entry opens options (6), and FIRE on its first item turns sound on.
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIRE);
        Game.waitFor(6);
        Game.press(FIRE);
        assertEquals(true, Game.get("soundOn"));
        Game.press(BACK);
        Game.waitFor(4);
        // Back on the main menu, the menu music must have created players[0] and started at least
        // once.
        Thread.sleep(500);
        assertTrue(((Object[]) Game.get("players"))[0] != null);
        assertTrue(SilentMixerProvider.starts > 0);
        // Five DOWNs reach Exit, which opens dialog screen 8. One request there must add exactly
        // one start, and BACK cancels the exit.
        for (int i = 0; i < 5; i++)
            Game.press(DOWN);
        Game.press(FIRE);
        Game.waitFor(8);
        Thread.sleep(300);
        int before = SilentMixerProvider.starts;
        GameCanvas.requestSound(5);
        Thread.sleep(300);
        assertEquals(before + 1, SilentMixerProvider.starts);
        Game.press(BACK);
        Game.waitFor(4);
    }
}
