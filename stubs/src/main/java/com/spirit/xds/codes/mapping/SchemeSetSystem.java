package com.spirit.xds.codes.mapping;

import com.spirit.valueset.model.interfaces.Code;
import com.spirit.valueset.model.interfaces.SchemeSetDefinition;

/**
 * Stand-in for the maker's scheme set system: the code lists of GlobalCodeMapper by their
 * definition.
 */
public class SchemeSetSystem {

	public SchemeSet schemeSet(SchemeSetDefinition definition) {
		return new SchemeSet(definition);
	}

	public static class SchemeSet {
		private final SchemeSetDefinition definition;

		SchemeSet(SchemeSetDefinition definition) {
			this.definition = definition;
		}

		/** The code of the value; its value is empty when the value is not mapped. */
		public Code getCode(String value) {
			Code code = GlobalCodeMapper.getSchemeSetCode(definition.getCSDefinition(), definition.name(), value);
			return code != null ? code : GlobalCodeMapper.code(definition.getCSDefinition(), "");
		}
	}
}
