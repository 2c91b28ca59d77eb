/*
 * Bundles a count with three parallel arrays shaped like ListPanel.bind's parameters; the arrays
 * start null.
 */
package jp.eltabex.android.board2;

/**
 * ListPanel への設定項目一括入力用データ
 */
public final class ItemSet {
    public int        count;    // 設定項目数
    public ItemInfo[] items;    // スライダー設定配列
    public String[]   labels;   // ラベル文字列配列
    public String[]   hints;    // ヒント文字列配列

    public ItemSet() {
        this.count  = 0;
        this.items  = null;
        this.labels = null;
        this.hints  = null;
    }
}
