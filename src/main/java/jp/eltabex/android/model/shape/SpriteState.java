/*
 * Mutable state of an animated sprite: position, scale, angle, kind and index, plus the playback
 * values progress, phase, speed, frames and duration, with kind reported as the type and state as
 * the flags.
 */
package jp.eltabex.android.model.shape;

public final class SpriteState implements Shape {

	public float x, y;
	public float scaleX, scaleY;
	public float angle;
	public int kind, index;
	public float progress;
	public int phase;
	public float speed;
	public int frames;
	public float duration;
	public int state;

	/**
	 * A new sprite starts with progress 0, phase 1 and state 0; speed, frames and duration keep
	 * Java's default of 0 until reset.
	 */
	public SpriteState() {

		super();
		this.progress = 0;
		this.phase = 1;
		this.state = 0;
	}

	@Override
	public final int getType() {

		return this.kind;
	}

	/**
	 * Restarts playback: progress goes back to 0, speed to 1 and state to 3, so getFlags returns 3
	 * afterwards; position, scale and angle are left as they were.
	 */
	public final void reset(final int kind, final int index, final int phase, final int frames, final float duration) {

		this.kind = kind;
		this.index = index;
		this.progress = 0;
		this.phase = phase;
		this.speed = 1;
		this.frames = frames;
		this.duration = duration;
		this.state = 3;
	}

	public final void copyInto(final SpriteState other) {

		other.x = this.x;
		other.y = this.y;
		other.scaleX = this.scaleX;
		other.scaleY = this.scaleY;
		other.angle = this.angle;
		other.kind = this.kind;
		other.index = this.index;
		other.progress = this.progress;
		other.phase = this.phase;
		other.speed = this.speed;
		other.frames = this.frames;
		other.duration = this.duration;
		other.state = this.state;
	}

	@Override
	public final boolean equalsShape(final Shape rhs) {

		return rhs instanceof SpriteState && (this.x != ((SpriteState) rhs).x || this.y != ((SpriteState) rhs).y || this.scaleX != ((SpriteState) rhs).scaleX || this.scaleY != ((SpriteState) rhs).scaleY || this.angle != ((SpriteState) rhs).angle || this.kind != ((SpriteState) rhs).kind || this.index != ((SpriteState) rhs).index || this.progress != ((SpriteState) rhs).progress || this.phase != ((SpriteState) rhs).phase || this.speed != ((SpriteState) rhs).speed || this.frames != ((SpriteState) rhs).frames || this.duration != ((SpriteState) rhs).duration || this.state != ((SpriteState) rhs).state);
	}

	/**
	 * The new instance shares no state, since every field is a primitive.
	 */
	@Override
	public final Shape copy() {

		final SpriteState other = new SpriteState();
		this.copyInto(other);
		return other;
	}

	@Override
	public final int getFlags() {

		return this.state;
	}
}
