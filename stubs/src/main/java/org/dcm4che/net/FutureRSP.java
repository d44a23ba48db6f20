package org.dcm4che.net;

import java.util.List;

/**
 * Stand-in for dcm4che 1.x's FutureRSP: the final response of a DIMSE request and the pending
 * responses that came before it.
 */
public class FutureRSP {

	private final Dimse rsp;
	private final List<Dimse> pending;

	public FutureRSP(Dimse rsp, List<Dimse> pending) {
		this.rsp = rsp;
		this.pending = pending;
	}

	public Dimse get() {
		return rsp;
	}

	public List<Dimse> listPending() {
		return pending;
	}
}
