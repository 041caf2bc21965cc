/*
 * Tests the race rules by driving the static state of RaceCar and RoadRenderer directly, calling
 * RaceCar.updateRace once per tick. The game is first brought to its game menu by
 * Phone.startNewGame and then waits there. Before each test, newRace resets the road and profile
 * 0's cash and track progress, and leaves a lone player car at 1000 with speed 6400 and no
 * pickups. The run covers obstacles and pickups, leaving the road, collisions, nitro, the curve
 * warnings, prizes at the line and buying tracks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules a race rests on, run on the cars of a race set up while the game waits on its menus.
public class RaceRulesTest {
    static RaceCar player;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startNewGame("game.jad");
    }

    @Before
    public void newRace() {
        GameScreen.selectedTrack = 0;
        GameScreen.cash[0] = 0;
        GameScreen.trackCounts[0] = 0;
        RoadRenderer.resetState();
        // Clearing the countdown lets updateRace move the car. A carCount of 1 leaves the rivals
        // out unless a test raises it.
        RoadRenderer.countdown = false;
        RoadRenderer.carCount = 1;
        player = RaceCar.cars[0];
        player.trackPos = 1000;
        // 6400 is 25 << 8, the top speed nitroBoostsForTenTicksOnly returns to.
        player.speed = 6400;
        RaceCar.coins = 0;
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Each call is one game tick, run here on the test thread.
            RaceCar.updateRace();
        }
    }

    // Puts one road object, of a kind of RoadRenderer.spriteNames, just ahead of the player in his lane.
    static void object(int kind) {
        // A queue of one entry at the head, 10 ahead of the player. Its lane byte is lateralPos >>
        // 8, so for a lateralPos of 6000 it is 23.
        RoadRenderer.queueHead = 0;
        RoadRenderer.queueCount = 1;
        RoadRenderer.queuePositions[0] = player.trackPos + 10;
        RoadRenderer.queueValues[0] = (byte) (player.lateralPos >> 8);
        RoadRenderer.queueTypes[0] = (byte) kind;
        RoadRenderer.queueFlags[0] = true;
    }

    @Test
    public void anObstacleSpinsTheCarWhichStopsAndComesBackToTheMiddle() {
        // Off the centre on purpose, so the test can see the car drift back to 0.
        player.lateralPos = 6000;
        object(0);
        player.checkMarkers();
        assertTrue(player.wallHit);
        assertTrue(player.spinOut);
        // Emptying the queue stops the obstacle being hit again during the 30 recovery ticks. The
        // check allows 8 either side of the centre.
        RoadRenderer.queueCount = 0;
        ticks(30);
        assertFalse(player.wallHit);
        assertFalse(player.recovering);
        assertEquals("back in the middle of the road", 0, player.lateralPos, 8);
    }

    @Test
    public void aDollarIsTakenOnceAndOilSpinsTheCar() {
        object(1);
        player.checkMarkers();
        // The second check on the same dollar must add nothing, so the coins stay at 10.
        player.checkMarkers();
        assertEquals(10, RaceCar.coins);
        object(2);
        player.checkMarkers();
        assertTrue(player.spinOut);
        // Oil takes a fifth of the speed: 6400 - 1280 = 5120.
        assertEquals(5120, player.speed);
        assertFalse("oil is no wall", player.wallHit);
    }

    @Test
    public void offTheRoadTheCarSlowsDownAndInWaterItSinks() {
        // 20000 lies beyond the road edge; one tick there costs 512 of speed.
        player.lateralPos = 20000;
        ticks(1);
        assertTrue(player.outOfBounds);
        assertEquals(6400 - 512, player.speed);
        assertFalse(player.offTrack);
        // These two marker values make the stretch count as water, which stops the car dead.
        RoadRenderer.markerA = 500;
        RoadRenderer.markerToggle = true;
        ticks(1);
        assertTrue("in the water", player.offTrack);
        assertEquals(0, player.speed);
    }

    @Test
    public void carsThatTouchSwapSpeedsAndWearTheirDamageBarsOut() throws Exception {
        RoadRenderer.carCount = 2;
        RaceCar rival = RaceCar.cars[1];
        // The slower rival sits 10 ahead in the same lane, so the next tick brings the two cars
        // into contact.
        rival.lateralPos = player.lateralPos;
        rival.trackPos = player.trackPos + 10;
        rival.speed = 1000;
        rival.relativePos = 10;
        int bar = Phone.field(player, "barValue");
        ticks(1);
        // After contact the player is slower than the rival, and the player's damage bar loses one
        // point.
        assertTrue(player.speed < rival.speed);
        assertEquals(bar - 1, Phone.field(player, "barValue"));
        // The bar is set to its last point through reflection. The rival's collision timer and the
        // player's spin and wall flags are cleared so the second contact counts in full and wrecks
        // the car.
        java.lang.reflect.Field barValue = RaceCar.class.getDeclaredField("barValue");
        barValue.setAccessible(true);
        barValue.setInt(player, 1);
        rival.collisionTimer = 0;
        rival.trackPos = player.trackPos + 10;
        rival.lateralPos = player.lateralPos;
        rival.relativePos = 10;
        player.spinOut = false;
        player.wallHit = false;
        ticks(1);
        assertTrue("wrecked", player.finished);
        assertTrue("the race is over for the player", RoadRenderer.messageMode);
    }

    @Test
    public void nitroBoostsForTenTicksOnly() {
        player.nitro = 1;
        // Fire is held for a single tick, using the one nitro charge and adding 1024 to the speed.
        GameScreen.keyFire = true;
        ticks(1);
        GameScreen.keyFire = false;
        assertEquals(0, player.nitro);
        assertEquals(6400 + 1024, player.speed);
        // Twenty ticks run past the ten-tick boost, so the speed falls back to the 6400 top.
        ticks(20);
        assertEquals("the boost is over", 0, player.boostTimer);
        assertEquals("back to the top speed", 25 << 8, player.speed);
    }

    // Streams the road up to 500 ahead of the player at trackPos, as each tick does.
    static void streamTo(int trackPos) {
        player.trackPos = trackPos;
        // updateTrack reads the road data ahead of trackPos and builds the curve markers from it.
        RoadRenderer.updateTrack();
    }

    @Test
    public void theHudWarnsOfEachCurveAheadInTurnUntilTheCarReachesIt() {
        byte[] road = {0, 10, 7, 5, 10, 0, 10, 0, 10, 8, 5, 10, 0, 10, 0, 3, 0, 3, 0, 3, 0, 1,
            9, 5, 10, 0, 10, 0, 5, 10, 5, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10};
        // dataEnd tells the renderer where the hand-made road data ends.
        System.arraycopy(road, 0, RoadRenderer.trackData, 0, road.length);
        RoadRenderer.dataEnd = road.length;
        RoadRenderer.countdown = true;
        streamTo(0);
        assertEquals("the curves at 100 and 300, not the straights after them", 2, RoadRenderer.markerCount);
        streamTo(150);
        streamTo(200);
        // Once a curve is passed it leaves the markers, and slot 0 holds the nearest curve still
        // ahead.
        assertEquals("passed 100: the curve at 300 is next", 8, RoadRenderer.markerTypes[0]);
        assertEquals(300, RoadRenderer.markerPositions[0]);
        assertEquals("and the curves at 500 and 650 wait", 3, RoadRenderer.markerCount);
        streamTo(350);
        assertEquals(9, RoadRenderer.markerTypes[0]);
        streamTo(700);
        assertEquals("all passed", 0, RoadRenderer.markerCount);
        assertEquals(0, RoadRenderer.markerTypes[0]);
    }

    // The player reaches the line of a four-car race, with carsAhead rivals already past it.
    static void crossTheLine(int carsAhead) {
        RoadRenderer.carCount = 4;
        // Rivals at 3000 are already past the line at 2000, so each one counts ahead of the player
        // when one tick runs with the player on the line.
        RoadRenderer.finishLine = 2000;
        for (int car = 1; car <= carsAhead; car++) {
            RaceCar.cars[car].trackPos = 3000;
        }
        player.trackPos = 2000;
        ticks(1);
    }

    @Test
    public void theLineOpensTheNextTrackOnlyForTheWinnerAndPaysTheFirstThree() {
        RaceCar.coins = 40;
        crossTheLine(1);
        assertTrue(RoadRenderer.resultsMode);
        assertEquals(2, RaceCar.place);
        // Second place pays 150, and the 40 pickups are added on top, giving 190.
        assertEquals("second prize and the pickups", 150 + 40, GameScreen.cash[0]);
        assertEquals("the next track stays closed", 0, GameScreen.trackCounts[0]);
        // Resetting between crossings means each place is paid from zero cash.
        newRace();
        crossTheLine(3);
        assertEquals(4, RaceCar.place);
        assertEquals("no prize for the fourth", 0, GameScreen.cash[0]);
        newRace();
        crossTheLine(0);
        assertEquals(1, RaceCar.place);
        // First place pays 250 and also opens the next track.
        assertEquals(250, GameScreen.cash[0]);
        assertEquals(1, GameScreen.trackCounts[0]);
        assertFalse("not the last track", RoadRenderer.gameFinished);
    }

    @Test
    public void tracksAreBoughtOnlyOnceReachedAndAffordable() {
        // With 120 cash, one track reached beyond the first and none paid for yet, tryBuy returns
        // true when it refuses and false when it lets the player in.
        GameScreen.cash[0] = 120;
        GameScreen.trackCounts[0] = 1;
        GameScreen.payed[0] = 0;
        assertTrue("not reached", GameScreen.tryBuy(2, true));
        GameScreen.selectedTrack = 1;
        assertFalse(GameScreen.tryBuy(1, true));
        // Track 1 costs 50, so the cash drops from 120 to 70 and the paid count becomes 1.
        assertEquals(70, GameScreen.cash[0]);
        assertEquals(1, GameScreen.payed[0]);
        assertFalse("paid once", GameScreen.tryBuy(1, true));
        assertEquals(70, GameScreen.cash[0]);
        GameScreen.trackCounts[0] = 2;
        GameScreen.selectedTrack = 2;
        // Track 2 has now been reached, but its price is more than the 70 left, so the cash is not
        // touched.
        assertTrue("too dear", GameScreen.tryBuy(2, true));
        assertEquals(70, GameScreen.cash[0]);
    }
}
