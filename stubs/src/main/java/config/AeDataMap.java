package config;

import com.melvitro.archive.config.device.DcmDeviceCfg;

import org.json.JSONObject;

/**
 * Stand-in for the archive's map of DICOM nodes, read from the settings ae.&lt;AET&gt;.host, .port,
 * .wadoUrl and .isTls.
 */
public class AeDataMap {

	public static AEData getAeData(String aet) throws Exception {
		DcmDeviceCfg cfg = DcmDeviceCfg.getInstance();
		String host = aet == null ? null : cfg.getSetting("ae." + aet + ".host");
		if (host == null) {
			throw new Exception("unknown AE title '" + aet + "'");
		}
		return new AEData(aet, host, Integer.parseInt(cfg.getSetting("ae." + aet + ".port")),
				cfg.getSetting("ae." + aet + ".wadoUrl"), Boolean.parseBoolean(cfg.getSetting("ae." + aet + ".isTls")));
	}

	public static JSONObject toJSON(String aet) throws Exception {
		AEData ae = getAeData(aet);
		JSONObject json = new JSONObject();
		json.put("aet", ae.getAet());
		json.put("host", ae.getHost());
		json.put("port", ae.getPort());
		json.put("wadoUrl", ae.getWadoUrl());
		json.put("isTls", ae.isTls());
		return json;
	}
}
