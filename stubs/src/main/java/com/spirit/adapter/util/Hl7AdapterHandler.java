package com.spirit.adapter.util;

import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;

/**
 * Stand-in for the archive's HL7 adapters, a part of the host archive that is not rebuilt: a
 * message is acknowledged (AA) when an adapter is configured for its connection and message type,
 * and answered with an error acknowledgement when none is.
 */
public class Hl7AdapterHandler {

	private final TMEDDicomService service;

	public Hl7AdapterHandler(TMEDDicomService service) {
		this.service = service;
	}

	public Message processMessage(Message msg, String connection, String msgType, ArchiveLogMessage log, boolean b) throws Exception {
		List adapters = service.getHl7ForwardMapFor(connection, msgType);
		if (adapters.isEmpty()) {
			log.addInfo("no HL7 adapter for connection " + connection + ", message type " + msgType);
			return msg.generateACK(AcknowledgmentCode.AE, new HL7Exception("no adapter for connection " + connection + " and message type " + msgType));
		}
		log.addInfo(msgType + " handed to " + adapters.size() + " HL7 adapters of connection " + connection + ":\n" + msg.encode());
		return msg.generateACK();
	}
}
