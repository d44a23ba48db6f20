package com.melvitro.hl7.util;

import org.apache.log4j.Category;

/**
 * Stand-in for the archive's PIX update HL7 server, a part of the host archive that is not
 * rebuilt: a configuration reload is logged.
 */
public class PixUpdateHL7ServerReloader {

	public void cfgReload() {
		Category.getInstance("spirit.archive.PIX").info("PIX update HL7 server configuration reloaded");
	}
}
