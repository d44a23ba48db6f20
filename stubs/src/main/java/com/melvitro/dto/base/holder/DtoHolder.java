package com.melvitro.dto.base.holder;

import com.melvitro.dto.base.DtoBase;

import java.util.HashMap;

/**
 * Stand-in for the archive's DTO holder: the DTOs of one database flush, by key.
 */
public class DtoHolder extends HashMap<String, DtoBase> {
	private static final long serialVersionUID = 1L;
}
