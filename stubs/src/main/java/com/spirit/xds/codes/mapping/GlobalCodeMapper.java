package com.spirit.xds.codes.mapping;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.spirit.codesystem.model.CSDefinition;
import com.spirit.valueset.model.interfaces.Code;
import com.spirit.valueset.model.interfaces.SchemeSetDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the maker's code lists, read from the settings codes.&lt;list&gt;.&lt;code&gt;=&lt;value&gt;.
 */
public class GlobalCodeMapper {

	private static volatile Map<String, Map<String, String>> codeLists = read();

	private static Map<String, Map<String, String>> read() {
		Map<String, Map<String, String>> lists = new HashMap<String, Map<String, String>>();
		Properties p = DcmDeviceCfg.readSettings();
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("codes.") && key.indexOf('.', 6) > 0) {
				String list = key.substring(6, key.indexOf('.', 6));
				lists.computeIfAbsent(list, k -> new HashMap<String, String>()).put(key.substring(key.indexOf('.', 6) + 1), p.getProperty(key).trim());
			}
		}
		return lists;
	}

	/** Reads the code lists again. */
	public static void reloadCodeMapper() {
		codeLists = read();
	}

	/** The code of the list, or null when the list or the value is not listed. */
	public static Code getSchemeSetCode(CSDefinition codeSystem, String codeList, String value) {
		Map<String, String> list = codeLists.get(codeList);
		String mapped = list == null ? null : list.get(value);
		return mapped == null ? null : code(codeSystem, mapped);
	}

	/** The code of the list, or null when the value is not listed; the list must exist. */
	public static Code getSchemeSetCodeNN(CSDefinition codeSystem, String codeList, String value) throws Exception {
		if (!codeLists.containsKey(codeList)) {
			throw new Exception("code list '" + codeList + "' does not exist");
		}
		return getSchemeSetCode(codeSystem, codeList, value);
	}

	public static Code getSchemeSetCodeNN(SchemeSetDefinition schemeSet, String value) throws Exception {
		return getSchemeSetCodeNN(schemeSet.getCSDefinition(), schemeSet.name(), value);
	}

	static Code code(final CSDefinition codeSystem, final String value) {
		return new Code() {
			public CSDefinition codeSystem() { return codeSystem; }

			public String getDisplay() { return value; }

			public String getValue() { return value; }
		};
	}
}
