/*
 * A fresh boot must show dialog 56. The right soft key answers it, which leaves soundOn false, and
 * then splash screen 3 gives way to main menu 4, whose first item is 42.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startAsksForSoundThenShowsSplashAndMainMenu() throws Exception {
        Game.boot();
        assertEquals(56, Game.getInt("dialogText"));
        Game.press(-7);
        assertEquals(false, Game.get("soundOn"));
        Game.waitFor(3);
        Game.waitFor(4);
        assertEquals(42, ((int[]) Game.get("currentMenu"))[0]);
    }
}
