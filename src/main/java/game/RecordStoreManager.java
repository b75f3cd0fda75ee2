/*
 * Wraps one MIDP record store whose first record holds the game's data as a string. The store
 * handle is static and shared: open creates or opens it only while it is null, and close releases
 * it and sets it back to null. readRecord and writeRecord use the handle directly, so callers open
 * the store before them and close it after. Building the instance opens the store and, if it has
 * no records, recreates it with one empty record.
 */
package game;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStoreManager {

    /**
     * Zero bytes of this array are written, so setRecord empties the record.
     */
    private static final byte[] emptyRecord;

    private static final String STORE_NAME = "gamesg2005";

    private static RecordStore store = null;

    private static RecordStoreManager instance = null;

    public static RecordStoreManager getInstance() throws RecordStoreException {
        if (instance == null) {
            instance = new RecordStoreManager();
        }
        return instance;
    }

    private RecordStoreManager() throws RecordStoreException {
        open();
        // A new store gets one empty record, so record 1 exists for later reads and writes.
        if (store.getNumRecords() == 0) {
            create();
        }
    }

    public static void open() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        }
    }

    public static void close() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    private void reset() throws RecordStoreException {
        close();

        try {
            // A store that does not exist is ignored here; close runs first because an open store
            // cannot be deleted.
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (RecordStoreNotFoundException e) {
        }

        open();
    }

    private void create() throws RecordStoreException {
        reset();
        addRecord("");
    }

    public String readRecord(int recordId) throws RecordStoreException, UnsupportedEncodingException {
        String result;
        // An empty record reads as an empty string; otherwise the bytes decode as UTF-8, the same
        // encoding setRecord writes.
        byte[] recordData = store.getRecord(recordId);
        if (recordData != null && recordData.length != 0) {
            result = new String(recordData, "UTF-8");
        }
        else {
            result = "";
        }
        return result;
    }

    public void writeRecord(int recordId, String recordData) throws RecordStoreException, UnsupportedEncodingException {
        setRecord(recordId, recordData);
    }

    private void addRecord(String recordData) throws RecordStoreException {
        if (recordData == null || recordData.length() == 0) {
            store.addRecord(null, 0, 0);
        }
        else {
            store.addRecord(recordData.getBytes(), 0, recordData.length());
        }
    }

    private void setRecord(int recordId, String recordData) throws RecordStoreException, UnsupportedEncodingException {
        if (recordData == null || recordData.length() == 0) {
            store.setRecord(recordId, emptyRecord, 0, 0);
        }
        else {
            byte[] bytes = recordData.getBytes("UTF-8");
            store.setRecord(recordId, bytes, 0, bytes.length);
        }
    }

    static {
        emptyRecord = new byte[8];
    }
}
