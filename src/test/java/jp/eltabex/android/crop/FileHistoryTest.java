/*
 * Checks that FileHistory writes state records to its redo file and reads them back after the file
 * is opened again. The caller keeps redoPointer and redoCount across the reopen and sets them back
 * itself before restore() is called. restore() checks the trailers of the records. redo() then
 * pops records newest first until none are left and it returns null. A corrupt trailer makes
 * restore() fail and clears the history.
 */
package jp.eltabex.android.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileHistoryTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a record of size + 8 bytes with the payload int at 0, then a trailer holding size and
     * the total length; for record(1, 12) that is 20 bytes, with 1 at byte 0, 12 at byte 12 and 20
     * at byte 16.
     */
    private static byte[] record(int payload, int size) {
        return ByteBuffer.allocate(size + 8).putInt(0, payload).putInt(size, size).putInt(size + 4, size + 8).array();
    }

    @Test
    public void recordsComeBackNewestFirstAndSurviveAReopen() {
        String dir = folder.getRoot().getAbsolutePath();
        FileHistory history = new FileHistory();
        history.open(dir, "undo", "redo");
        byte[] first = record(1, 12), second = record(2, 20);
        history.pushState(first);
        history.pushState(second);
        // Both pushes count on the redo side.
        assertEquals(2, history.redoCount);

        long pointer = history.redoPointer;
        // Opening again does not keep the pointer or count, so both are written back as a caller
        // would from its saved state.
        history.open(dir, "undo", "redo");
        history.redoPointer = pointer;
        history.redoCount = 2;
        assertTrue(history.restore());
        // Records come back newest first, and null marks the empty history.
        assertArrayEquals(second, history.redo());
        assertArrayEquals(first, history.redo());
        assertNull(history.redo());
    }

    @Test
    public void aDamagedTrailerFailsTheRestoreAndResets() throws Exception {
        String dir = folder.getRoot().getAbsolutePath();
        FileHistory history = new FileHistory();
        history.open(dir, "undo", "redo");
        history.pushState(record(1, 12));
        long pointer = history.redoPointer;
        // pointer - 4 is the last int of the last record, its total-length trailer; writing zero
        // there breaks the record's self-description.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(dir, "redo"), "rw")) {
            f.seek(pointer - 4);
            f.writeInt(0);
        }
        history.redoPointer = pointer;
        history.redoCount = 1;
        // The failed restore resets the history: the count drops to 0 and the file handle is
        // released.
        assertFalse(history.restore());
        assertEquals(0, history.redoCount);
        assertNull(history.redoFile);
    }
}
