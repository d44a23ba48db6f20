package com.melvitro.archive.log.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the archive's transaction timer: a named timer with child timers, printed as a tree.
 */
public class TransactionTimer {

	private final String name;
	private final long start = System.currentTimeMillis();
	private long stop = -1;
	private final List<TransactionTimer> children = new ArrayList<TransactionTimer>();

	public TransactionTimer(String name) {
		this.name = name;
	}

	public synchronized TransactionTimer addChild(String childName) {
		TransactionTimer child = new TransactionTimer(childName);
		children.add(child);
		return child;
	}

	public void stopTimer() {
		stop = System.currentTimeMillis();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "");
		return sb.toString();
	}

	private synchronized void append(StringBuilder sb, String indent) {
		sb.append(indent).append(name).append(": ")
				.append(stop < 0 ? "running" : (stop - start) + " ms").append('\n');
		for (TransactionTimer child : children) {
			child.append(sb, indent + "  ");
		}
	}
}
