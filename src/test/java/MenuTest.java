import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    private static int input(int key) throws Exception {
        return ((Integer) Game.call("handleMenuInput", key)).intValue();
    }

    @Test
    public void menuWrapsAndReturnsTheChosenItemOrBack() throws Exception {
        Game.call("setMenu", (Object) new int[] { 42, 45, 27 });
        Game.set("touchState", 3);
        assertEquals(-1, input(0));
        assertEquals(27, input(4));
        assertEquals(-1, input(2));
        assertEquals(42, input(7));
        assertEquals(33, input(8));
        assertEquals(33, input(9));
    }
}
