package org.dcm4che.dict;

/**
 * Stand-in for dcm4che 1.x's UIDs: the DICOM UIDs the webapp and the archive stand-ins use.
 */
public class UIDs {
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String PatientRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.1.1";
	public static final String StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";
}
