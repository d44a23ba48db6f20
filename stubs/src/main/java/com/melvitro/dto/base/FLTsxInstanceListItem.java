package com.melvitro.dto.base;

import com.melvitro.dto.filelocation.FileLocationDto;

/**
 * Stand-in for the archive's instance list entry: an instance's file location and the transfer
 * syntax it is stored in.
 */
public class FLTsxInstanceListItem {

	private final FileLocationDto dto;
	private final String tsx;

	public FLTsxInstanceListItem(FileLocationDto dto, String tsx) {
		this.dto = dto;
		this.tsx = tsx;
	}

	public FileLocationDto getDto() {
		return dto;
	}

	public String getTsx() {
		return tsx;
	}
}
