import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one record store open at a time; each record is a String, read back in the order it was
 * appended.
 */
public class SaveStore {

    /**
     * Null until open() is called; every other instance method needs an open store.
     */
    private RecordStore recordStore;

    /**
     * Opens the named record store, creating it when it is missing.
     */
    public void open(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Throwable throwable) {
            // rethrow never returns; the throw is only there so the compiler sees the method end.
            throw rethrow(throwable);
        }
    }

    /**
     * A new, empty store gives an empty Vector, since its next record id is then 1.
     */
    public Vector readAll() {
        try {
            Vector records = new Vector();
            // Records are only ever appended, so their ids run from 1 without gaps.
            for (int id = 1; id < recordStore.getNextRecordID(); id++) {
                records.addElement(new String(recordStore.getRecord(id)));
            }
            return records;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void append(String value) {
        try {
            // Uses the platform's default encoding, as readAll does when decoding, so values
            // round-trip only while that default stays the same.
            byte[] data = value.getBytes();
            recordStore.addRecord(data, 0, data.length);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void close() {
        try {
            recordStore.closeRecordStore();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * MIDP refuses to delete a store that is still open, so close it first.
     */
    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so checked exceptions pass without
        // a throws clause.
        throw (T) thrown;
    }
}
