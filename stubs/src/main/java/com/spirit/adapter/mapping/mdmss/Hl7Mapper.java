package com.spirit.adapter.mapping.mdmss;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Map;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

/**
 * Stand-in for the maker's HL7 mapper: the value set for a key in the adapter's mapping; a value
 * that starts with '/' is a Terser path read from the message.
 */
public class Hl7Mapper {

	private final ArchiveLogMessage log;
	private final Message msg;
	private final Map<String, String> mapping;

	public Hl7Mapper(ArchiveLogMessage log, Message msg, Map<String, String> mapping) {
		this.log = log;
		this.msg = msg;
		this.mapping = mapping;
	}

	public Object getValueForKey(String key) throws Exception {
		String value = mapping.get(key);
		if (value != null && value.startsWith("/")) {
			value = new Terser(msg).get(value);
		}
		log.addInfo("Hl7Mapper " + key + " -> " + value);
		return value;
	}
}
