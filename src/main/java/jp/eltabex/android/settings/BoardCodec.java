/*
 * Converts image buffers, and in readAll the board settings too, to and from flat byte arrays
 * built from 4-byte big-endian integers and raw pixel bytes. Every record opens with a version int
 * that the readers read and discard. Rect records then hold left, top, right, bottom, width,
 * height and data length before the pixels; pixel records hold width, height and length. Writers
 * append a type code and the total record length, which no reader here inspects. Readers fill
 * caller-owned objects in place; readAll throws IndexOutOfBoundsException on a length that
 * overruns the data, while the other readers skip the copy instead.
 */
package jp.eltabex.android.settings;

import android.graphics.Rect;

import java.nio.ByteBuffer;

import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.labels.codec.SettingsCodec;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.util.ArrayUtils;

// 画像と設定のバイナリ変換
public final class BoardCodec {


    // 設定とメイン画像・複製画像をまとめて読み込む
    public static void readAll(byte[] data,
            final IntPair stageDims,
            Transform contentsGeometry, LayerStack layerStack, EffectSet effectSet,
            ImageBuffer mainSurface, ImageBuffer cloneSurface) {

        // All integers use ByteBuffer's default big-endian order, the same order the write methods
        // below use. If the data ends before an offset being read, wrap throws
        // IndexOutOfBoundsException.
        // バージョン情報
        ByteBuffer.wrap(data, 0, 4).getInt();

        stageDims.firstValue = ByteBuffer.wrap(data, 4, 4).getInt();
        stageDims.firstValue = 0;
        // The second stage value is kept only in the range 0 to 8; anything else, negative
        // included, falls back to 0.
        stageDims.secondValue = ByteBuffer.wrap(data, 8, 4).getInt();
        if (stageDims.secondValue < 0 || 9 <= stageDims.secondValue) {
            stageDims.secondValue = 0;
        }
        // 各設定情報の読み出し
        SettingsCodec.readSettings(contentsGeometry, layerStack, effectSet, data, 12);

        // メインサーフェス
        final int w0 = ByteBuffer.wrap(data, 1036, 4).getInt();
        final int h0 = ByteBuffer.wrap(data, 1040, 4).getInt();
        final int n0 = ByteBuffer.wrap(data, 1044, 4).getInt();
        // Pixel bytes of the main surface start right after its three header ints, which sit at
        // 1036, 1040 and 1044, so the settings region read from offset 12 can span up to 1024
        // bytes.
        int cur = 1048;
        // Comparing n0 with the remaining length, rather than adding cur to n0, keeps the check
        // from overflowing int for a huge n0.
        if (n0 > data.length - cur) {
            throw new IndexOutOfBoundsException();
        }
        // With n0 of zero or less, no pixels are stored and cur stays at 1048, so the clone header
        // is read from there.
        if (n0 > 0) {
            // サイズが違えば確保し直す
            if (mainSurface.getDataLength() != n0) {
                // The existing buffer is reused only when its data length already equals n0.
                mainSurface.pixels = new byte[n0];
            }
            // The copy length is the buffer's own length, which after the reallocation above
            // equals n0 whenever the length was mismatched.
            ArrayUtils.copyBytes(data, cur, mainSurface.pixels, 0, mainSurface.pixels.length);
            // Advancing cur past the main pixels is what places the clone surface header; without
            // it the clone fields would be read from pixel data.
            cur += mainSurface.pixels.length;
            mainSurface.assign(w0, h0, n0, mainSurface.pixels);
        }
        // 複製レイヤー
        final int w1 = ByteBuffer.wrap(data, cur, 4).getInt();
        // The clone header's offset depends on n0, so it is read through the moving cursor instead
        // of fixed offsets.
        cur += 4;
        final int h1 = ByteBuffer.wrap(data, cur, 4).getInt();
        cur += 4;
        final int n1 = ByteBuffer.wrap(data, cur, 4).getInt();
        cur += 4;
        // Same overflow-free bound check as for the main surface, applied to the bytes left after
        // the clone header.
        if (n1 > data.length - cur) {
            throw new IndexOutOfBoundsException();
        }
        if (n1 > 0) {
            if (cloneSurface.getDataLength() != n1) {
                cloneSurface.pixels = new byte[n1];
            }
            ArrayUtils.copyBytes(data, cur, cloneSurface.pixels, 0, cloneSurface.pixels.length);
            // cur is not advanced after the clone copy because nothing further is read from the
            // record.
            cloneSurface.assign(w1, h1, n1, cloneSurface.pixels);
        }
    }

