package com.melvitro.hl7.util;

import com.melvitro.dto.pix.PixPatientDto;

import java.text.SimpleDateFormat;
import java.util.Date;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.message.MDM_T02;
import ca.uhn.hl7v2.util.Terser;

/**
 * Stand-in for the archive's HL7 message builder: an HL7 v2.5 MDM message (MSH, EVN, PID) for a
 * patient.
 */
public class AdtMsgBuilder {

	public static Message buildMdmMsg(PixPatientDto patient, String event, String sndApp, String sndFac, String recApp, String recFac) throws Exception {
		MDM_T02 msg = new MDM_T02();
		msg.initQuickstart("MDM", event, "P");
		Terser t = new Terser(msg);
		t.set("/MSH-3", sndApp);
		t.set("/MSH-4", sndFac);
		t.set("/MSH-5", recApp);
		t.set("/MSH-6", recFac);
		t.set("/EVN-1", event);
		t.set("/EVN-2", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		t.set("/PID-3-1", patient.getPatId());
		t.set("/PID-3-4-2", patient.getDomainId());
		t.set("/PID-3-4-3", "ISO");
		t.set("/PID-5-1", patient.getFamilyName());
		t.set("/PID-5-2", patient.getGivenName());
		t.set("/PID-7", patient.getBirthDate());
		t.set("/PID-8", patient.getSex());
		t.set("/PID-10", patient.getRace());
		t.set("/PID-11-4", patient.getState());
		t.set("/PID-11-6", patient.getCountry());
		t.set("/PID-16", patient.getMaritalStatus());
		t.set("/PID-17", patient.getReligion());
		return msg;
	}
}
