/*
 * Lifecycle of a position source: start a round, read its best fix, stop, then release.
 */
package com.lorrofen.ecarelink.position;

import android.content.Context;
import android.os.Bundle;

public interface PositionListener {

	public void start(Context mContext, LocationResultObserver observer, float targetAccurate);

	public Bundle getPosition();

	public void stop();

	public void release();

}
