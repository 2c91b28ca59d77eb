/*
 * Saves and restores two fixed-layout binary records in the app's private files: an editor record
 * of sizing values, an int pair, codec-written settings and undo/redo history, and a 16-byte
 * slider record. Writers fill a 4096-byte ByteBuffer at absolute offsets and write only the used
 * prefix. Readers take one chunk and accept it only when its byte count equals the length the
 * writer produces. Each reader creates a marker file before parsing and deletes it afterwards, so
 * a marker left by an interrupted read makes the next call skip the file. loadAndVerify runs the
 * editor reader, then checks saved image entries against the restored sizes.
 */
package jp.eltabex.android.settings;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.crop.FileHistory;
import jp.eltabex.android.crop.SliderState;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.labels.codec.SettingsCodec;
import jp.eltabex.android.util.BitmapUtils;

/**
 * Persists editor and slider state to private app files and verifies the saved images on load.
 */
public final class SaveStore {

    /**
     * Returns true once all bytes are written and flushed, and false on any IOException from
     * opening, writing or flushing. The record starts with version 2 at offset 0, and loadState
     * rejects versions below 2.
     */
    public static boolean saveState(Context context, String fileName, ImageSizer sizer, IntPair editPair, Transform transform, LayerStack layerStack, EffectSet effectSet, FileHistory history) {
        BufferedOutputStream output = null;
        FileOutputStream fileOutput = null;
        try {
            fileOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            output = new BufferedOutputStream(fileOutput);
            // Puts use absolute indexes, so the buffer position stays 0 and the bytes are taken
            // straight from the backing array. The default big-endian order matches
            // ByteBuffer.wrap on the read side.
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            buffer.putInt(0, 2);
            buffer.putInt(4, sizer.heightOriginal);
            buffer.putInt(8, sizer.sizeLarge);
            buffer.putInt(12, sizer.sizeMedium);
            buffer.putInt(16, sizer.gridCount);
            buffer.putInt(20, sizer.gridRemainder);
            buffer.putInt(24, sizer.fitSizeLarge.x);
            buffer.putInt(28, sizer.fitSizeLarge.y);
            buffer.putInt(32, sizer.fitSizeMedium.x);
            buffer.putInt(36, sizer.fitSizeMedium.y);
            buffer.putInt(40, sizer.fitSizeSmall.x);
            buffer.putInt(44, sizer.fitSizeSmall.y);
            buffer.putInt(48, sizer.fitSizeGrid.x);
            buffer.putInt(52, sizer.fitSizeGrid.y);
            buffer.putInt(56, sizer.gridSize.x);
            buffer.putInt(60, sizer.gridSize.y);
            // Bytes 64 to 87 hold the six scale floats in the order loadState reads them, so any
            // offset change here needs the same change there.
            buffer.putFloat(64, sizer.scaleLarge);
            buffer.putFloat(68, sizer.scaleMedium);
            buffer.putFloat(72, sizer.scaleGrid);
            buffer.putFloat(76, sizer.scaleSmall);
            buffer.putFloat(80, sizer.scaleMin);
            buffer.putFloat(84, sizer.scaleMinGrid);
            buffer.putInt(88, editPair.firstValue);
            buffer.putInt(92, editPair.secondValue);
            // The codec writes from byte 96 and returns the next free offset, where the four
            // history fields follow.
            int offset = SettingsCodec.writeSettings(buffer, 96, transform, layerStack, effectSet);
            buffer.putInt(offset, history.undoCount);
            offset += 4;
            buffer.putLong(offset, history.undoPointer);
            offset += 8;
            buffer.putInt(offset, history.redoCount);
            offset += 4;
            buffer.putLong(offset, history.redoPointer);
            // The length is the settings end plus 24 history bytes (4 + 8 + 4 + 8). loadState
            // accepts only a 2692-byte file, so the record is readable only when the codec ends at
            // 2668.
            output.write(buffer.array(), 0, offset + 8);
            // The buffered bytes are flushed before returning, so a write failure returns false.
            // Close happens in finally, and errors there do not change the result.
            output.flush();
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            // Closing the buffered stream also closes fileOutput; the separate close below covers
            // the case where output is still null.
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException ignored) {
                }
            }
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns true only when the state loads and every image check passes: entry 0 matches
     * fitSizeLarge, entry 5 is non-empty, and entry 6 is non-empty and matches fitSizeSmall. The
     * state targets and large can already be updated when false is returned, since they are filled
     * before the later checks.
     */
    public static boolean loadAndVerify(Context context, String fileName, ImageBuffer large, ImageBuffer medium, ImageSizer sizer, IntPair editPair, Transform transform, LayerStack layerStack, EffectSet effectSet, FileHistory history) {
        boolean ok = false;
        ImageBuffer loaded = null;
        if (loadState(context, fileName, sizer, editPair, transform, layerStack, effectSet, history)) {
            loaded = BitmapUtils.loadEntry(context, ToolTypes.getSaveLabel(0));
            // Entry 0 is used only for its dimensions and is not copied anywhere.
            if (sizer.fitSizeLarge.x == loaded.width && sizer.fitSizeLarge.y == loaded.height) {
                loaded = BitmapUtils.loadEntry(context, ToolTypes.getSaveLabel(5));
                // A zero byteCount counts as a missing or empty entry and ends the checks with
                // false.
                if (loaded.byteCount != 0) {
                    if (large != null) {
                        large.copyShallow(loaded);
                    }
                    loaded = BitmapUtils.loadEntry(context, ToolTypes.getSaveLabel(6));
                    // The size test is taken first but counts only when the entry is non-empty, so
                    // a 0-byte entry of the right size still gives false.
                    boolean smallMatches = sizer.fitSizeSmall.x == loaded.width && sizer.fitSizeSmall.y == loaded.height;
                    if (loaded.byteCount != 0) {
                        if (medium != null) {
                            medium.copyShallow(loaded);
                        }
                        ok = smallMatches;
                    }
                }
            }
        }
        // Only the entry last assigned to loaded is reset here.
        if (loaded != null) {
            loaded.reset();
        }
        return ok;
    }

