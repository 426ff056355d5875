/*
 * Pairs a pitch mode number with a drawable resource id and a display name, plus a selection flag;
 * only the flag can change after construction.
 */
package com.ixravel.humminggo.model;

public class PitchModeItem {

	private int pitchMode ;
	private int drawableId;
	private String name;
	private boolean isSelected;
	
	
	public PitchModeItem(int pitchMode, int drawableId, String name){
		this.pitchMode = pitchMode;
		this.drawableId = drawableId;
		this.name = name;
		// Items always start unselected and change only through setSelected.
		this.isSelected = false;
	}
	
	
	/**
	 * @return the drawableId
	 */
	public int getDrawableId() {
		return drawableId;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the pitchMode
	 */
	public int getPitchMode() {
		return pitchMode;
	}


	public boolean getSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

}
