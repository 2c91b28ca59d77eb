/*
 * Walks integer segments with Bresenham's algorithm and reports every sampleInterval-th point to a
 * PlotListener. The step count carries over between segments, so the spacing continues across
 * joins. start resets the bounding box and counters; traceSegment then shifts y by offset, grows
 * the box and plots. The listener is called without a null check, so it must be set before
 * tracing, because the first step after start always plots.
 */
package jp.eltabex.android.d.trace;

/**
 * 2D lines generator (Bresenham Line Algorithm).
 */
public final class LineTracer
{
	protected int begin = 0;
	protected int nextSample = 0;
	protected int sampleInterval = 10;

	protected int halfWidth = 0;

	protected int offset = 0;

	protected int width = 0;
	protected int startY = 0;

	protected int minX = 0;
	protected int minY = 0;
	protected int maxX = 0;
	protected int maxY = 0;

	protected PlotListener listener = null;

	public final int start (int width, int startY)
	{
		this.width = width;
		this.startY = startY;
		// Sentinel extremes let the first traced segment replace the bounding box.
		minX = 999999;
		minY = 999999;
		maxX = -1;
		maxY = -1;
		begin = 0;
		nextSample = 0;
		halfWidth = 0;
		begin = 0;
		nextSample = 0;

		if (listener != null)
		{
			// A width of 5 gives a halfWidth of 3.
			int tempInt = (int) Math.ceil (width * 0.5);

			if (halfWidth < tempInt)
				halfWidth = tempInt;
		}

		return 0;
	}

	/**
	 * Walks the segment and plots every sampleInterval-th point.
	 * @return 1 if at least one point was plotted, otherwise 0
	 */
	public final int traceSegment (int startX, int endX, int startY, int endY)
	{
		PlotListener listener = this.listener;
		// The startY parameter hides the field of the same name.
		int shiftedY = startY + offset;
		int shiftedEndY = (endY + offset);
		int hit = 0;

		minX = Math.min (Math.min (minX, startX), endX);
		minY = Math.min (Math.min (minY, shiftedY), shiftedEndY);
		maxX = Math.max (Math.max (maxX, startX), endX);
		maxY = Math.max (Math.max (maxY, shiftedY), shiftedEndY);

		// Each loop runs steps + 1 times, endpoints included. (0,0) to (20,0) with interval 10
		// plots x = 0, 10 and 20 and leaves begin at 21. A shared endpoint is counted again by the
		// next segment.
		int steps_x = Math.abs (endX - startX);
		int steps_y = Math.abs (shiftedEndY - shiftedY);
		int steps_x2 = steps_x << 1;
		int steps_y2 = steps_y << 1;
		int x_diff = (startX < endX) ? 1 : -1;
		int y_diff = (shiftedY < shiftedEndY) ? 1 : -1;
		int e;

		// Shallow lines step in x and steep lines step in y. e is the error term that decides when
		// the minor axis advances.
		if (steps_y <= steps_x)
		{
			e = -steps_x;

			while (steps_x >= 0)
			{
				if (begin == nextSample)
				{
					listener.plot (startX, shiftedY);
					nextSample += sampleInterval;
					hit = 1;
				}

				startX += x_diff;
				e += steps_y2;

				if (e >= 0)
				{
					shiftedY += y_diff;
					e -= steps_x2;
				}

				--steps_x;
				begin++;
			}
		}
		else
		{
			e = -steps_y;

			while (steps_y >= 0)
			{
				if (begin == nextSample)
				{
					listener.plot (startX, shiftedY);
					nextSample += sampleInterval;
					hit = 1;
				}

				shiftedY += y_diff;
				e += steps_x2;

				if (e >= 0)
				{
					startX += x_diff;
					e -= steps_y2;
				}

				--steps_y;
				begin++;
			}
		}

		return hit;
	}

	public final PlotListener getListener()
	{
		return listener;
	}

	public final void setInterval (int value)
	{
		// Values of 0 or less become 1, so every point is then plotted.
		sampleInterval = value;

		if (sampleInterval <= 0)
			sampleInterval = 1;
	}

	public final void setListener (PlotListener value)
	{
		listener = value;
	}

	public final void setOffset (int value)
	{
		// The offset takes effect on later traceSegment calls.
		offset = value;
	}
}
