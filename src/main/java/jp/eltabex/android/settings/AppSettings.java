/*
 * Holds application-wide preferences as public fields and stores them as a small XML file in the
 * app's private storage. The constructor and resetToDefaults set the starting values. saveSettings
 * writes each field as one child element of a root element, and each child carries a single
 * attribute; loadSettings reads that format back with a pull parser. Element and attribute names
 * all come from string resources, so the save and load sides depend on the same resource values.
 * The static defaultResolution is shared by all instances and is read both when resetting and when
 * loading.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.util.IntParser;
import jp.eltabex.android.util.MathUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class AppSettings
{
	// コンストラクタ
	public AppSettings()
	{
		// Uses the same reset that follows a failed load, so a new instance starts from those
		// values rather than from the field initializers below; the two differ for hintShow and
		// toolColorSelectItem.
		resetToDefaults();
	}
	
	// リセット
	private void resetToDefaults()
	{
		// Every field is assigned here, so this method fully defines the state after construction
		// and after a failed load; a field missing from this list would keep whatever value a
		// failed load had partly read.
		versionCode = 0;
		hintStart = false;
		hintShow = true;
		hintSaveSession = false;
		undoRecordBlur = false;
		// Reads the shared static, so the result depends on what setDefaultResolution last stored;
		// with no such call it is 1.
		imageResolution = defaultResolution;
		sessionDateTime = "";
		reviewEnabled = 0;
		reviewDate = "";
		reviewAfterCount = 0;
		reviewDateCount = 0;
		reviewDateSaveCount = 0;
		toolColorBackgroundItem = 0;
		toolColorNormalItem = 0;
		toolColorSelectItem = 11;
		fullscreenHintFullscreen = 0;
		fullscreenKinds = 2;
		hint001 = 0;
		customize = 0;
	}

	// 初期解像度の設定
	static public void setDefaultResolution(int resolution)
	{
		// Stores the argument after MathUtils.validOrDefault with 0 as its fallback; instances
		// reset or loaded afterwards pick it up, while existing imageResolution values are left
		// alone.
		defaultResolution = MathUtils.validOrDefault(resolution, 0);
	}

	// 設定の保存
	public final boolean saveSettings(Context context, String fileName)
	{
		// Starts true and only an IOException turns it false; any other exception thrown by the
		// serializer propagates to the caller.
		boolean result = true;
		FileOutputStream fout = null;
		try
		{
			// MODE_PRIVATE replaces any existing file of that name in the app's private files
			// directory.
			fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			// Starts the document with no encoding name and standalone set to true; the bytes are
			// UTF-8 because of the writer above.
			serializer.startDocument(null, Boolean.valueOf(true));
			
			// アプリ設定の情報
			serializer.startTag(null, context.getString(R.string.app_setting_start_tag));
			
			// バージョン
			serializer.startTag(null, context.getString(R.string.app_setting_version_code_tag));
			// The attribute name is one of the type resources (integer, enable or string), and
			// loadSettings looks up the same attribute name for each tag; changing only one side
			// makes that value fall back on load.
			serializer.attribute(null, context.getString(R.string.integer), "" + versionCode);
			serializer.endTag(null, context.getString(R.string.app_setting_version_code_tag));
			
			// ヒントスタート
			serializer.startTag(null, context.getString(R.string.app_setting_hint_start_tag));
			// String concatenation turns the boolean into "true" or "false", which is the text
			// Boolean.parseBoolean in loadSettings reads back as true.
			serializer.attribute(null, context.getString(R.string.enable), "" + hintStart);
			serializer.endTag(null, context.getString(R.string.app_setting_hint_start_tag));

			// ヒント表示
			serializer.startTag(null, context.getString(R.string.app_setting_hint_show_tag));
			serializer.attribute(null, context.getString(R.string.enable), "" + hintShow);
			serializer.endTag(null, context.getString(R.string.app_setting_hint_show_tag));
			
			// ヒントセッション保持
			serializer.startTag(null, context.getString(R.string.app_setting_hint_save_session_tag));
			serializer.attribute(null, context.getString(R.string.enable), "" + hintSaveSession);
			serializer.endTag(null, context.getString(R.string.app_setting_hint_save_session_tag));
			
			// 操作取り消しぼかし記録
			serializer.startTag(null, context.getString(R.string.app_setting_undo_record_blur_tag));
			serializer.attribute(null, context.getString(R.string.enable), "" + undoRecordBlur);
			serializer.endTag(null, context.getString(R.string.app_setting_undo_record_blur_tag));

			// イメージ解像度
			serializer.startTag(null, context.getString(R.string.app_setting_image_resolution_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + imageResolution);
			serializer.endTag(null, context.getString(R.string.app_setting_image_resolution_tag));
			
			// セッションの時刻
			serializer.startTag(null, context.getString(R.string.app_setting_session_date_time_tag));
			// The string is written unchanged. An empty value round-trips as an empty attribute,
			// and loadSettings also maps a missing attribute to an empty string.
			serializer.attribute(null, context.getString(R.string.string), "" + sessionDateTime);
			serializer.endTag(null, context.getString(R.string.app_setting_session_date_time_tag));

			// レビュー有効
			serializer.startTag(null, context.getString(R.string.app_setting_review_enabled_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + reviewEnabled);
			serializer.endTag(null, context.getString(R.string.app_setting_review_enabled_tag));
			
			// レビュー日
			serializer.startTag(null, context.getString(R.string.app_setting_review_yyyymmdd_tag));
			serializer.attribute(null, context.getString(R.string.string), "" + reviewDate);
			serializer.endTag(null, context.getString(R.string.app_setting_review_yyyymmdd_tag));
			
			// レビュー回数
			serializer.startTag(null, context.getString(R.string.app_setting_review_after_count_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + reviewAfterCount);
			serializer.endTag(null, context.getString(R.string.app_setting_review_after_count_tag));

			// レビュー日カウント
			serializer.startTag(null, context.getString(R.string.app_setting_review_yyyymmdd_count_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + reviewDateCount);
			serializer.endTag(null, context.getString(R.string.app_setting_review_yyyymmdd_count_tag));

			// レビュー日保存カウント
			serializer.startTag(null, context.getString(R.string.app_setting_review_yyyymmdd_save_count_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + reviewDateSaveCount);
			serializer.endTag(null, context.getString(R.string.app_setting_review_yyyymmdd_save_count_tag));
			
			// ツールカラー背景アイテム
			serializer.startTag(null, context.getString(R.string.app_setting_tool_color_background_item_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + toolColorBackgroundItem);
			serializer.endTag(null, context.getString(R.string.app_setting_tool_color_background_item_tag));

			// ツール通常アイテム
			serializer.startTag(null, context.getString(R.string.app_setting_tool_color_normal_item_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + toolColorNormalItem);
			serializer.endTag(null, context.getString(R.string.app_setting_tool_color_normal_item_tag));
			
			// ツール選択アイテム
			serializer.startTag(null, context.getString(R.string.app_setting_tool_color_select_item_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + toolColorSelectItem);
			serializer.endTag(null, context.getString(R.string.app_setting_tool_color_select_item_tag));
			
			// 全画面ヒントの全画面
			serializer.startTag(null, context.getString(R.string.app_setting_fullscreen_hint_fullscreen_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + fullscreenHintFullscreen);
			serializer.endTag(null, context.getString(R.string.app_setting_fullscreen_hint_fullscreen_tag));
			
			// 全画面種類
			serializer.startTag(null, context.getString(R.string.app_setting_fullscreen_kinds_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + fullscreenKinds);
			serializer.endTag(null, context.getString(R.string.app_setting_fullscreen_kinds_tag));

			// ヒント001
			serializer.startTag(null, context.getString(R.string.app_setting_hint001_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + hint001);
			serializer.endTag(null, context.getString(R.string.app_setting_hint001_tag));

			// カスタマイズ
			serializer.startTag(null, context.getString(R.string.app_setting_customize_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + customize);
			serializer.endTag(null, context.getString(R.string.app_setting_customize_tag));
			
			serializer.endTag(null, context.getString(R.string.app_setting_start_tag));
			// Enables the serializer feature named by the xml_set_feature resource just before the
			// document is ended.
			serializer.setFeature(context.getString(R.string.xml_set_feature), true);
			serializer.endDocument();
			serializer.flush();
			// Closing the writer pushes its buffered text into fout. The finally block closes fout
			// too, which also covers the path where an exception skipped this line.
			writer.close();
		}
		catch (IOException unused)
		{
			result = false;
		}
		finally
		{
			BlurSettings.closeQuietly(fout);
		}
		return result;
	}
	
	// 設定の読み込み
	public final boolean loadSettings(Context context, String fileName)
	{
		// Unlike BlurSettings.loadSettings, fields are not reset before parsing, so on success any
		// field whose element is absent keeps its current value.
		boolean result = true;
		FileInputStream fin = null;
		try
		{
			// If the file cannot be opened, for example on first run, the FileNotFoundException is
			// an IOException. Control then jumps to the catch and every field is reset, including
			// customize.
			fin = context.openFileInput(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			// This is set only after the file has opened. The value therefore remains only for
			// files that parse but have no customize element; a customize element present in the
			// file overwrites it.
			customize = 196880;	// カスタマイズのタグが無い場合の値
			
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(reader);
			int eventType = pullParser.getEventType();
			// The event type is refreshed at the top of each pass and next() is called at the
			// bottom, so the loop exits on the pass after the parser has reached END_DOCUMENT.
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = pullParser.getEventType();
				String name = pullParser.getName();
				if (eventType == XmlPullParser.START_TAG)
				{
					// getName is non-null for START_TAG events, which is the only case where it is
					// compared. The chain is checked in order and the first match wins; unknown
					// elements, including the root, match nothing and are skipped.
					if (name.equals(context.getString(R.string.app_setting_version_code_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// バージョン
						versionCode = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_hint_start_tag)))
					{
						// Boolean.parseBoolean yields false for a null (missing) attribute and for
						// any text other than "true" in any letter case.
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.enable));
						// ヒントスタート
						hintStart = Boolean.parseBoolean(attribute);
					}
					else if (name.equals(context.getString(R.string.app_setting_hint_show_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.enable));
						// ヒント表示
						hintShow = Boolean.parseBoolean(attribute);
						
						// 読み込み時は常に無効にする
						hintShow = false;
					}
					else if (name.equals(context.getString(R.string.app_setting_hint_save_session_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.enable));
						// ヒントセッション保持
						hintSaveSession = Boolean.parseBoolean(attribute);
					}
					else if (name.equals(context.getString(R.string.app_setting_undo_record_blur_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.enable));
						// 操作取り消しぼかし記録
						undoRecordBlur = Boolean.parseBoolean(attribute);
					}
					else if (name.equals(context.getString(R.string.app_setting_image_resolution_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// イメージ解像度
						imageResolution = IntParser.parseIntOrDefault(attribute, defaultResolution);
						// The parsed value, whose fallback is the shared defaultResolution, is
						// checked again by validOrDefault with the same fallback, so either step
						// can only substitute defaultResolution.
						imageResolution = MathUtils.validOrDefault(imageResolution, defaultResolution);
					}
					else if (name.equals(context.getString(R.string.app_setting_session_date_time_tag)))
					{
						// getAttributeValue returns null when the attribute is absent; it is
						// stored as an empty string so the field never becomes null.
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.string));
						// セッションの時刻
						sessionDateTime = (attribute != null) ? attribute : "";
					}
					else if (name.equals(context.getString(R.string.app_setting_review_enabled_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// レビュー有効
						reviewEnabled = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_review_yyyymmdd_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.string));
						// レビュー日
						reviewDate = (attribute != null) ? attribute : "";
					}
					else if (name.equals(context.getString(R.string.app_setting_review_after_count_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// レビュー回数
						reviewAfterCount = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_review_yyyymmdd_count_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// レビュー日カウント
						reviewDateCount = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_review_yyyymmdd_save_count_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// レビュー日保存カウント
						reviewDateSaveCount = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_tool_color_background_item_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// ツールカラー背景アイテム
						toolColorBackgroundItem = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_tool_color_normal_item_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// ツール通常アイテム
						toolColorNormalItem = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_tool_color_select_item_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// ツール選択アイテム
						toolColorSelectItem = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_fullscreen_hint_fullscreen_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// 全画面ヒントの全画面
						fullscreenHintFullscreen = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_fullscreen_kinds_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// 全画面種類
						fullscreenKinds = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_hint001_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// ヒント001
						hint001 = IntParser.parseIntOrDefault(attribute, 0);
					}
					else if (name.equals(context.getString(R.string.app_setting_customize_tag)))
					{
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// カスタマイズ
						customize = IntParser.parseIntOrDefault(attribute, 0);
					}
				}
				pullParser.next();
			}
		}
		catch (IOException unused)
		{
			// Either failure sets result to false, and the values parsed before the failure are
			// then discarded by the reset below.
			result = false;
		}
		catch (XmlPullParserException unused)
		{
			result = false;
		}
		finally
		{
			BlurSettings.closeQuietly(fin);
		}
		
		if (!result)
		{
			// A failed load leaves every field at its reset value, not at what it held before the
			// call.
			resetToDefaults();
		}
		else
		{
			// 読み込み時に無効にするデータを無効にする
			hintStart = false;
			// Together with hintStart just above, these hint, session, undo-blur and fullscreen
			// values read from the file are overridden on every successful load, so their saved
			// values never take effect after a reload.
			hintShow = false;
			hintSaveSession = false;
			undoRecordBlur = false;
			fullscreenHintFullscreen = 0;
			// fullscreenKinds goes back to 2, the same value that resetToDefaults uses.
			fullscreenKinds = 2;
			
		}
		
		return result;
	}
	
	/**
	 * Static and package-private, so every instance shares it, and code in this package can write
	 * it directly without going through setDefaultResolution's check.
	 */
	static int defaultResolution = 1;
	
	/**
	 * Each initializer here is overwritten by the constructor's call to resetToDefaults; for
	 * example, a new instance ends up with hintShow true and toolColorSelectItem 11.
	 */
	public int versionCode = 0;
	public boolean hintStart = false;
	public boolean hintShow = false;
	public boolean hintSaveSession = false;
	public boolean undoRecordBlur = false;
	public int imageResolution = 0;
	public String sessionDateTime = "";
	public int reviewEnabled = 0;
	public String reviewDate = "";
	public int reviewAfterCount = 0;
	public int reviewDateCount = 0;
	public int reviewDateSaveCount = 0;
	public int toolColorBackgroundItem = 0;
	public int toolColorNormalItem = 0;
	public int toolColorSelectItem = 0;
	public int fullscreenHintFullscreen = 0;
	public int fullscreenKinds = 2;
	public int hint001 = 0;
	public int customize = 0;
}
