package com.spirit.cfgmapper;

import com.melvitro.archive.config.device.DcmDeviceCfg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's configuration variable mapper: $NAME is replaced by the setting NAME;
 * names that are not set stay as written.
 */
public class CfgMapper {

	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_.]+)");

	public static String rplc(String s) {
		Matcher m = VARIABLE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = DcmDeviceCfg.getInstance().getSetting(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
