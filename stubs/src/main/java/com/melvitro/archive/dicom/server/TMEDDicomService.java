package com.melvitro.archive.dicom.server;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.spirit.adapter.config.SpiritHl7Forward;
import com.spirit.xds.codes.mapping.SchemeSetSystem;

import java.util.ArrayList;

/**
 * Stand-in for the archive's DICOM service, a part of the host archive: its configuration, its
 * HL7 forwards (the settings hl7.forward.&lt;connection&gt;.&lt;msgType&gt;=adapter,...) and its code lists.
 */
public class TMEDDicomService {

	private static final TMEDDicomService instance = new TMEDDicomService();
	private static final SchemeSetSystem schemeSetSystem = new SchemeSetSystem();

	public static TMEDDicomService getInstance() {
		return instance;
	}

	/** Reads the settings file again. */
	public void reloadConfiguration(boolean b) {
		DcmDeviceCfg.getInstance().reload();
	}

	/** The forwards configured for the connection and message type (none when the setting is empty). */
	public ArrayList getHl7ForwardMapFor(String connection, String msgType) {
		ArrayList<SpiritHl7Forward> result = new ArrayList<SpiritHl7Forward>();
		String names = DcmDeviceCfg.getInstance().getSetting("hl7.forward." + connection + "." + msgType);
		if (names != null) {
			for (String name : names.split(",")) {
				if (!name.trim().isEmpty()) {
					result.add(new SpiritHl7Forward(name.trim()));
				}
			}
		}
		return result;
	}

	public static SchemeSetSystem generalSchemeSetSystem() {
		return schemeSetSystem;
	}
}
