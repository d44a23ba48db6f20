package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.x's Command: the command set of a DIMSE message, here its status.
 */
public class Command {

	private final int status;

	public Command(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
