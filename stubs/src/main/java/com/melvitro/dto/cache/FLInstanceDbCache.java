package com.melvitro.dto.cache;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.store.ArchiveStorage;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.filelocation.FileLocationDto;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che.dict.Tags;

/**
 * Stand-in for the archive's instance location cache: the instances of each series of the local
 * archive, read from its folder and read again once older than the cache time.
 */
public class FLInstanceDbCache {

	private static final Map<String, SeriesEntry> cache = new ConcurrentHashMap<String, SeriesEntry>();

	private static class SeriesEntry {
		final long readAt = System.currentTimeMillis();
		final boolean complete;
		final Map<String, FLTsxInstanceListItem> instances = new ConcurrentHashMap<String, FLTsxInstanceListItem>();

		SeriesEntry(boolean complete) {
			this.complete = complete;
		}
	}

	/**
	 * The instance's location, or null when the local archive does not hold it. A miss reads the
	 * series folder: all of it with fullSeriesScan, after which the series counts as complete
	 * until cacheTimeMil has passed; otherwise only the instance's file.
	 */
	public static FLTsxInstanceListItem getFLTsxInstanceListItemFor(String seriesUID, String instanceUID, boolean fullSeriesScan, long cacheTimeMil, String listTsx) throws Exception {
		SeriesEntry entry = cache.get(seriesUID);
		if (entry != null && System.currentTimeMillis() - entry.readAt > cacheTimeMil) {
			cache.remove(seriesUID, entry);
			entry = null;
		}
		if (entry != null && (entry.instances.containsKey(instanceUID) || entry.complete)) {
			return entry.instances.get(instanceUID);
		}
		File seriesDir = ArchiveStorage.findSeriesDir(DcmDeviceCfg.getInstance().getArchiveAet(), seriesUID);
		if (seriesDir == null) {
			return null;
		}
		if (fullSeriesScan) {
			entry = new SeriesEntry(true);
			for (File f : seriesDir.listFiles()) {
				add(entry, f);
			}
			cache.put(seriesUID, entry);
		} else if (new File(seriesDir, instanceUID).isFile()) {
			if (entry == null) {
				entry = new SeriesEntry(false);
				cache.put(seriesUID, entry);
			}
			add(entry, new File(seriesDir, instanceUID));
		}
		return entry == null ? null : entry.instances.get(instanceUID);
	}

	private static void add(SeriesEntry entry, File f) throws Exception {
		String tsx = ArchiveStorage.readInstance(f).getString(Tags.TransferSyntaxUID);
		entry.instances.put(f.getName(), new FLTsxInstanceListItem(new FileLocationDto(f.getParentFile(), null), tsx));
	}

	/** Adds an instance to its series when the series is in the cache. */
	public static void addToExistingSeries(String seriesUID, String sopInstanceUID, String tsx, FileLocationDto fl) throws Exception {
		SeriesEntry entry = cache.get(seriesUID);
		if (entry != null) {
			entry.instances.put(sopInstanceUID, new FLTsxInstanceListItem(fl, tsx));
		}
	}
}
