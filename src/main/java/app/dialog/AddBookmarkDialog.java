/*
 * Shows an alert asking whether to save a matched string as a bookmark or as a favorite, while two
 * image views cycle through animation frames. show builds and opens the dialog, then posts a
 * FavoriteAnimator and a BookmarkAnimator on their image views. Each animator swaps one frame and
 * reposts itself every second. Every way the dialog can end (a button, cancel or dismiss) calls
 * dismiss. dismiss sets the shared dismissed flag and removes the pending posts, so both loops
 * stop.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;

import listener.ChoiceListener;

public class AddBookmarkDialog {
	private AlertDialog dialog;
	private FavoriteAnimator favoriteAnimator;
	private BookmarkAnimator bookmarkAnimator;
	private ImageView favoriteIv;
	private ImageView bookmarkIv;
	final int animationDelay = 1000;
	/**
	 * Read by both animators before each frame; it is only ever set to true in this class.
	 */
	private AtomicBoolean dismissed = new AtomicBoolean(false);
	private int favoriteFrame = 0;
	private int bookmarkFrame = 0;
	/**
	 * Each loop runs while its tick count is <= 100, so it swaps frames at most 101 times, about
	 * 101 seconds at the 1000 ms delay, and then stops on its own.
	 */
	private int favoriteTicks = 0;
	private int bookmarkTicks = 0;
	
	/**
	 * Guarded by the flag so the body runs once, even though a button click reaches it both from
	 * onClick and from the dialog's own dismiss listener.
	 */
	private void dismiss() {
		if (!dismissed.get()) {
			dismissed.set(true);
			if (favoriteIv != null) {
				favoriteIv.removeCallbacks(favoriteAnimator);
			}
			if (bookmarkIv != null) {
				bookmarkIv.removeCallbacks(bookmarkAnimator);
			}
			dialog = null;
		}
	}
	
	public void show(Context context, String matchedStr, final ChoiceListener listener) {
		favoriteAnimator = new FavoriteAnimator();
		bookmarkAnimator = new BookmarkAnimator();
		String fileTypeStr = matchedStr;
		// Long strings are cut to 10 characters plus an ellipsis, e.g. "abcdefghijkl" (12 chars)
		// becomes "abcdefghij...".
		if (matchedStr.length() > 10) {
			fileTypeStr = matchedStr.substring(0, 10) + "...";
		}
		String alertMsg = String.format(context.getString(R.string.fav_save_type), fileTypeStr);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.add_bookmark_dialog, null);
        favoriteIv = (ImageView)view.findViewById(R.id.favoriteIv);
        bookmarkIv = (ImageView)view.findViewById(R.id.bookMarkIv);

		AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
		builder.setTitle(R.string.notice_caption).setMessage(alertMsg);
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is DialogInterface.BUTTON_POSITIVE for the bookmark button and
				// BUTTON_NEGATIVE for the favorite button.
				listener.onChoice(which);
				AddBookmarkDialog.this.dismiss();
			}
		};

		builder.setView(view);
		
		builder.setPositiveButton(R.string.popup_menitem_bookmark, buttonListener);
		builder.setNegativeButton(R.string.startpage_favorite, buttonListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AddBookmarkDialog.this.dismiss();
			}
		});
		// Icon variant 2 is used for a light theme, variant 0 otherwise.
		int iconId = DialogHelper2.getInfoIcon(0);
		if (ThemeUtil.isUsingLightTheme(context)) {
			iconId = DialogHelper2.getInfoIcon(2);
		}
		builder.setIcon(iconId);
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				AddBookmarkDialog.this.dismiss();
			}
		});
		dialog.show();
		// The first frame change comes one second after the dialog opens.
		favoriteIv.postDelayed(favoriteAnimator, animationDelay);
		bookmarkIv.postDelayed(bookmarkAnimator, animationDelay);
	}
	
	class FavoriteAnimator implements Runnable {

		@Override
		public void run() {
			if (!dismissed.get() && favoriteTicks <= 100) {
				favoriteTicks ++;
				try {
					favoriteFrame++;
					// The frame index cycles 1, 2, 0, 1 and so on, so the first run shows ani2
					// rather than ani1.
					if (favoriteFrame >= 3) {
						favoriteFrame = 0; 
					}
					switch (favoriteFrame) {
					case 0:
						favoriteIv.setImageResource(R.drawable.add_favorite_ani1);
						break;
					case 1:
						favoriteIv.setImageResource(R.drawable.add_favorite_ani2);
						break;
					case 2:
						favoriteIv.setImageResource(R.drawable.add_favorite_ani3);
						break;
					}
					favoriteIv.postDelayed(favoriteAnimator, animationDelay);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}
	
	class BookmarkAnimator implements Runnable {
		
		@Override
		public void run() {
			if (!dismissed.get() && bookmarkTicks <= 100) {
				bookmarkTicks ++;
				try {
					bookmarkFrame++;
					// Two frames alternate 1, 0, 1 and so on, so the first run also shows ani2.
					if (bookmarkFrame >= 2) {
						bookmarkFrame = 0; 
					}
					switch (bookmarkFrame) {
					case 0:
						bookmarkIv.setImageResource(R.drawable.add_bookmark_ani1);
						break;
					case 1:
						bookmarkIv.setImageResource(R.drawable.add_bookmark_ani2);
						break;
					}
					bookmarkIv.postDelayed(bookmarkAnimator, animationDelay);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}
	
}
