/*
 * Callback through which a position source hands over an early fix.
 */
package com.lorrofen.ecarelink.position;

import android.os.Bundle;

public interface LocationResultObserver {
	public void gotAccurateLocationResult(Bundle bundle);
}
