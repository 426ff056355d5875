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
		Short.valueOf((short) 0);
		flagOne = 0;
		flagTwo = 0;
		primaryVal = 0;
		Short.valueOf((short) 0);
	}
}
