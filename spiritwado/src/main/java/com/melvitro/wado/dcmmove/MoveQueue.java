/*
 * Keeps a single shared queue that turns requests for single DICOM instances into move orders and
 * hands back each instance's file location once it arrives. A caller of moveInstance registers the
 * instance in the instance cache. If no location is known yet, it adds a move order to moveCache,
 * starts moves for its client and locks the item. The store callbacks for the configured move
 * destination AET all feed handleInstanceStored, which sets the location and status and releases
 * the locks. DB flush callbacks drop cached entries of flushed patients, and the per-client
 * running-move counts are guarded by syncRunningMoves.
 */
package com.melvitro.wado.dcmmove;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.data.DBFlusherListener;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.cache.FLInstanceDbCache;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.notification.archive.store.ArchiveListeners;
import com.melvitro.notification.archive.store.StoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

public class MoveQueue implements StoreListener, DBFlusherListener
{

	/**
	 * Created during static initialisation before moveCache, mapClientMoveCnt and
	 * moveInstanceCache are assigned, so the constructor must not use those fields.
	 */
	private static final MoveQueue instance = new MoveQueue();
	
	private static final MoveCache moveCache = new MoveCache();
	/**
	 * Maps a client key to its ClientMove counter; a client has an entry only while it has at
	 * least one running move.
	 */
	private static final HashMap mapClientMoveCnt =  new HashMap();
	
	private static MoveInstanceCache moveInstanceCache = new MoveInstanceCache();
	
	/**
	 * Total of all clients' running moves, changed only under syncRunningMoves.
	 */
	private int actRunningMoves = 0;
	
	private Object syncRunningMoves = new Object();
	 
	private Category sysLog = Category.getInstance("spirit.archive.WADO");
	
