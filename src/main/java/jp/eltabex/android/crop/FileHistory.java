/*
 * Keeps an undo/redo history of byte records in two random-access files that sit in one directory.
 * pushState writes each record whole, and each record must end with an 8-byte trailer of two
 * big-endian ints; the second int is the record's total length, trailer included. Readers find a
 * record by its end offset and step back through these lengths. The offset lists hold each
 * record's end offset, and the counts say how many of those entries are live. open must run first;
 * commit truncates each file at its pointer, and restore rebuilds the offset lists from the
 * pointer and count alone.
 */
package jp.eltabex.android.crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public final class FileHistory {

    /**
     * Kept so that commit can rebuild the file paths, and so that deleteFiles can locate the files
     * even though reset clears the handles.
     */
    private String    directory = null;
    private String    undoFileName = null;
    private String    redoFileName = null;

    /**
     * Holds the first trailer int of the last trailer that readRecord or scanRecords decoded;
     * nothing in this class reads it back.
     */
    public  int       lastRecordSize = 0;
    public  RandomAccessFile undoFile = null;
    public  RandomAccessFile redoFile = null;
    /**
     * End offsets in ascending file order; only entries 0 to undoCount-1 are live, and redoOffsets
     * pairs with redoCount in the same way.
     */
    public final ArrayList<Long>  undoOffsets = new ArrayList<Long>();
    public final ArrayList<Long>  redoOffsets = new ArrayList<Long>();
    public  int       undoCount = 0;
    public  int       redoCount = 0;
    /**
     * Marks where commit truncates the undo file and where restore starts scanning it; inside this
     * class only reset writes it, setting it to 0.
     */
    public  long      undoPointer = 0;
    /**
     * pushState sets this to the end of the record just written, and redo sets it to the start of
     * the record it just returned.
     */
    public  long      redoPointer = 0;

    /**
     * reset runs in finally so that both files get closed even when super.finalize throws.
     */
    @Override
    protected final void finalize() throws Throwable
    {
        try {
            super.finalize();
        }
        finally {
            reset();
        }
    }

    /**
     * Decodes the first trailer int of the record that ends at pos. For example, pos 50 reads
     * bytes 42 to 49 and decodes bytes 42 to 45. Returns 0 on a short read or an IOException.
     */
    public static int readRecordSize(RandomAccessFile file, long pos)
    {
        int record_size = 0;
        try {
            byte[] bytes = new byte[4+4];
            file.seek(pos-4-4);
            int result = file.read(bytes, 0, bytes.length);
            if (result == bytes.length) {
                record_size = ByteBuffer.wrap(bytes, 0, 4).getInt();
            }
        }
        catch (IOException e) {
            // do nothing
        }
        return record_size;
    }

    /**
     * Truncates the history file to its first offset bytes: it copies those bytes to the temp
     * file, deletes the original, then renames the temp file onto it. Returns -1 only when the
     * delete succeeded but the rename failed, and returns 0 in every other case, including skips
     * and failed copies.
     */
    private static int compactFiles(RandomAccessFile historyFile, String historyDirectory, String historyFileName, String tmpFileName, long offset)
    {
        File historyFilePath = new File(historyDirectory, historyFileName);
        // Skips when offset is positive, the file is non-empty and nothing lies past offset. For
        // example, length 50 with offset 50 returns 0 and leaves the file open.
        if (!((historyFilePath.length()-offset >= 1) || (offset <= 0) || (historyFilePath.length() <= 0))) {
            return 0;
        }
        // The handle is closed before the copy and the replace, so from here on the caller has to
        // reopen the file.
        if (!closeFile(historyFile)) {
            return 0;
        }
        File tmpFilePath = new File(historyDirectory, tmpFileName);
        if (!copyFile(tmpFilePath, historyFilePath, offset)) {
            return 0;
        }
        // If the delete fails, no rename is tried; the original stays untruncated and the temp
        // copy is deleted below.
        if (deleteFile(historyFilePath) && !renameFile(historyFilePath, tmpFilePath)) {
            return -1;
        }
        // After a successful rename the temp name no longer exists, so this only removes a copy
        // that is left over.
        deleteFile(tmpFilePath);

        return 0;
    }

    public static void writeBytes(RandomAccessFile file, byte[] bytes)
    {
        try {
            file.write(bytes, 0, bytes.length);
        }
        catch (IOException e) {
            // do nothing
        }
    }

    private static boolean deleteFile(File file)
    {
        boolean deleted = false;
        try {
            deleted = file.delete();
        }
        catch (SecurityException | NullPointerException e) {
        }
        return deleted;
    }

    /**
     * The argument order is reversed: the second file is renamed onto the first.
     */
    private static boolean renameFile(File newFile, File oldFile)
    {
        boolean renamed = false;
        try {
            renamed = oldFile.renameTo(newFile);
        }
        catch (SecurityException | NullPointerException e) {
        }
        return renamed;
    }

    /**
     * Copies the first copySize bytes of srcFile; a copySize of 0 or less leaves destFile empty.
     * FileChannel.transferTo may move fewer bytes than it was asked to, so the loop continues
     * until sumCount reaches copySize.
     */
    private static boolean copyFile(File destFile, File srcFile, long copySize)
    {
        boolean copied = false;
        FileInputStream  srcStream = null;
        FileOutputStream destStream = null;
        try {
            srcStream  = new FileInputStream(srcFile);
            destStream = new FileOutputStream(destFile);

            FileChannel srcChannel  = srcStream.getChannel();
            FileChannel destChannel = destStream.getChannel();

            long totalCount = copySize;
            long sumCount = 0;
            while (sumCount < copySize) {
                long srcSize  = srcChannel.size();
                long thisSize = ((srcSize < copySize) ? srcSize : totalCount);
                long count = srcChannel.transferTo(sumCount, thisSize, destChannel);
                sumCount   += count;
                totalCount -= count;
            }

            destStream.flush();
            srcStream.close();
            destStream.close();

            copied = true;
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }
        finally {
            try {
                if (srcStream != null) srcStream.close();
                if (destStream != null) destStream.close();
            }
            catch (IOException e) { }
        }

        // Deleting the partial destination means a failed copy leaves no temp file behind.
        if (!copied) {
            try {
                // remove the partial copy
                if (destFile.exists()) {
                    destFile.delete();
                }
            }
            catch (SecurityException e) {
            }
        }

        return copied;
    }

    private static boolean closeFile(RandomAccessFile file)
    {
        boolean closed = false;
        try {
            file.close();
            closed = true;
        }
        catch (IOException e) {
        }
        return closed;
    }

    /**
     * The file names are cleared only together with an open handle, and directory is kept.
     */
    public final void reset()
    {
        if (undoFile != null) {
            closeFile(undoFile);
            undoFile = null;
            undoFileName = null;
        }
        if (redoFile != null) {
            closeFile(redoFile);
            redoFile = null;
            redoFileName = null;
        }

        undoOffsets.clear();
        redoOffsets.clear();
        undoCount = 0;
        redoCount = 0;
        undoPointer = 0;
        redoPointer = 0;
    }

    private static RandomAccessFile openFile(String filePath)
    {
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(filePath, "rw");
        }
        catch (IOException e) { }
        return randomAccessFile;
    }

    public final void open(String baseDirectory, String undoFileName, String redoFileName)
    {
        reset();
        directory = baseDirectory;
        this.undoFileName = undoFileName;
        this.redoFileName = redoFileName;
        // Mode "rw" creates a missing file. Either handle is null if opening fails, and then
        // commit and pushState do nothing.
        undoFile = openFile((new File(directory, this.undoFileName)).getAbsolutePath());
        redoFile = openFile((new File(directory, this.redoFileName)).getAbsolutePath());
    }

    public final void deleteFiles()
    {
        // The paths are built before reset, because reset clears the file names they depend on.
        String  undoFilePath = null;
        String  redoFilePath = null;
        if (directory != null) {
            if (redoFileName != null) {
                redoFilePath = new File(directory, redoFileName).toString();
            }
            if (undoFileName != null) {
                undoFilePath = new File(directory, undoFileName).toString();
            }
        }

        reset();

        if (redoFilePath != null) {
            deleteFile(new File(redoFilePath));
        }
        if (undoFilePath != null) {
            deleteFile(new File(undoFilePath));
        }
    }

    /**
     * The record is the size bytes that end at nextPointer, trailer included. For example,
     * nextPointer 50 with a trailer length of 30 reads bytes 20 to 49. Returns null on a short
     * read, a non-positive length or an IOException.
     */
    private byte[] readRecord(RandomAccessFile file, long nextPointer)
    {
        byte[] record = null;
        try {
            byte[] bytes = new byte[4+4];
            file.seek(nextPointer-4-4);
            long result = file.read(bytes, 0, bytes.length);
            if (result != bytes.length) {
                return record;
            }

            lastRecordSize = ByteBuffer.wrap(bytes, 0, 4).getInt();
            long recordLength = ByteBuffer.wrap(bytes, 4, 4).getInt();
            int size = (int) recordLength;
            if (size <= 0) {
                return record;
            }

            file.seek(nextPointer-recordLength);
            record = new byte[size];
            result = file.read(record, 0, size);
            if (result != size) {
                return null;
            }
        }
        catch (IOException e) {
            return null;
        }

        return record;
    }

    /**
     * Returns true and does nothing if either file is not open. Undo is compacted before redo with
     * the same temp name; this works because the first call has renamed or deleted the temp file
     * before the second call starts.
     */
    public final boolean commit(String tmpFileName)
    {
        if (undoFile == null) {
            return true;
        }
        if (redoFile == null) {
            return true;
        }

        if (!(compactFiles(undoFile, directory, undoFileName, tmpFileName, undoPointer) >= 0)) {
            return false;
        }

        if (!(compactFiles(redoFile, directory, redoFileName, tmpFileName, redoPointer) >= 0)) {
            return false;
        }

        // compactFiles left the handle closed, so it is reopened here and seeked to the pointer;
        // the next write then lands right after the data that was kept.
        closeFile(undoFile);
        undoFile = openFile((new File(directory, undoFileName)).getAbsolutePath());
        if (undoFile == null) {
            return false;
        }
        try {
            undoFile.seek(undoPointer);
        }
        catch (IOException e) {
            // do nothing
        }
        closeFile(redoFile);
        redoFile = openFile((new File(directory, redoFileName)).getAbsolutePath());
        if (redoFile == null) {
            return false;
        }
        try {
            redoFile.seek(redoPointer);
        }
        catch (IOException e) {
            // do nothing
        }
        return true;
    }

    /**
     * The record is written at the redo file's current position, which redo, commit and
     * scanRecords move with seek. Offsets above redoCount are dropped first, so the new entry
     * takes their place.
     */
    public final void pushState(byte[] bytes)
    {
        if (redoFile == null) {
            return;
        }
        try {
            // For example, with 5 offsets and redoCount 3, indexes 4 and 3 are removed and 3
            // entries remain.
            for (int i = redoOffsets.size(); i > redoCount && i > 0; i--) {
                redoOffsets.remove(i-1);
            }
            writeBytes(redoFile, bytes);
            redoPointer = redoFile.getFilePointer();
            redoOffsets.add(redoPointer);
            redoCount++;
        }
        catch (IOException e) {
        }
    }

    /**
     * Reads the record that ends at redoOffsets[redoCount-1] and moves the redo file to that
     * record's start, so a later pushState writes over it. It also steps undoCount forward by one
     * when an undo entry exists past it.
     */
    public final byte[] redo()
    {
        if (redoCount <= 0) {
            return null;
        }
        int index = redoCount - 1;
        if (!(index >= 0 && index < redoOffsets.size())) {
            return null;
        }
        byte[] record = readRecord(redoFile, redoOffsets.get(index));
        if (record != null) {
            try {
                redoPointer = redoOffsets.get(index) - record.length;
                redoFile.seek(redoPointer);
                redoCount--;
                // When undoCount already equals undoOffsets.size(), the undo side has nothing to
                // step forward, but the record is still returned.
                if (!(undoCount >= 0 && undoCount < undoOffsets.size())) {
                    return record;
                }
                undoCount++;
                // Positions the undo file at the end of the entry that has just become live.
                undoFile.seek(undoOffsets.get(undoCount-1));
            }
            catch (IOException e) {
                return null;
            }
        }
        return record;
    }

    /**
     * Reads the record that ends at undoOffsets[undoCount-1], then seeks to its start and
     * decrements undoCount. If the record cannot be read, the history rewinds to count 0 at offset
     * 0 and the method returns null.
     */
    public final byte[] undo()
    {
        if (undoCount <= 0) {
            return null;
        }
        int index = undoCount - 1;
        if (!(index >= 0 && index < undoOffsets.size())) {
            return null;
        }
        byte[] record = readRecord(undoFile, undoOffsets.get(index));
        if (record != null) {
            try {
                undoFile.seek(undoOffsets.get(index) - record.length);
                undoCount--;
            } catch (IOException e) {
                return null;
            }
        } else {
            try {
                undoCount = 0;
                undoFile.seek(0);
            } catch (IOException e) {
                // do nothing
            }
        }
        return record;
    }

    /**
     * The pointers and counts must be set before this call. If either scan fails, reset closes
     * both files.
     */
    public final boolean restore()
    {
        undoOffsets.clear();
        redoOffsets.clear();
        if (!scanRecords(undoOffsets, undoFile, undoPointer, undoCount)) {
            reset();
            return false;
        }
        if (!scanRecords(redoOffsets, redoFile, redoPointer, redoCount)) {
            reset();
            return false;
        }
        return true;
    }

    /**
     * Walks back from pointer through the trailer lengths. For example, records of 20 and 30 bytes
     * with pointer 50 give offsets [20, 50], and a recordCount of 1 then seeks to 20.
     */
    private boolean scanRecords(ArrayList<Long> offsets, RandomAccessFile file, long pointer, int recordCount)
    {
        byte[] bytes = new byte[4+4];
        boolean eof;
        // walk the records backwards from the pointer to the start of the file
        while (true) {
            if (pointer == 0) {
                eof = true;
                break;
            }
            try {
                file.seek(pointer-4-4);
                long result = file.read(bytes, 0, bytes.length);
                if (result == bytes.length) {
                    lastRecordSize = ByteBuffer.wrap(bytes, 0, 4).getInt();
                    int recordSize = ByteBuffer.wrap(bytes, 4, 4).getInt();
                    // A short read or a non-positive length ends the walk as a failure. A length
                    // that steps past 0 makes the next seek negative, which throws IOException and
                    // also fails.
                    if (recordSize > 0) {
                        offsets.add(0, pointer);
                        pointer -= recordSize;
                        continue;
                    }
                }
            }
            catch (IOException e) {
                // do nothing
            }
            eof = false;
            break;
        }
        if (!eof) {
            offsets.clear();
            return false;
        }
        // The file may hold more records than recordCount, but holding fewer means the count does
        // not match the file.
        if (offsets.size() < recordCount) {
            offsets.clear();
            return false;
        }
        // Leaves the file at the end of the last live record, or at 0 when none is live, so that
        // the next write follows it.
        if (recordCount > 0) {
            long offsetsPointer = offsets.get(recordCount-1);
            try {
                file.seek(offsetsPointer);
            }
            catch (IOException e) {
                return false;
            }
        } else {
            try {
                file.seek(0);
            }
            catch (IOException e) {
                return false;
            }
        }
        return true;
    }
}
