/*
 * Feeds touch events to a GestureDetector whose callbacks go to one TouchUpListener, and also
 * reports the final finger lift to that same listener through onTouchUp.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.LogUtil;

public class GestureHelper {
	private TouchUpListener listener;
	private GestureDetector detector;
	
	public GestureHelper(Context ctx, TouchUpListener listener) {
		this.listener = listener;
		detector = new GestureDetector(ctx, this.listener); 
	}
	
	public boolean handleTouch(MotionEvent ev) {
		boolean result = false;
		try {
			result = detector.onTouchEvent(ev);
			// ACTION_UP is passed on only after the detector has seen it. Any exception is logged,
			// and the method then returns false.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				listener.onTouchUp(ev);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return result;
	}
	
	public static abstract class TouchUpListener extends GestureDetector.SimpleOnGestureListener {
		public abstract void onTouchUp(MotionEvent arg1);
	}//end static class
	
}
