/*
 * Keeps two five-row tables of names and scores, category 0 and 1, as strings, and moves them to
 * and from one record of the record store SCORES. prepare fills the tables from the store, submit
 * finds and frees the row that a new value takes in the current category, commit writes both
 * tables back, and update copies the current category into the HUD lists for drawing. The static
 * accessors return the arrays and buffers themselves, so callers change this object's state
 * through them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The high-score tables: category 0 story (Level.totalScore), 1 arcade (Player.score), five rows each,
// kept in the record store "SCORES". States: 0 loading, 2 table, 3 saving, 5 saved, 6 save failed, 7 not entered.
final class GameEngine {
    int category;
    int state;
    /**
     * The row chosen by the last successful submit.
     */
    private int slot;
    private final String[][] names = new String[2][5];
    private final String[][] values = new String[2][5];
    /**
     * Flagged rows get a marker in update.
     */
    private final boolean[][] flags = new boolean[2][5];
    /**
     * The name and the value typed for a new entry.
     */
    private final StringBuffer nameText = new StringBuffer();
    private final StringBuffer valueText = new StringBuffer();

    static final void prepare(final GameEngine owner) {
        Log.log("GameEngine.prepare() - in");
        // Defaults come first, so every row has a name and a parseable value even when the store
        // is missing or unreadable.
        for (int c = 0; c < 2; c++) {
            for (int i = 0; i < 5; i++) {
                owner.names[c][i] = "---";
                owner.values[c][i] = "0";
            }
        }
        try {
            // With createIfNecessary false, a missing store throws and the defaults stay.
            final RecordStore rs = RecordStore.openRecordStore("SCORES", false);
            final byte[] data;
            try {
                data = rs.getRecord(1);
            }
            finally {
                // The store is closed before any parsing, even when getRecord fails.
                rs.closeRecordStore();
            }
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Category 0 rows 0 to 4 come first, then category 1, each as a name and then a value,
            // in the order commit writes; if reading fails partway, earlier rows keep their stored
            // values and later ones the defaults.
            for (int c = 0; c < 2; c++) {
                for (int i = 0; i < 5; i++) {
                    owner.names[c][i] = dis.readUTF();
                    owner.values[c][i] = dis.readUTF();
                }
            }
        }
        catch (Exception ex) {
            Log.log("GameEngine.prepare() - " + ex.toString());
        }
        Log.log("GameEngine.prepare() - out");
    }

    // The rows of the current category, for the list panel
    final void update() {
        App.hud.labelList.removeAllElements();
        App.hud.valueList.removeAllElements();
        for (int i = 0; i < 5; i++) {
            // Rows are numbered from 1, and a flagged row gets a "* " prefix.
            App.hud.labelList.addElement((flags[category][i] ? "* " : "") + (i + 1) + ". " + names[category][i]);
            App.hud.valueList.addElement(values[category][i]);
        }
    }

    static final void setState(final GameEngine owner, final int state) {
        owner.state = state;
    }

    // >0: an empty name or a value that does not reach the table; 0: room made at the slot
    static final int submit(final GameEngine owner, final String name, final String value) {
        // A blank or all-space name is refused before the value is parsed.
        if (name.trim().length() == 0) {
            return 1;
        }
        final int v = Integer.parseInt(value);
        final String[] rowNames = owner.names[owner.category];
        final String[] rowValues = owner.values[owner.category];
        final boolean[] rowFlags = owner.flags[owner.category];
        int i = 0;
        // Skips every row the value does not beat, so ties go below older entries: 300 against
        // 500, 300, 300, 100, 0 stops at i 3.
        while (i < 5 && v <= Integer.parseInt(rowValues[i])) {
            i++;
        }
        if (i == 5) {
            return 2;
        }
        // Shifts rows i..3 down by one and drops row 4; row i still holds its old entry, now also
        // at i + 1, and slot marks it.
        for (int j = 4; j > i; j--) {
            rowNames[j] = rowNames[j - 1];
            rowValues[j] = rowValues[j - 1];
            rowFlags[j] = rowFlags[j - 1];
        }
        rowFlags[i] = false;
        owner.slot = i;
        return 0;
    }

    // Saves both tables: 0, or <0 when the store fails
    static final int commit(final GameEngine owner, final int slot) {
        // slot is only logged.
        Log.log("GameEngine.commit(" + slot + ") - in");
        try {
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bo);
            for (int c = 0; c < 2; c++) {
                for (int i = 0; i < 5; i++) {
                    dos.writeUTF(owner.names[c][i]);
                    dos.writeUTF(owner.values[c][i]);
                }
            }
            final byte[] data = bo.toByteArray();
            // true creates the store on the first save.
            final RecordStore rs = RecordStore.openRecordStore("SCORES", true);
            try {
                // The first record of a new store gets ID 1, the ID prepare reads.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                }
                else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
            finally {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex) {
            Log.log("GameEngine.commit() - " + ex.toString());
            return -1;
        }
        Log.log("GameEngine.commit() - out");
        return 0;
    }

    static final StringBuffer getNameText(final GameEngine owner) {
        return owner.nameText;
    }

    static final StringBuffer getValueText(final GameEngine owner) {
        return owner.valueText;
    }

    static final String[][] getNames(final GameEngine owner) {
        return owner.names;
    }

    static final String[][] getValues(final GameEngine owner) {
        return owner.values;
    }

    static final boolean[][] getFlags(final GameEngine owner) {
        return owner.flags;
    }

    static final int getSlot(final GameEngine owner) {
        return owner.slot;
    }
}
