/*
 * Groups a path's points, angle and scale as public mutable fields; every PointF is created at
 * construction, so none starts null.
 */
package jp.eltabex.android.crop;

import android.graphics.PointF;

public final class PathPoints {
	public PointF anchor = new PointF();
	public PointF startPoint = new PointF(), endPoint = new PointF();
	public float angle = 0f;
	public PointF controlPoint1 = new PointF(), controlPoint2 = new PointF();
	public PointF corner = new PointF(), handle = new PointF();
	public float scale = 0f;
	public PointF origin = new PointF(), target = new PointF();
}
