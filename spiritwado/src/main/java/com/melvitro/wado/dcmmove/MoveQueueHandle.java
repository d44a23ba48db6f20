/*
 * Runs one DICOM C-MOVE for a batch of UIDs on its own thread, sending them to the configured move
 * destination. The constructor counts a running move for the client and then starts the thread.
 * The thread opens an association to the called AET, which falls back to the configured one, and
 * builds the identifier for the query/retrieve level. It sends the move and waits for the final
 * response. In a finally block every UID is removed from the shared move map, the running move is
 * counted down and the association is closed.
 */
package com.melvitro.wado.dcmmove;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.wado.WadoCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.send.MoveScu;
import com.melvitro.log.base.Action;

import config.AeDataMap;

import java.util.HashMap;

import org.apache.log4j.Category;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;

public class MoveQueueHandle
{

	private static final DcmObjectFactory oFact = DcmObjectFactory.getInstance();
	private static final long serialVersionUID = 1L;
	private String[] instUids;
	private String level;
	private String clientS;
	private String called;
	/**
	 * Shared with the creator, and removal is synchronized on the map itself.
	 */
	private HashMap mapMove;
	boolean moveRunning;
	private Category sysLog = Category.getInstance("spirit.archive.WADO");

	public MoveQueueHandle(String[] iUids, String qRLevel, HashMap mapMove,
			String client, String calledAet)  {
		moveRunning = true;
		instUids = iUids;
		level = qRLevel;
		clientS = client;
		called = calledAet;
		this.mapMove = mapMove;

		sysLog.debug("\n\n\n\n\n\n\n\n\n\n##################### new MoveQueueHandle ... qRLevel >"
				+ qRLevel
				+ " uids.length >"
				+ iUids.length
				+ " uids >"
				+ arrayToString(iUids)
				+ " #####################\n\n\n\n\n\n\n\n\n\n");
		// Counted before the thread starts, so the client's count includes this move at once; it
		// is matched by decreaseRunningMove in finally.
		MoveQueue.getInstance().increaseRunningMove(clientS);
		Thread td = new Thread()
		{
			public void run()
			{
				WadoCfg cfg = DcmDeviceCfg.getInstance().getWadoCfg();

				// A null called AET is replaced inside the thread with the configured one.
				if (called == null) {
					called = cfg.getUsedCalledAet();
					sysLog.debug("MoveQueueHandle calledAet == null use called from cfg :"
							+ called);
				}

				sysLog.info("MoveQueueHandle use NWC-Cfg :"
						+ DcmDeviceCfg.getInstance().getWadoCfg().getDcmConnectSettings().getConnectionConfigName());
				MoveScu move = new MoveScu(DcmDeviceCfg.getInstance().getWadoCfg()
						.getDcmSrvSocketFac(), UIDs.StudyRootQueryRetrieveInformationModelMOVE,
						null, new ArchiveLogMessage(new Action("MoveQueueHandle"),"WadoDcmMove called :"+called + ", calling :"+cfg.getUsedCalling()+ ", dst :"+cfg.getMoveDst()));
				boolean error = false;
				try {
					
					move.openAssociation(AeDataMap.getAeData(called),
							DcmDeviceCfg.getInstance().getWadoCfg().getDcmConnectSettings(),
							cfg.getUsedCalling());
					// getDS throws for an unknown level, and that exception is caught below and
					// sets error.
					FutureRSP rsp = move.move(getDS(instUids), cfg.getMoveDst());

					// Blocks the thread until the move response arrives.
					Dimse dimse = rsp.get();

					int status = dimse.getCommand().getStatus();
					// A status of 0 counts as success; any other status is inspected.
					if (status != 0) {
						Dataset moveRspData = dimse.getDataset();
						sysLog.debug("Error running MoveQueueHandle ... ");
						if (moveRspData != null) {
							String[] failedUIDs = moveRspData
									.getStrings(Tags.FailedSOPInstanceUIDList);
							// With a failed-UID list only those UIDs are removed from the instance
							// cache and error stays false. Without a list the whole batch is
							// treated as failed.
							if (failedUIDs == null || failedUIDs.length == 0) {
								error = true;

							}else
							{
								for(int i=0; i < failedUIDs.length; i++)
								{
									String iUid = failedUIDs[i];
									sysLog.debug("remove from RequestCache(FailedSOPInstanceUIDList) >"+ iUid );
									MoveQueue.getInstance().removeFromInstanceCache(iUid);
								}
							}
						} else {
							error = true;

						}
					}
				} catch (Exception e1) {
					error = true;
					sysLog.debug("Error running MoveQueueHandle ... ");
					e1.printStackTrace();
				}finally
				{
					try
					{
						// Runs on success and on failure, so no UID of this batch stays in the
						// move map.
						for(int i=0; i < instUids.length; i++)
						{
							String iUid = instUids[i];
							sysLog.debug("remove from RequestCache >"+ iUid );
							removeFromMoveMap(instUids[i], error);
						}
						// Also lets the queue start further moves for this client.
						MoveQueue.getInstance().decreaseRunningMove(clientS);
						move.closeAssoc();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		td.start();
	}

	/**
	 * On error the order's entries are also removed from the instance cache, so a later request
	 * orders the move again.
	 */
	private void removeFromMoveMap(String uid, boolean error) {
		synchronized (mapMove) {
			MoveOrder moveOrder = (MoveOrder) mapMove.remove(uid);
			sysLog.debug("removeFromMoveMap error >" + error);
			if (error) {
				moveOrder.removeOrderFromInstanceCache();
			}
		}

	}
	
	/**
	 * Example: {"a","b"} gives "a,b," with a trailing comma.
	 */
	private String arrayToString(String [] iuids)
	{
		String s = "";
		for(int i=0; i < iuids.length; i++)
		{
			s+=iuids[i] + ",";
		}
		return s;
	}

	/**
	 * Example: level "SERIES" with {"x"} gives QueryRetrieveLevel SERIES and SeriesInstanceUID x.
	 * Every UID goes into one multi-valued attribute.
	 */
	private Dataset getDS(String[] iuids) throws Exception {
		Dataset keys = oFact.newDataset();
		if (level.equals("IMAGE")) {
			keys.putCS(Tags.QueryRetrieveLevel, level);
			keys.putUI(Tags.SOPInstanceUID, iuids);
		} else if (level.equals("SERIES")) {
			keys.putCS(Tags.QueryRetrieveLevel, level);
			keys.putUI(Tags.SeriesInstanceUID, iuids);
		} else if (level.equals("STUDY")) {
			keys.putCS(Tags.QueryRetrieveLevel, level);
			keys.putUI(Tags.StudyInstanceUID, iuids);
		} else {
			throw new Exception("MoveQueueHandle getDS QRLevel >" + level);
		}
		return keys;
	}

}
