/*
 * Performs a DICOM C-MOVE for the uids in the request, entirely inside the WadoMove constructor.
 * Parameters are read and checked, optional ones get defaults, and when useFetchToLocal is "true"
 * the instances are first resolved by a C-FIND (handleCFind), copied into the local archive if
 * missing (fetchToLocal) and passed to a storage-commit check (checkFlusherDone). handleDicomMove
 * then moves the uids to moveDst, sourcing them from the local AET after a fetch or from the
 * called AET otherwise, and writes the status to the response. One ArchiveLogMessage with a tree
 * of transaction timers is passed through all steps and written at the end.
 */
package com.melvitro.wado;

import com.spirit.cfgmapper.CfgMapper;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.dicom.service.stgcmt.StgCmtFlusherInstanceCeck;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.cache.FLInstanceDbCache;
import com.melvitro.forward.send.DcmCFind;
import com.melvitro.forward.send.MoveScu;
import com.melvitro.log.base.Action;
import com.melvitro.util.Util;
import com.melvitro.wado.dcmmove.MoveInstance;
import com.melvitro.wado.dcmmove.MoveQueue;

import config.AEData;
import config.AeDataMap;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;

public class WadoMove {
	/**
	 * Shared factory used to build the C-FIND request datasets.
	 */
	private static final DcmObjectFactory oFact = DcmObjectFactory.getInstance();

	/**
	 * Exceptions are not handled here; in WADOServlet they become an HTTP error response.
	 */
	WadoMove(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		String qrLevel = request.getParameter("qrLevel");
		String calledAet = request.getParameter("calledAet");
		String callingAet = request.getParameter("callingAet");
		String moveDst = request.getParameter("moveDst");
		String moveUid = request.getParameter("moveUid");
		String uuids = request.getParameter("uuids");
		String useFetchToLocal = request.getParameter("useFetchToLocal");
		// Read before the checks because it is the move source whenever the instances are fetched
		// to the local archive first.
		String localCalledAet = DcmDeviceCfg.getInstance().getWadoCfg().getUsedCalledAet();

		// These four are required; a plain Exception is answered with 500 by the servlet.
		if(qrLevel == null) throw new Exception("'qrLevel' param is null");
		if(calledAet == null) throw new Exception("'calledAet' param is null");
		if(moveDst == null) throw new Exception("'moveDst' param is null");
		if(uuids == null) throw new Exception("'uuids' param is null");

		ArchiveLogMessage log = new ArchiveLogMessage( new Action("WadoMove"),
				"qrLevel :"+qrLevel+", move from :"+calledAet+", moveDst :"+moveDst+", localCalledAet :"+localCalledAet);
		try {
			if(callingAet == null){
				callingAet = DcmDeviceCfg.getInstance().getWadoCfg().getUsedCalling();
				log.fine("WadoMove callingAet == null, use callingAet '"+callingAet+"' from wadoMoveCfg as default");
			}
			if(moveUid == null){
				log.fine("WadoMove moveUid == null, use StudyRoot/1.2.840.10008.5.1.4.1.2.2.2 as default");
				// Without moveUid the move uses the Study Root MOVE information model.
				moveUid = UIDs.StudyRootQueryRetrieveInformationModelMOVE;
			}
			if(useFetchToLocal == null){
				log.fine("WadoMove useFetchToLocal == null, use false as default");
				// Only "true", in any case, enables the local fetch; any other value, e.g. "yes",
				// behaves like false.
				useFetchToLocal = "false";
			}

			log.info( "WadoMove start, params - " +
					"\n\t\tuseFetchToLocal :"+useFetchToLocal +
					"\n\t\tqrLevel :"+qrLevel+", "+
					"\n\t\tmove from :"+calledAet+", " +
					"\n\t\tcallingAet :"+callingAet+", " +
					"\n\t\tmoveDst :"+moveDst+", " +
					"\n\t\tlocalCalledAet :"+localCalledAet+"," +
					"\n\t\tmoveUid :"+moveUid+"," +
					"\n\t\tuuids :"+uuids
					);

			// Root timer for the whole move; each phase below adds and stops its own child timer.
			TransactionTimer tm = log.addOrCreateTransactionTimer("WadoMove");
			// fetch the instances to the local archive first and move them from there
			if(useFetchToLocal.equalsIgnoreCase("true") ){
				TransactionTimer tm1 = tm.addChild("handleCFind");
				// Each entry is {studyUid, seriesUid, sopInstanceUid}; fetchToLocal and
				// checkFlusherDone rely on that index order.
				ArrayList<String[]> findResult = handleCFind(log, tm1, calledAet, callingAet, qrLevel, uuids);
				tm1.stopTimer();
				tm1 = tm.addChild("fetchToLocal");
				fetchToLocal(log, findResult, qrLevel, calledAet, request.getRemoteHost());
				tm1.stopTimer();
				tm1 = tm.addChild("checkFlusherDone");
				checkFlusherDone(findResult, log);
				tm1.stopTimer();
			}
			TransactionTimer tm1 = tm.addChild("handleDicomMove");
			// The log's timer is switched to tm1 while handleDicomMove runs so timers it creates
			// through the log nest under that child, then the previous one is restored.
			TransactionTimer orgTimer = log.getTransactionTimer();
			log.setTransactionTimer(tm1);
			// After a local fetch the move is served by the local AET, otherwise by the remote
			// calledAet.
			handleDicomMove(moveUid, log, uuids, moveDst, (useFetchToLocal.equalsIgnoreCase("true")? localCalledAet : calledAet), qrLevel, callingAet, response);
			log.setTransactionTimer(orgTimer);
			tm1.stopTimer();
			tm.stopTimer();
		} finally {
			log.log();
		}
	}

