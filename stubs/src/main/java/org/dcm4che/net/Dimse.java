package org.dcm4che.net;

import org.dcm4che.data.Dataset;

/**
 * Stand-in for dcm4che 1.x's Dimse: one DIMSE message, its command and its dataset.
 */
public class Dimse {

	private final Command command;
	private final Dataset dataset;

	public Dimse(Command command, Dataset dataset) {
		this.command = command;
		this.dataset = dataset;
	}

	public Command getCommand() {
		return command;
	}

	public Dataset getDataset() {
		return dataset;
	}
}
