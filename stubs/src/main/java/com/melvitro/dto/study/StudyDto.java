package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

/**
 * Stand-in for the archive's study DTO and its series.
 */
public class StudyDto extends DtoBase {

	private final ArrayList series = new ArrayList();

	public ArrayList getSeries() {
		return series;
	}
}
