/*
 * A JUnit 4 test that plays one game profile through the Phone helper's simulated key presses,
 * holds and waits, then checks the static state of GameScreen, RoadRenderer and RaceCar. The tests
 * run in name order and share one running game. Each test starts on the screen where the one
 * before stopped, and relies on the cash, track counts and record that earlier tests left behind.
 * The static field record carries the first track's time from test b to test j.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

// Races of one profile, from its first track on: each test goes on from where the one before left.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * The first track's record time, set by test b and compared after the profile is reloaded in
     * test j.
     */
    static int record;
    /**
     * Values of GameScreen.screen for the screens the tests reach; TRACKS is also the number of
     * the track list.
     */
    static final int TRACKS = 7, RIVAL = 15, PAUSE = 13, GAME = 10, SCORES = 11, GARAGE = 6, NOT_UPLOADED = 17;

    /**
     * Runs once for the whole class, so every test works on the same game and profile;
     * NAME_ASCENDING keeps the a_ to k_ order those tests depend on.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startNewGame("game.jad");
    }

    @Test
    public void a_raceCountsDownThenDrivesBrakesAndSteers() throws Exception {
        // The first SOFT_LEFT opens the track list, and the second starts a race on the track
        // under the cursor, which is the first.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(TRACKS, GameScreen.screen);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(12, GameScreen.mode);
        assertTrue("counting down", RoadRenderer.countdown);
        // carCount includes the player's car, so 4 cars means three rivals.
        assertEquals("three rivals", 4, RoadRenderer.carCount);
        // Phone.await waits until the callable returns true; the countdown flag clearing marks the
        // start of the race.
        Phone.await("the start", new Callable<Boolean>() {
            public Boolean call() {
                return !RoadRenderer.countdown;
            }
        });
        assertEquals("the start text", "GO", RoadRenderer.countdownLabels[3]);
        Phone.hold(Phone.UP);
        // UP stays held for 1.5 s so the player and the rivals build up speed and distance.
        Thread.sleep(1500);
        RaceCar player = RaceCar.cars[0];
        assertTrue(player.speed > 2000);
        assertTrue(player.trackPos > 100);
        assertTrue("the rivals drive too", RaceCar.cars[1].trackPos > 100);
        // The lane is read before steering, so the check below sees only the change made by
        // holding RIGHT.
        int lane = player.lateralPos;
        Phone.hold(Phone.RIGHT);
        Thread.sleep(300);
        Phone.release(Phone.RIGHT);
        assertTrue("steered right", player.lateralPos > lane);
        Phone.release(Phone.UP);
        // Speed is read after UP is released, so the brake check compares against the speed at
        // that moment.
        int speed = player.speed;
        Phone.hold(Phone.DOWN);
        Thread.sleep(500);
        Phone.release(Phone.DOWN);
        assertTrue("braked", player.speed < speed);
    }

    @Test
    public void b_winningPaysTheCashOpensTheNextTrackAndKeepsTheRecord() throws Exception {
        Phone.hold(Phone.UP);
        Phone.driveTo(26400);
        // no more pickups on the way to the line
        RoadRenderer.queueCount = 0;
        RaceCar.coins = 30;
        Phone.driveTo(26600);
        Phone.await("the results", new Callable<Boolean>() {
            public Boolean call() {
                return RoadRenderer.resultsMode;
            }
        });
        Phone.release(Phone.UP);
        assertEquals(1, RaceCar.place);
        assertTrue(RoadRenderer.statusText.startsWith("TIME 0:"));
        assertEquals("prize and pickups", 250 + 30, GameScreen.cash[0]);
        assertEquals("the next track is reached", 1, GameScreen.trackCounts[0]);
        assertTrue("a new record", RoadRenderer.newRecord);
        assertEquals(RoadRenderer.startTime, GameScreen.trackTimes[0]);
        record = GameScreen.trackTimes[0];
        // The record's name and the ghost data both start with the driver's three letters.
        assertEquals("AAA", new String(GameScreen.timeNames, 0, 3));
        assertEquals("the ghost starts with the driver's letters", "AAA",
                new String(GameScreen.playerGhosts[0], 0, 3));
        // After the menus settle, screen 16 asks about uploading. SOFT_RIGHT declines it, and
        // SOFT_LEFT then returns to the track list with the cursor on track 1.
        Phone.awaitMenus();
        assertEquals("asks to upload the record's ghost", 16, GameScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(NOT_UPLOADED, GameScreen.screen);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(TRACKS, GameScreen.screen);
        assertEquals(1, GameScreen.cursor);
    }

    // The length of a track's road, from RaceCar's own table.
    static int length(int track) throws Exception {
        // Reads RaceCar's static trackLengths array through reflection; setAccessible lets the
        // test read it whatever its access modifier.
        java.lang.reflect.Field lengths = RaceCar.class.getDeclaredField("trackLengths");
        lengths.setAccessible(true);
        return ((int[]) lengths.get(null))[track];
    }

    /**
     * Expects the track list to be open, and presses LEFT until the cursor is on track 0.
     */
    static void toFirstTrack() throws Exception {
        assertEquals(TRACKS, GameScreen.screen);
        while (GameScreen.cursor > 0) {
            Phone.press(Phone.LEFT);
        }
    }

    @Test
    public void c_anAffordableTrackIsBoughtAndAPauseHoldsTheRace() throws Exception {
        // Starts the race on track 1, which test b opened; buying it takes 50 from the 280,
        // leaving 230, and raises payed to 1.
        Phone.race();
        assertEquals("bought", 280 - 50, GameScreen.cash[0]);
        assertEquals(1, GameScreen.payed[0]);
        Phone.hold(Phone.UP);
        Thread.sleep(500);
        // Pauses the MIDlet through MicroEmulator's bridge, as the host would; the car's position
        // must not change over the next 600 ms.
        MIDletBridge.getMIDletAccess().pauseApp();
        int held = RaceCar.cars[0].trackPos;
        Thread.sleep(600);
        assertEquals("the host's pause holds the race", held, RaceCar.cars[0].trackPos);
        // Holding SOFT_LEFT gets the race going again, which the position check below confirms.
        Phone.hold(Phone.SOFT_LEFT);
        Thread.sleep(600);
        assertTrue("goes on", RaceCar.cars[0].trackPos > held);
        Phone.release(Phone.UP);
        // SOFT_RIGHT opens the in-race pause menu, and the race stays frozen while it is open.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(PAUSE, GameScreen.screen);
        held = RaceCar.cars[0].trackPos;
        Thread.sleep(600);
        assertEquals(held, RaceCar.cars[0].trackPos);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("resumed", 12, GameScreen.mode);
        // Opens the pause menu again, moves down four entries and confirms the choice, which
        // leaves the race.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        Phone.awaitMenus();
        assertEquals("quit returns to the tracks", TRACKS, GameScreen.screen);
    }

    @Test
    public void d_aTrackThatIsNotAffordableStaysLocked() throws Exception {
        // Track 2 becomes reachable while cash stays at 99, so choosing it must leave the screen,
        // the cash and payed unchanged.
        GameScreen.trackCounts[0] = 2;
        GameScreen.cash[0] = 99;
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(TRACKS, GameScreen.screen);
        assertEquals(99, GameScreen.cash[0]);
        assertEquals(1, GameScreen.payed[0]);
        // SOFT_RIGHT backs out to the GAME screen, where the next test types its codes.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GAME, GameScreen.screen);
    }

    @Test
    public void e_theCheatCodeAddsCashAndOpensEveryTrack() throws Exception {
        // Characters are pressed as keys. The code adds 10000 (99 + 10000 = 10099), opens and pays
        // for all 11 tracks, and resets the cursor to 0.
        Phone.press('1', '9', '6', '7', '#');
        assertEquals(10099, GameScreen.cash[0]);
        assertEquals(0, GameScreen.cursor);
        assertEquals(11, GameScreen.trackCounts[0]);
        assertEquals(11, GameScreen.payed[0]);
        Phone.press('1', '3', '6', '4', '#');
        assertEquals("a wrong code does nothing", 10099, GameScreen.cash[0]);
    }

    @Test
    public void f_theLastTrackIsADuelAfterTheRivalsScreen() throws Exception {
        // The track list opens with the cursor on 11, the last track, because test e opened every
        // track.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(11, GameScreen.cursor);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(RIVAL, GameScreen.screen);
        // carTypes counts from 1 while rivalNames counts from 0, so the -1 lines them up.
        assertEquals("BRI", GameScreen.rivalNames[GameScreen.carTypes[11] - 1]);
        Phone.race();
        // Only the player and one rival take part; the rival drives car type 0.
        assertEquals(2, RoadRenderer.carCount);
        assertEquals("the rival's car", 0, RaceCar.cars[1].carType);
        // Leaves the race through the pause menu and waits for the track list, then SOFT_RIGHT
        // returns to the game screen.
        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.SOFT_LEFT);
        Phone.awaitMenus();
        assertEquals(TRACKS, GameScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void g_garageUpgradesChangeTheNextCar() throws Exception {
        // From the game screen, DOWN then SOFT_LEFT opens the garage.
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(GARAGE, GameScreen.screen);
        // SOFT_LEFT buys one level of the current part and RIGHT moves to the next. The five parts
        // cost 250, 500, 250, 250 and 250, so cash falls to 8599.
        for (int part = 0; part < 5; part++) {
            Phone.press(Phone.SOFT_LEFT, Phone.RIGHT);
        }
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, GameScreen.carLevels[0]);
        assertEquals(10099 - 250 - 500 - 250 - 250 - 250, GameScreen.cash[0]);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        Phone.race();
        RaceCar player = RaceCar.cars[0];
        assertEquals("one nitro", 1, player.nitro);
        // Phone.field reads the car's private stats by name; these values are what the level-1
        // parts give.
        assertEquals("top speed", 26, Phone.field(player, "speedLimit"));
        assertEquals("grip", 30, Phone.field(player, "gripLevel"));
        assertEquals("handling", 620, Phone.field(player, "steerRate"));
        assertEquals("damage bar", 12, Phone.field(player, "barLength"));
        Phone.hold(Phone.UP);
        Thread.sleep(1500);
        Phone.hold(Phone.SELECT);
        Thread.sleep(300);
        Phone.release(Phone.SELECT);
        assertEquals("the nitro is used", 0, player.nitro);
        // The speed is compared with speedLimit shifted left 8 bits (26 << 8 = 6656); going past
        // it shows the nitro boost.
        assertTrue("and boosts the car", player.speed > 26 << 8);
        Phone.release(Phone.UP);
        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.SOFT_LEFT);
        Phone.awaitMenus();
    }

    @Test
    public void h_cashInTheTopSixShowsTheHighScores() throws Exception {
        toFirstTrack();
        // Sets a one-unit record for the first track before the race starts.
        GameScreen.trackTimes[0] = 1;
        Phone.race();
        Phone.driveTo(26600);
        Phone.awaitMenus();
        assertEquals(SCORES, GameScreen.screen);
        // The row named AAA must hold the current cash, and the six rows must be sorted best
        // first.
        int place = Arrays.asList(GameScreen.hiNames).indexOf("AAA");
        assertEquals(GameScreen.cash[0], GameScreen.hiScores[place]);
        for (int i = 1; i < 6; i++) {
            assertTrue(GameScreen.hiScores[i - 1] >= GameScreen.hiScores[i]);
        }
        assertFalse("the last falls off", Arrays.asList(GameScreen.hiNames).contains("SAM"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(TRACKS, GameScreen.screen);
    }

    @Test
    public void i_leavingTheRoadInWaterSinksTheCarAndEndsTheRace() throws Exception {
        toFirstTrack();
        Phone.race();
        Phone.hold(Phone.UP);
        // Drives on 300 units at a time until markerToggle is set and the car is more than 50
        // units past markerA; the car is then pushed off the road at lateralPos 20000.
        while (!(RoadRenderer.markerToggle && RaceCar.cars[0].trackPos > RoadRenderer.markerA + 50)) {
            Phone.driveTo(RaceCar.cars[0].trackPos + 300);
        }
        RaceCar.cars[0].lateralPos = 20000;
        Phone.await("the car to sink", new Callable<Boolean>() {
            public Boolean call() {
                return RoadRenderer.messageMode;
            }
        });
        Phone.release(Phone.UP);
        assertEquals("OUT OF THE RACE", GameScreen.outOfRaceText);
        Phone.awaitMenus();
        assertEquals(TRACKS, GameScreen.screen);
    }

    @Test
    public void j_theProfileIsReadBackAtTheNextStart() throws Exception {
        // Keeps the cash, then wipes the in-memory profile, so every check below can only pass if
        // loadAllRecords reads the stored values back.
        int cash = GameScreen.cash[0];
        GameScreen.cash[0] = 0;
        GameScreen.trackCounts[0] = 0;
        GameScreen.payed[0] = 0;
        GameScreen.carLevels[0][0] = 0;
        GameScreen.trackTimes[0] = 999;
        Arrays.fill(GameScreen.hiNames, "");
        GameScreen.nameBuf[0] = 0;
        GameScreen.loadAllRecords();
        assertEquals(cash, GameScreen.cash[0]);
        assertEquals(11, GameScreen.trackCounts[0]);
        assertEquals(11, GameScreen.payed[0]);
        assertEquals(1, GameScreen.carLevels[0][0]);
        assertEquals(record, GameScreen.trackTimes[0]);
        assertTrue(Arrays.asList(GameScreen.hiNames).contains("AAA"));
        assertEquals('A', GameScreen.nameBuf[0]);
    }

    @Test
    public void k_winningTheLastTrackCompletesTheProfile() throws Exception {
        // Moves the cursor to the last track. SOFT_LEFT opens the rivals screen, as in test f, and
        // Phone.race starts the duel.
        while (GameScreen.cursor < 11) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.race();
        Phone.hold(Phone.UP);
        // Drives the whole length of track 11, taken from RaceCar's table.
        Phone.driveTo(length(11));
        Phone.release(Phone.UP);
        assertEquals(1, RaceCar.place);
        assertTrue("the game's end", RoadRenderer.gameFinished);
        Phone.awaitMenus();
        assertTrue(GameScreen.complete[0]);
    }
}
