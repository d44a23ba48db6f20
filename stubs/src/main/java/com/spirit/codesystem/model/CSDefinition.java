package com.spirit.codesystem.model;

/**
 * Stand-in for the maker's code system definitions; code() is the code system's id.
 */
public enum CSDefinition {
	Facilities("1.2.40.0.34.5.1"),
	Confidentiality("2.16.840.1.113883.5.25"),
	AdministrativeGender("2.16.840.1.113883.5.1"),
	MaritalStatus("2.16.840.1.113883.5.2"),
	ReligiousAffiliation("2.16.840.1.113883.5.1076"),
	Race("2.16.840.1.113883.5.104"),
	Countries("1.0.3166.1.2.2"),
	GeoAdminUnits("1.0.3166.2");

	private final String code;

	CSDefinition(String code) {
		this.code = code;
	}

	public String code() {
		return code;
	}
}
