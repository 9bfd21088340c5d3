/*
 * Asks the user how to open a media file from an OTG device and reports the answer to a callback
 * as one of three MEDIA_EXEC_MANNER values. The dialog message is built from a format string
 * filled with the three button labels. addBoldStyle then bolds each segment running from a line
 * break to the next colon. A button click first dismisses the dialog and then passes the matching
 * value to the callback.
 */
package org.test.flashtest.util.otg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;

import model.FileItem;

import dialog.ResultCallback2;

public class OTGMediaFileExecChooser {

	/**
	 * The three answers the dialog can report; each one maps to exactly one button id in the click
	 * listener below.
	 */
	public enum MEDIA_EXEC_MANNER {
		COPY_AFTER_EXEC
			, JUST_EXEC
			, STREAMING;
	}


	/**
	 * Set bold style between "\n" and ":".
	 */
	private void addBoldStyle(SpannableStringBuilder sb, String text) {
		// Pairs each newline with the first colon after it and bolds from the newline (inclusive)
		// up to the colon (exclusive); for "Intro\nCopy: a\nRun: b" the spans cover "\nCopy" and
		// "\nRun".
		int idx = text.indexOf("\n");
		int fIdx = text.indexOf(":");
		// The loop ends when no newline remains or no colon follows it, since indexOf then returns
		// -1; a colon ahead of the first newline, as in "a:b\nc:d", also ends it before any span
		// is set.
		while (idx != -1 && fIdx > idx) {
			sb.setSpan(new StyleSpan(Typeface.BOLD), idx, fIdx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			idx = text.indexOf("\n", fIdx);
			if (idx > 0) {
				fIdx = text.indexOf(":", idx);
			}
		}
	}

	/**
	 * Question what to do when play an media file in OTG devices.
	 */
	public void questionStreamingPlayOnOtg(final Activity act, final FileItem file, final OtgFile objectFile, final ResultCallback2 callback) {

		final LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.otg_media_exec_chooser, null, false);

		// The listener is created before the dialog exists, so this one-element holder lets the
		// anonymous class reach the dialog stored once builder.show() returns.
		final AlertDialog[] dialogHolder = new AlertDialog[1];
		final View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialogHolder[0] != null) {
					dialogHolder[0].dismiss();
				}
				// A view id matching none of the three buttons still dismisses the dialog but
				// never calls the callback.
				int vId = v.getId();
				if (vId == R.id.afterCopyExecBtn) {
					callback.run(MEDIA_EXEC_MANNER.COPY_AFTER_EXEC);
				} else if (vId == R.id.execBtn) {
					callback.run(MEDIA_EXEC_MANNER.JUST_EXEC);
				} else if (vId == R.id.streamingBtn) {
					callback.run(MEDIA_EXEC_MANNER.STREAMING);
				}
			}
		};

		final Button afterCopyExecButton = (Button) root.findViewById(R.id.afterCopyExecBtn);
		final Button execButton = (Button) root.findViewById(R.id.execBtn);
		final Button streamingButton = (Button) root.findViewById(R.id.streamingBtn);

		final TextView messageTextView = (TextView) root.findViewById(R.id.messageTv);

		afterCopyExecButton.setOnClickListener(clickListener);
		execButton.setOnClickListener(clickListener);
		streamingButton.setOnClickListener(clickListener);

		// Argument order must match the placeholders in the format string: copy-and-play label,
		// run label, then streaming label.
		final String message = String.format(act.getString(R.string.otg_mediafile_chooser_explain)
				, act.getString(R.string.copy_and_play)
				, act.getString(R.string.run)
				, act.getString(R.string.streaming));
		final SpannableStringBuilder cs = new SpannableStringBuilder(message);
		addBoldStyle(cs, message);
		messageTextView.setText(cs);

		final AlertDialog.Builder builder = new RoundCornerAlertBuilder(act);
		builder.setTitle(R.string.streaming);
		builder.setIcon(android.R.drawable.ic_menu_info_details);
		// Cancelling with the back key closes the dialog without any callback call, because only
		// the button listener invokes the callback.
		builder.setCancelable(true);
		builder.setView(root);
		dialogHolder[0] = builder.show();
	}
}
