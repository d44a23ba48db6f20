package com.melvitro.dto.cache;

import com.melvitro.archive.store.ArchiveStorage;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.instance.DcmHeaderDto;

import java.io.File;

/**
 * Stand-in for the archive's DICOM header cache: an instance of the local archive's bytes before
 * its pixel data, compressed; null when the local archive does not hold the instance.
 */
public class DcmHeaderInstanceDbCache {

	public static DcmHeaderDto getDcmHaderInstance(String seriesUID, String instanceUID, boolean fullSeriesScan, long cacheTimeMil) throws Exception {
		FLTsxInstanceListItem item = FLInstanceDbCache.getFLTsxInstanceListItemFor(seriesUID, instanceUID, fullSeriesScan, cacheTimeMil, null);
		if (item == null) {
			return null;
		}
		return new DcmHeaderDto(Utilities.CompressByteArray(ArchiveStorage.readHeader(new File(item.getDto().toDir(), instanceUID))));
	}
}
