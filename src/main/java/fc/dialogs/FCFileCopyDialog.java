/*
 * Shows the files chosen for a copy or move, the target folder, and a radio choice of how name
 * conflicts are handled: skip, overwrite or rename. createAndShow stores the title, mode, target
 * path, callback and a weak reference to the caller's list before show(). onCreate then sizes the
 * window, registers a media receiver, loads icons and binds the views, in that order. Tapping a
 * row toggles that FileItem's selected flag, and the copy button saves the conflict mode before
 * reporting Boolean.TRUE. Cancelling, the cancel button and a media removal broadcast each report
 * null.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import model.FileItem;

import prefs.AppPrefs;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.LogUtil;

import settings.AppSettings;

/**
 * 파일 선택후 복사여부 선택 다이얼로그
 */
public class FCFileCopyDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private final String TAG = "FCFileCopyDialog";
    /** 복사 버튼 */
    private Button copyButton;
    /** 취소 버튼 */
    private Button cancelButton;
    /** context */
    private Context context;

    /** 전달된 선택된 파일의 콜렉션 */
    private WeakReference itemsRef;
    /** 결과를 전달받을 콜백 */
    private ResultCallback2 resultCallback;
    /** 파일목록 */
    private ListView fileListView;
    /** 파일 목록 아답터 */
    private FileListAdapter adapter;
    /** 메세지 제목 */
    private TextView titleView;
    /** 대상 경로 보여주는 뷰 */
    private TextView destPathView;

    /** 이름 충돌시에 처리방법을 선택하는 라디오 그룹 */
    private RadioGroup copyTypeGroup;
    /** 덮어쓰기 라디오 버튼 */
    private RadioButton overwriteRadio;
    /** 건너띄기 라디오 버튼 */
    private RadioButton skipRadio;
    /** 이름 바꾸기 라디오 버튼 */
    private RadioButton renameRadio;
    /** 체크 표시 아이콘 */
    private BitmapDrawable checkedIcon;
    /** 비 체크 표시 아이콘 */
    private BitmapDrawable uncheckedIcon;

    private String title;
    /** 1 - copy, 2 - move */
    private int copyType;
    /**
     * 선택된 대상의 최상위 경로. 붙여넣기가 실행될 대상의 경로임.
     */
    private String destPath;
    private LayoutInflater inflater;

    /**
     * Registered in onCreate, then unregistered and nulled in whichever of onStop or onCancel runs
     * first, because a second unregister of the same receiver throws.
     */
    private FileCopyMediaReceiver mediaReceiver;

    /**
     * 생성자
     */
    public FCFileCopyDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    private void bindViews() {
        // Returns before any view is bound, so the buttons, radio group and adapter stay unset
        // when the list is gone.
        if (itemsRef.get() == null) {
            dismiss();
            return;
        }

        copyButton = (Button) findViewById(R.id.copyBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        destPathView = (TextView) findViewById(R.id.destPathTv);

        copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
        skipRadio = (RadioButton) findViewById(R.id.skipRadio);
        overwriteRadio = (RadioButton) findViewById(R.id.overwriteRadio);
        renameRadio = (RadioButton) findViewById(R.id.renameRadio);

        fileListView = (ListView) findViewById(R.id.fileList);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping a row flips selected on the caller's own FileItem objects. The
                // callback only receives Boolean.TRUE, so the chosen entries are carried by that
                // flag.
                FileItem itm = (FileItem) adapter.getItem(position);
                if (itm != null) {
                    itm.selected = !itm.selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        copyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Only 1 and 2 change the button text, e.g. copyType 2 shows the move string; any other
        // value keeps the layout's own label.
        if (copyType == 1) {
            copyButton.setText(R.string.copy);
        } else if (copyType == 2) {
            copyButton.setText(R.string.move);
        }

        // 이름 충돌시 처리 방법 설정값 확인해서 설정함.
        int confirmSelection = AppSettings.getInstance().copyType;
        // copyType holds the name-conflict mode: 0 is skip, 1 is overwrite, 2 is rename. Any other
        // value leaves no radio button checked.
        switch (confirmSelection) {
            case 0:
                copyTypeGroup.check(R.id.skipRadio);
                break;
            case 1:
                copyTypeGroup.check(R.id.overwriteRadio);
                break;
            case 2:
                copyTypeGroup.check(R.id.renameRadio);
                break;
        }
        titleView.setText(title);
        destPathView.setText(destPath);
        // Selected so the target path can scroll as a marquee when it is too long, if the layout
        // enables that.
        destPathView.setSelected(true);

        // From here the adapter holds a strong reference to the caller's list, so the list stays
        // reachable while the adapter does.
        adapter = new FileListAdapter((ArrayList) itemsRef.get());
        fileListView.setAdapter(adapter);
    }

    private void loadIcons() {
        // Both drawables must be bitmap resources, or the casts throw. The inflater is also set
        // here because the adapter's getView needs it, so this runs before bindViews. The rows take
        // the dialog's own light theme, not the activity's dark one.
        checkedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        uncheckedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static FCFileCopyDialog createAndShow(Context context, String title, int copyType, String destPath,
                                        ArrayList newItems, ResultCallback2 callback) {
        FCFileCopyDialog holder = new FCFileCopyDialog(context);
        // Requested before show(), because window features must be requested before the content
        // view is set; onCreate later requests NO_TITLE as well.
        holder.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        holder.setTitle(title);
        holder.title = title;
        holder.copyType = copyType;
        // Weak, so the dialog does not keep the caller's list alive; if the list has been
        // collected by the time bindViews runs, the dialog dismisses itself.
        holder.itemsRef = new WeakReference(newItems);
        holder.destPath = destPath;
        holder.resultCallback = callback;
        holder.show();
        return holder;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        // A cancel reports null, the same result as the cancel button.
        resultCallback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (copyButton == v) {
            // Maps the checked radio id back to the stored mode: overwrite is 1, rename is 2, skip
            // is 0, and with none checked the previous value stays. E.g. with rename checked, 2 is
            // stored and saved under the preference key.
            int id = copyTypeGroup.getCheckedRadioButtonId();
            if (id == R.id.overwriteRadio) {
                AppSettings.getInstance().copyType = 1;
            } else if (id == R.id.renameRadio) {
                AppSettings.getInstance().copyType = 2;
            } else if (id == R.id.skipRadio) {
                AppSettings.getInstance().copyType = 0;
            }
            // 저장한다.
            AppPrefs.setIntPref(context, "sel_file_browser_copytype_key", AppSettings.getInstance().copyType);
            // Runs after the mode is stored and persisted, so AppSettings already holds the new
            // mode when TRUE is delivered.
            resultCallback.run(Boolean.TRUE);
            dismiss();
        } else if (cancelButton == v) {
            resultCallback.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filecopy_dialog);

        // A fixed 440 dp height, passed through DensityUtil.dpToPx and truncated to int for the
        // window height.
        float height = DensityUtil.dpToPx(context, 440.0F);

        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        // Full width with the fixed height, overriding the theme's size.
        lpWindow.width = WindowManager.LayoutParams.FILL_PARENT;
        lpWindow.height = (int) height;
        getWindow().setAttributes(lpWindow);

        mediaReceiver = new FileCopyMediaReceiver();
        // API 33 and up use the overload with an export flag; older versions take the two-argument
        // form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        setOnCancelListener(this);

        loadIcons();
        bindViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing leads here, so closing by a button or a broadcast unregisters the receiver
        // here.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Caches a row's two views in its tag so recycled rows skip findViewById.
     */
    class ItemViewHolder {
        TextView nameView;
        ImageView checkView;
    }

    class FileListAdapter extends BaseAdapter {
        private ArrayList items;

        /**
         * Keeps the caller's own list, so the selected flags toggled by row taps are visible to
         * the caller.
         */
        public FileListAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // No null check here, unlike the menu adapter; the list comes from bindViews after its
            // null check.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which both getView and the row click skip.
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg = null;
            ItemViewHolder holder;
            if (convertView == null) {
                // Inflated with the inflater from loadIcons, with false so the row is not attached
                // yet and the ListView adds it itself.
                vg = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
                holder = new ItemViewHolder();
                holder.checkView = (ImageView) vg.findViewById(R.id.checkIv);
                holder.nameView = (TextView) vg.findViewById(R.id.nameTv);
                vg.setTag(holder);
            } else {
                vg = (ViewGroup) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            FileItem itm = (FileItem) getItem(position);
            if (itm != null) {
                String name = itm.name;
                // 폴더인 경우 소속 파일 개수를 함께 표시함.
                if (itm.file.isDirectory()) {
                    // childCount is appended as the folder's file count, and only when it is above
                    // zero, e.g. "docs ( 12 )".
                    if (itm.childCount > 0) {
                        name += " ( " + String.valueOf(itm.childCount) + " )";
                    }
                }
                holder.nameView.setText(name);
                // The check view is made visible and its icon follows itm.selected on each bind,
                // so a recycled row shows this item's state, not the previous one's.
                holder.checkView.setVisibility(View.VISIBLE);
                if (itm.selected) {
                    holder.checkView.setImageDrawable(checkedIcon);
                } else {
                    holder.checkView.setImageDrawable(uncheckedIcon);
                }
            }

            return vg;
        }

    }

    /**
     * 외부 저장소가 제거되거나 언마운트될때 이것을 잡아서 처리함.
     */
    private class FileCopyMediaReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Needed so media broadcasts with a file: URI match; a filter without a data scheme
            // matches only intents that carry no data.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug(TAG, "Received MEDIA event: " + intent);
            // Ignored unless the dialog is visible, and skipped entirely when the owning Activity
            // is finishing.
            if (isShowing()) {
                if (FCFileCopyDialog.this.context != null && FCFileCopyDialog.this.context instanceof Activity
                        && ((Activity) FCFileCopyDialog.this.context).isFinishing()) {
                    return;
                }
                // 저장소가 제거되면 결과코드를 null로 해서 전달함.
                resultCallback.run(null);
                // 그리고 팝업창 닫는다.
                try {
                    // Guarded because the window may already be detached; any error is only
                    // logged, after the callback has already had null.
                    dismiss();
                } catch (Exception e) {
                    LogUtil.error(e);
                }
            }
        }
    }

}
