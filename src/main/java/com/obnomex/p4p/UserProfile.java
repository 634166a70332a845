package com.obnomex.p4p;

/**
 * The user's ids as the SSO pages receive them. The app stores no name or address, so those stay
 * null.
 */
public class UserProfile {
	private final String userId;
	private final String appId;
	private final String email;
	private String abcId, epId, surname, lastname, street, zipCode, city;

	public UserProfile(String userId, String appId, String email) {
		this.userId = userId;
		this.appId = appId;
		this.email = email;
	}

	public String getUserId() {
		return userId;
	}

	public String getAppId() {
		return appId;
	}

	public String getEmail() {
		return email;
	}

	public String getAbcId() {
		return abcId;
	}

	public String getEpId() {
		return epId;
	}

	public String getSurname() {
		return surname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getStreet() {
		return street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}
}
