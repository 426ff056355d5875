/*
 * Describes a saved score by numeric id, file name and display name, with a favorite flag; an
 * instance can be built empty, built from values, or copied from another one.
 */
package com.ixravel.humminggo.model;

public class ScoreFile  {

	public static final int LAST = -1;
	
	private int id;
	private String fileName;
	private String scoreName;
	private boolean isFavorited;
	

	/**
	 * The defaults are empty strings rather than null, with id 0 and the score not favorited.
	 */
	public ScoreFile(){
		this.id = 0;
		this.fileName = "";
		this.scoreName = "";
		this.isFavorited = false;
	}
	
	public ScoreFile(int id,String fileName,String scoreName){
		this.id = id;
		this.fileName = fileName;
		this.scoreName = scoreName;
		this.isFavorited = false;
	}
	
	/**
	 * Copies field by field, sharing the immutable String references; a null argument throws
	 * NullPointerException.
	 */
	public ScoreFile(ScoreFile t){
		this.id = t.id;
		this.fileName = t.fileName;
		this.scoreName = t.scoreName;
		this.isFavorited = t.isFavorited;
	}
	
	public String getFileName() {
		return fileName;
	}

	public int getId() {
		return id;
	}


	public String getScoreName() {
		return scoreName;
	}

	public boolean isFavorited() {
		return isFavorited;
	}

	public void setFavorited(boolean isFavorited) {
		this.isFavorited = isFavorited;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setScoreName(String scoreName) {
		this.scoreName = scoreName;
	}


}
