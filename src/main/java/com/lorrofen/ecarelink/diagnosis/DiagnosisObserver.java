package com.lorrofen.ecarelink.diagnosis;

import android.os.Bundle;

/**
 * DiagnosisHandler advances on fail, or on pass for the current type; processing never advances
 * it.
 */
public interface DiagnosisObserver {
	/**
	 * Call to notify to observer that a Diagnosis is start executing
	 * 
	 * @param type
	 *            The kind of diagnosis.
	 */
	public void start(DiagnosisType type);

	/**
	 * Call to notify to observer that a Diagnosis is Fail
	 * 
	 * @param type
	 *            The kind of diagnosis.
	 */
	public void fail(DiagnosisType type, Bundle bundle);

	/**
	 * Call to notify to observer that a Diagnosis is processed
	 * 
	 * @param type
	 *            The kind of diagnosis.
	 */
	public void processing(DiagnosisType type, Bundle bundle);

	/**
	 * Call to notify to observer that a Diagnosis is Passed
	 * 
	 * @param type
	 *            The kind of diagnosis.
	 */
	public void pass(DiagnosisType type, Bundle bundle);
}
