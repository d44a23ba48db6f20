package com.spirit.configuration.xds.manager;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.spirit.configuration.xds.dataobjects.XdsRepository;

/**
 * Stand-in for the maker's XDS repository configuration, read from the settings
 * xds.repository.&lt;uniqueId&gt;.retrieveUrl and .retrieveSslUrl.
 */
public class XdsRepositoryManager {

	public XdsRepository getDeviceForUniqueID(String uniqueID) throws Exception {
		DcmDeviceCfg cfg = DcmDeviceCfg.getInstance();
		String url = cfg.getSetting("xds.repository." + uniqueID + ".retrieveUrl");
		if (url == null) {
			throw new Exception("unknown XDS repository '" + uniqueID + "'");
		}
		return new XdsRepository(url, cfg.getSetting("xds.repository." + uniqueID + ".retrieveSslUrl"));
	}
}
