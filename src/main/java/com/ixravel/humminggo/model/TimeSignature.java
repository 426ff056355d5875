/*
 * Wraps a time signature encoded as numerator*100+denominator, plus a selection flag; the getters
 * split the code with integer division and remainder.
 */
package com.ixravel.humminggo.model;

public class TimeSignature {

	private int timesignValue;
	private boolean isSelected;
	
	public TimeSignature(int timesignValue,boolean isSelected) {
		this.timesignValue = timesignValue;
		this.isSelected = isSelected;
	}

	/**
	 * The lower two digits are kept, so 608 gives 8 and 716 gives 16.
	 */
	public int getDenominator() {
		return this.timesignValue%100;
	}

	public int getNumerator() {
		return this.timesignValue/100;
	}
	/**
	 * Builds the text from the same split, so 304 gives "3/4"; a value below 100 gives a numerator
	 * of 0.
	 */
	public String getTimeSignString(){
		return ""+this.timesignValue/100+"/"+this.timesignValue%100;
	}
	public int getTimesignValue() {
		return timesignValue;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setTimesignValue(int timesignValue) {
		this.timesignValue = timesignValue;
	}
	
	
}
