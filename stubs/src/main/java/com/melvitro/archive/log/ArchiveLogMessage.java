package com.melvitro.archive.log;

import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Stand-in for the archive's log message: collects the lines of one action and writes them
 * through log4j (category "spirit.archive.&lt;action&gt;") when log() is called.
 */
@SuppressWarnings("deprecation")
public class ArchiveLogMessage {

	private final Action action;
	private final Category category;
	private final List<Object[]> lines = new ArrayList<Object[]>();
	private TransactionTimer transactionTimer;

	public ArchiveLogMessage(Action action, String text) {
		this.action = action;
		this.category = Category.getInstance("spirit.archive." + action.getName());
		add(Priority.INFO, text, null);
	}

	private synchronized void add(Priority level, String text, Throwable t) {
		lines.add(new Object[] { level, text, t });
	}

	public void addInfo(String text) { add(Priority.INFO, text, null); }

	public void addFine(String text) { add(Priority.DEBUG, text, null); }

	public void addError(String text, Throwable t) { add(Priority.ERROR, text, t); }

	public void finest(String text) { add(Priority.DEBUG, text, null); }

	public void fine(String text) { add(Priority.DEBUG, text, null); }

	public void info(String text) { add(Priority.INFO, text, null); }

	public void warn(String text) { add(Priority.WARN, text, null); }

	public void error(String text) { add(Priority.ERROR, text, null); }

	/** FINE and finer levels are logged when the category is at DEBUG. */
	public boolean shouldLog(Level level) {
		return level.intValue() > Level.FINE.intValue() || category.isDebugEnabled();
	}

	public boolean shouldLogFine() { return shouldLog(Level.FINE); }

	public boolean shouldLogFinest() { return shouldLog(Level.FINEST); }

	/** The trace level of this message's category. */
	public TraceLevel stl() {
		return new TraceLevel();
	}

	public class TraceLevel {
		public TraceLevel shouldLog() { return this; }

		public boolean debug() { return category.isDebugEnabled(); }
	}

	/** Adds a named block of trace text. */
	public void bufferTraceMP(String text, String name) {
		add(Priority.DEBUG, name + ":\n" + text, null);
	}

	public TransactionTimer addOrCreateTransactionTimer(String name) {
		if (transactionTimer == null) {
			transactionTimer = new TransactionTimer(name);
			return transactionTimer;
		}
		return transactionTimer.addChild(name);
	}

	public TransactionTimer getTransactionTimer() { return transactionTimer; }

	public void setTransactionTimer(TransactionTimer transactionTimer) { this.transactionTimer = transactionTimer; }

	/** Writes the collected lines, and the transaction timer, through log4j. */
	public synchronized void log() {
		for (Object[] line : lines) {
			category.log((Priority) line[0], "[" + action + "] " + line[1], (Throwable) line[2]);
		}
		lines.clear();
		if (transactionTimer != null) {
			category.info("[" + action + "] timing:\n" + transactionTimer);
		}
	}
}
