package com.melvitro.forward.send;

import com.melvitro.archive.config.device.DcmConnectSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.store.ArchiveStorage;

import config.AEData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.Command;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;

/**
 * Stand-in for the archive's C-FIND SCU at IMAGE level. The DICOM network is not rebuilt: the
 * called AE's storage folder answers, one pending response per matching instance.
 */
public class DcmCFind {

	private static final int[] UID_KEYS = { Tags.StudyInstanceUID, Tags.SeriesInstanceUID, Tags.SOPInstanceUID };

	private final ArchiveLogMessage log;
	private AEData called;

	public DcmCFind(SocketFactory socketFactory, String sopClassUID, String[] transferSyntaxes, TransactionTimer timer, ArchiveLogMessage log) {
		this.log = log;
	}

	/** The called AE must be configured. */
	public void openAssociation(AEData ae, DcmConnectSettings settings, String calling) {
		log.info("DcmCFind open association " + calling + " -> " + ae.getAet() + " (" + settings.getConnectionConfigName() + ")");
		called = ae;
	}

	public void closeAssoc() {
	}

	/** Matches the UID keys (an empty one matches all, several values match any) against the called AE's instances. */
	public FutureRSP doCFindAsync(Dataset keys) throws Exception {
		List<Dimse> pending = new ArrayList<Dimse>();
		for (File f : ArchiveStorage.instanceFiles(called.getAet())) {
			boolean match = true;
			for (int tag : UID_KEYS) {
				String[] values = keys.getStrings(tag);
				if (values != null && !(values.length == 1 && values[0].isEmpty())
						&& !Arrays.asList(values).contains(ArchiveStorage.uid(f, tag))) {
					match = false;
				}
			}
			if (match) {
				pending.add(new Dimse(new Command(0xFF00), ArchiveStorage.readInstance(f)));
			}
		}
		return new FutureRSP(new Dimse(new Command(0), null), pending);
	}
}
