package com.melvitro.forward.main;

import com.melvitro.archive.log.ArchiveLogMessage;

import org.apache.log4j.Category;

/**
 * Stand-in for the archive's forward queue, a part of the host archive that is not rebuilt: it
 * keeps its running state and logs each call.
 */
public class ForwardManag {

	private static final ForwardManag instance = new ForwardManag();

	private final Category sysLog = Category.getInstance("spirit.archive.FQ");
	private boolean running = true;

	public static ForwardManag getInstance() {
		return instance;
	}

	public void notify(String forwardGroup) {
		sysLog.info("forward queue notify, group " + forwardGroup + ", running " + running);
	}

	public void clearErrorStatusAndResearch() {
		sysLog.info("forward queue clear error status and research, running " + running);
	}

	public void refreshGroup(String forwardGroup, ArchiveLogMessage log) {
		log.addInfo("forward queue group " + forwardGroup + " refreshed");
		sysLog.info("forward queue refresh group " + forwardGroup);
	}

	public synchronized void stop(ArchiveLogMessage log) {
		running = false;
		log.addInfo("forward queue stopped");
		sysLog.info("forward queue stopped");
	}

	public synchronized void start(ArchiveLogMessage log) {
		running = true;
		log.addInfo("forward queue started");
		sysLog.info("forward queue started");
	}
}
