import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Bonus survival from the play menu to the results, then name entry and the high-score pages.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest {

    /**
     * MIDP key codes: DOWN, FIRE, KEY2 and KEY3 are the digit keys 8, 5, 2 and 3, while BACK, OK
     * and CLEAR are negative device codes for the soft and clear keys.
     */
    static final int DOWN = 56, FIRE = 53, BACK = -7, OK = -6, CLEAR = -8, KEY2 = 50, KEY3 = 51;

    @BeforeClass
    public static void toBonus() throws Exception {
        Game.toMainMenu();
        // FIRE on the main menu's first entry opens the play menu (13), and its second entry then
        // leads to screen 12, whose briefing must be closed before play.
        Game.press(FIRE);
        Game.waitFor(13);
        Game.press(DOWN);
        Game.press(FIRE);
        Game.waitFor(12);
        Game.closeBriefing();
    }

    @Test
    public void a_wavesComeUntilThePlayerDies() throws Exception {
        assertEquals(8, ((Object[]) Game.get("spawnPoints")).length);
        // After three seconds of play, exactly two objects of type 2 are expected to be active.
        Thread.sleep(3000);
        int spawned = 0;
        for (int i = 0; i < GameCanvas.objects.length; i++)
            if (GameCanvas.objects[i].type == 2 && GameCanvas.objects[i].isActive())
                spawned++;
        assertEquals(2, spawned);
        // a last wave that completes repeats
        short[][] waves = (short[][]) Game.get("bonusWaves");
        // Sets the final wave's second value to 1 and points waveIndex at that wave with no delay;
        // 300 ms later the index must still be the last one, not past the end of the array.
        waves[waves.length - 1][1] = 1;
        Game.set("waveIndex", waves.length - 1);
        Game.set("waveDelay", 0);
        Thread.sleep(300);
        assertEquals(waves.length - 1, Game.getInt("waveIndex"));
        // Damage far above any health ends the run on results screen 11. bonusMode must still be
        // set, stats[0] (which PauseTest treats as a running play clock) must be at least 3000
        // after the sleeps above, and the result must count as a new high score.
        GameCanvas.player.takeDamage(5000);
        Game.waitFor(11);
        assertEquals(true, Game.get("bonusMode"));
        assertTrue(GameCanvas.stats[0] >= 3000);
        assertEquals(true, Game.get("newHighScore"));
    }

    /**
     * The name typed so far, read from the private textBuffer.
     */
    static String name() throws Exception {
        return Game.get("textBuffer").toString();
    }

    @Test
    public void b_nameEntryByMultiTap() throws Exception {
        Game.leaveResults();
        Game.waitFor(7);
        // Two taps on the 2 key cycle to its second letter. The 3 key commits that letter as "B"
        // and starts a new one, shown in currentChar as 'D'.
        Game.press(KEY2);
        Game.press(KEY2);
        Game.press(KEY3);
        assertEquals("B", name());
        assertEquals('D', ((Character) Game.get("currentChar")).charValue());
        // Two CLEARs remove the pending letter and the committed one, so the buffer is empty.
        Game.press(CLEAR);
        Game.press(CLEAR);
        assertEquals("", name());
        // OK with an empty name is expected to leave the screen on name entry (7).
        Game.press(OK);
        assertEquals(7, GameCanvas.currentScreen);
        // A single tap left alone for 1.2 s is committed by timeout as "A"; OK then saves it and
        // opens the bonus table (14), which must list "A".
        Game.press(KEY2);
        Thread.sleep(1200);
        assertEquals("A", name());
        Game.press(OK);
        Game.waitFor(14);
        assertEquals(true, Game.get("bonusScoresShown"));
        assertTrue(java.util.Arrays.asList((String[]) Game.get("bonusScoreNames")).contains("A"));
    }

    @Test
    public void c_fireFlipsTheHighScorePage() throws Exception {
        // Each FIRE toggles between the two tables. The other page's first detail value is
        // expected to be "10000", and BACK returns to the main menu (4).
        Game.press(FIRE);
        assertEquals(false, Game.get("bonusScoresShown"));
        assertEquals("10000", ((String[]) Game.get("detailValues"))[0]);
        Game.press(FIRE);
        assertEquals(true, Game.get("bonusScoresShown"));
        Game.press(BACK);
        Game.waitFor(4);
    }
}
