package com.spirit.valueset.model.interfaces;

import com.spirit.codesystem.model.CSDefinition;

/**
 * Stand-in for the maker's code of a code list: its code system and the value it maps to.
 */
public interface Code {

	CSDefinition codeSystem();

	String getDisplay();

	String getValue();
}
