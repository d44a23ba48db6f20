package com.spirit.adapter.config;

import com.melvitro.archive.config.device.DcmDeviceCfg;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's HL7 adapter forward, read from the settings
 * hl7.adapter.&lt;name&gt;.sndAppName, .sndFacility, .pix.appNameTranslated, .pix.recFacTranslated
 * and .mapping.&lt;key&gt; (the MDM to XDS mapping).
 */
public class SpiritHl7Forward {

	private final Adapter adapt;
	private final Map<String, String> mdmXdsMappingCfg = new HashMap<String, String>();

	public SpiritHl7Forward(String name) {
		DcmDeviceCfg cfg = DcmDeviceCfg.getInstance();
		String prefix = "hl7.adapter." + name + ".";
		adapt = new Adapter(cfg.getSetting(prefix + "sndAppName"), cfg.getSetting(prefix + "sndFacility"),
				new PixQueryCfg(cfg.getSetting(prefix + "pix.appNameTranslated"), cfg.getSetting(prefix + "pix.recFacTranslated")));
		for (String key : cfg.getSettings().stringPropertyNames()) {
			if (key.startsWith(prefix + "mapping.")) {
				mdmXdsMappingCfg.put(key.substring(prefix.length() + 8), cfg.getSetting(key));
			}
		}
	}

	public Adapter getAdapt() {
		return adapt;
	}

	public Map<String, String> getMdmXdsMappingCfg() {
		return mdmXdsMappingCfg;
	}

	public static class Adapter {
		private final String sndAppName, sndFacility;
		private final PixQueryCfg pixQueryCfg;

		Adapter(String sndAppName, String sndFacility, PixQueryCfg pixQueryCfg) {
			this.sndAppName = sndAppName;
			this.sndFacility = sndFacility;
			this.pixQueryCfg = pixQueryCfg;
		}

		public String getSndAppName() { return sndAppName; }

		public String getSndFacility() { return sndFacility; }

		public PixQueryCfg getPixQueryCfg() { return pixQueryCfg; }
	}

	public static class PixQueryCfg {
		private final String appNameTranslated, recFacTranslated;

		PixQueryCfg(String appNameTranslated, String recFacTranslated) {
			this.appNameTranslated = appNameTranslated;
			this.recFacTranslated = recFacTranslated;
		}

		public String getAppNameTranslated() { return appNameTranslated; }

		public String getRecFacTranslated() { return recFacTranslated; }
	}
}
