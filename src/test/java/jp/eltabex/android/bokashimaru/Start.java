package jp.eltabex.android.bokashimaru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under the host: Robolectric does what Android does at a launch (create, start,
 * resume, visible, the window gains focus), runs the work start-up posts, prints what started and
 * writes a picture of the window to target/start.png. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start().get();

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", window " + window.getWidth() + "x"
                + window.getHeight() + ", screen: " + describe(activity.container) + "; settings: "
                + String.join(", ", activity.fileList()) + "; picture: " + png.getAbsolutePath());
    }

    private static String describe(ViewGroup group) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            text.append(i == 0 ? "" : ", ").append(child.getClass().getSimpleName())
                    .append(child.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        }
        return text.toString();
    }
}
