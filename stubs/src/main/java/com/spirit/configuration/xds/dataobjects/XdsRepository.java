package com.spirit.configuration.xds.dataobjects;

/**
 * Stand-in for the maker's XDS repository entry and its two retrieve URLs.
 */
public class XdsRepository {

	private final String retrieveUrl;
	private final String retrieveSslUrl;

	public XdsRepository(String retrieveUrl, String retrieveSslUrl) {
		this.retrieveUrl = retrieveUrl;
		this.retrieveSslUrl = retrieveSslUrl;
	}

	public String getRetrieveImagimgDocumentSetUrl() {
		return retrieveUrl;
	}

	public String getRetrieveImagimgDocumentSetSSLUrl() {
		return retrieveSslUrl;
	}
}