	/**
	 * Registers this queue for DB flush events and for store events of the configured move
	 * destination AET. If reading the config or registering fails, the stack trace is printed and
	 * the queue is still created, but it gets no store callbacks.
	 */
	private MoveQueue(){ 
		ArchiveListeners.adddbFlushListener(this);
		try
		{
			sysLog.debug("MoveQueue.addStoreListener for aet " + DcmDeviceCfg.getInstance().getWadoCfg().getMoveDst());
			ArchiveListeners.setStoreListenerForAet(this, DcmDeviceCfg.getInstance().getWadoCfg().getMoveDst().trim());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static MoveQueue getInstance()
	{
		return instance;
	}
	
	/**
	 * Called once per started move handle. Example: two calls for client A give A a count of 2 and
	 * raise the total by 2.
	 */
	public void increaseRunningMove(String client)
	{
		synchronized (syncRunningMoves)
		{
			ClientMove cm = (ClientMove) mapClientMoveCnt.get(client);
			if(cm == null)
			{
				cm = new ClientMove();
				mapClientMoveCnt.put(client, cm);
			}
			actRunningMoves++;
			cm.actMoves++;
		}
	}
	
	/**
	 * Must follow a matching increaseRunningMove for the same client. When the client's count
	 * drops to 0 its entry is removed, so getActRunningMoves then returns 0. moveCache.move runs
	 * outside the lock, so the finished slot can start the client's next orders.
	 */
	public void decreaseRunningMove(String client)
	{
		synchronized (syncRunningMoves)
		{
			ClientMove cm = (ClientMove) mapClientMoveCnt.get(client);
			cm.actMoves--;
			actRunningMoves--;
			if(cm.actMoves == 0)
			{
				mapClientMoveCnt.remove(client);
			}
		}
		moveCache.move(client);
	}
	
	public int getActRunningMoves(String client)
	{
		synchronized (syncRunningMoves)
		{
			ClientMove clientMove = (ClientMove) mapClientMoveCnt.get(client);
			if(clientMove == null)
				return 0;
			return clientMove.actMoves;
		}
	}
	
	/**
	 * look if move already in progress, if not register move and do it.
	 */
	public MoveInstance moveInstance(String styId, String serId, String insId, int frameNr, String QRLevel, String client, String called) throws Exception
	{
		// The tsx and file location are passed as null; a location already set on the item's
		// MoveInstance means the instance was received before and no move is needed.
		MoveItem item = moveInstanceCache.addInstance(null, styId, serId, insId, frameNr, null, called);
		
		if(item.getMoveInstance().getFl() != null)
		{
			return item.getMoveInstance();
		}else
		{
			try
			{ 
				// An order is added only when none exists for the item, so concurrent requests for
				// the same instance share one move.
				if(!moveCache.orderExists(item) )
				{
					sysLog.debug("MoveOrder not Exists .......... move " + styId + " / " + serId + " / " + insId);
					moveCache.addMoveOrder(item, QRLevel );
					moveCache.move(client);
				}
				// The location is checked again because the move may have completed in the
				// meantime. Otherwise the item is locked until handleInstanceStored calls
				// releaseLocks on its MoveInstance.
				if(item.getMoveInstance().getFl() == null)
				{
					sysLog.debug("MoveQueue moveInstance lock ........" + styId + " / " + serId + " / " + insId);
					item.lock();
				}
			}catch(Exception e)
			{
				// On failure the instance entry is removed, so a later call does not find this
				// entry, and the MoveInstance is still returned without a location.
				moveInstanceCache.removeInstance(insId);
				e.printStackTrace();
			 	 
			}
				 
		}
		return item.getMoveInstance();
	}
	
	public void removeFromInstanceCache(String insUid)
	{
		moveInstanceCache.removeInstance(insUid);
	}
	
	public void instanceStored(String called, String calling, String seriesInstanceUID, String sopInstanceUID, Dataset ds, FileLocationDto fl)
	{
		sysLog.debug("MoveQueue instanceStored called :"+called + ", calling :"+calling + " serUid :"+seriesInstanceUID + ", sopIns :" + sopInstanceUID );
		handleInstanceStored(called, calling, seriesInstanceUID, sopInstanceUID, null, ds, fl);
	}
	
	public void instanceFSCheckExists_SUCCESS(String called, String calling, String seriesInstanceUID, String sopInstanceUID, Dataset ds, FileLocationDto fl)
	{
		sysLog.debug("MoveQueue instanceFSCheckExists_SUCCESS  called :"+called + ", calling :"+calling + " serUid :"+seriesInstanceUID + ", sopIns :" + sopInstanceUID );
		handleInstanceStored(called, calling, seriesInstanceUID, sopInstanceUID, null, ds, fl);
	}
	
	public void instanceStoreError(String called, String calling, String seriesInstanceUID, String sopInstanceUID,String errMsg, Dataset ds, FileLocationDto fl)
	{ 
		sysLog.debug("MoveQueue instanceStoreError called :"+called + ", calling :"+calling + " serUid :"+seriesInstanceUID + ", sopIns :" + sopInstanceUID + ", errMsg :" + errMsg );
		handleInstanceStored(called, calling, seriesInstanceUID, sopInstanceUID, errMsg, ds, fl); 
	}
	 
	/**
	 * Shared by the success, filesystem-check and error callbacks; errMsg is null for the two
	 * success paths.
	 */
	private void handleInstanceStored(String called, String calling, String seriesInstanceUID, String sopInstanceUID,String errMsg, Dataset ds, FileLocationDto fl)
	{
		MoveInstance instance = moveInstanceCache.getInstance(sopInstanceUID);
		//if fl is null then try to get it from dbCache!!!
		if(fl==null && instance != null)
		{
			sysLog.debug("MoveQueue handleInstanceStored  FileLoc == null ... try to get from DBCache ... serUID :"+seriesInstanceUID + ", sopInstanceUID :"+ sopInstanceUID + ", errMsg :" + errMsg );
			
			FLTsxInstanceListItem flTsxListItem = null;
			try
			{
				flTsxListItem = FLInstanceDbCache.getFLTsxInstanceListItemFor(seriesInstanceUID, sopInstanceUID,  false, DcmDeviceCfg.getInstance().getWadoCfg().getSeriesCacheTimeMil(), null );
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(flTsxListItem!=null)
			{
				sysLog.debug("MoveQueue handleInstanceStored  FileLoc found :" + sopInstanceUID);
				fl = flTsxListItem.getDto();
				instance.setFl(fl, flTsxListItem.getTsx());
			}
		}
		
		// Throwing and catching at once only logs errMsg with a stack trace. Waiting requests are
		// released with the location still null.
		if(fl==null)
		{
			try
			{
				throw new Exception (errMsg);
			}catch(Exception e)
			{
				sysLog.error("MoveQueue handleInstanceStored",e);
				if(instance != null)
				{ 
					instance.releaseLocks();
				}	
				return;
			}
		}
		
		// The transfer syntax is read from the received dataset, not from the DB cache entry.
		String tsx = ds.getString(Tags.TransferSyntaxUID);
		if(instance != null)
		{
			sysLog.debug("MoveQueue handleInstanceStored  MoveInstance is not NULL  " );
			// Status and location are set while holding the instance's monitor and before the
			// locks are released, so a released caller sees both.
			synchronized (instance)
			{
				instance.setStatus(MoveInstance.STATUS_RECEIVED);
				instance.setFl(fl, tsx);
				
				sysLog.debug("MoveQueue handleInstanceStored  release lock ........" );
				instance.releaseLocks();
				sysLog.debug("MoveQueue handleInstanceStored  lock released........" );
			}
		}else
		{
			sysLog.debug("MoveQueue handleInstanceStored  MoveInstance IS NULL  " );
			// No request is waiting for this instance. It is added to the series DB cache and to
			// the instance cache with STATUS_RECEIVED, so a later moveInstance call returns it without
			// ordering a move.
			try
			{
				FLInstanceDbCache.addToExistingSeries(seriesInstanceUID, sopInstanceUID, tsx, fl);
				// Stored with frame number 0 and the calling AET of the store.
				MoveItem item = moveInstanceCache.addInstance(tsx, ds.getString(Tags.StudyInstanceUID), ds.getString(Tags.SeriesInstanceUID), sopInstanceUID, 0, fl, calling);
				item.getMoveInstance().setFl(fl, tsx);
				item.getMoveInstance().setStatus(MoveInstance.STATUS_RECEIVED);
			}catch (Exception e)
			{
				e.printStackTrace(); 
			}
		}
	}

	 
	
	public void dtoHolderFlushed(DtoHolder usedDtoHolder)
	{
		// Skips walking the holder when nothing is cached.
		if(moveInstanceCache.size() > 0)
		{
			Iterator  it = usedDtoHolder.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next().toString();
				DtoBase dto = (DtoBase) usedDtoHolder.get(key);
				// Only PatientDto entries are walked, through their studies and series down to
				// each instance UID; other DTO types in the holder are ignored.
				if(dto instanceof PatientDto)
				{
					ArrayList listSty = ((PatientDto)dto).getStudies();  
					for(int j=0;j<listSty.size();j++)
					{
						StudyDto sty =  (StudyDto) listSty.get(j);
						ArrayList listSer = sty.getSeries();
						for(int k=0;k<listSer.size();k++)
						{
							SeriesDto ser = (SeriesDto) listSer.get(k);
							ArrayList listInst = ser.getInstances();
							for(int x = 0;x < listInst.size(); x++)
							{
								String instId = ((InstanceDto)listInst.get(x)).getSopInstanceUID();
								moveInstanceCache.removeInstance(instId);
							}
						}
					}
				}
			}
			sysLog.debug("\n\n\n\n\n\n MoveQueue dtoHolderFlushed requestCache size = " + moveInstanceCache.size());
		}
	}
 
	
	/**
	 * Handles a failed flush like a successful one, so cached instances of those holders are
	 * dropped either way.
	 */
	public void dtoHolderFlushError(ArrayList listDtoHolders)
	{ 
		sysLog.debug("\n\n\n\n\n\n MoveQueue dtoHolderFlushError listDtoHolders = " + listDtoHolders.size());
		for(int i=0; i < listDtoHolders.size(); i++)
		{
			dtoHolderFlushed((DtoHolder) listDtoHolders.get(i));
		}
	}
	
	/**
	 * A mutable counter, so increments change the mapped object without putting it back into the
	 * map.
	 */
	class ClientMove
	{
		private int actMoves = 0;
	}

	/**
	 * Reads the total across all clients without taking syncRunningMoves.
	 */
	public int getActRunningMoves()
	{
		return actRunningMoves;
	}
	
	
}
