package com.spirit.adapter.util;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.util.HL7QueryResult;
import com.spirit.adapter.config.SpiritHl7Forward;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's PDQ client: a PDQ server is another machine, so the patients come from
 * the patient list of the settings, pdq.patient.&lt;n&gt;=domain|id|family^given|birth date|sex|
 * marital status|religion|race|country|state (an empty field is not known).
 */
public class PdqUtil {

	/** The patients with the id in the id's domain. */
	public static HL7QueryResult getPatientsFromPdq(ArchiveLogMessage log, SpiritHl7Forward.PixQueryCfg pixQueryCfg, Hl7PatId pid, String sndApp, String sndFac, int algorithm) {
		List<DtoBase> found = new ArrayList<DtoBase>();
		DcmDeviceCfg cfg = DcmDeviceCfg.getInstance();
		for (String key : cfg.getSettings().stringPropertyNames()) {
			if (key.startsWith("pdq.patient.")) {
				String[] f = cfg.getSetting(key).split("\\|", -1);
				for (int i = 0; i < f.length; i++) {
					f[i] = f[i].isEmpty() ? null : f[i];
				}
				if (f.length == 10 && pid.getDomainId().equals(f[0]) && pid.getPatId().equals(f[1])) {
					found.add(new PixPatientDto(f));
				}
			}
		}
		log.addInfo("PDQ (" + sndApp + "/" + sndFac + ", algorithm " + algorithm + ") for " + pid + ": " + found.size() + " patients");
		return new HL7QueryResult(found.toArray(new DtoBase[0]));
	}
}
