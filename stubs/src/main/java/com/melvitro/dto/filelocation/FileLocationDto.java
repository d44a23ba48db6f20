package com.melvitro.dto.filelocation;

import java.io.File;

/**
 * Stand-in for the archive's file location: the series folder an instance file lies in, and the
 * temporary holder it sits in until the archive flushed it (null when it is flushed).
 */
public class FileLocationDto {

	private final File dir;
	private final String fileLocationTmpHolderID;

	public FileLocationDto(File dir, String fileLocationTmpHolderID) {
		this.dir = dir;
		this.fileLocationTmpHolderID = fileLocationTmpHolderID;
	}

	public File toDir() {
		return dir;
	}

	public String getFileLocationTmpHolderID() {
		return fileLocationTmpHolderID;
	}
}
