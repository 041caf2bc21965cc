/*
 * Records the player's input characters into a fixed buffer and exchanges it with a remote score
 * service as a ghost replay, using GameScreen's record calls. initDeployment must run first
 * because it sets deployed, and upload, download and submit each return early with status 0 when
 * deployed is false. inputBuffer holds a three-char header at 0 to 2, the score's two low bytes at
 * 3 and 4, and pushed characters from index 5 up. Once a ghost is loaded, pushChar hands back the
 * ghost's character at the same position. Results go into the shared status, total, ghostRank,
 * ghostOwner and outBuffer fields.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

import app.net.RemoteClient;
import app.net.ScoreTable;

public class HiScore {
    protected static boolean deployed;
    /**
     * pushChar writes only up to index 254, so slot 255 is never filled by input.
     */
    protected static char[] inputBuffer = new char[256];
    protected static char[] ghostData = new char[256];
    protected static char[] ghostOwner = new char[11];
    protected static char[] spareChars = new char[11];
    protected static int total;
    protected static int ghostRank;
    protected static int inputPos = 0;
    /**
     * Holds 0 when not deployed, -1, -2 or -3 when downloadGhost fails, and otherwise the value
     * from GameScreen.submitRecord or the entry count.
     */
    protected static int status = 0;
    protected static StringBuffer outBuffer = new StringBuffer();
    protected static boolean ghostEnabled = false;

    public static final void initDeployment(final MIDlet Midlet) {
        // The write position is reset past the header and score bytes even when deployment ends up
        // off.
        inputPos = 5;
        try {
            // If the property is missing, or the lookup throws, networking stays off and
            // RemoteClient is never initialised.
            if (null == Midlet.getAppProperty("UNITYDEPLOYED")) {
                deployed = false;
                return;
            }
        } catch (Throwable t) {
            deployed = false;
            return;
        }
        RemoteClient.initialize(Midlet);
        deployed = true;
    }

    public static final void setHeader(final char ch1, final char ch2, final char ch3) {
        inputBuffer[0] = ch1;
        inputBuffer[1] = ch2;
        inputBuffer[2] = ch3;
        inputPos = 5;
    }

    /**
     * Returns 0 when no ghost is loaded or the buffer is full. For example, with inputPos 5 and a
     * ghost loaded, ch is stored at 5, ghostData[5] is returned and inputPos becomes 6.
     */
    public static final char pushChar(final char ch) {
        char ch2 = 0;
        if (inputPos < 255) {
            inputBuffer[inputPos] = ch;
            if (ghostEnabled) {
                ch2 = ghostData[inputPos];
            }
            ++inputPos;
        }
        return ch2;
    }

    public static final void uploadGhost(final int score, final String track) {
        if (!deployed) {
            status = 0;
            return;
        }
        // Only the low 16 bits of score are kept, so 1000 is stored as 3 and 232.
        inputBuffer[3] = (char) (score >> 8 & 0xFF);
        inputBuffer[4] = (char) (score & 0xFF);
        final StringBuffer sb = new StringBuffer();
        // The whole 256-char buffer is sent, including any slots that were never filled.
        sb.append(inputBuffer);
        outBuffer.setLength(0);
        status = GameScreen.submitRecord(score, track, sb.toString(), outBuffer);
    }

    public static final void downloadGhost(final boolean aroundPlayer, final String track) {
        if (!deployed) {
            status = 0;
            return;
        }
        // Asks for the top of the table. A successful read returns early, but a failed read
        // (status -2) falls through to the request around the player below.
        if (!aroundPlayer) {
            final ScoreTable score_table = new ScoreTable();
            final DataInputStream Stream = GameScreen.openRecordStream(0, 3, track);
            if (Stream == null) {
                status = -1;
                outBuffer.setLength(0);
                return;
            }
            if (!(score_table.read(Stream) > 0)) {
                status = -2;
                outBuffer.setLength(0);
            } else {
                // Entry 0 is the leading record, so its rank is set to 1.
                ghostData = score_table.chars[0].toCharArray();
                ghostEnabled = true;
                int j = 0;
                int nick_len = score_table.names[0].length();
                // The first 10 owner slots are filled with spaces and then at most 10 name
                // characters are copied, so short names keep trailing spaces.
                while (j < 10) {
                    ghostOwner[j] = ' ';
                    ++j;
                }
                if (nick_len > 10) {
                    nick_len = 10;
                }
                score_table.names[0].getChars(0, nick_len, ghostOwner, 0);
                ghostRank = 1;
                total = score_table.count;
                status = total;
                return;
            }
        }
        // Requests the entries around the player's own record.
        final DataInputStream Stream2 = GameScreen.openRecordStream(-1, 3, track);
        if (Stream2 != null) {
            final ScoreTable score_table2 = new ScoreTable();
            if (!(score_table2.read(Stream2) > 0)) {
                status = -3;
                outBuffer.setLength(0);
            } else {
                int i = 0;
                // When pos is -1, entry 2 is used with its own rank and total is -1. Otherwise the
                // entry before pos is taken: pos 3 gives i 2 and rank total-1, while pos 0 gives i
                // 0 and rank total.
                if (score_table2.pos == -1) {
                    total = -1;
                    ghostRank = score_table2.ranks[2];
                    i = 2;
                } else {
                    final int i2 = score_table2.pos - 1;
                    total = score_table2.count;
                    if (i2 < 0) {
                        ghostRank = total;
                        i = i2 + 1;
                    } else {
                        ghostRank = total - 1;
                        i = i2;
                    }
                }
                ghostData = score_table2.chars[i].toCharArray();
                ghostEnabled = true;
                int j = 0;
                int nick_len = score_table2.names[i].length();
                while (j < 10) {
                    ghostOwner[j] = ' ';
                    ++j;
                }
                if (nick_len > 10) {
                    nick_len = 10;
                }
                score_table2.names[i].getChars(0, nick_len, ghostOwner, 0);
                status = total;
                // A total of -1 marks the no-position case, and it is reported as status 0.
                if (status == -1) {
                    status = 0;
                }
            }
        } else {
            status = -3;
            outBuffer.setLength(0);
        }
    }

    public static final void submitScore(final int score, final char[] nick) {
        if (!deployed) {
            status = 0;
            return;
        }
        // The nickname is stored only the first time, so later submissions never overwrite it.
        if (GameScreen.getRecord("nickname") == null) {
            final StringBuffer sb = new StringBuffer();
            sb.append(nick);
            GameScreen.putRecord("nickname", sb.toString());
        }
        final StringBuffer sb2 = new StringBuffer();
        sb2.append(nick);
        GameScreen.midlet.getAppProperty("UNITYHISCORE_LOCTEXT");
        outBuffer.setLength(0);
        // Passes null for the track, where uploadGhost passes one.
        status = GameScreen.submitRecord(score, null, sb2.toString(), outBuffer);
    }
}
