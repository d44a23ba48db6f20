package com.melvitro.notification.archive.store;

import com.melvitro.dto.filelocation.FileLocationDto;

import org.dcm4che.data.Dataset;

/**
 * Stand-in for the archive's store listener: told of each instance that arrives at its AE title.
 */
public interface StoreListener {

	void instanceStored(String called, String calling, String seriesInstanceUID, String sopInstanceUID, Dataset ds, FileLocationDto fl);

	void instanceFSCheckExists_SUCCESS(String called, String calling, String seriesInstanceUID, String sopInstanceUID, Dataset ds, FileLocationDto fl);

	void instanceStoreError(String called, String calling, String seriesInstanceUID, String sopInstanceUID, String errMsg, Dataset ds, FileLocationDto fl);
}
