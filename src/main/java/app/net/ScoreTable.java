package app.net;

import java.io.DataInputStream;
import java.io.IOException;

// One answer of the score server: a few entries of a table, and where the player stands.
public class ScoreTable {
    // index of the player's own entry among those read, or -1 when it is not there
    public int pos;
    // the player's rank, or the size of the table when the player has no entry
    public int count;
    public int[] ranks;
    public String[] names;
    // ghost data of each entry
    public String[] chars;

    // Reads the entries that follow RemoteClient.readResponse; returns how many, or -1.
    public int read(DataInputStream in) {
        try {
            pos = in.readInt();
            count = in.readInt();
            int n = in.readInt();
            ranks = new int[n];
            names = new String[n];
            chars = new String[n];
            for (int i = 0; i < n; i++) {
                ranks[i] = in.readInt();
                names[i] = in.readUTF();
                chars[i] = in.readUTF();
            }
            in.close();
            return n;
        } catch (IOException e) {
            return -1;
        }
    }
}
