/*
 * Drives the game through its menus with Phone key presses and checks the static fields of
 * GameScreen after each one. Tests run in name order and share one game started once in startGame,
 * so each test begins on the screen the test before it left. Renaming or reordering a test
 * therefore breaks the chain. The run covers choosing a language, storing the options and reading
 * them back, help paging, the about, score and exit screens, naming a profile, the track and
 * garage screens, the overwrite question and ending the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

// The menus of a first start, in English: each test goes on from the screen the one before left.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Values of GameScreen.screen that the tests compare against; the language list, 8, appears
     * only as a literal.
     */
    static final int MAIN = 0, OPTIONS = 1, NAME = 2, SLOTS = 3, HELP = 4, ABOUT = 5, GARAGE = 6, TRACKS = 7,
        OVERWRITE = 9, GAME = 10, SCORES = 11, EXIT = 14;

    @BeforeClass
    public static void startGame() throws Exception {
        // Phone.start returns only once the language list is shown, so the first test can check
        // that list at once.
        Phone.start("game.jad");
    }

    // Moves the cursor down to a main menu item and chooses it.
    static void choose(int item) throws Exception {
        assertEquals(MAIN, GameScreen.screen);
        // Presses DOWN until the cursor reaches the item, giving up after 7 presses, the size of
        // the main menu. If the cursor never gets there, SOFT_LEFT still picks whatever row it is
        // on, and the caller's screen assertion fails instead of the loop hanging. For example,
        // choose(3) from row 0 presses DOWN three times.
        for (int tries = 0; GameScreen.cursor != item && tries < 7; tries++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void a_introLoadsIntoTheLanguageList() {
        assertEquals(8, GameScreen.screen);
        assertArrayEquals(new String[] {"English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch", "Italiano"},
                GameScreen.labels);
    }

    @Test
    public void b_choosingALanguageShowsTheMainMenu() throws Exception {
        // The cursor starts on English, so SOFT_LEFT picks it.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(MAIN, GameScreen.screen);
        assertArrayEquals(new String[] {"NEW GAME", "CONTINUE", "OPTIONS", "HIGH SCORES", "HELP", "ABOUT", "EXIT"},
                GameScreen.labels);
    }

    @Test
    public void c_optionsToggleAndComeBackFromTheRecordStore() throws Exception {
        choose(2);
        assertEquals(OPTIONS, GameScreen.screen);
        // Each pass toggles the option under the cursor and moves down one row, so each of the
        // four options is toggled once.
        for (int option = 0; option < 4; option++) {
            Phone.press(Phone.SOFT_LEFT, Phone.DOWN);
        }
        assertArrayEquals(new byte[] {0, 0, 0, 0}, GameScreen.settings);
        assertFalse("online off hides the ghost menu", GameScreen.enabled[GAME][2]);
        // what the next start reads back
        System.arraycopy(new byte[] {1, 1, 1, 1}, 0, GameScreen.settings, 0, 4);
        // Writing ones into memory and then reloading must bring the zeros back, which shows the
        // toggles reached the record store and were not only held in memory.
        GameScreen.loadAllRecords();
        assertArrayEquals(new byte[] {0, 0, 0, 0}, GameScreen.settings);
        // Back up to the fourth option and toggle it on again. Later tests here need the online
        // menus, and HiScore.deployed follows that setting.
        Phone.press(Phone.UP, Phone.SOFT_LEFT);
        assertEquals(1, GameScreen.settings[3]);
        assertTrue(HiScore.deployed);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, GameScreen.screen);
    }

    @Test
    public void d_helpTurnsItsPagesAndStopsAtTheLast() throws Exception {
        choose(4);
        assertEquals(HELP, GameScreen.screen);
        // With online on, help has eight pages; OnlineTest shows six when it is off.
        assertEquals(8, GameScreen.labels.length);
        assertTrue(GameScreen.lines.elementAt(0).toString().startsWith("CONTROLS:"));
        // Each SOFT_LEFT turns one page, and the cursor holds the page index. On the last page a
        // further SOFT_LEFT stays on page 7.
        for (int page = 1; page < 8; page++) {
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(page, GameScreen.cursor);
        }
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameScreen.cursor);
        assertTrue(GameScreen.lines.elementAt(0).toString().startsWith("ONLINE SCORES:"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, GameScreen.screen);
    }

    @Test
    public void e_aboutHighScoresAndExitGoBack() throws Exception {
        choose(5);
        assertEquals(ABOUT, GameScreen.screen);
        assertEquals("STREET RACING ON YOUR", GameScreen.lines.elementAt(0));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(MAIN, GameScreen.screen);
        choose(3);
        assertEquals(SCORES, GameScreen.screen);
        // The built-in table that a first start shows before any race.
        assertArrayEquals(new String[] {"ACE", "MAX", "ZED", "KAT", "ROY", "SAM"}, GameScreen.hiNames);
        // Leaving the scores returns to the main menu, which choose asserts.
        Phone.press(Phone.SOFT_LEFT);
        choose(6);
        assertEquals(EXIT, GameScreen.screen);
        // SOFT_RIGHT answers no to the exit question.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, GameScreen.screen);
    }

    @Test
    public void f_newGameTakesAThreeLetterName() throws Exception {
        // On a first start, NEW GAME opens the slot list, and the first slot leads straight to
        // name entry without the overwrite question.
        choose(0);
        assertEquals(SLOTS, GameScreen.screen);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(NAME, GameScreen.screen);
        assertEquals("ENTER YOUR NAME", GameScreen.lines.elementAt(0));
        // The result ZAB means UP turned the first A back to Z, the two RIGHTs reached the third
        // letter, and DOWN turned it to B.
        Phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertEquals(4, GameScreen.cursor);
        Phone.press(Phone.SOFT_LEFT);
        // The game menu shows GHOSTS because the online option was switched back on in c_.
        assertEquals(GAME, GameScreen.screen);
        assertEquals("ZAB", new String(GameScreen.nameBuf, 0, 3));
        assertArrayEquals(new String[] {"RACE", "GARAGE", "GHOSTS", "HELP", "SOUND"}, GameScreen.labels);
    }

    @Test
    public void g_trackSelectShowsTwelveTracksWithTheLockedOnesPadlocked() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(TRACKS, GameScreen.screen);
        assertEquals(12, GameScreen.labels.length);
        assertEquals("DOCKS", GameScreen.labels[GameScreen.cursor]);
        // tryBuy returns false for the open first track and true for each track that cannot be
        // entered yet.
        assertFalse(GameScreen.tryBuy(0, false));
        for (int track = 1; track < 12; track++) {
            Phone.press(Phone.RIGHT);
            assertEquals(track, GameScreen.cursor);
            assertTrue("locked: " + track, GameScreen.tryBuy(track, false));
        }
        // Whichever track the extra RIGHT lands on is still locked, so SOFT_LEFT must leave the
        // track screen as it is.
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals("choosing a locked track does nothing", TRACKS, GameScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GAME, GameScreen.screen);
    }

    @Test
    public void h_garageShowsFivePartsAndDoesNotSellWithoutCash() throws Exception {
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(GARAGE, GameScreen.screen);
        assertArrayEquals(new String[] {"ENGINE", "NITRO", "TYRES", "STEERING", "BODY"}, GameScreen.labels);
        // The profile has no cash, so trying to buy NITRO leaves every part level of profile 0 at
        // zero.
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(1, GameScreen.cursor);
        assertArrayEquals(new byte[5], GameScreen.carLevels[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GAME, GameScreen.screen);
    }

    @Test
    public void i_continueOpensTheSlotAndNewGameAsksBeforeOverwriting() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, GameScreen.screen);
        // CONTINUE on the slot now in use goes straight to the game menu.
        choose(1);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GAME, GameScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
        // NEW GAME on a used slot asks before overwriting. SOFT_RIGHT declines and goes back to
        // the slots; the two SOFT_LEFTs then pick the slot and accept.
        choose(0);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(OVERWRITE, GameScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(SLOTS, GameScreen.screen);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(NAME, GameScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, GameScreen.screen);
        // Cancelling name entry after accepting the overwrite must not clear the stored name.
        assertEquals("cancelling keeps the old name", "ZAB", new String(GameScreen.nameBuf, 0, 3));
    }

    @Test
    public void j_exitEndsTheMidlet() throws Exception {
        // Kept so the test can tell when the bridge no longer holds this MIDlet.
        final Object game = MIDletBridge.getCurrentMIDlet();
        choose(6);
        Phone.press(Phone.SOFT_LEFT);
        // The MIDlet ends on the host thread, so the test polls for it, up to the 20 second limit
        // of Phone.await.
        Phone.await("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        });
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
