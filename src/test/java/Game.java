import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Test helper: reaches GameCanvas's static members, which are private like the game wrote them.
final class Game {

    static Object get(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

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
