import java.util.concurrent.Callable;

import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless host, as the phone starts it, and presses its keys.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    // Starts the MIDlet with the given descriptor and waits for the language list.
    static void start(final String jad) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet",
                    "--propertiesjad", jad});
            }
        });
        host.setDaemon(true);
        host.start();
        await("the language list", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.loaded && GameScreen.mode == 14 && GameScreen.screen == 8;
            }
        });
    }

    // Presses and releases a key on a menu, then waits until the game has acted on it and its fade is over.
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            GameScreen.instance.keyPressed(key);
            GameScreen.instance.keyReleased(key);
            await("the key " + key + " to be handled", new Callable<Boolean>() {
                public Boolean call() {
                    return GameScreen.action == 21;
                }
            });
            Thread.sleep(400);
        }
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, 20000);
    }

    static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
