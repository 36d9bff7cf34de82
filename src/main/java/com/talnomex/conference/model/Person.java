/*
 * Models a row of a person list. The two profile constructors fill the name, job and contact
 * fields, and the four-argument one builds a section header whose title goes into firstName. The
 * profile fields cannot change once the object is built. Only the four privacy and password flags
 * have setters, and all four start false.
 */
package com.talnomex.conference.model;

/**
 * An attendee or speaker of the event; a category row stands for a section header of a list.
 */
public class Person {

	/**
	 * These are the int values used for type; the constructors do not check that type is one of
	 * them.
	 */
	public static final int PersonTypeAttendee = 0;
	public static final int PersonTypeSpeaker = 1;
	public static final int PersonTypeSpeakerFeatured = 2;

	int id;
	/**
	 * Text fields default to empty, so a header row, which sets only firstName, reads as empty
	 * elsewhere; a null constructor argument still replaces the default.
	 */
	String firstName = "";
	String lastName = "";
	String position = "";
	String company = "";
	String desc = "";
	int type;
	String email = "";
	String phone = "";
	/**
	 * isAvatarSet is an int flag, not a boolean. It and imageTimestamp stay 0 when the
	 * nine-argument constructor is used.
	 */
	int isAvatarSet;
	int imageTimestamp;
	boolean category;
	boolean emailPublic;
	boolean phonePublic;
	boolean passwordSet;
	boolean privateMsgPublic;

	public Person(int id, String firstName, String lastName, String position,
			String company, String desc, int type, String email, String phone) {
		super();
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.position = position;
		this.company = company;
		this.desc = desc;
		this.type = type;
		this.email = email;
		this.phone = phone;
	}

	public Person(int id, String firstName, String lastName, String position,
			String company, String desc, int type, String email, String phone,
			int isAvatarSet, int imageTimestamp) {
		// Delegates the shared fields to the nine-argument constructor, then adds the two avatar
		// values.
		this(id, firstName, lastName, position, company, desc, type, email, phone);
		this.isAvatarSet = isAvatarSet;
		this.imageTimestamp = imageTimestamp;
	}

	/**
	 * A section header row; the title is kept as the first name.
	 */
	public Person(int id, String title, int type, boolean isCategory) {
		super();
		this.id = id;
		this.firstName = title;
		this.type = type;
		this.category = isCategory;
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPosition() {
		return position;
	}

	public String getCompany() {
		return company;
	}

	public String getDesc() {
		return desc;
	}

	public int getType() {
		return type;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public int getIsAvatarSet() {
		return isAvatarSet;
	}

	public int getImageTimestamp() {
		return imageTimestamp;
	}

	public boolean isCategory() {
		return category;
	}

	public boolean isEmailPublic() {
		return emailPublic;
	}

	public void setEmailPublic(boolean emailPublic) {
		this.emailPublic = emailPublic;
	}

	public boolean isPhonePublic() {
		return phonePublic;
	}

	public void setPhonePublic(boolean phonePublic) {
		this.phonePublic = phonePublic;
	}

	public boolean isPasswordSet() {
		return passwordSet;
	}

	public void setPasswordSet(boolean passwordSet) {
		this.passwordSet = passwordSet;
	}

	public boolean isPrivateMsgPublic() {
		return privateMsgPublic;
	}

	public void setPrivateMsgPublic(boolean privateMsgPublic) {
		this.privateMsgPublic = privateMsgPublic;
	}

}
