import java.util.concurrent.Callable;

import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless host, as the phone starts it, and presses its keys.
final class Phone {
    /**
     * The key codes passed to keyPressed. Every one is negative.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    // Starts the MIDlet with the given descriptor and waits for the language list.
    static void start(final String jad) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // The system class loader runs the game in the test's own loader, so the statics
                // the tests read are the game's. The record store is kept in memory.
                Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet",
                    "--propertiesjad", jad});
            }
        });
        // A daemon, so the emulator's thread does not keep the JVM alive after the tests.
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
            // Pressed and released at once, as a menu key.
            GameScreen.instance.keyPressed(key);
            GameScreen.instance.keyReleased(key);
            await("the key " + key + " to be handled", new Callable<Boolean>() {
                public Boolean call() {
                    // the OK of an online message re-opens the ghost menu at each tick, until the next key
                    return GameScreen.action == 21
                            || GameScreen.screen == 22 && (GameScreen.action == 48 || GameScreen.action == 49);
                }
            });
            // Gives the fade time to end after the game has acted.
            Thread.sleep(400);
        }
    }

    // Holds a key down in a race, until release.
    static void hold(int key) {
        GameScreen.instance.keyPressed(key);
    }

    static void release(int key) {
        GameScreen.instance.keyReleased(key);
    }

    static int field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(owner)).intValue();
    }

    // Starts the game with its descriptor and opens a new profile in slot 0, named AAA: the game menu.
    static void startNewGame(String jad) throws Exception {
        start(jad);
        // English, NEW GAME, slot 0, then three RIGHT presses pass the letters unchanged, so the
        // name stays AAA.
        press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT, RIGHT, RIGHT, RIGHT, SOFT_LEFT);
        if (GameScreen.screen != 10) {
            throw new AssertionError("not on the game menu: " + GameScreen.screen);
        }
    }

    // From the track screen, starts the race on the chosen track and waits for the countdown to end.
    static void race() throws Exception {
        press(SOFT_LEFT);
        await("the race to start", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.mode == 12 && !RoadRenderer.countdown;
            }
        });
    }

    // Moves the player's car along the road, a few car lengths a tick, as far as the given position.
    static void driveTo(int position) throws Exception {
        // Stops early once results or a message show, since the race has ended.
        while (RaceCar.cars[0].trackPos < position && !RoadRenderer.resultsMode && !RoadRenderer.messageMode) {
            // Steps are capped at 300 and the last step is cut short. From 1000 to 1700 the car
            // goes 1300, 1600, then 1700.
            RaceCar.cars[0].trackPos += Math.min(300, position - RaceCar.cars[0].trackPos);
            Thread.sleep(120);
        }
    }

    // Waits for the results and the way back to the menus.
    static void awaitMenus() throws Exception {
        await("the menus", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.mode == 14 && GameScreen.action == 21;
            }
        });
        // As in press, lets the fade end.
        Thread.sleep(400);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, 20000);
    }

    static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms and fails after the timeout, 20 s by default.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
