/*
 * Holds the blur tool's settings: scalar fields, a fixed five-entry selection array and a list of
 * recently used selections. It stores them as XML in the app's private storage in the same style
 * as AppSettings. saveSettings writes each scalar as a named element and each array or list entry
 * as an element named by a resource prefix plus a two-digit index; loadSettings matches those
 * names back. copyTo copies all state into another instance, and closeQuietly is also used by
 * AppSettings to close its streams.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.util.ArrayUtils;
import jp.eltabex.android.util.IntParser;
import jp.eltabex.android.util.MathUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class BlurSettings
{
	public BlurSettings()
	{
		// Both containers are created once and held in final fields. resetToDefaults, copyTo and
		// loadSettings change only their contents, so references to them stay the same.
		blurSelect = new int[5];
		recentBlurSelect = new ArrayList<Integer>();
		// Must run after the allocations above, because it writes into blurSelect and clears
		// recentBlurSelect.
		resetToDefaults();
	}
	
	// リセット
	private void resetToDefaults()
	{
		editor = 0;
		blurAdjustmentTool = 0;
		blurOverpaintAdjustmentTool = 1;
		blurMakeMode = 1;
		blurIndex = 0;
		// Entries 2 to 4 become 0 and entries 0 and 1 take the first two defaults. The remaining
		// defaults are 0 too, so the result equals the whole defaults table.
		Arrays.fill(blurSelect, 0);
		blurSelect[0] = defaultBlurSelect[0];
		blurSelect[1] = defaultBlurSelect[1];
		recentBlurSelect.clear();
	}
	
	// データのコピー
	public final void copyTo(BlurSettings blurSettings)
	{
		blurSettings.editor = editor;
		blurSettings.blurAdjustmentTool = blurAdjustmentTool;
		blurSettings.blurOverpaintAdjustmentTool = blurOverpaintAdjustmentTool;
		blurSettings.blurMakeMode = blurMakeMode;
		blurSettings.blurIndex = blurIndex;
		int[] blurSelect1 = blurSelect;
		int[] blurSelect2 = blurSettings.blurSelect;
		// The copy is done in place with the target's length; both arrays are allocated with 5
		// entries, so every entry is copied.
		ArrayUtils.copyInts(blurSelect1, blurSelect2, blurSelect2.length);
		// The target list is cleared first, so it ends up as an exact copy rather than having
		// these entries appended to its old ones.
		blurSettings.recentBlurSelect.clear();
		blurSettings.recentBlurSelect.addAll(recentBlurSelect);
	}
	
	// 設定の保存
	public final boolean saveSettings(Context context, String fileName)
	{
		boolean result = true;
		FileOutputStream fout = null;
		try
		{
			fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument(null, Boolean.valueOf(true));
			
			// ぼかし設定の情報
			serializer.startTag(null, context.getString(R.string.blur_app_setting_start_tag));

			// エディタのタイプ
			serializer.startTag(null, context.getString(R.string.blur_app_setting_editor_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + editor);
			serializer.endTag(null, context.getString(R.string.blur_app_setting_editor_tag));
			
			// ぼかし調整ツールのタイプ
			serializer.startTag(null, context.getString(R.string.blur_app_setting_blur_adjustment_tool_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + blurAdjustmentTool);
			serializer.endTag(null, context.getString(R.string.blur_app_setting_blur_adjustment_tool_tag));
			
			// ぼかし上書き調整ツールのタイプ
			serializer.startTag(null, context.getString(R.string.blur_app_setting_blur_overpaint_adjustment_tool_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + blurOverpaintAdjustmentTool);
			serializer.endTag(null, context.getString(R.string.blur_app_setting_blur_overpaint_adjustment_tool_tag));
			
			// ぼかしの作成モード
			serializer.startTag(null, context.getString(R.string.blur_app_setting_blur_make_mode_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + blurMakeMode);
			serializer.endTag(null, context.getString(R.string.blur_app_setting_blur_make_mode_tag));

			// ぼかしタブのインデックス
			serializer.startTag(null, context.getString(R.string.blur_app_setting_blur_index_tag));
			serializer.attribute(null, context.getString(R.string.integer), "" + blurIndex);
			serializer.endTag(null, context.getString(R.string.blur_app_setting_blur_index_tag));
			
			// ぼかしの選択
			for (int i = 0; i < blurSelect.length; i++)
			{
				// タグの生成
				String tag = context.getString(R.string.blur_app_setting_blur_select_tag) + String.format(Locale.US, "%02d", Integer.valueOf(i));
				// The tag is the resource prefix plus a two-digit index formatted with Locale.US
				// so the digits stay ASCII; for example, index 3 gives the prefix followed by
				// "03".
				serializer.startTag(null, tag);
				serializer.attribute(null, context.getString(R.string.integer), "" + blurSelect[i]);
				serializer.endTag(null, tag);
			}
			// 直近使用のぼかしの選択
			for (int i = 0; i < recentBlurSelect.size(); i++)
			{
				// タグの生成
				String tag = context.getString(R.string.blur_app_setting_blur_select_recently_tag) + String.format(Locale.US, "%02d", Integer.valueOf(i));
				// Every recent entry is written, but loadSettings only recognises indexes 00 to
				// 19, so entries from index 20 onward are not read back.
				serializer.startTag(null, tag);
				serializer.attribute(null, context.getString(R.string.integer), "" + String.valueOf(recentBlurSelect.get(i)));
				serializer.endTag(null, tag);
			}
			
			serializer.endTag(null, context.getString(R.string.blur_app_setting_start_tag));
			serializer.setFeature(context.getString(R.string.xml_set_feature), true);
			serializer.endDocument();
			serializer.flush();
			writer.close();
		}
		catch (IOException unused)
		{
			result = false;
		}
		finally
		{
			closeQuietly(fout);
		}
		return result;
	}
	
	// 設定の読み込み
	public final boolean loadSettings(Context context, String fileName)
	{
		boolean result = true;
		FileInputStream fin = null;
		try
		{
			// The reset comes after the open, so a missing file goes through the failure-path
			// reset instead. Once the file is open, every field starts from its default, and
			// anything absent from the file stays at that default.
			fin = context.openFileInput(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
			// 読み込めれば、一旦クリアする
			resetToDefaults();

			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(reader);
			IntParser intParser = new IntParser();
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = pullParser.getEventType();
				String name = pullParser.getName();
				if (eventType == XmlPullParser.START_TAG)
				{
					// Once a fixed tag has matched, found stops both index scans below from
					// running. A blurSelect match likewise skips the recent-list scan.
					boolean found = false;
					if (name.equals(context.getString(R.string.blur_app_setting_editor_tag)))
					{
						// エディタのタイプ
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						editor = intParser.parseIntOrDefault(attribute, 0);
						found = true;
					}
					else if (name.equals(context.getString(R.string.blur_app_setting_blur_adjustment_tool_tag)))
					{
						// ぼかし調整ツールのタイプ
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						blurAdjustmentTool = intParser.parseIntOrDefault(attribute, 0);
						found = true;
					}
					else if (name.equals(context.getString(R.string.blur_app_setting_blur_overpaint_adjustment_tool_tag)))
					{
						// ぼかし上書き調整ツールのタイプ
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						blurOverpaintAdjustmentTool = intParser.parseIntOrDefault(attribute, 0);
						found = true;
					}
					else if (name.equals(context.getString(R.string.blur_app_setting_blur_make_mode_tag)))
					{
						// ぼかしの作成モード
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						// The fallback passed here is 1, the same as the reset value, while the
						// other scalar fields pass 0.
						blurMakeMode = intParser.parseIntOrDefault(attribute, 1);
						found = true;
					}
					else if (name.equals(context.getString(R.string.blur_app_setting_blur_index_tag)))
					{
						// ぼかしタブのインデックス
						String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
						blurIndex = intParser.parseIntOrDefault(attribute, 0);
						found = true;
					}
					
					if (!found)
					{
						// Each generated name from prefix "00" to "04" is compared in turn; the
						// parse fallback for entry i is entry i of defaultBlurSelect.
						for (int i = 0; i < blurSelect.length; i++)
						{
							// タグの生成
							String tag = context.getString(R.string.blur_app_setting_blur_select_tag) + String.format(Locale.US, "%02d", Integer.valueOf(i));
							if (name.equals(tag))
							{
								// 各種のぼかしの選択
								String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
								final int value = intParser.parseIntOrDefault(attribute, defaultBlurSelect[i]);
								blurSelect[i] = value;
								found = true;
								break;
							}
						}
					}
					if (!found)
					{
						// Only names with indexes 00 to 19 are recognised. Entries are appended in
						// document order, so the list keeps the saved order.
						for (int i = 0; i < 20; i++)
						{
							// タグの生成
							String tag = context.getString(R.string.blur_app_setting_blur_select_recently_tag) + String.format(Locale.US, "%02d", Integer.valueOf(i));
							if (name.equals(tag))
							{
								// 直近使用のぼかしの選択
								String attribute = pullParser.getAttributeValue(null, context.getString(R.string.integer));
								final int value = intParser.parseIntOrDefault(attribute, -1);
								// 範囲外の値は追加しない
								if (MathUtils.isInRange(value, 48))
								{
									recentBlurSelect.add(value);
								}
								break;
							}
						}
					}
				}
				pullParser.next();
			}
		}
		catch (IOException unused)
		{
			result = false;
		}
		catch (XmlPullParserException unused)
		{
			result = false;
		}
		finally
		{
			closeQuietly(fin);
		}
		
		if (!result)
		{
			// A read or parse error discards any values read before it, leaving the defaults.
			resetToDefaults();
		}
		
		return result;
	}

	// ストリームを閉じる
	static void closeQuietly(Closeable closeable)
	{
		// A null stream, as when openFileOutput or openFileInput threw, is ignored.
		if (closeable == null)
		{
			return;
		}
		try
		{
			// An IOException on close is swallowed, so it can neither change the result already
			// decided nor replace an exception thrown in the try block.
			closeable.close();
		}
		catch (IOException unused)
		{
		}
	}

	/**
	 * Holds one parse fallback per blurSelect position, indexed like blurSelect; resetToDefaults
	 * copies entries 0 and 1 from it.
	 */
	private static final int defaultBlurSelect[] = new int[] {
			-1801221289,
			73792,
			0,
			0,
			0
	};
	
	// エディタの種類
	public int editor = 0;
	// ぼかしのインデックス
	public int blurIndex = 0;
	// ぼかし調整ツールのタイプ
	public int blurAdjustmentTool = 0;
	// ぼかし上書き調整ツールのタイプ
	public int blurOverpaintAdjustmentTool = 1;
	// ぼかしの作成モード
	public int blurMakeMode = 1;
	// ぼかしの選択
	public final int[] blurSelect;
	// 直近のぼかし選択
	public final ArrayList<Integer> recentBlurSelect;
}
