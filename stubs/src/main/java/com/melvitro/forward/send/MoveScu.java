package com.melvitro.forward.send;

import com.melvitro.archive.config.device.DcmConnectSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.store.ArchiveStorage;

import config.AEData;
import config.AeDataMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.Command;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;

/**
 * Stand-in for the archive's C-MOVE SCU. The DICOM network is not rebuilt: the called AE's
 * storage folder answers the move, and each moved instance is stored at the destination AE.
 */
public class MoveScu {

	/** Sub-operations complete, one or more failures. */
	public static final int STATUS_FAILURES = 0xB000;
	/** Move destination unknown. */
	public static final int STATUS_DST_UNKNOWN = 0xA801;

	private final ArchiveLogMessage log;
	private AEData called;

	public MoveScu(SocketFactory socketFactory, String sopClassUID, String[] transferSyntaxes, ArchiveLogMessage log) {
		this.log = log;
	}

	/** The called AE must be configured. */
	public void openAssociation(AEData ae, DcmConnectSettings settings, String calling) {
		log.info("MoveScu open association " + calling + " -> " + ae.getAet() + " (" + settings.getConnectionConfigName() + ")");
		called = ae;
	}

	public void closeAssoc() {
		called = null;
	}

	/**
	 * Moves the instances matching the keys' UIDs at their query/retrieve level to the destination:
	 * status 0 when every UID was found, otherwise a failure status with the UIDs not found as
	 * FailedSOPInstanceUIDList; an unknown destination fails without a dataset.
	 */
	public FutureRSP move(Dataset keys, String moveDst) throws Exception {
		try {
			AeDataMap.getAeData(moveDst);
		} catch (Exception e) {
			log.warn("MoveScu " + e.getMessage());
			return new FutureRSP(new Dimse(new Command(STATUS_DST_UNKNOWN), null), new ArrayList<Dimse>());
		}
		String level = keys.getString(Tags.QueryRetrieveLevel);
		int keyTag = keyTag(level);
		List<String> failed = new ArrayList<String>();
		List<File> files = ArchiveStorage.instanceFiles(called.getAet());
		for (String uid : keys.getStrings(keyTag)) {
			boolean found = false;
			for (File f : files) {
				if (uid.equals(ArchiveStorage.uid(f, keyTag))) {
					ArchiveStorage.store(f, called.getAet(), moveDst);
					found = true;
				}
			}
			if (!found) {
				failed.add(uid);
			}
		}
		log.info("MoveScu moved " + level + " " + String.join(",", keys.getStrings(keyTag)) + " from " + called.getAet() + " to " + moveDst + ", failed:" + failed);
		if (failed.isEmpty()) {
			return new FutureRSP(new Dimse(new Command(0), null), new ArrayList<Dimse>());
		}
		Dataset rsp = DcmObjectFactory.getInstance().newDataset();
		rsp.putUI(Tags.FailedSOPInstanceUIDList, failed.toArray(new String[0]));
		return new FutureRSP(new Dimse(new Command(STATUS_FAILURES), rsp), new ArrayList<Dimse>());
	}

	/** The key of a query/retrieve level: the SOP instance, series or study UID. */
	private static int keyTag(String level) throws Exception {
		if ("IMAGE".equals(level)) {
			return Tags.SOPInstanceUID;
		} else if ("SERIES".equals(level)) {
			return Tags.SeriesInstanceUID;
		} else if ("STUDY".equals(level)) {
			return Tags.StudyInstanceUID;
		}
		throw new Exception("MoveScu unsupported qrLevel " + level);
	}

	/** One move of the UIDs at the level from called to moveDst. */
	public SimpleMoveRsp simpleMove(String calledAet, String callingAet, String moveDst, ArrayList<String> uids, String level, DcmConnectSettings settings) throws Exception {
		openAssociation(AeDataMap.getAeData(calledAet), settings, callingAet);
		try {
			Dataset keys = DcmObjectFactory.getInstance().newDataset();
			keys.putCS(Tags.QueryRetrieveLevel, level);
			keys.putUI(keyTag(level), uids.toArray(new String[0]));
			Dimse rsp = move(keys, moveDst).get();
			List<String> failed = new ArrayList<String>();
			if (rsp.getDataset() != null && rsp.getDataset().getStrings(Tags.FailedSOPInstanceUIDList) != null) {
				failed = Arrays.asList(rsp.getDataset().getStrings(Tags.FailedSOPInstanceUIDList));
			}
			return new SimpleMoveRsp(rsp.getCommand().getStatus(), failed);
		} finally {
			closeAssoc();
		}
	}

	public static class SimpleMoveRsp {
		private final int status;
		private final List<String> failedUIDs;

		SimpleMoveRsp(int status, List<String> failedUIDs) {
			this.status = status;
			this.failedUIDs = failedUIDs;
		}

		public int getStatus() {
			return status;
		}

		public List<String> getFailedUIDs() {
			return failedUIDs;
		}
	}
}
