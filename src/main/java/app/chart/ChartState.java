/*
 * Holds two byte flags, one primary byte value and an index, all zero initially.
 */
package app.chart;

public class ChartState
{
	// Safe defaults...

	public byte flagOne;
	public byte flagTwo;
	public byte primaryVal;
	public int  index = 0;

	public ChartState()
	{
		flagOne = 0;
		flagTwo = 0;
		primaryVal = 0;
	}
}
