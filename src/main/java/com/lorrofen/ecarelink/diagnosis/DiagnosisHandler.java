/*
 * Runs an array of diagnoses one at a time and relays their events to one outer observer. start
 * stores the observer, array and context, then launches the entry at index 0 with the handler
 * itself as observer. When the handler receives a fail, or a pass for the current type,
 * removeDiagnosis drops the head and launches the next entry. After stop clears the stored
 * references, events are dropped and the queue no longer advances.
 */
package com.lorrofen.ecarelink.diagnosis;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class DiagnosisHandler implements DiagnosisObserver {

	private static final String TAG = "DiagnosisHandler";
	private DiagnosisObserver mObserver;
	/**
	 * Pending diagnoses, with index 0 the one running. Removal keeps the array length and fills
	 * the tail with null.
	 */
	private Diagnosis[] mDiagnosis;
	private Context mContext;
	/**
	 * Type of the diagnosis started last. A pass advances the queue only when its type matches
	 * this.
	 */
	private DiagnosisType currentDiagnosisType;

	public DiagnosisHandler() {
		Log.i(TAG, "initial method");
	}

	public void start(DiagnosisObserver observer, Diagnosis[] diagnosis,
			Context context) {
		Log.i(TAG, "DiagnosisHandler : start()");
		mObserver = observer;
		mDiagnosis = diagnosis;
		mContext = context;
		fetchAndStartDiagnosis();
	}

	/**
	 * Only drops the stored references. The running diagnosis is not told to stop, and its later
	 * events are ignored because mObserver is null.
	 */
	public void stop() {
		Log.i(TAG, "DiagnosisHandler : stop()");
		if (mDiagnosis != null) {
			// diagnosis
			mDiagnosis = null;
		}

		if (mObserver != null) {
			// observer
			mObserver = null;
		}

		if (mContext != null) {
			mContext = null;
		}
	}

	
	// take out first diagnosis and execute it
	private void fetchAndStartDiagnosis() {
		Log.i(TAG, "DiagnosisHandler : fetchAndStartDiagnosis()");
		// A null or empty array, or a null head slot, ends the run. The null head is how a drained
		// queue stops, because removal leaves nulls behind.
		if (mDiagnosis != null && mDiagnosis.length > 0) {
			Diagnosis diag = mDiagnosis[0];
			if (diag != null) {
				currentDiagnosisType = diag.type;
				diag.execute(diag.type, this, mContext);
			}
		}
	}

	// when one diagnosis done then remove it from the queue
	private void removeDiagnosis() {
		Log.i(TAG, "DiagnosisHandler : removeDiagnosis()");

		if (mDiagnosis != null && mDiagnosis.length > 0) {
			Diagnosis diag = mDiagnosis[0];
			List<Diagnosis> diags = new LinkedList<Diagnosis>();

			// Removal compares by identity, so every slot holding the same instance as the head is
			// dropped together.
			for (Diagnosis d : mDiagnosis) {
				if (diag != d) {
					diags.add(d);
				}
			}

			// The list is shorter than the array, so toArray fills the existing array and writes
			// null after the last element: [A,B,C] becomes [B,C,null], then [C,null,null], then
			// all null.
			mDiagnosis = diags.toArray(mDiagnosis);
			// continue process on others
			fetchAndStartDiagnosis();
		}
	}

	@Override
	public void start(DiagnosisType type) {
		Log.i(TAG, "start()");
		// Start events are forwarded only and leave the queue unchanged.
		if (mObserver != null) {
			mObserver.start(type);
		}
	}

	@Override
	public void fail(DiagnosisType type, Bundle bundle) {
		Log.i(TAG, "fail()");
		if (mObserver != null) {
			mObserver.fail(type, bundle);
			// Any failure advances the queue whatever its type, but only while an outer observer
			// is set.
			removeDiagnosis();
		}
	}

	@Override
	public void processing(DiagnosisType type, Bundle bundle) {
		Log.i(TAG, "processing()");
		if (mObserver != null) {
			mObserver.processing(type, bundle);
		}
	}

	@Override
	public void pass(DiagnosisType type, Bundle bundle) {
		Log.i(TAG, "pass()");
		if (mObserver != null) {
			// Forwarded whatever the type. A pass whose type differs from currentDiagnosisType
			// leaves the queue where it is.
			mObserver.pass(type, bundle);
			// if current diagnosis is done
			// also remove it from the queue
			if (type == currentDiagnosisType) {
				removeDiagnosis();
			}
		}
	}

}
