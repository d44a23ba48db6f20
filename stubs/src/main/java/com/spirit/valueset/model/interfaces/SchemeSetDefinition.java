package com.spirit.valueset.model.interfaces;

import com.spirit.codesystem.model.CSDefinition;

/**
 * Stand-in for the maker's scheme set definitions: the code lists and the code system of each.
 */
public enum SchemeSetDefinition {
	FacilityGDAIMapping(CSDefinition.Facilities),
	ConfidentialityCode(CSDefinition.Confidentiality),
	Gender(CSDefinition.AdministrativeGender),
	MaritalStatus(CSDefinition.MaritalStatus),
	Religion(CSDefinition.ReligiousAffiliation),
	Race(CSDefinition.Race),
	Countries(CSDefinition.Countries);

	private final CSDefinition csDefinition;

	SchemeSetDefinition(CSDefinition csDefinition) {
		this.csDefinition = csDefinition;
	}

	public CSDefinition getCSDefinition() {
		return csDefinition;
	}
}
