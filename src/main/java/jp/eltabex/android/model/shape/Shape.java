package jp.eltabex.android.model.shape;

/**
 * Implemented by plain geometry holders and by stateful sprite and item records; copy() returns a
 * new, independent instance.
 */
public interface Shape {

	int getType();
	// True when rhs is the same kind of shape and differs from this one in at least one field.
	boolean equalsShape(Shape rhs);
	/**
	 * Returns a new object of the same class with every field copied.
	 */
	Shape copy();
	int getFlags();
}