	private void checkFlusherDone(final ArrayList<String[]> findResult, final ArchiveLogMessage log) {
		log.info("\nWadoMove - checkFlusherDone, instance count is :"+findResult.size());
		ArrayList list = new ArrayList(); 
		int n = findResult.size();
		for(int i=0; i<n; i++){
			// Index 2 holds the SOP instance uid of each C-FIND result.
			list.add(findResult.get(i)[2]);
		}
		new StgCmtFlusherInstanceCeck(list,log);
		log.info("WadoMove - checkFlusherDone finished for instance count :"+findResult.size());
	}
	/**
	 * Queries the called AET for the instances of the given uids and returns
	 * them as {studyUid, seriesUid, sopInstanceUid}, without the SOP classes
	 * matching $WADO_MOVE_REMOVE_FIND_SOPCLASS if that is configured.
	 */
	private ArrayList<String[]> handleCFind(final ArchiveLogMessage log, final TransactionTimer tm1, final String called, final String calling, final String level, final String uuids) throws Exception {
		log.info("\nWadoMove - handleCFind, called calledAet :"+called);
		TransactionTimer tm = tm1.addChild("C-FindSCU.createRequestDataset");
		// Split on commas without trimming, so blanks around the uids remain part of them.
		String[] uidList = uuids.split(",");
		Dataset rqData = oFact.newDataset();
		// The query always runs at IMAGE level so each pending response is one instance; the
		// requested level only chooses which uid attribute carries the list.
		rqData.putCS(Tags.QueryRetrieveLevel, "IMAGE");
		// Empty values ask the peer to return these attributes in each match.
		rqData.putUI(Tags.SOPInstanceUID,"");
		rqData.putUI(Tags.SeriesInstanceUID,"");
		rqData.putUI(Tags.StudyInstanceUID,"");
		rqData.putUI(Tags.SOPClassUID,"");

		// The array becomes a multi-valued key, e.g. level SERIES with uuids "1.2,1.3" matches
		// instances of both series; the level name is compared case-sensitively.
		if( level.equals("IMAGE") ) rqData.putUI(Tags.SOPInstanceUID,uidList);
		else if(level.equals("SERIES")) rqData.putUI(Tags.SeriesInstanceUID,uidList);
		else if(level.equals("STUDY")) rqData.putUI(Tags.StudyInstanceUID, uidList);
		else throw new Exception("DcmScuHandler getDS QRLevel unknown ;" + level);
		tm.stopTimer();

		// The request is dumped only when fine logging or debug tracing is active, since building
		// the dump costs time.
		if(log.shouldLog(Level.FINE ) || (log.stl()!=null && log.stl().shouldLog().debug())) 
			log.bufferTraceMP( Util.getDsDump(rqData, log).toString(), "CFindRequest");

		AEData ae = AeDataMap.getAeData(called);

		DcmCFind dcmCFind = new DcmCFind(DcmDeviceCfg.getInstance().getWadoCfg().getDcmSrvSocketFac(),
				UIDs.PatientRootQueryRetrieveInformationModelFIND, null, null, log);
		tm = tm1.addChild("C-FindSCU.openAssociation");
		dcmCFind.openAssociation(ae, DcmDeviceCfg.getInstance().getWadoCfg().getDcmConnectSettings(), calling);
		tm.stopTimer();
		tm = tm1.addChild("C-FindSCU.doCFind");
		FutureRSP f;
		try {
			// get() waits for the final response; the finally block closes the association even if
			// the find fails.
			f = dcmCFind.doCFindAsync(rqData);
			f.get();
		} finally {
			dcmCFind.closeAssoc();
		}
		// Matches arrive as pending responses, so the result is built from these.
		List l = f.listPending();
		ArrayList<String[]> result = new  ArrayList<String[]>();
		String removeSopClass = CfgMapper.rplc("$WADO_MOVE_REMOVE_FIND_SOPCLASS");
		log.fine("configured $WADO_MOVE_REMOVE_FIND_SOPCLASS :"+removeSopClass);
		for (Object o : l) {
			Dataset resultDs = ((Dimse)o).getDataset();
			if (log.shouldLogFinest()) log.finest("CFindResponseDataset :\n"+Util.getDsDump(resultDs, log, Level.FINEST));

			String sopInst = resultDs.getString(Tags.SOPInstanceUID);
			// an unreplaced variable means no filter is configured
			if(!removeSopClass.equals("$WADO_MOVE_REMOVE_FIND_SOPCLASS")){
				String sopClass = resultDs.getString(Tags.SOPClassUID);
				if(sopClass == null) {
					log.warn("NO SOPClassUID returned from CFind for instance :"+sopInst);
				} else if(sopClass.matches(removeSopClass)){
					log.fine("remove SOPInstance :"+sopInst+", with class '"+sopClass+"' because of $WADO_MOVE_REMOVE_FIND_SOPCLASS :"+removeSopClass);
					continue;
				}
			}
			result.add(new String[]{
					resultDs.getString(Tags.StudyInstanceUID),
					resultDs.getString(Tags.SeriesInstanceUID),
					sopInst
			});
		}
		log.info("WadoMove - handleCFind, FINISHED - received '"+result.size()+"' instances\n");
		tm.stopTimer();
		return result;
	}
	private void fetchToLocal(final ArchiveLogMessage log, final ArrayList<String[]> findResult, final String qrLevel, final String calledAet, final String remoteHost) throws Exception {
		log.info("\nWadoMove - fetchToLocal, called calledAet :"+calledAet+", instanceSize :"+findResult.size());
		int cntNotLocal = 0;
		// The first instance that can be neither found locally nor moved aborts the loop with 404,
		// so later instances are not fetched.
		for(int i=0; i<findResult.size(); i++){
			String[] str = findResult.get(i);
			FLTsxInstanceListItem flTsxListItem = FLInstanceDbCache.getFLTsxInstanceListItemFor(
					str[1],
					str[2],true,
					DcmDeviceCfg.getInstance().getWadoCfg().getSeriesCacheTimeMil(), null);
			if(flTsxListItem != null){
				if(log.shouldLogFine()) log.fine("WadoMove - fetchToLocal found instance "+str[2]+" local");
			} else {
				// Without DcmMove enabled a missing local instance cannot be fetched, so the
				// request fails at once.
				if(!DcmDeviceCfg.getInstance().getWadoCfg().isUseDcmMove()){
					log.error("getDicomFileLocation-> no fl found !!! and no DcmMove active");
					throw new WadoException(HttpServletResponse.SC_NOT_FOUND, "item not found");
				} else {
					cntNotLocal++;
					if(log.shouldLogFine()) log.fine("WadoMove - fetchToLocal instance "+str[2]+" NOT found local");
					// Study, series and SOP uid are taken from indexes 0, 1 and 2 of the C-FIND
					// entry.
					MoveInstance instance = MoveQueue.getInstance().moveInstance(
							str[0], str[1], str[2], 0, qrLevel, remoteHost, calledAet);
					// A move without a resulting file location counts as not found.
					if(instance.getFl() == null) {
						log.error("getDicomFileLocation -> instance.getFl()==null !!!!!!!!!");
						throw new WadoException(HttpServletResponse.SC_NOT_FOUND, "item not found");
					}
				}
			}
		}
		log.info("WadoMove - fetchToLocal, FINISHED - '"+cntNotLocal+"' instances moved\n");
	}
	/**
	 * Moves the given uids from the called AET to moveDst and writes the move
	 * status, followed by the failed uids if any, to the response.
	 */
	private void handleDicomMove(final String moveUid, final ArchiveLogMessage log, final String uuids, final String moveDst, final String calledAet, final String qrLevel, final String callingAet, final ServletResponse response) throws Exception {
		log.info("\nWadoMove handleDicomMove - start, called :"+calledAet+", moveDst :"+moveDst);
		MoveScu move = new MoveScu(
				DcmDeviceCfg.getInstance().getWadoCfg().getDcmSrvSocketFac(),
				moveUid, null, log);
		ArrayList<String> uidsList = new ArrayList<String>();
		// Split on commas as given, with no trimming or removal of empty entries.
		String[] uuidsA = uuids.split(",");
		for(int i=0; i<uuidsA.length; i++){
			uidsList.add(uuidsA[i]);
		}
		MoveScu.SimpleMoveRsp rsp = move.simpleMove(calledAet, callingAet, moveDst, uidsList, qrLevel, DcmDeviceCfg.getInstance().getWadoCfg().getDcmConnectSettings());
		log.info("WadoMove handleDicomMove - status :"+rsp.getStatus());
		String failedUids = "";
		if(rsp.getFailedUIDs().size()>0) {
			log.warn("WadoMove handleDicomMove - not copletely success - FailedUIDs :"+rsp.getFailedUIDs());
			for(int i=0; i<rsp.getFailedUIDs().size(); i++){
				failedUids += rsp.getFailedUIDs().get(i)+",";
			}
			// Drops the trailing comma left by the loop.
			failedUids = failedUids.substring(0, failedUids.length()-1);
		}
		String rspStr = rsp.getStatus()+"";
		// The body is the move status, followed by the failed uids if any, e.g. status 0 with
		// failures a and b gives "0,a,b".
		if(failedUids.length()>0) rspStr += ","+failedUids;
		log.info("WadoMove - handleCFind, FINISHED - return rsp :"+rspStr+"\n");
		// Written with the platform default charset; the stream is closed right after the write.
		response.getOutputStream().write(rspStr.getBytes());
		response.getOutputStream().close();
	}

}
