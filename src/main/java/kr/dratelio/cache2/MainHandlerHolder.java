/*
 * Holds one Handler on the main looper, created at class load.
 */
package kr.dratelio.cache2;

import android.os.Handler;
import android.os.Looper;

class MainHandlerHolder {

	static Handler mainHandler=new Handler(Looper.getMainLooper());
	
}
