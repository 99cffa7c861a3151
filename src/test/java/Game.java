import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Test helper: reaches GameCanvas's static members, which are private like the game wrote them.
final class Game {

    // Starts the MIDlet in MicroEmulator with the game's classes as the test's own.
    static void boot(String... properties) throws Exception {
        // The null slot is filled only when a JAD is given.
        String[] args = { "--usesystemclassloader", "Hellboy", "--propertiesjad", null };
        if (properties.length > 0)
            args[3] = new java.io.File(Game.class.getResource(properties[0]).toURI()).getPath();
        // Without a JAD, only the two leading options are passed, so no null reaches the emulator.
        org.microemu.app.Headless.main(properties.length > 0 ? args : new String[] { args[0], args[1] });
        // Screen 8 is the dialogue holding the sound question.
        waitFor(8);
    }

    // Boots, answers the sound question with No and waits for the main menu.
    static void toMainMenu(String... properties) throws Exception {
        boot(properties);
        // The right soft key (-7) answers No.
        press(-7);
        waitFor(4);
    }

    // From the main menu: Play, then New game; waits for level 0's briefing.
    static void newGame() throws Exception {
        press(53);
        waitFor(13);
        press(53);
        waitFor(9);
    }

    // Waits for the level to load, then closes its briefing with fire.
    static void closeBriefing() throws Exception {
        // A loadProgress of 1000 marks a finished load.
        while (getInt("loadProgress") < 1000)
            Thread.sleep(50);
        press(53);
    }

    // On the results screen: waits out its splash, then presses fire.
    static void leaveResults() throws Exception {
        while (getInt("resultsDelay") > 0)
            Thread.sleep(50);
        press(53);
    }

    // Closes the briefing once it has loaded, then walks right (6) until the screen is s; jumps (2) where jumpFrom <= x < jumpTo.
    static void walkUntil(int s, int jumpFrom, int jumpTo) throws Exception {
        closeBriefing();
        GameCanvas canvas = (GameCanvas) get("instance");
        // A 60 s cap ends a stuck walk, and waitFor then fails, naming the screen reached.
        long end = System.currentTimeMillis() + 60000;
        // '6' (54) stays held for the whole walk and is released once the screen changes.
        canvas.keyPressed(54);
        while (GameCanvas.currentScreen != s && System.currentTimeMillis() < end) {
            pressFireOnDialogue();
            // pos is 16.16 fixed point, so for example 340 << 16 shifts back to x = 340 px.
            int x = GameCanvas.player == null ? 0 : GameCanvas.player.pos[0] >> 16;
            // With jumpFrom = jumpTo = -1 the range is empty and Red never jumps.
            if (x >= jumpFrom && x < jumpTo)
                press(50);
        }
        canvas.keyReleased(54);
        waitFor(s);
    }

    // Closes a dialogue that waits for a key.
    static void pressFireOnDialogue() throws Exception {
        // A timer of Integer.MAX_VALUE means the dialogue waits for a key.
        if (getInt("dialogTimer") == Integer.MAX_VALUE)
            press(53);
        Thread.sleep(50);
    }

    static void waitFor(int screen) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.currentScreen != screen) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + GameCanvas.currentScreen + ", not " + screen);
            Thread.sleep(20);
        }
        // The extra 200 ms lets the new screen finish its first frames.
        Thread.sleep(200);
    }

    // A key as the phone sends it (MIDP key code), held for two frames.
    static void press(int keyCode) throws Exception {
        GameCanvas canvas = (GameCanvas) get("instance");
        canvas.keyPressed(keyCode);
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static Object get(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        // A null target works because every field read here is static.
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        // This works only on int fields; a short field fails the Integer cast.
        return ((Integer) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * This takes the first method with a matching name and argument count, so same-count overloads
     * are not told apart.
     */
    static Object call(String method, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
