package com.melvitro.log.base;

/**
 * Stand-in for the archive's log action: the name under which an archive log message is written.
 */
public class Action {

	private final String name;

	public Action(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
