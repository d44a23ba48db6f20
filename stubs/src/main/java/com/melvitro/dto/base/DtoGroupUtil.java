package com.melvitro.dto.base;

import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Stand-in for the archive's DTO group setup: keeps the factory that creates the archive's DTOs.
 */
public class DtoGroupUtil {

	private static DtoCreatorFacArchive creatorFactory;

	public static void init(DtoCreatorFacArchive factory) {
		creatorFactory = factory;
	}
}
