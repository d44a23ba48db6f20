package com.melvitro.hl7.applications.pdq;

/**
 * Stand-in for the archive's PDQ query: its algorithms.
 */
public class PDQuery {

	/** Query the patient demographics without a PIX cross-reference. */
	public static final int PDQ_ALGORITHM_NOPIX = 1;
}
