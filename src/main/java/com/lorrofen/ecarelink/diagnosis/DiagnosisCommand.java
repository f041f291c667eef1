package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;

/**
 * One diagnosis step: execute reports through the observer, and stop cancels it.
 */
public interface DiagnosisCommand {

	/**
	 * Execeute a diagnosis requirement with selected Type and return the
	 * required information to Diagnosis Observer
	 * 
	 * @param type
	 * @param context
	 */
	public void execute(DiagnosisType type, DiagnosisObserver observer,
			Context context);

	/**
	 * Cancel the current Diagnosis
	 */
	public void stop();
}
