package com.melvitro.archive.config.wado;

import com.melvitro.archive.config.device.DcmConnectSettings;

import java.util.Properties;

import javax.net.SocketFactory;

/**
 * Stand-in for the archive's WADO configuration, read from the settings file.
 */
public class WadoCfg {

	private final Properties p;

	public WadoCfg(Properties p) {
		this.p = p;
	}

	private String get(String key) {
		return p.getProperty(key, "").trim();
	}

	private int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	public boolean isUseFullSeriesScan() { return Boolean.parseBoolean(get("useFullSeriesScan")); }

	public long getSeriesCacheTimeMil() { return Long.parseLong(get("seriesCacheTimeMil")); }

	public boolean isUseDcmMove() { return Boolean.parseBoolean(get("useDcmMove")); }

	public boolean isUseTsxOrdering() { return Boolean.parseBoolean(get("useTsxOrdering")); }

	/** The query/retrieve level for moves that name none; null means detect it. */
	public String getUsedQRLevelIfNull() { return get("usedQRLevelIfNull").length() == 0 ? null : get("usedQRLevelIfNull"); }

	public int getMaxWaitForQrLevelDetect() { return getInt("maxWaitForQrLevelDetect"); }

	public int getMaxMoveConnects() { return getInt("maxMoveConnects"); }

	public int getMaxMoveConnectsClient() { return getInt("maxMoveConnectsClient"); }

	public int getMaxWaitTimeMil() { return getInt("maxWaitTimeMil"); }

	public String getMoveDst() { return get("moveDst"); }

	public String getUsedCalledAet() { return get("usedCalledAet"); }

	public String getUsedCalling() { return get("usedCalling"); }

	public DcmConnectSettings getDcmConnectSettings() { return new DcmConnectSettings(get("dcmConnectSettings")); }

	public SocketFactory getDcmSrvSocketFac() { return SocketFactory.getDefault(); }
}
