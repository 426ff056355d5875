package com.ixravel.humminggo.model;

import app.chart.Labels;

public class Chord {

	private int chordValue;
	private boolean isSelected;
	
	public Chord(int value,boolean select){
		this.chordValue = value;
		this.isSelected = select;
	}
	
	/**
	 * Returns the label at chordValue in Labels.chordNames; if the lookup throws (an index out of
	 * range, for one), an empty string is returned.
	 */
	public String getChordText(){
		try {
			return Labels.chordNames[chordValue];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public int getChordValue() {
		return chordValue;
	}

	public void setChordValue(int chordValue) {
		this.chordValue = chordValue;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}
	
	
}
