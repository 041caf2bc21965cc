/*
 * Runs the online ghost and score features against a ScoreServer on a free local port. The game is
 * started from a copy of game.jad pointing at that port, with a new profile named AAA. Tests run
 * in name order and share the game, the server and the screen each test leaves. The run covers
 * uploading at the record prompt, ghost menu uploads and downloads, racing a downloaded ghost,
 * what the player sees when the server is gone or answers HTTP 500, how the online option hides
 * the ghost menu and the online help pages, and ScoreTable refusing a cut-short answer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.net.ScoreTable;

// Online ghosts and scores against the score server stand-in, each test going on from the one before.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static final int TRACKS = 7, GAME = 10, GHOSTS = 22, UPLOADED = 18, DOWNLOADED = 19, UPLOAD_FAILED = 20,
        DOWNLOAD_FAILED = 21, PROMPT = 16, HELP = 4, MAIN = 0;
    /**
     * Rows of the ghost menu, in the order listCursor counts them.
     */
    static final int UPLOAD = 0, TOP = 1, AHEAD = 2, SWITCH = 3;
    /**
     * Replaced in d_ after it is stopped, so each test uses whichever instance is current.
     */
    static ScoreServer server = new ScoreServer();
    static int port;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the score
        // server can bind that port.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server.start(port);
        // other players' ghosts of the second track: CAT 0:29:00, BOB 0:30:00, DAN 8:20:00
        server.submit("T02", "cat", 290, ghost("CAT", 290, 0x0800));
        server.submit("T02", "bob", 300, ghost("BOB", 300, 0x1000));
        server.submit("T02", "dan", 5000, ghost("DAN", 5000, 0x2000));
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8");
        FileWriter out = new FileWriter(jad);
        // Points the descriptor's server address at the chosen port, so the game talks to this
        // server.
        out.write(text.replace("http://localhost:8765/", "http://localhost:" + port + "/"));
        out.close();
        Phone.startNewGame(jad.getPath());
    }

    // A recorded drive: the driver's letters, the time in chars 3 and 4, then steady steering samples.
    static String ghost(String name, int time, int lateral) {
        // Every char starts as lateral | 40, and the first five are then overwritten. For BOB the
        // steering chars are 0x1000 | 40 = 0x1028, and time 300 is stored as data[3] = 300 >> 8 =
        // 1 and data[4] = 300 & 0xff = 44.
        char[] data = new char[256];
        Arrays.fill(data, (char) (lateral | 40));
        name.getChars(0, 3, data, 0);
        data[3] = (char) (time >> 8 & 0xff);
        data[4] = (char) (time & 0xff);
        return new String(data);
    }

    // Races the track on the cursor to a new record of 0:40:00 and waits for the upload prompt.
    static void raceToARecord(int track) throws Exception {
        // Holding UP keeps the car accelerating while driveTo moves it, so the car stays in the
        // race as it is moved forward.
        Phone.race();
        Phone.hold(Phone.UP);
        Phone.driveTo(RaceTest.length(track) - 300);
        // The clock is set only 300 short of the line, so whatever time the drive took so far, the
        // finishing time comes out the same on every run.
        RoadRenderer.startTime = 400;
        Phone.driveTo(RaceTest.length(track));
        Phone.release(Phone.UP);
        Phone.awaitMenus();
        assertEquals(PROMPT, GameScreen.screen);
    }

    static void toRow(int row) throws Exception {
        assertEquals(GHOSTS, GameScreen.screen);
        // At most four DOWN presses cover the four rows; the assertion then catches a cursor that
        // never arrived.
        for (int tries = 0; GameScreen.listCursor != row && tries < 4; tries++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(row, GameScreen.listCursor);
    }

    /**
     * The rank is printed on the message's last wrapped line.
     */
    static String last(java.util.Vector lines) {
        return lines.lastElement().toString();
    }

    @Test
    public void a_aRecordsGhostIsUploadedAtThePromptWithTheCash() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        raceToARecord(0);
        // Accepting the prompt uploads the ghost. It ranks 1 because the server holds no other
        // entry for the first track.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(UPLOADED, GameScreen.screen);
        assertEquals("the rank the server gave", "1", last(GameScreen.lines));
        assertTrue("uploaded", GameScreen.ghostUploaded[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Asks the server directly for the same byte layout ScoreTable parses, and expects one
        // entry under the profile's name AAA.
        server.read("", "player", 0, 3, new DataOutputStream(bytes));
        ScoreTable cash = new ScoreTable();
        assertEquals(1, cash.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertEquals("AAA", cash.names[0]);
        // The upload stored the profile name as the nickname record, and a later putRecord
        // replaces it.
        assertEquals("AAA", GameScreen.getRecord("nickname"));
        GameScreen.putRecord("nickname", "BOB");
        assertEquals("stored again, the name is replaced", "BOB", GameScreen.getRecord("nickname"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(TRACKS, GameScreen.screen);
    }

    @Test
    public void b_theGhostMenuUploadsATracksGhostAndDownloadsTheTopOneAndTheOneAhead() throws Exception {
        Phone.press(Phone.RIGHT);
        raceToARecord(1);
        // Declines the upload at the prompt and makes its way back to the game menu, so the ghost
        // is still not uploaded.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        assertFalse("not uploaded yet", GameScreen.ghostUploaded[1]);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(GHOSTS, GameScreen.screen);
        // LEFT in the ghost menu changes the track it acts on; cursor 1 is the second track.
        Phone.press(Phone.LEFT);
        assertEquals(1, GameScreen.cursor);
        toRow(UPLOAD);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(UPLOADED, GameScreen.screen);
        // A time of 400 is slower than CAT's 290 and BOB's 300 but faster than DAN's 5000, so the
        // player's entry ranks third.
        assertEquals("behind CAT and BOB", "3", last(GameScreen.lines));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GHOSTS, GameScreen.screen);
        toRow(TOP);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(DOWNLOADED, GameScreen.screen);
        assertTrue(GameScreen.ghostNames[1].startsWith("CAT "));
        assertEquals(1, GameScreen.ghostRanks[1]);
        Phone.press(Phone.SOFT_LEFT);
        // AHEAD fetches the entry just above the player's rank 3, which is BOB at rank 2.
        toRow(AHEAD);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(DOWNLOADED, GameScreen.screen);
        assertTrue(GameScreen.ghostNames[1].startsWith("BOB "));
        assertEquals(2, GameScreen.ghostRanks[1]);
        // Chars 3 and 4 rebuild the time: (1 << 8) + 44 = 300.
        assertEquals("the ghost's time, for the ticker", 300,
                (GameScreen.downloadedGhosts[1][3] << 8) + GameScreen.downloadedGhosts[1][4]);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GHOSTS, GameScreen.screen);
    }

    @Test
    public void c_aGhostSwitchedOnDrivesItsRecordedSteeringInTheNextRace() throws Exception {
        toRow(SWITCH);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameScreen.ghostFlags[1]);
        // Leaves the ghost menu for the track screen and puts the cursor back on the second track
        // before racing.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.LEFT);
        assertEquals(1, GameScreen.cursor);
        Phone.race();
        assertTrue(HiScore.ghostEnabled);
        Phone.await("BOB's steering", new Callable<Boolean>() {
            public Boolean call() {
                // Only BOB's ghost steers with 0x1000, and its low bits of 40 show up here as a
                // scroll step of 160.
                return RoadRenderer.curveTarget == 0x1000 && RoadRenderer.scrollStep == 40 * 4;
            }
        });
        // Quits the race from its menu, then waits for the way back to the track screen.
        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.SOFT_LEFT);
        Phone.awaitMenus();
        assertEquals(TRACKS, GameScreen.screen);
    }

    // Each online action of the ghost menu, on the second track, ending back on that menu.
    static void ghostMenuActionsShow(int uploadScreen, int downloadScreen) throws Exception {
        // Clears the flag the earlier upload set, so each call starts from a ghost that is not yet
        // uploaded.
        GameScreen.ghostUploaded[1] = false;
        toRow(UPLOAD);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(uploadScreen, GameScreen.screen);
        Phone.press(Phone.SOFT_LEFT);
        toRow(TOP);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(downloadScreen, GameScreen.screen);
        Phone.press(Phone.SOFT_LEFT);
        toRow(AHEAD);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(downloadScreen, GameScreen.screen);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GHOSTS, GameScreen.screen);
    }

    @Test
    public void d_withoutTheServerEachOnlineActionShowsItsErrorAndTheGameGoesOn() throws Exception {
        // Goes from the track screen back into the ghost menu and onto the second track.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.LEFT);
        // With nothing on the port, every request fails to connect.
        server.stop();
        ghostMenuActionsShow(UPLOAD_FAILED, DOWNLOAD_FAILED);
        // a server that answers, but with an error
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        failing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    exchange.sendResponseHeaders(500, -1);
                } catch (java.io.IOException e) {
                }
                exchange.close();
            }
        });
        failing.start();
        // Stopping in finally frees the port for the new ScoreServer even when an assertion fails.
        try {
            ghostMenuActionsShow(UPLOAD_FAILED, DOWNLOAD_FAILED);
        } finally {
            failing.stop(0);
        }
        // The new server starts empty, so the third track, one RIGHT along, has no ghost to
        // download.
        server = new ScoreServer();
        server.start(port);
        // a track without ghosts yet
        Phone.press(Phone.RIGHT);
        toRow(TOP);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(DOWNLOAD_FAILED, GameScreen.screen);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        assertEquals(GAME, GameScreen.screen);
    }

    @Test
    public void e_theOnlineOptionTurnsTheGhostMenuAndTheOnlineHelpOffAndOn() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, GameScreen.screen);
        // From the main menu this opens OPTIONS and moves down three rows to the online option,
        // which it toggles off.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(0, GameScreen.settings[3]);
        assertFalse(GameScreen.enabled[GAME][2]);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(HELP, GameScreen.screen);
        // Turning online off drops the two online pages, so help goes from 8 pages to 6.
        assertEquals("no online pages", 6, GameScreen.labels.length);
        // Goes back through OPTIONS to toggle online on again, after which the ghost menu row and
        // both help pages return.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN,
                Phone.SOFT_LEFT);
        assertEquals(1, GameScreen.settings[3]);
        assertTrue(GameScreen.enabled[GAME][2]);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(8, GameScreen.labels.length);
    }

    @Test
    public void f_aScoreTableThatEndsEarlyIsNotRead() throws Exception {
        // This server is never started; it is used only to write a table's bytes. The three
        // drivers get ranks 1 to 3 by time, and pos is -1 because the player has no entry.
        ScoreServer tables = new ScoreServer();
        for (int time = 1; time <= 3; time++) {
            tables.submit("T02", "driver" + time, time, ghost("ABC", time, 0));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tables.read("T02", "player", 0, 3, new DataOutputStream(bytes));
        byte[] whole = bytes.toByteArray();
        ScoreTable table = new ScoreTable();
        assertEquals(3, table.read(new DataInputStream(new ByteArrayInputStream(whole))));
        assertArrayEquals(new int[] {1, 2, 3}, table.ranks);
        assertEquals(-1, table.pos);
        // Dropping the last 10 bytes cuts the final ghost string. readUTF then hits the end of the
        // stream, and ScoreTable.read turns the IOException into -1.
        byte[] cut = Arrays.copyOf(whole, whole.length - 10);
        assertEquals(-1, new ScoreTable().read(new DataInputStream(new ByteArrayInputStream(cut))));
    }
}
