import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The play menu once a story level is finished: Continue, and Select level with a replay's score.
public class PlayMenuTest {

    static final int DOWN = 56, FIRE = 53, BACK = -7, SOFT = -6;

    // Waits for level 0 to load and puts Red before its exit, then walks to the results.
    static void finishLevelZero() throws Exception {
        while (Game.getInt("loadProgress") < 1000)
            Thread.sleep(50);
        // This puts Red just before the exit; -1, -1 in walkUntil means he never jumps.
        GameCanvas.player.setTilePosition(1460, 592);
        Game.walkUntil(11, -1, -1);
    }

    // From a briefing: the pause menu's Quit, confirmed, then Play.
    static void quitToPlayMenu() throws Exception {
        Game.closeBriefing();
        Game.press(SOFT);
        // Quit is the pause menu's fifth entry.
        for (int i = 0; i < 4; i++)
            Game.press(DOWN);
        Game.press(FIRE);
        Game.waitFor(8);
        Game.press(SOFT);
        Game.waitFor(4);
        Game.press(FIRE);
        Game.waitFor(13);
    }

    @Test
    public void continueAndSelectLevel() throws Exception {
        Game.toMainMenu();
        Game.newGame();
        finishLevelZero();
        Game.leaveResults();
        Game.waitFor(9);
        quitToPlayMenu();
        // Once level 0 is finished, the play menu's first item is Continue (40).
        assertEquals(40, ((int[]) Game.get("currentMenu"))[0]);
        Game.press(FIRE);
        Game.waitFor(9);
        // Continue resumes at the next story level.
        assertEquals(1, Game.getInt("currentLevel"));

        quitToPlayMenu();
        // The fourth entry is Select level: screen 15, then 16, then the level itself.
        for (int i = 0; i < 3; i++)
            Game.press(DOWN);
        Game.press(FIRE);
        Game.waitFor(15);
        Game.press(FIRE);
        Game.waitFor(16);
        Game.press(FIRE);
        Game.waitFor(9);
        assertEquals(0, Game.getInt("currentLevel"));
        int[] levelScores = (int[]) Game.get("levelScores");
        levelScores[0] = 1;    // a best score that the replay beats
        finishLevelZero();
        while (Game.getInt("resultsDelay") > 0)
            Thread.sleep(50);
        // Back on a replay's results returns to level select instead of the next level.
        Game.press(BACK);
        Game.waitFor(15);
        // A replay leaves the story progress at 1, stores its better score for level 0 only and
        // leaves level 1's at 0.
        assertEquals(1, Game.getInt("storyLevel"));
        assertTrue(levelScores[0] > 1);
        assertEquals(0, levelScores[1]);
    }
}
