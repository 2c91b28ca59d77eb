/*
 * Mutable state of a placed item: position, scale and angle, plus integer tags and a weight, with
 * kind reported as the type and state as the flags. configure sets the tags, weight and state but
 * leaves x, y, scale and angle untouched, so those must be written separately.
 */
package jp.eltabex.android.model.shape;

public final class ItemState implements Shape {

	public float x, y;
	public float scaleX, scaleY;
	public float angle;
	public int kind, groupId, column, row, rotation, count;
	public float weight;
	public int state;

	public ItemState() {

		super();
		// state starts at 0, so getFlags reports 0 until configure or a direct write changes it.
		this.state = 0;
	}

	@Override
	public final int getType() {

		return this.kind;
	}

	public final void configure(final int kind, final int groupId, final int column, final int row, final int rotation, final int count, final float weight, final int state) {

		this.kind = kind;
		this.groupId = groupId;
		this.column = column;
		this.row = row;
		this.rotation = rotation;
		this.count = count;
		this.weight = weight;
		this.state = state;
	}

	/**
	 * Copies every field, so after this call equalsShape on the pair returns false unless a float
	 * field holds NaN.
	 */
	public final void copyInto(final ItemState other) {

		other.x = this.x;
		other.y = this.y;
		other.scaleX = this.scaleX;
		other.scaleY = this.scaleY;
		other.angle = this.angle;
		other.kind = this.kind;
		other.groupId = this.groupId;
		other.column = this.column;
		other.row = this.row;
		other.rotation = this.rotation;
		other.count = this.count;
		other.weight = this.weight;
		other.state = this.state;
	}

	@Override
	public final boolean equalsShape(final Shape rhs) {

		return rhs instanceof ItemState && (this.x != ((ItemState) rhs).x || this.y != ((ItemState) rhs).y || this.scaleX != ((ItemState) rhs).scaleX || this.scaleY != ((ItemState) rhs).scaleY || this.angle != ((ItemState) rhs).angle || this.kind != ((ItemState) rhs).kind || this.groupId != ((ItemState) rhs).groupId || this.column != ((ItemState) rhs).column || this.row != ((ItemState) rhs).row || this.rotation != ((ItemState) rhs).rotation || this.count != ((ItemState) rhs).count || this.weight != ((ItemState) rhs).weight || this.state != ((ItemState) rhs).state);
	}

	/**
	 * Returns a new instance holding only primitives, so later writes to either object do not
	 * affect the other.
	 */
	@Override
	public final Shape copy() {

		final ItemState other = new ItemState();
		this.copyInto(other);
		return other;
	}

	@Override
	public final int getFlags() {

		return this.state;
	}
}
