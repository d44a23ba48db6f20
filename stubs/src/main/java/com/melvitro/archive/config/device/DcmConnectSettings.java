package com.melvitro.archive.config.device;

/**
 * Stand-in for the archive's DICOM network connection settings, named by the setting
 * dcmConnectSettings.
 */
public class DcmConnectSettings {

	private final String connectionConfigName;

	public DcmConnectSettings(String connectionConfigName) {
		this.connectionConfigName = connectionConfigName;
	}

	public String getConnectionConfigName() {
		return connectionConfigName;
	}
}
