package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

/**
 * Stand-in for the archive's series DTO and its instances.
 */
public class SeriesDto extends DtoBase {

	private final ArrayList instances = new ArrayList();

	public ArrayList getInstances() {
		return instances;
	}
}
