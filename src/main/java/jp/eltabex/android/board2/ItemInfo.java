/*
 * Plain holder for one ListPanel row; ListPanel.bind reads value as the slider's maximum and
 * defaultValue as its starting position, and every field starts at zero or empty.
 */
package jp.eltabex.android.board2;

/**
 * リストパネルの1行分の設定情報
 */
public final class ItemInfo {
    /** 項目ラベル */
    public String label;

    public float minValue;

    /** スライダーの最大値 */
    public float value;

    /** スライダーの初期値 */
    public float defaultValue;

    public int kind;

    public int level;

    public ItemInfo() {
        this.label        = "";
        this.minValue     = 0.0f;
        this.value        = 0.0f;
        this.defaultValue = 0.0f;
        this.kind         = 0;
        this.level        = 0;
    }
}
