package com.spirit.adapter.util;

/**
 * Stand-in for the maker's HL7 patient id: an id and the domain it belongs to.
 */
public class Hl7PatId {

	private String patId;
	private String domainId;

	public String getPatId() { return patId; }

	public void setPatId(String patId) { this.patId = patId; }

	public String getDomainId() { return domainId; }

	public void setDomainId(String domainId) { this.domainId = domainId; }

	public String toString() {
		return patId + "^^^&" + domainId + "&ISO";
	}
}
