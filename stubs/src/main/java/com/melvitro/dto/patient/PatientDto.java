package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

/**
 * Stand-in for the archive's patient DTO and its studies.
 */
public class PatientDto extends DtoBase {

	private final ArrayList studies = new ArrayList();

	public ArrayList getStudies() {
		return studies;
	}
}
