package com.ixravel.humminggo.model;

/**
 * One settings row. Id -1 marks the footer row (see SettingListBinder).
 */
public class SettingEntity {

	private int id;
	private String name;

	public SettingEntity(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
