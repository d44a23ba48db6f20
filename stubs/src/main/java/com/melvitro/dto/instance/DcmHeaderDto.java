package com.melvitro.dto.instance;

/**
 * Stand-in for the archive's DICOM header DTO: an instance's bytes before its pixel data,
 * compressed (see Utilities.UncompressByteArray).
 */
public class DcmHeaderDto {

	private final byte[] dcmHeader;

	public DcmHeaderDto(byte[] dcmHeader) {
		this.dcmHeader = dcmHeader;
	}

	public byte[] getDCMHeader() {
		return dcmHeader;
	}
}
