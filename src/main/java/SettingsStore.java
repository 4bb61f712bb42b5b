/*
 * Keeps game settings in a record store named "A" and checks whether a named store holds any
 * records. loadSettings tries to read the first record of "A". On any failure it falls back to
 * defaultSettings and creates the store with one record. saveSettings overwrites record 1 of that
 * store. Both use the shared recordStore field, and each closes the store before it returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    /**
     * Shared by loadSettings and saveSettings, which each open it and close it again within the
     * same call.
     */
    private static RecordStore recordStore = null;

    public static final void defaultSettings() {
        Log.log("Game.defaultSettings() - in");
        Log.log("Game.defaultSettings() - out");
    }

    static final void loadSettings() {
        Log.log("Game.loadSettings() - in");
        // Stays true only if the store opened and its first record was read. Any Throwable clears
        // it, such as a missing store or an empty enumeration whose nextRecordId throws.
        boolean b = true;
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            final RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            final int recordId = recordEnum.nextRecordId();
            recordEnum.destroy();
            final byte[] data = recordStore.getRecord(recordId);
            final DataInputStream settings = new DataInputStream(new ByteArrayInputStream(data));
            recordStore.closeRecordStore();
        }
        catch (Throwable t) {
            b = false;
            try {
                // The close can itself throw, for example when recordStore is still null because
                // the open failed. The inner catch keeps the fallback below running.
                recordStore.closeRecordStore();
            }
            catch (Throwable t2) {}
        }
        if (!b) {
            defaultSettings();
            Log.log("Game.createSettings() - in");
            try {
                // Passing true creates the store if it is missing. The record-count check adds at
                // most one record, and in a new store that record gets ID 1, which saveSettings
                // writes to.
                recordStore = RecordStore.openRecordStore("A", true);
                if (recordStore.getNumRecords() == 0) {
                    final ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    final DataOutputStream settings = new DataOutputStream(bo);
                    recordStore.addRecord(bo.toByteArray(), 0, bo.toByteArray().length);
                }
                recordStore.closeRecordStore();
            }
            catch (Throwable t2) {}
            Log.log("Game.createSettings() - out");
        }
        Log.log("Game.loadSettings() - out");
    }

    static final void saveSettings() {
        Log.log("Game.saveSettings() - in");
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            final DataOutputStream settings = new DataOutputStream(bo);
            // Overwrites record ID 1 in place. If the store or that record does not exist, the
            // exception is swallowed and nothing is saved.
            recordStore.setRecord(1, bo.toByteArray(), 0, bo.toByteArray().length);
            recordStore.closeRecordStore();
        }
        catch (Throwable t) {}
        Log.log("Game.saveSettings() - out");
    }

    /**
     * Returns true only when the store with this name already exists and enumerates at least one
     * record. A missing store or any other Exception yields false.
     */
    static final boolean canLoadGame2(final String name) {
        Log.log("canLoadGame() - in");
        boolean ret = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            ret = (re.numRecords() > 0);
            re.destroy();
            rs.closeRecordStore();
            // Cleared after a successful close so the block below does not close it again. After
            // an exception, rs still holds the store if the open succeeded, so it gets closed
            // there.
            rs = null;
            MathUtil.cleanup();
        }
        catch (Exception ex) {
            ret = false;
            Log.log("Menu.canLoadGame() - exception : " + ex.toString());
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception ex2) {
                Log.log("Menu.canLoadGame() - exception : " + ex2.toString());
            }
        }
        MathUtil.cleanup();
        Log.log("canLoadGame() - out");
        return ret;
    }
}
