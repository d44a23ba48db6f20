package org.dcm4che.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for dcm4che 1.x's Dataset: the string-valued attributes (CS, UI) the webapp sets and
 * reads, each tag holding one or more values.
 */
public class Dataset {

	private final Map<Integer, String[]> attrs = new TreeMap<Integer, String[]>();

	Dataset() {
	}

	public void putCS(int tag, String value) {
		attrs.put(tag, new String[] { value });
	}

	public void putUI(int tag, String value) {
		attrs.put(tag, new String[] { value });
	}

	public void putUI(int tag, String[] values) {
		attrs.put(tag, values.clone());
	}

	/** The first value of the tag, or null when the tag is not set. */
	public String getString(int tag) {
		String[] v = attrs.get(tag);
		return v == null || v.length == 0 ? null : v[0];
	}

	public String[] getStrings(int tag) {
		String[] v = attrs.get(tag);
		return v == null ? null : v.clone();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, String[]> e : attrs.entrySet()) {
			sb.append(String.format("(%04X,%04X) ", e.getKey() >>> 16, e.getKey() & 0xFFFF))
					.append(String.join("\\", e.getValue())).append('\n');
		}
		return sb.toString();
	}
}
