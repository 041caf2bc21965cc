/*
 * Runs HTTP POST exchanges with an endpoint named by application properties. initialize must run
 * before the other calls because it stores the MIDlet and reads the language. A caller opens a
 * connection, writes the fixed request header with writeRequest and then its own body, and calls
 * readResponse. readResponse skips the reply header and returns the stream at the body, or null
 * unless the status is 200. Any failure is rethrown unchecked.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class RemoteClient {
    public static MIDlet midlet;
    protected static String language;

    public static final void initialize(final MIDlet Midlet) {
        RemoteClient.midlet = Midlet;
        language = RemoteClient.midlet.getAppProperty("UNITYLANGUAGE").trim();
    }

    public static final HttpConnection openConnection() {
        try {
            return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
        } catch (Throwable t) {
            rethrow(t);
            return null;
        }
    }

    /**
     * The header order is 60005, user id, device id, game id, language and query type. When
     * UNITYUSERTAG is set it names the property holding the user id, and otherwise UNITYUSERID is
     * read.
     */
    public static final DataOutputStream writeRequest(final HttpConnection conn, final int query_type) {
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "*/*");
            conn.setRequestProperty("accept", "*/*");
            final DataOutputStream Stream = new DataOutputStream(conn.openOutputStream());
            String uid_property = "UNITYUSERID";
            if (null != midlet.getAppProperty("UNITYUSERTAG")) {
                uid_property = midlet.getAppProperty("UNITYUSERTAG").trim();
            }
            Stream.writeInt(60005);
            Stream.writeUTF(midlet.getAppProperty(uid_property).trim());
            Stream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            Stream.writeInt(gameId());
            Stream.writeUTF(language);
            Stream.writeInt(query_type);
            return Stream;
        } catch (Throwable t) {
            rethrow(t);
            return null;
        }
    }

    public static final DataInputStream readResponse(final HttpConnection conn) {
        DataInputStream Stream = null;
        try {
            int res_code = 0;
            try {
                // An IOException while reading the code counts as 0, which gives a null return
                // instead of an exception.
                res_code = conn.getResponseCode();
            } catch (IOException e) {
                res_code = 0;
            }
            if (res_code == 200) {
                Stream = conn.openDataInputStream();
                // the answer's header: version, message and result code
                Stream.readInt();
                Stream.readUTF();
                Stream.readInt();
            }
            // The stream is left open, positioned at the body, for the caller to read.
            return Stream;
        } catch (Throwable t) {
            // A partly read stream is closed before the failure is rethrown.
            try {
                if (null != Stream) {
                    Stream.close();
                }
            } catch (IOException e) {
            }
            rethrow(t);
            return null;
        }
    }

    /**
     * Returns -1 when the property is absent or is not a number.
     */
    public static final int gameId() {
        int u_id_int = -1;
        try {
            final String u_id = midlet.getAppProperty("UNITYGAMEID");
            if (null != u_id) {
                u_id_int = Integer.parseInt(u_id.trim());
            }
        } catch (Exception e) {
            u_id_int = -1;
        }
        return u_id_int;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable, checked or not, propagates unchanged,
        // and the return null lines after calls to this method are never reached.
        throw (T) thrown;
    }
}
