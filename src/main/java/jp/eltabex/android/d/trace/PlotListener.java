/*
 * Base listener whose methods all return 0; subclasses override plot.
 */
package jp.eltabex.android.d.trace;

public class PlotListener
{
	public int plot (int x, int y)
	{
		return 0;
	}

	public int getSteps ()
	{
		return 0;
	}

	public int getLimit ()
	{
		return 0;
	}
}