    // 1画素1バイトに詰めた画像を読み込んで展開する
    public static void readPixels(byte[] data, ImageBuffer surface) {
        // バージョン情報・幅・高さ
        ByteBuffer.wrap(data, 0, 4).getInt();
        // Stored width and height are ignored; the surface's current dimensions decide whether the
        // data fits.
        ByteBuffer.wrap(data, 4, 4).getInt();
        ByteBuffer.wrap(data, 8, 4).getInt();
        // The packed length counts one byte per pixel, as produced by writePixels.
        final int mainSurfaceLen = ByteBuffer.wrap(data, 12, 4).getInt();
        // Data is unpacked only when it is non-empty, fits after the 16-byte header and matches
        // width times height exactly; for example a 100 by 50 surface needs a length of 5000.
        if (mainSurfaceLen > 0 && mainSurfaceLen <= data.length - 16
                && surface.width * surface.height == mainSurfaceLen) {
            // 読み出し先を確保
            final byte[] p = new byte[mainSurfaceLen];
            // The packed bytes are staged in a separate array because copyBytesToPixels expands
            // them into the surface's own pixel layout.
            ArrayUtils.copyBytes(data, 16, p, 0, p.length);
            // 画素に展開
            ImageOps.copyBytesToPixels(surface.pixels, p, surface.width, surface.height);
        }
    }


    // 矩形とサーフェス寸法を順番に読み出し、1チャンネルのバッファに画素を読み込む
    public static void readRect(byte[] data, ImageBuffer surface, Rect r) {
        // バージョン情報
        ByteBuffer.wrap(data, 0, 4).getInt();
        // The rect is written into r even when the pixel data is later rejected.
        r.left = ByteBuffer.wrap(data, 4, 4).getInt();
        r.top = ByteBuffer.wrap(data, 8, 4).getInt();
        r.right = ByteBuffer.wrap(data, 12, 4).getInt();
        r.bottom = ByteBuffer.wrap(data, 16, 4).getInt();
        final int w = ByteBuffer.wrap(data, 20, 4).getInt();
        final int h = ByteBuffer.wrap(data, 24, 4).getInt();
        final int n = ByteBuffer.wrap(data, 28, 4).getInt();
        // n must be positive and fit after the 32-byte header, otherwise the surface is left
        // untouched.
        if (n > 0 && n <= data.length - 32) {
            // サイズが違えば確保し直す
            if (surface.getDataLength() != n) {
                // Dimensions are multiplied as long so huge values cannot wrap around; 70000 by
                // 70000 gives 4.9 billion, which would overflow int and could slip past the size
                // check.
                if (w < 0 || h < 0 || (long) w * h > data.length - 32) {
                    return;
                }
                // The buffer is reallocated as one channel at w by h, so the stored n is not used
                // to size it.
                surface.allocate(w, h, 1);
            }
            // The copy uses the surface's own length, so it is skipped when that buffer is larger
            // than the bytes available after the header.
            if (surface.pixels.length <= data.length - 32) {
                ArrayUtils.copyBytes(data, 32, surface.pixels, 0, surface.pixels.length);
            }
        }
    }

