/*
 * The JAD's properties are read once at boot. Each test checks one use of them on the same running
 * game: the decoded label, the main menu chosen and the shouldShowBuy answers, then the dialog
 * shown when an idle demo level ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The demo with a distributor's JAD properties (src/test/resources/distributor.jad, a local URL).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DistributorTest {

    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu("/distributor.jad");
    }

    /**
     * Calls the private static shouldShowBuy by reflection; its argument selects the menu case
     * (true) or the exit case (false).
     */
    static boolean buy(boolean menu) throws Exception {
        return ((Boolean) Game.call("shouldShowBuy", menu)).booleanValue();
    }

    @Test
    public void a_labelEscapesAreDecodedAndCutTo16() throws Exception {
        assertEquals("Buy the \u00e9dition ", Game.get("moreGamesLabel"));
    }

    @Test
    public void b_buySetupChoosesTheMenuAndExitCases() throws Exception {
        assertEquals(Game.get("mainMenuWithBuy"), Game.get("currentMenu"));
        assertEquals(true, buy(true));
        assertEquals(false, buy(false));
        // With buySetup "exit" the two answers swap; "menu" is set back so that test c runs with
        // the menu case.
        Game.set("buySetup", "exit");
        assertEquals(false, buy(true));
        assertEquals(true, buy(false));
        Game.set("buySetup", "menu");
    }

    @Test
    public void c_idleDemoLevelEndsInTheBuyMessage() throws Exception {
        Game.newGame();
        Game.closeBriefing();
        // Starts idleTime at 89900, so the idle ending arrives within waitFor's 20 s. It must end
        // in dialog 58 while storyLevel stays 0.
        Game.set("idleTime", 89900);
        Game.waitFor(8);
        assertEquals(58, Game.getInt("dialogText"));
        assertEquals(0, Game.getInt("storyLevel"));
    }
}
