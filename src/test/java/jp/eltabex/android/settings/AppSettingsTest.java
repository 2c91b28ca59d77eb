/*
 * Saves an AppSettings with every field set to the app's files directory, under the file name held
 * in a string resource. It then reads the raw XML to check how one integer field is written, loads
 * the file into a fresh instance, and compares each field with the saved value. The one exception
 * is hintShow, which is saved as true but is expected to read back as false.
 */
package jp.eltabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import jp.eltabex.android.bokashimaru.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Test
    public void settingsSurviveTheRoundTripThroughTheirXmlFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The name comes from a resource, so this test writes and reads the same file the app
        // uses; the raw read below resolves it against getFilesDir.
        String fileName = context.getString(R.string.fd_app_setting);
        AppSettings saved = new AppSettings();
        saved.versionCode = 13;
        saved.imageResolution = 2;
        saved.sessionDateTime = "20240102 030405";
        // A negative value also checks that signed integers survive the text form.
        saved.reviewEnabled = -1;
        saved.reviewDate = "20240102";
        saved.reviewDateSaveCount = 6;
        saved.toolColorSelectItem = 4;
        saved.hint001 = 5;
        saved.customize = 256;
        saved.hintShow = true;
        assertTrue(saved.saveSettings(context, fileName));

        String xml = new String(Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath()), "UTF-8");
        // The XML is the assertion message, so a failure prints the whole file; the tag and
        // attribute names come from resources and must be separated by one space, with the value
        // quoted.
        assertTrue(xml, xml.contains("<" + context.getString(R.string.app_setting_customize_tag) + " "
                + context.getString(R.string.integer) + "=\"256\""));

        AppSettings loaded = new AppSettings();
        // loadSettings returns true only if the file was read; a fresh instance shows the values
        // come from the file and not from defaults.
        assertTrue(loaded.loadSettings(context, fileName));
        assertEquals(13, loaded.versionCode);
        assertEquals(2, loaded.imageResolution);
        assertEquals("20240102 030405", loaded.sessionDateTime);
        assertEquals(-1, loaded.reviewEnabled);
        assertEquals("20240102", loaded.reviewDate);
        assertEquals(6, loaded.reviewDateSaveCount);
        assertEquals(4, loaded.toolColorSelectItem);
        assertEquals(5, loaded.hint001);
        assertEquals(256, loaded.customize);
        // the hint switches are cleared on every load
        assertFalse(loaded.hintShow);
    }
}
