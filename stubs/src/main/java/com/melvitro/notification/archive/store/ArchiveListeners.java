package com.melvitro.notification.archive.store;

import com.melvitro.data.DBFlusherListener;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Stand-in for the archive's store notifications: one store listener per AE title and the
 * listeners of database flushes.
 */
public class ArchiveListeners {

	private static final Map<String, StoreListener> storeListeners = new ConcurrentHashMap<String, StoreListener>();
	private static final List<DBFlusherListener> flushListeners = new CopyOnWriteArrayList<DBFlusherListener>();

	public static void setStoreListenerForAet(StoreListener listener, String aet) {
		storeListeners.put(aet, listener);
	}

	public static void adddbFlushListener(DBFlusherListener listener) {
		flushListeners.add(listener);
	}

	/**
	 * An instance arrived at the AE: its store listener is told, then the database flush of its
	 * patient, study, series and instance goes to the flush listeners.
	 */
	public static void instanceStored(String aet, String calling, Dataset ds, FileLocationDto fl) {
		String seriesUID = ds.getString(Tags.SeriesInstanceUID);
		String sopUID = ds.getString(Tags.SOPInstanceUID);
		StoreListener listener = storeListeners.get(aet);
		if (listener != null) {
			listener.instanceStored(aet, calling, seriesUID, sopUID, ds, fl);
		}
		SeriesDto series = new SeriesDto();
		series.getInstances().add(new InstanceDto(sopUID));
		StudyDto study = new StudyDto();
		study.getSeries().add(series);
		PatientDto patient = new PatientDto();
		patient.getStudies().add(study);
		DtoHolder holder = new DtoHolder();
		holder.put(ds.getString(Tags.StudyInstanceUID), patient);
		for (DBFlusherListener flushListener : flushListeners) {
			flushListener.dtoHolderFlushed(holder);
		}
	}
}
