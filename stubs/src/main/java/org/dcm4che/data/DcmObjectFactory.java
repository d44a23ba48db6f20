package org.dcm4che.data;

/**
 * Stand-in for dcm4che 1.x's DcmObjectFactory: creates datasets.
 */
public class DcmObjectFactory {

	private static final DcmObjectFactory instance = new DcmObjectFactory();

	public static DcmObjectFactory getInstance() {
		return instance;
	}

	public Dataset newDataset() {
		return new Dataset();
	}
}