    // 矩形とサーフェスを書き出す。末尾に種別と全体の長さを付ける
    public static byte[] writeRect(int actionType, ImageBuffer surface, Rect r) {
        // The record is the pixels plus a 32-byte header and an 8-byte trailer; a 10 by 10
        // one-channel surface of 100 bytes gives 140 bytes, with the type code at 132 and the
        // length at 136.
        int len = surface.pixels.length + 12 + 4 + 16 + 8;
        final byte[] p = new byte[len];
        // バージョン情報
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(1).array(), 0, p, 0, 4);

        // Rect corners occupy offsets 4 to 19, matching the order readRect and readRectInPlace
        // expect.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(r.left).array(), 0, p, 4, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(r.top).array(), 0, p, 8, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(r.right).array(), 0, p, 12, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(r.bottom).array(), 0, p, 16, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.width).array(), 0, p, 20, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.height).array(), 0, p, 24, 4);
        // The length field holds getDataLength(), while the bytes copied next are the full pixels
        // array.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.getDataLength()).array(), 0, p, 28, 4);
        // Pixels start at 32, directly after the seven header ints and the version.
        ArrayUtils.copyBytes(surface.pixels, 0, p, 32, surface.pixels.length);
        int cur = 32 + surface.pixels.length;
        // The caller's action type goes right after the pixels, before the total length.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(actionType).array(), 0, p, cur, 4);
        cur += 4;
        // The final int repeats the whole record length, trailer included.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(len).array(), 0, p, cur, 4);
        return p;
    }

    // 画素を1バイトに詰めて書き出す
    public static byte[] writePixels(ImageBuffer surface) {
        // Four bytes per pixel are packed into one, so a 20000-byte surface of 100 by 50 pixels
        // yields 5000 packed bytes.
        final int packedLen = surface.pixels.length >> 2;
        // Total length is the packed data plus a 16-byte header and an 8-byte trailer.
        int len = packedLen + 12 + 4 + 8;
        final byte[] p = new byte[len];

        // バージョン情報
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(1 /* version */).array(), 0, p, 0, 4);

        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.width).array(), 0, p, 4, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.height).array(), 0, p, 8, 4);
        // The header stores the packed length, not the surface's byte length, which is the value
        // readPixels checks against width times height.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(packedLen).array(), 0, p, 12, 4);
        final byte[] tmp = new byte[packedLen];
        // copyPixelsToBytes fills the temporary array from the surface pixels before it is copied
        // into the record.
        ImageOps.copyPixelsToBytes(tmp, surface.pixels, surface.width, surface.height);
        ArrayUtils.copyBytes(tmp, 0, p, 16, packedLen);
        int cur = 16 + packedLen;

        // Type code 2 marks this record after the packed pixels.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(2).array(), 0, p, cur, 4);
        cur += 4;
        // Last int is the total record length, 5024 for the 5000-byte example.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(len).array(), 0, p, cur, 4);

        return p;
    }

    // 画素データをそのまま読み込む
    public static void readPixelsInPlace(byte[] data, ImageBuffer surface) {
        // バージョン情報・幅・高さ
        ByteBuffer.wrap(data, 0, 4).getInt();
        // The three header ints are skipped with a moving cursor, leaving cur at 16 where the
        // length field is read.
        int cur = 4;
        ByteBuffer.wrap(data, cur, 4).getInt();
        cur += 4;
        ByteBuffer.wrap(data, cur, 4).getInt();
        cur += 4;
        final int mainSurfaceLen = ByteBuffer.wrap(data, cur, 4).getInt();
        cur += 4;
        // Raw bytes are copied only when the stored length equals the surface's current buffer
        // length exactly; the buffer is never reallocated here.
        if (mainSurfaceLen > 0 && mainSurfaceLen <= data.length - cur
                && surface.pixels.length == mainSurfaceLen) {
            // The copy goes straight into the existing pixel array, with no unpacking step.
            ArrayUtils.copyBytes(data, cur, surface.pixels, 0, surface.pixels.length);
        }
    }


    // 矩形とサーフェス寸法を順番に読み出し、4チャンネルのバッファに画素を読み込む
    public static void readRectInPlace(byte[] data, ImageBuffer surface, Rect r) {
        // バージョン情報
        ByteBuffer.wrap(data, 0, 4).getInt();
        // Same 32-byte header layout as readRect; r is filled before any pixel check.
        r.left = ByteBuffer.wrap(data, 4, 4).getInt();
        r.top = ByteBuffer.wrap(data, 8, 4).getInt();
        r.right = ByteBuffer.wrap(data, 12, 4).getInt();
        r.bottom = ByteBuffer.wrap(data, 16, 4).getInt();
        final int w = ByteBuffer.wrap(data, 20, 4).getInt();
        final int h = ByteBuffer.wrap(data, 24, 4).getInt();
        final int n = ByteBuffer.wrap(data, 28, 4).getInt();
        if (n > 0 && n <= data.length - 32) {
            // サイズが違えば確保し直す
            if (surface.getDataLength() != n) {
                // The size check counts four bytes per pixel, so a 10 by 10 surface needs 400
                // bytes after the header.
                if (w < 0 || h < 0 || (long) w * h * 4 > data.length - 32) {
                    return;
                }
                // The surface is reallocated with four channels, unlike readRect which uses one.
                surface.allocate(w, h, 4);
            }
            // The whole buffer must fit after the header or no pixels are copied.
            if (surface.pixels.length <= data.length - 32) {
                ArrayUtils.copyBytes(data, 32, surface.pixels, 0, surface.pixels.length);
            }
        }
    }

    // 矩形とサーフェスを書き出す。末尾に種別と全体の長さを付ける
    public static byte[] writeRectAlt(int actionType, ImageBuffer surface, Rect r) {
        // Same layout and length formula as writeRect: pixels plus a 32-byte header and an 8-byte
        // trailer.
        int len = surface.pixels.length + 12 + 4 + 16 + 8;
        final byte[] p = new byte[len];

        // バージョン情報
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(1 /* version */).array(), 0, p, 0, 4);

        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(r.left).array(), 0, p, 4, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(r.top).array(), 0, p, 8, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(r.right).array(), 0, p, 12, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(r.bottom).array(), 0, p, 16, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.width).array(), 0, p, 20, 4);
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.height).array(), 0, p, 24, 4);
        // As in writeRect, the length field is getDataLength() while the copied bytes are the full
        // pixel array.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.getDataLength()).array(), 0, p, 28, 4);
        ArrayUtils.copyBytes(surface.pixels, 0, p, 32, surface.pixels.length);
        int cur = 32 + surface.pixels.length;

        // The action type and total length close the record in the same order as writeRect.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(actionType).array(), 0, p, cur, 4);
        cur += 4;
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(len).array(), 0, p, cur, 4);

        return p;
    }

    // 画素データをそのまま書き出す
    public static byte[] writePixelsAlt(ImageBuffer surface) {
        // The unpacked byte length is written as is, so readPixelsInPlace can compare it directly
        // with pixels.length.
        int surfaceLen = surface.pixels.length;
        // Total length is the raw pixels plus a 16-byte header and an 8-byte trailer.
        int len = surfaceLen + 12 + 4 + 8;
        final byte[] p = new byte[len];

        // バージョン情報
        int cur = 0;
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(1 /* version */).array(), 0, p, cur, 4);
        cur += 4;

        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.width).array(), 0, p, cur, 4);
        cur += 4;
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surface.height).array(), 0, p, cur, 4);
        cur += 4;
        // The length field sits at offset 12 so that readers find pixels at offset 16.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(surfaceLen).array(), 0, p, cur, 4);
        cur += 4;
        ArrayUtils.copyBytes(surface.pixels, 0, p, cur, surface.pixels.length);
        cur += surface.pixels.length;

        // Type code 5 marks this raw-pixel record, distinct from the 2 of the packed form.
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(5).array(), 0, p, cur, 4);
        cur += 4;
        ArrayUtils.copyBytes(ByteBuffer.allocate(Integer.SIZE / 8).putInt(len).array(), 0, p, cur, 4);

        return p;
    }
}
