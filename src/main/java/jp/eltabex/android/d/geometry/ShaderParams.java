package jp.eltabex.android.d.geometry;

/**
 * 模様の配置パラメータークラス
 * size is the cell size, ratio the filled part of a cell (0 draws no pattern), angle the
 * rotation (the line width for the lattice), flags bit 1 a gradient fill and bit 2 a faint
 * first colour, mode the stamp layout.
 */
public final class ShaderParams {
	public float size = 0f;
	public float ratio = 0f;
	public float angle = 0f;
	public int flags = 0;
	public int mode = 0;

	public void copyFrom(ShaderParams src) {
		this.size = src.size;
		this.ratio = src.ratio;
		this.angle = src.angle;
		this.flags = src.flags;
		this.mode = src.mode;
	}
}