    /**
     * Writes a 16-byte record: version 1, then mode, progress and offset as ints. loadSummary
     * accepts only exactly 16 bytes, so adding a field needs both methods changed.
     */
    public static boolean saveSummary(Context context, String fileName, SliderState state) {
        BufferedOutputStream output = null;
        FileOutputStream fileOutput = null;
        try {
            fileOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            output = new BufferedOutputStream(fileOutput);
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            buffer.putInt(0, 1);
            buffer.putInt(4, state.mode);
            buffer.putInt(8, state.progress);
            buffer.putInt(12, state.offset);
            output.write(buffer.array(), 0, 16);
            output.flush();
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException ignored) {
                }
            }
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads the editor state. A marker file exists while loading; if it is still present,
     * the previous load did not finish, so it is removed and nothing is loaded.
     */
    private static boolean loadState(Context context, String fileName, ImageSizer sizer, IntPair editPair, Transform transform, LayerStack layerStack, EffectSet effectSet, FileHistory history) {
        boolean loaded = false;
        FileOutputStream fileOutput;
        File markerFile = new File(AppConfig.getFilesPath(context), ToolTypes.getSettingLabel(4));
        if (markerFile.exists()) {
            // Deleting the leftover marker means only this one call fails; the following call
            // reads the file again.
            context.deleteFile(ToolTypes.getSettingLabel(4));
            return false;
        }
        try {
            // The empty marker is created before parsing, so if the process dies while reading,
            // the marker survives to the next call.
            fileOutput = context.openFileOutput(ToolTypes.getSettingLabel(4), Context.MODE_PRIVATE);
            if (fileOutput != null) {
                fileOutput.close();
            }
        } catch (IOException ignored) {
            // If the marker cannot be created, nothing is read and false is returned.
            return false;
        }
        FileInputStream fileInput = null;
        BufferedInputStream buffered = null;
        try {
            File cacheFile = new File(AppConfig.getFilesPath(context), fileName);
            if (cacheFile.exists()) {
                byte[] data = new byte[4096];
                fileInput = context.openFileInput(fileName);
                buffered = new BufferedInputStream(fileInput);
                // A single read call of up to 4096 bytes, and the count it returns is the only
                // length check.
                int length = buffered.read(data, 0, 4096);
                // 2692 is the full size saveState writes; any other count leaves every target
                // untouched and returns false.
                if (length == 2692) {
                    int version = ByteBuffer.wrap(data, 0, 4).getInt();
                    // Any version of 2 or above is parsed with the same layout; version 1 or lower
                    // is ignored.
                    if (version >= 2) {
                        boolean valid = true;
                        // Targets are overwritten field by field from here, so an exception part
                        // way through leaves the earlier fields changed while the method returns
                        // false.
                        sizer.heightOriginal = ByteBuffer.wrap(data, 4, 4).getInt();
                        sizer.sizeLarge = ByteBuffer.wrap(data, 8, 4).getInt();
                        sizer.sizeMedium = ByteBuffer.wrap(data, 12, 4).getInt();
                        sizer.gridCount = ByteBuffer.wrap(data, 16, 4).getInt();
                        sizer.gridRemainder = ByteBuffer.wrap(data, 20, 4).getInt();
                        sizer.fitSizeLarge.x = ByteBuffer.wrap(data, 24, 4).getInt();
                        sizer.fitSizeLarge.y = ByteBuffer.wrap(data, 28, 4).getInt();
                        sizer.fitSizeMedium.x = ByteBuffer.wrap(data, 32, 4).getInt();
                        sizer.fitSizeMedium.y = ByteBuffer.wrap(data, 36, 4).getInt();
                        sizer.fitSizeSmall.x = ByteBuffer.wrap(data, 40, 4).getInt();
                        sizer.fitSizeSmall.y = ByteBuffer.wrap(data, 44, 4).getInt();
                        sizer.fitSizeGrid.x = ByteBuffer.wrap(data, 48, 4).getInt();
                        sizer.fitSizeGrid.y = ByteBuffer.wrap(data, 52, 4).getInt();
                        sizer.gridSize.x = ByteBuffer.wrap(data, 56, 4).getInt();
                        sizer.gridSize.y = ByteBuffer.wrap(data, 60, 4).getInt();
                        sizer.scaleLarge = ByteBuffer.wrap(data, 64, 4).getFloat();
                        sizer.scaleMedium = ByteBuffer.wrap(data, 68, 4).getFloat();
                        sizer.scaleGrid = ByteBuffer.wrap(data, 72, 4).getFloat();
                        sizer.scaleSmall = ByteBuffer.wrap(data, 76, 4).getFloat();
                        sizer.scaleMin = ByteBuffer.wrap(data, 80, 4).getFloat();
                        sizer.scaleMinGrid = ByteBuffer.wrap(data, 84, 4).getFloat();
                        // The int at byte 88 is read but not stored, so editPair.firstValue keeps
                        // its current value.
                        ByteBuffer.wrap(data, 88, 4).getInt();
                        editPair.secondValue = ByteBuffer.wrap(data, 92, 4).getInt();
                        // The accepted range is 0 to 8. A stored 9, for example, becomes 0 and
                        // makes the result false, but parsing goes on, so the remaining fields are
                        // still filled.
                        if (editPair.secondValue < 0 || editPair.secondValue >= 9) {
                            editPair.secondValue = 0;
                            valid = false;
                        }
                        // The codec returns the offset after its settings. For a file written by
                        // saveState this is 2668, so the last long ends exactly at byte 2692.
                        int offset = SettingsCodec.readSettings(transform, layerStack, effectSet, data, 96);
                        history.undoCount = ByteBuffer.wrap(data, offset, 4).getInt();
                        offset += 4;
                        history.undoPointer = ByteBuffer.wrap(data, offset, 8).getLong();
                        offset += 8;
                        history.redoCount = ByteBuffer.wrap(data, offset, 4).getInt();
                        // redoPointer is read at offset + 4 without advancing offset, matching the
                        // writer's placement after redoCount.
                        history.redoPointer = ByteBuffer.wrap(data, offset + 4, 8).getLong();
                        loaded = valid;
                    }
                }
            }
        } catch (Exception ignored) {
            // Any exception ends parsing with false, including index errors from a settings block
            // that runs past the 4096-byte array.
            loaded = false;
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException ignored) {
                }
            }
            if (buffered != null) {
                try {
                    buffered.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The marker is removed on every path that reached parsing, whether it succeeded, failed
        // or threw.
        if (markerFile.exists()) {
            context.deleteFile(ToolTypes.getSettingLabel(4));
        }
        return loaded;
    }

    /**
     * Reads the slider settings, guarded by a marker file the same way as the editor state.
     */
    public static boolean loadSummary(Context context, String fileName, SliderState state) {
        // Same marker steps as loadState, using setting label 2 as its marker.
        boolean loaded = false;
        FileOutputStream fileOutput;
        File markerFile = new File(AppConfig.getFilesPath(context), ToolTypes.getSettingLabel(2));
        if (markerFile.exists()) {
            context.deleteFile(ToolTypes.getSettingLabel(2));
            return false;
        }
        try {
            fileOutput = context.openFileOutput(ToolTypes.getSettingLabel(2), Context.MODE_PRIVATE);
            if (fileOutput != null) {
                fileOutput.close();
            }
        } catch (IOException ignored) {
            return false;
        }
        FileInputStream fileInput = null;
        BufferedInputStream buffered = null;
        try {
            File cacheFile = new File(AppConfig.getFilesPath(context), fileName);
            if (cacheFile.exists()) {
                byte[] data = new byte[4096];
                fileInput = context.openFileInput(fileName);
                buffered = new BufferedInputStream(fileInput);
                int length = buffered.read(data, 0, 4096);
                // Only a 16-byte file is accepted. The version int is read but not compared, so
                // any version value loads.
                if (length == 16) {
                    int version = ByteBuffer.wrap(data, 0, 4).getInt();
                    // Values go through the setters in file order: mode, progress, then offset.
                    state.setMode(ByteBuffer.wrap(data, 4, 4).getInt());
                    state.setProgress(ByteBuffer.wrap(data, 8, 4).getInt());
                    state.setOffset(ByteBuffer.wrap(data, 12, 4).getInt());
                    loaded = true;
                }
            }
        } catch (Exception ignored) {
            loaded = false;
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException ignored) {
                }
            }
            if (buffered != null) {
                try {
                    buffered.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (markerFile.exists()) {
            context.deleteFile(ToolTypes.getSettingLabel(2));
        }
        return loaded;
    }

}
