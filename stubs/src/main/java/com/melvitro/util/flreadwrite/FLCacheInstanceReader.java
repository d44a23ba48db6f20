package com.melvitro.util.flreadwrite;

import java.io.File;

/**
 * Stand-in for the archive's instance file reader, called by FLCacheInstanceWriter.syncForRead.
 */
public interface FLCacheInstanceReader {

	byte[] read(File f) throws Exception;
}
