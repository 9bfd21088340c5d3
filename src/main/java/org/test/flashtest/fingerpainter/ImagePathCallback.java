/*
 * Receives the path chosen in the preview dialog. When the path is non-empty and the file exists,
 * it loads that file as FingerPaint's background image in mode 2.
 */
package org.test.flashtest.fingerpainter;

import java.io.File;

import dialog.ResultCallback2;

import org.test.flashtest.util.StringUtils;

class ImagePathCallback extends ResultCallback2<String>
{
	final FingerPaint paint;

	ImagePathCallback(FingerPaint paint)
	{
		super();
		this.paint = paint;
	}

	@Override
	public void run(String arg)
	{
		onResult(arg);
	}

	public void onResult(String path)
	{
		if (StringUtils.isNotNull(path))
		{
			File file = new File(path);
			if (file.exists())
				paint.backView.loadBackground(2, file.getAbsolutePath());
		}
	}
}
