package com.melvitro.util.flreadwrite;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the archive's instance file access: one reader or writer of an instance file at a
 * time.
 */
public class FLCacheInstanceWriter {

	private static final Map<String, Object> locks = new ConcurrentHashMap<String, Object>();

	/** The object to hold while reading or writing the file. */
	public static Object lockFor(File f) {
		return locks.computeIfAbsent(f.getAbsolutePath(), k -> new Object());
	}

	/** Calls the reader with the instance file of the series folder while no one else uses it. */
	public static Object syncForRead(FLCacheInstanceReader reader, File dir, String instanceUID, String fileLocationTmpHolderID) throws Exception {
		File f = new File(dir, instanceUID);
		synchronized (lockFor(f)) {
			return reader.read(f);
		}
	}
}
