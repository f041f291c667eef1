/*
 * Base for all diagnoses: it holds the observer and type that each subclass constructor sets, and
 * DiagnosisHandler reads type to match results.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;

public abstract class Diagnosis implements DiagnosisCommand {

	protected DiagnosisObserver observer;
	protected DiagnosisType type;
	
	@Override
	public abstract void execute(DiagnosisType type, DiagnosisObserver observer, Context context);
	
	@Override
	public abstract void stop();

}
