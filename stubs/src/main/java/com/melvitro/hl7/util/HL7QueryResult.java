package com.melvitro.hl7.util;

import com.melvitro.dto.base.DtoBase;

/**
 * Stand-in for the archive's HL7 query result: the DTOs found.
 */
public class HL7QueryResult {

	private final DtoBase[] dtos;

	public HL7QueryResult(DtoBase[] dtos) {
		this.dtos = dtos;
	}

	public DtoBase[] getDtos() {
		return dtos;
	}
}
