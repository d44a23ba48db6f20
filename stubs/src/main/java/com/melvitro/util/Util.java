package com.melvitro.util;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.logging.Level;

import org.dcm4che.data.Dataset;

/**
 * Stand-in for the archive's utilities: a text dump of a dataset.
 */
public class Util {

	public static String getDsDump(Dataset ds, ArchiveLogMessage log) {
		return ds.toString();
	}

	public static String getDsDump(Dataset ds, ArchiveLogMessage log, Level level) {
		return ds.toString();
	}
}
