/*
 * Each test sets only the static fields its method reads and then calls GameCanvas's private
 * static methods through Game's reflection helpers. Positions and sizes for the collision test are
 * in 16.16 fixed point, so the pixel values are shifted left by 16.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Rules that need no running MIDlet: menu input, the score tables and tile collision.
public class RulesTest {

    /**
     * Returns handleMenuInput's result for one input value, where -1 means nothing was chosen.
     */
    private static int input(int key) throws Exception {
        return ((Integer) Game.call("handleMenuInput", key)).intValue();
    }

    @Test
    public void menuWrapsAndReturnsTheChosenItemOrBack() throws Exception {
        // menuEnd 3 bounds a three-item menu. Inputs 0 and 2 give -1, 4 gives the last item 27, 7
        // gives the first item 42, and both 8 and 9 give 33.
        Game.call("setMenu", (Object) new int[] { 42, 45, 27 });
        Game.set("menuEnd", 3);
        assertEquals(-1, input(0));
        assertEquals(27, input(4));
        assertEquals(-1, input(2));
        assertEquals(42, input(7));
        assertEquals(33, input(8));
        assertEquals(33, input(9));
    }

    @Test
    public void insertScoreKeepsTheTableInOrder() throws Exception {
        Game.set("storyScoreNames", new String[] { "a", "b", "c", "d", "e" });
        Game.set("storyScores", new int[] { 50, 40, 30, 20, 10 });
        // 35 goes in after 40, so 30 and 20 shift down and 10 falls off. 5 is below every row, so
        // it changes nothing; false selects the story table.
        Game.call("insertScore", "x", 35, false);
        Game.call("insertScore", "y", 5, false);
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, (int[]) Game.get("storyScores"));
        assertArrayEquals(new String[] { "a", "b", "x", "c", "d" }, (String[]) Game.get("storyScoreNames"));
    }

    /**
     * x and y are the box position and half the box's width and height, all in pixels.
     */
    private static boolean hits(int x, int y, int half) throws Exception {
        return ((Boolean) Game.call("sweepTileCollision", x << 16, y << 16, half << 16, half << 16)).booleanValue();
    }

    @Test
    public void tileCollisionWithSlopes() throws Exception {
        // 16 px cells; the slope (3) at column 1, row 2 has solid cells right of and below it
        Game.set("collisionData", new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 0, 1, 1, 1, 1 });
        Game.set("mapWidth", (short) 4);
        Game.set("mapHeight", (short) 4);
        GameCanvas.tileWidth = 16 << 16;
        GameCanvas.tileHeight = 16 << 16;
        // The grid is read row by row. (8,8,4) spans only the empty cell (0,0), so false.
        // (40,46,4) reaches solid cell (2,2), so true. (19,35,2) and (29,45,2) both lie in the
        // slope cell, the first above its surface and the second below. (-8,8,4) is outside the
        // map, which counts as solid.
        assertEquals(false, hits(8, 8, 4));
        assertEquals(true, hits(40, 46, 4));
        assertEquals(false, hits(19, 35, 2));
        assertEquals(true, hits(29, 45, 2));
        assertEquals(true, hits(-8, 8, 4));
    }
}
