package com.melvitro.archive.store;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.dto.cache.FLInstanceDbCache;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.notification.archive.store.ArchiveListeners;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;

/**
 * Stand-in for the archive's storage: the instance files of each AE title under
 * &lt;archive.dir&gt;/&lt;AET&gt;/&lt;studyUID&gt;/&lt;seriesUID&gt;/&lt;sopInstanceUID&gt;, the attributes read from
 * them, and the store of an instance at an AE.
 */
public class ArchiveStorage {

	private static final List<String> LONG_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
	private static final AtomicLong holderIds = new AtomicLong();

	public static File aeDir(String aet) {
		return DcmDeviceCfg.getInstance().getAeDir(aet);
	}

	/** Every instance file stored at the AE. */
	public static List<File> instanceFiles(String aet) {
		List<File> result = new ArrayList<File>();
		for (File study : list(aeDir(aet))) {
			for (File series : list(study)) {
				for (File f : list(series)) {
					if (f.isFile()) {
						result.add(f);
					}
				}
			}
		}
		return result;
	}

	/** The folder of the series at the AE, or null when the AE holds none of it. */
	public static File findSeriesDir(String aet, String seriesUID) {
		for (File study : list(aeDir(aet))) {
			File series = new File(study, seriesUID);
			if (series.isDirectory()) {
				return series;
			}
		}
		return null;
	}

	private static File[] list(File dir) {
		File[] files = dir.listFiles();
		return files == null ? new File[0] : files;
	}

	/** The study, series or SOP instance UID of an instance file, from its place in the storage. */
	public static String uid(File f, int tag) {
		return tag == Tags.SOPInstanceUID ? f.getName()
				: tag == Tags.SeriesInstanceUID ? f.getParentFile().getName() : f.getParentFile().getParentFile().getName();
	}

	/**
	 * The instance's UIDs from its place in the storage; its SOP class and transfer syntax from its
	 * meta header (implicit VR little endian when it has none).
	 */
	public static Dataset readInstance(File f) throws Exception {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		for (int tag : new int[] { Tags.StudyInstanceUID, Tags.SeriesInstanceUID, Tags.SOPInstanceUID }) {
			ds.putUI(tag, uid(f, tag));
		}
		readMeta(Files.readAllBytes(f.toPath()), ds);
		return ds;
	}

	/** Reads the SOP class and transfer syntax of the meta header into ds; returns where the dataset begins. */
	private static int readMeta(byte[] b, Dataset ds) {
		ds.putUI(Tags.TransferSyntaxUID, UIDs.ImplicitVRLittleEndian);
		int pos = 132;
		if (b.length < pos || !"DICM".equals(new String(b, 128, 4, StandardCharsets.US_ASCII))) {
			return 0;
		}
		while (pos + 8 <= b.length && u16(b, pos) == 0x0002) {
			int end = skip(b, pos, true);
			int tag = tag(b, pos);
			String value = new String(b, pos + 8, Math.max(0, end - pos - 8), StandardCharsets.US_ASCII).replace("\0", "").trim();
			if (tag == Tags.MediaStorageSOPClassUID) {
				ds.putUI(Tags.SOPClassUID, value);
			} else if (tag == Tags.TransferSyntaxUID) {
				ds.putUI(Tags.TransferSyntaxUID, value);
			}
			pos = end;
		}
		return pos;
	}

	/** The instance's bytes before its top-level pixel data element (all of them when it has none). */
	public static byte[] readHeader(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		int pos = readMeta(b, ds);
		boolean explicit = !UIDs.ImplicitVRLittleEndian.equals(ds.getString(Tags.TransferSyntaxUID));
		while (pos + 8 <= b.length && tag(b, pos) != Tags.PixelData) {
			pos = skip(b, pos, explicit);
		}
		return Arrays.copyOf(b, Math.min(pos, b.length));
	}

	/** The position after the element at pos; values of undefined length are walked to their delimiter. */
	private static int skip(byte[] b, int pos, boolean explicit) {
		long len;
		int val;
		if (explicit && u16(b, pos) != 0xFFFE) {
			if (LONG_VRS.contains(new String(b, pos + 4, 2, StandardCharsets.US_ASCII))) {
				len = u32(b, pos + 8);
				val = pos + 12;
			} else {
				len = u16(b, pos + 6);
				val = pos + 8;
			}
		} else {
			len = u32(b, pos + 4);
			val = pos + 8;
		}
		if (len != 0xFFFFFFFFL) {
			return (int) Math.min(b.length, val + len);
		}
		while (val + 8 <= b.length) {
			int t = tag(b, val);
			if (t == 0xFFFEE0DD || t == 0xFFFEE00D) {
				return val + 8;
			}
			val = skip(b, val, explicit);
		}
		return b.length;
	}

	private static int u16(byte[] b, int pos) {
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8;
	}

	private static long u32(byte[] b, int pos) {
		return u16(b, pos) | (long) u16(b, pos + 2) << 16;
	}

	private static int tag(byte[] b, int pos) {
		return u16(b, pos) << 16 | u16(b, pos + 2);
	}

	/**
	 * Stores a copy of the instance file at the AE and announces it there; an instance stored in
	 * the local archive also goes into the archive's instance cache.
	 */
	public static void store(File src, String callingAet, String aet) throws Exception {
		Dataset ds = readInstance(src);
		File dir = new File(new File(aeDir(aet), ds.getString(Tags.StudyInstanceUID)), ds.getString(Tags.SeriesInstanceUID));
		File dst = new File(dir, src.getName());
		synchronized (FLCacheInstanceWriter.lockFor(dst)) {
			dir.mkdirs();
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		FileLocationDto fl = new FileLocationDto(dir, "flush-" + holderIds.incrementAndGet());
		if (aet.equals(DcmDeviceCfg.getInstance().getArchiveAet())) {
			FLInstanceDbCache.addToExistingSeries(dir.getName(), dst.getName(), ds.getString(Tags.TransferSyntaxUID), fl);
		}
		ArchiveListeners.instanceStored(aet, callingAet, ds, fl);
	}
}
