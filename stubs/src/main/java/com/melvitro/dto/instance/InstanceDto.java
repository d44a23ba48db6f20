package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/**
 * Stand-in for the archive's instance DTO.
 */
public class InstanceDto extends DtoBase {

	private final String sopInstanceUID;

	public InstanceDto(String sopInstanceUID) {
		this.sopInstanceUID = sopInstanceUID;
	}

	public String getSopInstanceUID() {
		return sopInstanceUID;
	}
}
