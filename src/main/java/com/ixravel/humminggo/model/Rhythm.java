/*
 * Holds a rhythm's display name and path, plus a selection flag; each field has a setter, and the
 * name and path are stored as given without checks.
 */
package com.ixravel.humminggo.model;

public class Rhythm {

	private String name;
	private String rhythmPath;
	private boolean isSelected;
	
	
	public Rhythm(String name,String path){
		this.name = name;
		this.rhythmPath = path;
		// New rhythms always start unselected.
		this.isSelected = false;
	}
	
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the rhythmPath
	 */
	public String getRhythmPath() {
		return rhythmPath;
	}


	public boolean getSelected() {
		return isSelected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRhythmPath(String rhythmPath) {
		this.rhythmPath = rhythmPath;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

}
