/*
 * Builds a Typeface from a font file path in doInBackground and passes the result, null on
 * failure, to the callback in onPostExecute, then shows any error message as a toast. Context and
 * callback are held through weak references, so a pending task keeps neither alive. stopTask marks
 * the task stopped and cancels it, which makes onPostExecute skip both the callback and the toast.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class FontLoaderTask extends CommonTask {

	private boolean stopped = false;
	private String fontPath;

	private WeakReference<Context> contextRef;
	private WeakReference<dialog.ResultCallback2> listenerRef;

	private String errorMessage = null;
	private Typeface typeface;

	public FontLoaderTask(Context context, String path, dialog.ResultCallback2 l) {
		this.contextRef = new WeakReference<Context>(context);
		this.fontPath = path;
		this.listenerRef = new WeakReference<dialog.ResultCallback2>(l);
	}

	private boolean __isStop() {
		if (stopped) {
			return true;
		}
		if (isCancelled()) {
			return true;
		}
		return false;
	}

	@Override
	protected Object doInBackground(Object... params) {
		if (__isStop()) {
			return null;
		}

		try {
			// Nothing is loaded once the context has been released or when the path fails
			// StringUtils.isNotNull, leaving typeface null for the callback.
			if (contextRef != null && contextRef.get() != null && StringUtils.isNotNull(fontPath)) {
				typeface = Typeface.createFromFile(fontPath);
			}
		} catch (Exception e) {
			LogUtil.e(e);
			if (StringUtils.isNotNull(e.getMessage())) {
				errorMessage = e.getMessage();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try {
			if (__isStop()) {
				return;
			}

			if (listenerRef != null && listenerRef.get() != null) {
				listenerRef.get().run(typeface);
			}

			if (StringUtils.isNotNull(errorMessage)) {
				ToastUtil.show(contextRef.get(), errorMessage);
			}
		} finally {
			// Runs even after the early return, so a finished task is always marked stopped and
			// drops its font and context references.
			stopped = true;
			typeface = null;
			if (contextRef != null) {
				contextRef.clear();
				contextRef = null;
			}
			if (contextRef != null) {
				contextRef.clear();
				contextRef = null;
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void stopTask() {
		if (!stopped) {
			stopped = true;
			cancel(false);
		}
	}
}
