/*
 * Extends ShapeStyle with an optional Bitmap, null at first, so one item can describe either a
 * drawn shape or an image.
 */
package jp.eltabex.android.board2;

import android.graphics.Bitmap;

import jp.eltabex.android.drawing.ShapeStyle;

/**
 * 選択肢1項目の画像アイテム。ShapeStyle に画像用ビットマップを追加したもの
 */
public final class ImageItem extends ShapeStyle {
	/** 表示用ビットマップ（null の場合は図形として描画） */
	public Bitmap bitmap;

	public ImageItem() {
		super();
		this.bitmap = null;
	}
}
