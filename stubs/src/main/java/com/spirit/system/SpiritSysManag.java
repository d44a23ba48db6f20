package com.spirit.system;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Stand-in for the maker's system manager: reads the settings file again.
 */
public class SpiritSysManag {

	public static void reInit(ArchiveLogMessage log) {
		DcmDeviceCfg.getInstance().reload();
		log.addInfo("system settings read again");
	}
}
