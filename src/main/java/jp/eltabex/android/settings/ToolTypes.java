/*
 * Keeps fixed lookup tables indexed by ids 0 to 48, plus static label arrays, and exposes them
 * through small getters; the int lookups by id return -1 for an out-of-range id instead of
 * throwing. initLabels must run before getSaveLabel or getSettingLabel. It loads both label arrays
 * from resources, computes an index order sorted by sortKeys, passes it to copyInts once per
 * process, and sets the default resolution from total memory. The name-list methods read resources
 * fresh on each call and touch no static state. SettingsCodec reads getFieldKind to choose how
 * each layer entry is encoded.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

import jp.eltabex.android.AppUtils;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.util.ArrayUtils;
import jp.eltabex.android.util.BitFlags;

public final class ToolTypes {

    /**
     * Both label arrays stay null until initLabels fills them; getSaveLabel then reads ids 0 to 7
     * and getSettingLabel ids 0 to 9.
     */
    private static String[] saveLabels;
    private static String[] settingLabels;
    /**
     * Set after the first initLabels call runs the copyInts step, so later calls in the same
     * process skip it.
     */
    private static boolean sorted = false;

    /**
     * Identity mapping for ids 0 to 5; getLayoutIndex returns -1 for any other id.
     */
    private static final int[] layoutIndexes = new int[] { 0, 1, 2, 3, 4, 5 };

    /**
     * One kind per id 0 to 48, used by SettingsCodec to choose each layer record's type. Ids 9 to
     * 20 are kind 17 and most ids from 21 on are 18, but ids 37 and 39 break that run with 16 and
     * 15.
     */
    private static final int[] fieldKinds = new int[] {
        0, 2, 5, 6, 3, 4, 14, 15, 16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 18,
        18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 16, 18, 15, 18, 18, 18, 18, 18, 18, 18, 18, 18
    };

    /**
     * hasDefaultFlag tests bit 0 here but bounds the id by fieldKinds.length, so only the first 49
     * of the 51 entries are ever read. Ids 0 and 9 to 20 have the bit set.
     */
    private static final int[] fieldFlags = new int[] {
        1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Holds each value 0 to 48 exactly once. For example, id 6 has key 24 and id 9 has key 6, so
     * id 9 ranks before id 6 when initLabels orders the ids.
     */
    private static final int[] sortKeys = new int[] {
        0, 1, 2, 3, 4, 5, 24, 32, 30, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, 21, 22, 23, 25, 26, 27, 28, 29, 31, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48
    };

    /**
     * getBlurNames appends any nonzero entry as a three-digit suffix; id 0 has 0 and so gets no
     * suffix.
     */
    private static final int[] blurSuffixes = new int[] {
        0, 1, 1, 2, 1, 2, 7, 3, 1, 1, 2, 3, 101, 102, 103, 1, 2, 3, 101, 102, 103, 1, 2,
        3, 4, 5, 6, 8, 9, 10, 11, 12, 2, 4, 5, 6, 7, 101, 102, 103, 104, 105, 106, 107, 101, 102, 103, 104, 105
    };

    /**
     * Maps ids 0 to 8: ids 6, 7 and 8 go to 8, 6 and 7, and the rest map to themselves.
     */
    private static final int[] gradientIds = new int[] {
        0, 1, 2, 3, 4, 5, 8, 6, 7
    };


    /**
     * Returns 90 when the is_tablet boolean resource is true, otherwise 50.
     */
    public static int getPanelSize(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet) ? 90 : 50;
    }

    /**
     * Walks ids 0 to 48 in order and returns the first sort key whose bit is set in supports. With
     * no bit set it returns 0, the same value as when key 0 is found.
     */
    public static int findSupportedId(int[] supports) {
        for (int i = 0; i < 49; i++) {
            int j = getSortKey(i);
            if (BitFlags.testBit(supports, j)) return j;
        }
        return 0;
    }

    /**
     * There is no bounds check: an id outside the array throws ArrayIndexOutOfBoundsException, and
     * a call before initLabels throws NullPointerException.
     */
    public static String getSaveLabel(int id) {
        return saveLabels[id];
    }

    public static String getSettingLabel(int id) {
        return settingLabels[id];
    }


    public static void initLabels(Context context) {
        Resources res = context.getResources();
        saveLabels = new String[] {
            res.getString(R.string.fd_save_org),
            res.getString(R.string.fd_worg_01),
            res.getString(R.string.fd_worg_02),
            res.getString(R.string.fd_worg_03),
            res.getString(R.string.fd_worg_04),
            res.getString(R.string.fd_s_back),
            res.getString(R.string.fd_s_blur),
            res.getString(R.string.fd_s_main_blur)
        };
        settingLabels = new String[] {
            res.getString(R.string.fd_app_setting),
            res.getString(R.string.fd_app_data),
            res.getString(R.string.fd_app_data_keep_alive),
            res.getString(R.string.fd_session),
            res.getString(R.string.fd_session_keep_alive),
            res.getString(R.string.fd_temp),
            res.getString(R.string.fd_undo),
            res.getString(R.string.fd_redo),
            res.getString(R.string.fd_blur_app_setting),
            res.getString(R.string.fd_image_cache)
        };
        // Order the indexes by their sort key.
        int n = sortKeys.length;
        // vs starts as the identity and is bubble-sorted by sortKeys[vs[k]], with each pass
        // carrying the smallest remaining key to position i. Because the keys hold 0 to 48 once
        // each, vs[k] ends as the id whose key is k; on the first call, vs[6] = 9 and vs[24] = 6.
        int[] vs = new int[n];
        for (int i = 0; i < n; i++) {
            vs[i] = i;
        }
        for (int i = 0; i < n - 1; i++) {
            for (int j = n - 1; j > i; j--) {
                int k0 = j - 1;
                int k1 = vs[k0];
                int k2 = vs[j];
                if (sortKeys[k1] > sortKeys[k2]) {
                    int k3 = vs[j];
                    vs[j - 0] = vs[k0];
                    vs[k0 - 0] = k3;
                }
            }
        }
        // The table is turned into display order once per process; a later start (a new
        // activity in the same process) would turn it back.
        if (!sorted) {
            ArrayUtils.copyInts(vs, sortKeys, sortKeys.length);
            sorted = true;
        }

        // Below 1,500,000,000 as reported by getTotalMemory, the default resolution is 0,
        // otherwise 1. This step runs on every call, unlike the copy above.
        if (AppUtils.getTotalMemory() < 1500000000L) {
            AppSettings.setDefaultResolution(0);
        } else {
            AppSettings.setDefaultResolution(1);
        }

    }

    public static int getLayoutIndex(int id) {
        return (id >= 0 && id < layoutIndexes.length) ? layoutIndexes[id] : -1;
    }

    public static String[] getImageLayoutNames(Context context) {
        Resources res = context.getResources();
        return new String[] {
            res.getString(R.string.image_layout_name01),
            res.getString(R.string.image_layout_name02),
            res.getString(R.string.image_layout_name03),
            res.getString(R.string.image_layout_name04),
            res.getString(R.string.image_layout_name05),
            res.getString(R.string.image_layout_name06),
            res.getString(R.string.image_layout_name07),
            res.getString(R.string.image_layout_name08),
            res.getString(R.string.image_layout_name09),
            res.getString(R.string.image_layout_name10),
            res.getString(R.string.image_layout_name11),
            res.getString(R.string.image_layout_name12),
            res.getString(R.string.image_layout_name13),
            res.getString(R.string.image_layout_name14),
            res.getString(R.string.image_layout_name15)
        };
    }

    /**
     * Returns -1 outside 0 to 48, which SettingsCodec's switch sends to its default branch.
     */
    public static int getFieldKind(int id) {
        return (id >= 0 && id < fieldKinds.length) ? fieldKinds[id] : -1;
    }

    public static String[] getFxNames(Context context) {
        Resources res = context.getResources();
        return new String[] {
            res.getString(R.string.fx_contrast),
            res.getString(R.string.fx_brightness),
            res.getString(R.string.fx_saturation),
            res.getString(R.string.fx_temperature),
            res.getString(R.string.fx_tint),
            res.getString(R.string.fx_whitening)
        };
    }

    public static boolean hasDefaultFlag(int id) {
        // Out-of-range ids yield 0, so they report false rather than throwing.
        return (((id >= 0 && id < fieldKinds.length) ? fieldFlags[id] : 0) & 1) != 0;
    }

    public static String[] getBlurNames(Context context) {
        Resources res = context.getResources();
        // labels1 and names both hold 49 entries indexed by id, so label i and suffix i always
        // belong to the same id.
        String[] names = new String[49];
        String[] labels1 = new String[] {
            res.getString(R.string.blur_blur),
            res.getString(R.string.blur_zoom),
            res.getString(R.string.blur_motion),
            res.getString(R.string.blur_motion),
            res.getString(R.string.blur_rotation),
            res.getString(R.string.blur_rotation),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_a),
            res.getString(R.string.blur_pixel_mosaic_a),
            res.getString(R.string.blur_pixel_mosaic_a),
            res.getString(R.string.blur_pixel_mosaic_a),
            res.getString(R.string.blur_pixel_mosaic_a),
            res.getString(R.string.blur_pixel_mosaic_a),
            res.getString(R.string.blur_pixel_mosaic_b),
            res.getString(R.string.blur_pixel_mosaic_b),
            res.getString(R.string.blur_pixel_mosaic_b),
            res.getString(R.string.blur_pixel_mosaic_b),
            res.getString(R.string.blur_pixel_mosaic_b),
            res.getString(R.string.blur_pixel_mosaic_b),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_d),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c),
            res.getString(R.string.blur_pixel_mosaic_c)
        };
        for (int i = 0; i < 49; i++) {
            int j = getBlurSuffix(i);
            // Locale.US keeps the digits ASCII, and %03d pads to three places. So id 1 (suffix 1)
            // gets the label plus "001", and id 12 (suffix 101) gets the label plus "101".
            names[i] = (j == 0) ? labels1[i] :
                labels1[i] + String.format(Locale.US, "%03d", j);
        }
        return names;
    }

    public static int getSortKey(int id) {
        return (id >= 0 && id < sortKeys.length) ? sortKeys[id] : -1;
    }

    public static String[] getGradationNames(Context context) {
        Resources res = context.getResources();
        return new String[] {
            res.getString(R.string.gradation_none),
            res.getString(R.string.gradation_invert),
            res.getString(R.string.gradation_fill),
            res.getString(R.string.gradation_oval),
            res.getString(R.string.gradation_arc),
            res.getString(R.string.gradation_rect),
            res.getString(R.string.gradation_arc_rect),
            res.getString(R.string.gradation_linear),
            res.getString(R.string.gradation_bilinear)
        };
    }


    public static int getBlurSuffix(int id) {
        return (id >= 0 && id < blurSuffixes.length) ? blurSuffixes[id] : -1;
    }

    public static int getGradientId(int id) {
        return (id >= 0 && id < gradientIds.length) ? gradientIds[id] : -1;
    }

}
