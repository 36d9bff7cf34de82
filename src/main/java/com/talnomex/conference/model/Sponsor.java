/*
 * Holds one sponsor's contact data with its group name and an isMain value; the category flag
 * marks a row that stands for a group header rather than a sponsor. Every String field starts
 * empty.
 */
package com.talnomex.conference.model;

/**
 * One sponsor in its group; a category row stands for the group's header.
 */
public class Sponsor {

	int id;
	String name = "";
	String description = "";
	String email = "";
	String phone = "";
	String url = "";
	/**
	 * Kept as an int, and getIsMain returns it unchanged; this class gives no value a meaning.
	 */
	int isMain;
	String groupName = "";
	/**
	 * False by default, so an instance is a sponsor row until setCategory(true) is called.
	 */
	boolean category;

	public Sponsor() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getIsMain() {
		return isMain;
	}

	public void setIsMain(int isMain) {
		this.isMain = isMain;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}

}
