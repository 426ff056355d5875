package com.ixravel.humminggo.model;

public class Song {

	private String recordedFilePath;

	private int timeSign;

	private int tempoKey;

	private int tempo;

	/**
	 * The default song has an empty recording path, tempo 100, tempoKey 4 and a 4/4 time
	 * signature.
	 */
	public Song(){
		this.recordedFilePath = "";
		this.tempoKey = 4;
		this.tempo = 100;
		// numerator * 100 + denominator, i.e. 4/4
		this.timeSign = 404;
	}
	/**
	 * The values are stored as given, with no range checks. timeSign uses the
	 * numerator*100+denominator encoding, so 3/4 is 304.
	 */
	public Song(String recordedFilePath, int timeSign, int tempoKey,int tempo){
		this.recordedFilePath = recordedFilePath;
		this.timeSign = timeSign;
		this.tempoKey = tempoKey;
		this.tempo = tempo;
	}

	/**
	 * @return the recordedFilePath
	 */
	public String getRecordedFilePath() {
		return recordedFilePath;
	}

	/**
	 * @return the tempo
	 */
	public int getTempo() {
		return tempo;
	}

	/**
	 * @return the tempoKey
	 */
	public int getTempoKey() {
		return tempoKey;
	}

	/**
	 * @return the timeSign
	 */
	public int getTimeSign() {
		return timeSign;
	}

	/**
	 * @param recordedFilePath the recordedFilePath to set
	 */
	public void setRecordedFilePath(String recordedFilePath) {
		this.recordedFilePath = recordedFilePath;
	}

	/**
	 * @param tempo the tempo to set
	 */
	public void setTempo(int tempo) {
		this.tempo = tempo;
	}

	/**
	 * @param tempoKey the tempoKey to set
	 */
	public void setTempoKey(int tempoKey) {
		this.tempoKey = tempoKey;
	}

	/**
	 * @param timeSign the timeSign to set
	 */
	public void setTimeSign(int timeSign) {
		this.timeSign = timeSign;
	}



}
