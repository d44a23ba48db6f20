package org.dcm4che.dict;

/**
 * Stand-in for dcm4che 1.x's Tags: the DICOM tags the webapp and the archive stand-ins use.
 */
public class Tags {
	public static final int MediaStorageSOPClassUID = 0x00020002;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int QueryRetrieveLevel = 0x00080052;
	public static final int FailedSOPInstanceUIDList = 0x00081198;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int PixelData = 0x7FE00010;
}
