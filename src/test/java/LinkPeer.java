import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * One running copy of the game in its own process, for LinkTest: it starts the MIDlet as
 * StartTest does and takes one command a line on stdin, answering one line on stdout.
 *   k CODE       press and release a key through the canvas
 *   g a.b.c      the value of a GameCanvas field path (a number indexes an array)
 *   s ID         select the menu item ID of the screen shown: '8' down to it, then '5'
 * It ends with its stdin.
 */
public class LinkPeer {
    public static void main(String[] args) throws Exception {
        GameCanvas canvas = StartTest.startGame();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready");
        String line;
        while ((line = in.readLine()) != null) {
            String arg = line.length() > 2 ? line.substring(2).trim() : "";
            try {
                if (line.startsWith("k")) {
                    StartTest.press(canvas, Integer.parseInt(arg));
                    System.out.println("ok");
                } else if (line.startsWith("g")) {
                    System.out.println("=" + get(canvas, arg));
                } else if (line.startsWith("s")) {
                    select(canvas, Integer.parseInt(arg));
                    System.out.println("ok");
                }
            } catch (Throwable t) {
                System.out.println("!" + t);
            }
            System.out.flush();
        }
        System.exit(0);
    }

    static void select(GameCanvas canvas, int id) throws InterruptedException {
        ScreenController menu = canvas.assets;
        for (int i = 0; i < menu.itemCount; i++) {
            int r = menu.items[menu.cursor];
            if (r >= 0 && Integer.parseInt(menu.menu[r][1]) == id) {
                break;
            }
            StartTest.press(canvas, '8');
        }
        StartTest.press(canvas, '5');
    }

    static Object get(Object o, String path) throws Exception {
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            if (o.getClass().isArray()) {
                o = java.lang.reflect.Array.get(o, Integer.parseInt(names[i]));
                continue;
            }
            Field f = null;
            for (Class c = o.getClass(); f == null && c != null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField(names[i]);
                } catch (NoSuchFieldException e) {
                }
            }
            f.setAccessible(true);
            o = f.get(o);
            if (o == null) {
                return null;
            }
        }
        return o;
    }
}
