/*
 * Shows a settings list for resizing images with four rows: preset size, aspect option, save
 * folder and custom size. Each row opens a sub-dialog that updates one field of this object and
 * then swaps in a new label for that row in the shared list, using the row index it was opened
 * from. Changes stay in these fields until the main OK button copies all six settings into the
 * activity and calls the callback with a TRUE array. Cancel and back both call it with null.
 */
package app.image;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;
import app.dialog.DialogHelper2;

public class ImageResizeDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Receives new Boolean[]{TRUE} when OK is pressed, and null when the dialog is closed any
     * other way.
     */
    private ResultCallback2 callback;
    private ImagePreViewActivity activity; // 연결된 ImagePreViewActivity 참조

    // 리사이즈 설정값 (ImagePreViewActivity의 변수 값을 여기로 가져옴)
    public int sizeOption = 0;     // 프리셋 사이즈 선택 (0:160x120, 1:320x240 등)
    public int fitOption = 0;      // 비율 고정 옵션 (0:비율무시, 1:비율유지, 2:비율유지+크롭)
    public int width = 0;          // 사용자 지정 너비
    public int height = 0;         // 사용자 지정 높이
    public String saveFolder = ""; // 저장 경로
    /**
     * Passed through unchanged to activity.saveToMediaStore on OK, since no sub-dialog here edits
     * it.
     */
    public boolean replaceOriginal;
    public String title;           // 대화상자 제목

    public ImageResizeDialog(ImagePreViewActivity activity) {
        this.activity = activity;
    }

    /**
     * 메인 리스트에 표시할 라벨 생성 (예: "제목\n상세값")
     * 상세값은 회색과 작은 글씨로 표시
     */
    private CharSequence makeLabel(String mainLabel, String subLabel) {
        // Example: makeLabel("Size", "320 x 240") builds "Size\n320 x 240" with start = 5, so both
        // spans cover only "320 x 240".
        StringBuilder sbText = new StringBuilder(mainLabel);
        sbText.append("\n");
        int start = sbText.length();
        sbText.append(subLabel);
        
        SpannableStringBuilder ssbText = new SpannableStringBuilder(sbText.toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#7f8c8d"));
        ssbText.setSpan(colorSpan, start, sbText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // The 12dp size is turned into pixels because AbsoluteSizeSpan built this way takes
        // pixels. The span applies only to the detail line.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) ScreenUtil.convertDpToPixel(12));
        ssbText.setSpan(sizeSpan, start, sbText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return ssbText;
    }

    /**
     * 비율 고정 옵션 선택 창 표시
     */
    private void showScaleDialog(final ArrayAdapter adapter, final List listData,
                                 final int listDataIndex) {
        String title = activity.getString(R.string.img_res_scale_opt);
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        
        String[] scaleList = activity.getResources().getStringArray(R.array.scale_option);
        // The current fitOption is pre-checked, so its value must be a valid index into the
        // scale_option array.
        builder.setSingleChoiceItems(scaleList, fitOption,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The new choice takes effect at once. If the main dialog is later
                        // cancelled, the value is kept here but never reaches the activity.
                        fitOption = which; // 사용자가 선택한 옵션 반영
                        String text = getFitLabel();
                        CharSequence listText = makeLabel(activity.getString(R.string.img_res_fit_opt), text);
                        if (listText != null) {
                            synchronized (listData) {
                                // Removing the entry and then adding it back at the same index
                                // keeps the row order, and notifyDataSetChanged redraws the main
                                // list.
                                listData.remove(listDataIndex);
                                listData.add(listDataIndex, listText);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
        builder.show();
    }

    private String getFitLabel() {
        // Any fitOption outside 0 to 2 yields an empty detail line.
        switch (fitOption) {
        case 0:
            return activity.getString(R.string.img_res_fit_no_aspect);
        case 1:
            return activity.getString(R.string.img_res_fit_aspect);
        case 2:
            return activity.getString(R.string.img_res_fit_crop_fit);
        }
        return "";
    }

    /**
     * 현재 sizeOption 값을 기반으로 실제 크기 값(width, height) 반환
     */
    private int[] getPresetSize() {
        // Example: sizeOption 2 gives {640, 480}. Any other value, such as 5 for a custom entry,
        // leaves both dimensions at 0 and returns null.
        int sizeW = 0;
        int sizeH = 0;
        switch (this.sizeOption) {
        case 0: // 160x120
            sizeW = 160;
            sizeH = 120;
            break;
        case 1: // 320x240
            sizeW = 320;
            sizeH = 240;
            break;
        case 2: // 640x480
            sizeW = 640;
            sizeH = 480;
            break;
        case 3: // 800x600
            sizeW = 800;
            sizeH = 600;
            break;
        case 4: // 1024x768
            sizeW = 1024;
            sizeH = 768;
            break;
        }
        
        if (sizeW > 0 && sizeH > 0) {
            return new int[] { sizeW, sizeH };
        } else {
            return null;
        }
    }

    /**
     * 저장 경로 선택 창(폴더 선택기) 표시
     */
    private void showFolderPicker(final ArrayAdapter adapter, final List listData,
                                  final int listDataIndex, String workingDir) {
        if (workingDir == null || workingDir.length() == 0) {
            // A null or empty folder defaults to a Temp directory on external storage.
            workingDir = Environment.getExternalStorageDirectory() + "/Temp";
        }
        File currentDir = new File(workingDir);
        // A missing folder is created first. If creation throws, the error is logged and no picker
        // is shown.
        if (!currentDir.exists() || !currentDir.isDirectory()) {
            try {
                FileMgr.createFolder(activity, currentDir.getParentFile(), currentDir.getName());
            } catch (Exception e) {
                LogUtil.e(e);
                return;
            }
        }

        String message = activity.getString(R.string.img_res_save_folder);
        // The picker starts at the resolved folder. Its result comes back as a String[] through
        // run(Object), and only the first element is used.
        CmdBrowserDialog.createDialog(activity, message,
                currentDir.getAbsolutePath(), 4, "", false,
                new ResultCallback2() {
                    @Override
                    public void run(Object retValue) {
                        run((String[]) retValue);
                    }

                    public void run(String[] values) {
                        // A null or empty result means nothing was chosen, so saveFolder stays as
                        // it was.
                        if (values == null || values.length < 1) {
                            return;
                        }
                        
                        File folder = new File(values[0]);
                        boolean writable = false;
                        // A plain canWrite check on an existing directory is tried first, and
                        // FileMgr is used only when that fails. If FileMgr throws, writable stays
                        // false.
                        if (folder.exists() && folder.isDirectory() && folder.canWrite()) {
                            writable = true;
                        } else {
                            try {
                                writable = FileMgr.canWritableFolder(activity, folder);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                        
                        if (writable == false) {
                            // An unwritable choice shows a toast and leaves saveFolder and the row
                            // label unchanged.
                            ToastUtil.show(activity,
                                    activity.getString(R.string.msg_cannot_write_selectfolder),
                                    Toast.LENGTH_SHORT);
                            return;
                        }

                        // The absolute path is stored, and it also becomes the row's detail text.
                        saveFolder = folder.getAbsolutePath();
                        CharSequence listText = makeLabel(activity.getString(R.string.img_res_save_folder), saveFolder);
                        if (listText != null) {
                            synchronized (listData) {
                                listData.remove(listDataIndex);
                                listData.add(listDataIndex, listText);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }
    
    /**
     * 프리셋 사이즈 선택 창 표시
     */
    private void showSizeDialog(final ArrayAdapter adapter, final List listData,
                                final int listDataIndex) {
        String title = activity.getString(R.string.img_res_image_size);
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        
        String[] itemList = activity.getResources().getStringArray(R.array.image_resizes);
        // Selecting an entry stores its index as sizeOption.
        builder.setSingleChoiceItems(itemList, sizeOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sizeOption = which; // 선택한 사이즈 옵션 저장
                String customLabel = activity.getString(R.string.img_res_custom_size);
                String value = customLabel;
                // Indices 0 to 4 show their dimensions. Any other index shows the custom-size
                // label, and width and height are left as they are.
                int[] nSize = getPresetSize();
                if (nSize != null) {
                    value = "" + nSize[0] + " x " + nSize[1];
                }
                CharSequence listText = makeLabel(activity.getString(R.string.img_res_image_size), value);
                if (listText != null) {
                    synchronized (listData) {
                        listData.remove(listDataIndex);
                        listData.add(listDataIndex, listText);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.show();
    }
    
    /**
     * 사용자 지정 너비/높이 입력 창 표시
     */
    private void showCustomSizeDialog(final ArrayAdapter adapter, final List listData,
                                      final int listDataIndex) {
        // Edits width and height directly. Values are only stored when OK is pressed and both
        // parse within 10 to 2048.
        String title;
        final AlertDialog.Builder builder;
        View contentView = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.dialog_image_resize_input, null);

        title = activity.getString(R.string.img_res_image_size);
        final TextView tvWidth = (TextView) contentView.findViewById(R.id.tv_width_label);
        final AppCompatEditText etWidth = (AppCompatEditText) contentView.findViewById(R.id.et_width_input);
        final TextView tvHeight = (TextView) contentView.findViewById(R.id.tv_height_label);
        final AppCompatEditText etHeight = (AppCompatEditText) contentView.findViewById(R.id.et_height_input);
        
        builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);

        final ArrayList<AppCompatEditText> inputs = new ArrayList<AppCompatEditText>();
        
        // 너비 입력 설정
        String min = "10";
        // These text limits must match the numeric min and max checked in the OK handler below.
        String max = "2048";
        String msg = activity.getString(R.string.img_res_width) + ": (" + min + " ~ " + max + ")";
        tvWidth.setText(msg);
        String sWidth = String.valueOf(width);
        etWidth.setText(sWidth);
        // The whole current value is selected, so typing replaces it instead of adding to it.
        if (sWidth.length() > 0) {
            etWidth.setSelection(0, sWidth.length());
        }
        inputs.add(etWidth);

        // 높이 입력 설정
        msg = activity.getString(R.string.img_res_height) + ": (" + min + " ~ " + max + ")";
        tvHeight.setText(msg);
        String sHeight = String.valueOf(height);
        etHeight.setText(sHeight);
        if (sHeight.length() > 0) {
            etHeight.setSelection(0, sHeight.length());
        }
        inputs.add(etHeight);

        builder.setView(contentView);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Slot 0 holds the width and slot 1 the height, in the order the fields were added
                // to inputs.
                int[] nNewSizes = new int[2];
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        int min = 10;
                        int max = 2048;
                        for (int i = 0; i < inputs.size(); i++) {
                            // Text that is not a number throws NumberFormatException. The catch
                            // below logs it, and nothing is stored.
                            nNewSizes[i] = Integer.parseInt(inputs.get(i).getText().toString());
                            // Example: a width of 2049 fails the check and returns, so neither
                            // width nor height changes.
                            if (nNewSizes[i] < min || nNewSizes[i] > max) {
                                // 유효하지 않은 값이면 종료
                                return;
                            }
                        }

                        // Both values are stored only after both passed the range check, and
                        // the image size becomes the list's last entry, the custom size.
                        width = nNewSizes[0];
                        height = nNewSizes[1];
                        // Uses the last index of the image_resizes array. For an index outside 0
                        // to 4, getPresetSize returns null, which matches row 0 now showing the
                        // custom label.
                        sizeOption = activity.getResources().getStringArray(R.array.image_resizes).length - 1;

                        String value = "" + width + " x " + height;
                        CharSequence listText = makeLabel(activity.getString(R.string.img_res_custom_size), value);
                        if (listText != null) {
                            synchronized (listData) {
                                listData.remove(listDataIndex);
                                listData.add(listDataIndex, listText);
                                // Row 0 is updated as well as this row, so the preset row no
                                // longer shows an old preset size.
                                listData.set(0, makeLabel(activity.getString(R.string.img_res_image_size), activity.getString(R.string.img_res_custom_size)));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                // Runs after OK that succeeds or fails with an exception, and after the negative
                // button.
                inputs.clear();
            }
        };
        builder.setPositiveButton(R.string.ok, clickListener);
        builder.setNegativeButton(R.string.cancel, clickListener);
        // Dismissing with back or outside touch does not go through clickListener, so the input
        // list is cleared here too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                inputs.clear();
            }
        });
        // A different info icon variant is chosen when the light theme is active.
        int iconID = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(activity)) {
            iconID = DialogHelper2.getInfoIcon(2);
        }
        builder.setIcon(iconID);
        builder.show();
    }

    /**
     * ImageResizeDialog 인스턴스 생성 및 표시
     */
    public static ImageResizeDialog newInstance(final ImagePreViewActivity activity,
                                                final String title,
                                                final String saveFolder, final int width, final int height, final int sizeOpt, final int fitOpt, final boolean replaceOriginal,
                                                final ResultCallback2 callback) {
        // Copies every setting into a new instance and shows the dialog right away. The returned
        // object is already on screen.
        ImageResizeDialog dialog = new ImageResizeDialog(activity);
        dialog.width = width;
        dialog.height = height;
        dialog.sizeOption = sizeOpt;
        dialog.fitOption = fitOpt;
        dialog.saveFolder = saveFolder;
        dialog.replaceOriginal = replaceOriginal;
        dialog.title = title;
        dialog.callback = callback;
        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        // do nothing
    }

    /**
     * 메인 설정 대화상자 표시
     * 설정 항목(크기, 비율, 폴더, 직접입력) 목록을 보여줌
     */
    public void show() {
        // Builds the four row labels from the current fields. Row order must match the switch
        // below, because each row index selects its sub-dialog and is also the index that
        // sub-dialog rewrites.
        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listLayout = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        
        String customLabel = activity.getString(R.string.img_res_custom_size);
        String customValue = customLabel;
        // Row 0 shows preset dimensions when sizeOption is 0 to 4, and the custom-size label
        // otherwise.
        int[] nSize = getPresetSize();
        if (nSize != null) {
            customValue = "" + nSize[0] + " x " + nSize[1];
        }
        String scaleLabel = getFitLabel();
        String directInputLabel = activity.getString(R.string.img_res_custom_size);
        // Row 3 always shows the stored width and height, even when a preset is chosen.
        String directInputValue = "" + width + " x " + height;

        CharSequence[] mainItems = { makeLabel(activity.getString(R.string.img_res_image_size), customValue),
                makeLabel(activity.getString(R.string.img_res_fit_opt), scaleLabel),
                makeLabel(activity.getString(R.string.img_res_save_folder), saveFolder),
                makeLabel(directInputLabel, directInputValue)
                };
        // A mutable ArrayList wraps the array, because the sub-dialogs remove and insert entries
        // in it. A fixed-size Arrays.asList view would throw on remove.
        List<CharSequence> listData = new ArrayList<CharSequence>(Arrays.asList(mainItems));

        final ArrayAdapter adapter = new ArrayAdapter<CharSequence>(activity,
                android.R.layout.simple_list_item_1, android.R.id.text1, listData);
        // Row 0 is checked at first, and tapping a row does not close the main dialog.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0: {
                    // 프리셋 크기 설정
                    showSizeDialog(adapter, listData, which);
                    break;
                }
                case 1: {
                    // 비율 설정
                    showScaleDialog(adapter, listData, which);
                    break;
                }
                case 2: {
                    // 저장 경로 설정
                    showFolderPicker(adapter, listData, which, saveFolder);
                    break;
                }
                case 3: {
                    // 직접 크기 입력
                    showCustomSizeDialog(adapter, listData, which);
                    break;
                }
                default: {
                    // do nothing
                }
                }
            }
        });

        // 확인 버튼: 설정값을 ImagePreViewActivity에 저장 및 콜백 실행
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // All six settings reach the activity only here. Exceptions, including any
                    // thrown by the callback, are logged and not passed on.
                    activity.sizeType = sizeOption;
                    activity.fitMode = fitOption;
                    activity.customWidth = width;
                    activity.customHeight = height;
                    activity.workingDir = saveFolder;
                    activity.saveToMediaStore = replaceOriginal;
                    
                    // 콜백 실행
                    callback.run(new Boolean[] { Boolean.TRUE });
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        };

        builder.setPositiveButton(R.string.ok, clickListener);
        // Cancel and back both report null, so the caller gets TRUE only from OK.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    callback.run(null);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        // Covers back and outside touch, which bypass the button listeners, so the caller still
        // gets exactly one null result.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    callback.run(null);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

        builder.show();
    }
}
