/*
 * Helpers for Android bitmaps: copying Uri content into a file, reading the EXIF orientation and
 * turning it into a flip and rotation matrix, creating and recycling bitmaps, and saving or
 * loading an ImageBuffer as a private app file. saveEntry and readEntry share one layout: three
 * big-endian ints for width, height and byte count, followed by the raw pixel bytes. Several
 * methods catch failures and report them through a return value (null, -1 or false) rather than
 * throwing.
 */
package jp.eltabex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.board2.DrawGuardView;

public final class BitmapUtils {

    public static boolean isNullOrRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * Streams the Uri's content into the file in 1 MiB chunks. Returns 0 when at least one byte
     * was copied, and also when the resolver yields no stream. Returns -1 when the source was
     * empty or any exception occurred.
     */
    public static int copyUriToFile(Context context, Uri uri, File file) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1048576];
                int total_size = 0;
                while (true) {
                    // A non-positive count ends the loop, with -1 marking end of stream.
                    int readSize = inputStream.read(buffer, 0, buffer.length);
                    if (readSize > 0) {
                        total_size += readSize;
                        outputStream.write(buffer, 0, readSize);
                        continue;
                    }
                    break;
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // An empty source counts as failure: a zero-length document leaves total_size at 0
                // and gives -1.
                return (total_size > 0) ? 0 : -1;
                }
            }
            return 0;
        }
        catch (Exception localException) {
            /* empty */
        }
        return -1;
    }

    /**
     * Returns the EXIF orientation tag as an int, which the EXIF standard defines as 1 to 8.
     * Returns 0 when the tag is absent, is not numeric, or the file cannot be read.
     */
    public static int readExifOrientation(String path) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            String orientation_str = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation_str != null) {
                orientation = Integer.parseInt(orientation_str);
            }
        }
        catch (Exception localException) {
            /* empty */
        }
        return orientation;
    }

    /**
     * Returns null instead of throwing when either dimension is zero or negative, or when
     * Bitmap.createBitmap throws an Exception.
     */
    public static Bitmap createBitmap(int w, int h, Bitmap.Config config) {
        if (w > 0 && h > 0) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(w, h, config);
                return bitmap;
            }
            catch (Exception localException) {
                /* empty */
            }
        }
        return null;
    }

    /**
     * Builds a new bitmap by applying the orientation matrix to the whole source, with filtering
     * on so scaled pixels are smoothed. Returns null only for a null source; exceptions from
     * createBitmap are not caught here.
     */
    public static Bitmap rotateBitmap(Bitmap base_bitmap, int orientation, float image_scale) {
        Bitmap rotated_bitmap = null;
        if (base_bitmap != null) {
            Matrix matrix = createOrientationMatrix(orientation, image_scale);
            rotated_bitmap = Bitmap.createBitmap(base_bitmap, 0, 0, base_bitmap.getWidth(),
                    base_bitmap.getHeight(), matrix, true);
        }
        return rotated_bitmap;
    }

    /**
     * Returns the bitmap behind the view's drawable only when that drawable is a BitmapDrawable;
     * otherwise it returns null.
     */
    public static Bitmap getViewBitmap(DrawGuardView view) {
        Bitmap bitmap = null;
        if (view != null && view.getDrawable() != null) {
            Drawable drawable = view.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmap_drawable = (BitmapDrawable) drawable;
                bitmap = bitmap_drawable.getBitmap();
            }
        }
        return bitmap;
    }

    /**
     * Maps an EXIF orientation to a matrix that scales by image_scale, applies any mirror as a
     * negative scale, and then rotates about the origin. Cases 2 and 4 mirror horizontally and
     * vertically, cases 3, 6 and 8 rotate by 180, 90 and 270 degrees, and cases 5 and 7 combine a
     * vertical flip with 90 or 270 degrees. Example: orientation 6 with scale 0.5 gives
     * preScale(0.5, 0.5) followed by a 90-degree rotation.
     */
    private static Matrix createOrientationMatrix(int orientation, float image_scale) {
        float scaleX = 1.0F;
        float scaleY = 1.0F;
        float degree = 0.0F;
        Matrix matrix = new Matrix();
        matrix.reset();
        switch (orientation) {
            case 1:
            default:
                // Orientation 1 and unknown values need no rotation, so the matrix stays identity
                // unless a scale other than 1 is requested.
                if (image_scale != 1) {
                    matrix.preScale(image_scale, image_scale);
                    matrix.postRotate(degree, 0, 0);
                }
                break;
            case 2:
                scaleX = -1;
                // preScale puts the mirror before the rotation, so the flip happens in the image's
                // own axes before it is turned.
                matrix.preScale(scaleX * image_scale, scaleY * image_scale);
                matrix.postRotate(degree, 0, 0);
                break;
            case 3:
                degree = 180;
                matrix.preScale(scaleX * image_scale, scaleY * image_scale);
                matrix.postRotate(degree, 0, 0);
                break;
            case 4:
                scaleY = -1;
                matrix.preScale(scaleX * image_scale, scaleY * image_scale);
                matrix.postRotate(degree, 0, 0);
                break;
            case 5:
                scaleY = -1;
                degree = 90;
                matrix.preScale(scaleX * image_scale, scaleY * image_scale);
                matrix.postRotate(degree, 0, 0);
                break;
            case 6:
                degree = 90;
                matrix.preScale(scaleX * image_scale, scaleY * image_scale);
                matrix.postRotate(degree, 0, 0);
                break;
            case 7:
                scaleY = -1;
                degree = 270;
                matrix.preScale(scaleX * image_scale, scaleY * image_scale);
                matrix.postRotate(degree, 0, 0);
                break;
            case 8:
                degree = 270;
                matrix.preScale(scaleX * image_scale, scaleY * image_scale);
                matrix.postRotate(degree, 0, 0);
                break;
        }

        return matrix;
    }

    // ファイルからデータを取得
    public static ImageBuffer loadEntry(Context context, String file_name) {
        // Always returns a new ImageBuffer. The success flag from readEntry is dropped, so after a
        // missing or short file the caller gets a buffer holding whatever fields readEntry managed
        // to set.
        ImageBuffer image = new ImageBuffer();
        readEntry(context, file_name, image);
        return image;
    }

    /**
     * The isNullOrRecycled check makes null input and a second recycle call no-ops.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (!isNullOrRecycled(bitmap)) {
            bitmap.recycle();
        }
    }

    /**
     * Writes the image to the app's private storage, replacing any existing file of that name
     * because MODE_PRIVATE does not append. E.g. a 2x3 image with byteCount 24 starts with the
     * bytes 00 00 00 02, 00 00 00 03 and 00 00 00 18. Returns false on any IOException.
     */
    public static boolean saveEntry(Context context, String file_name, ImageBuffer image) {
        boolean succeeded = false;
        FileOutputStream file_stream = null;
        BufferedOutputStream buffer_stream = null;
        try {
            file_stream = context.openFileOutput(file_name, Context.MODE_PRIVATE);
            buffer_stream = new BufferedOutputStream(file_stream);
            // ByteBuffer is big-endian by default, and readEntry relies on that order when
            // decoding.
            buffer_stream.write(ByteBuffer.allocate(4).putInt(image.width).array(), 0, 4);
            buffer_stream.write(ByteBuffer.allocate(4).putInt(image.height).array(), 0, 4);
            buffer_stream.write(ByteBuffer.allocate(4).putInt(image.byteCount).array(), 0, 4);
            // With null pixels the file holds only the 12-byte header.
            if (image.pixels != null) {
                buffer_stream.write(image.pixels, 0, image.pixels.length);
            }
            // The buffered stream must be flushed before the file stream is closed; closing only
            // the underlying stream would lose bytes still held in the buffer.
            buffer_stream.flush();
            file_stream.close();
            succeeded = true;
        } catch (IOException e) {
            succeeded = false;
        } finally {
            // Closing again in finally covers the error path, and closing streams that are already
            // closed is harmless here.
            if (buffer_stream != null) {
                try {
                    buffer_stream.close();
                } catch (IOException ignored) {
                }
            }

            if (file_stream != null) {
                try {
                    file_stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return succeeded;
    }

    // ビューの描画を解放
    public static void releaseViewBitmap(DrawGuardView image_view) {
        // Detaches the bitmap from the view before recycling it, so the view never draws a
        // recycled bitmap. Drawables that are not bitmaps are left in place.
        if (image_view != null) {
            if (image_view.getDrawable() != null) {
                Drawable drawable = image_view.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmap_drawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmap_drawable.getBitmap();
                    image_view.setImageBitmap(null);
                    BitmapUtils.recycleBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Reads the layout written by saveEntry into image and returns true only when the header and
     * all of the stated pixel bytes were read. A stored byte count of zero or less leaves the
     * image with no pixels and still succeeds.
     */
    private static boolean readEntry(Context context, String file_name, ImageBuffer image) {
        boolean succeeded = false;
        FileInputStream file_stream = null;
        BufferedInputStream buffer_stream = null;
        byte[] buffer = new byte[12];

        try {
            file_stream = context.openFileInput(file_name);
            buffer_stream = new BufferedInputStream(file_stream);
            int read_size = buffer_stream.read(buffer, 0, buffer.length);
            // If the file is shorter than 12 bytes, or a single read returns fewer bytes, the
            // method fails before any field of image is changed.
            if (read_size != buffer.length) {
                succeeded = false;
            } else {
                image.width = ByteBuffer.wrap(buffer, 0, 4).getInt();
                image.height = ByteBuffer.wrap(buffer, 4, 4).getInt();
                int byte_count = ByteBuffer.wrap(buffer, 8, 4).getInt();
                if (byte_count > 0) {
                    // The existing pixels array is reused when image.getDataLength() already
                    // equals the stored count; otherwise a new array of that size replaces it.
                    if (image.getDataLength() != byte_count) {
                        image.byteCount = byte_count;
                        image.pixels = new byte[image.byteCount];
                    }
                    // A single read must deliver every pixel byte. If it returns fewer, the pixels
                    // are dropped, but width and height keep the values just read.
                    if (buffer_stream.read(image.pixels, 0, image.byteCount) != image.byteCount) {
                        image.byteCount = 0;
                        image.pixels = null;
                    } else {
                        succeeded = true;
                    }
                } else {
                    image.byteCount = 0;
                    image.pixels = null;
                    succeeded = true;
                }
            }
        } catch (FileNotFoundException e) {
            succeeded = false;
        } catch (IOException e) {
            succeeded = false;
        } finally {
            if (buffer_stream != null) {
                try {
                    buffer_stream.close();
                } catch (IOException ignored) {
                }
            }

            if (file_stream != null) {
                try {
                    file_stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return succeeded;
    }
}
