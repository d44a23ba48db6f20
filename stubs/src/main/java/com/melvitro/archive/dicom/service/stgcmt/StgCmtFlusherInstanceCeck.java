package com.melvitro.archive.dicom.service.stgcmt;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.store.ArchiveStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the archive's storage commitment check: returns once every listed instance is in
 * the local archive, or after maxWaitTimeMil.
 */
public class StgCmtFlusherInstanceCeck {

	public StgCmtFlusherInstanceCeck(ArrayList sopInstanceUIDs, ArchiveLogMessage log) {
		DcmDeviceCfg cfg = DcmDeviceCfg.getInstance();
		long until = System.currentTimeMillis() + cfg.getWadoCfg().getMaxWaitTimeMil();
		Set<Object> missing = new HashSet<Object>(sopInstanceUIDs);
		while (true) {
			for (File f : ArchiveStorage.instanceFiles(cfg.getArchiveAet())) {
				missing.remove(f.getName());
			}
			if (missing.isEmpty() || System.currentTimeMillis() >= until) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		log.info("StgCmtFlusherInstanceCeck " + sopInstanceUIDs.size() + " instances, not in the archive: " + missing);
	}
}
