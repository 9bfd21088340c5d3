/*
 * Asks the user to pick a document tree on external storage and records that tree only if writing
 * to it works. The OK button opens the system tree picker. The cancel button just closes the
 * activity. When a pick succeeds, the result handler clears the stored tree URI and takes
 * persistable read and write permission through reflection. It then creates and deletes a
 * temporary file to prove write access. The tree URI is saved to preferences and to
 * OTGFileUtils.gPrefKeyDocTreeUri only after that test file is created.
 */
package org.test.flashtest.util.otg;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.lang.reflect.Method;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import prefs.AppPrefs;

/**
 * OTG를 이용하여 외부 저장장치에 쓰기 위한 permission 받기 위한 activity
 */
public class OTGFileActivity extends MyActivity implements View.OnClickListener {
    private final String LOG_TAG = OTGFileActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the picker result.
     */
    private final static int REQ_OPEN_DOCUMENT_TREE = 42;

    private TextView mInfoTv;
    private Button mOkBtn;
    private Button mCancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otg_file_act);

        mOkBtn = (Button) findViewById(R.id.okBtn);
        mCancelBtn = (Button) findViewById(R.id.cancelBtn);
        mOkBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        mInfoTv = findViewById(R.id.infoTv);
        mInfoTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFinishing();
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        if(v == mOkBtn) {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Asks the picker to grant a URI permission that can be persisted, which lets
                // takePersistableUriPermission succeed later.
                intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, REQ_OPEN_DOCUMENT_TREE);
            } catch (Exception e) {
                LogUtil.e(e);
                if(StringUtils.isNotNull(e.getMessage())) {
                    ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
                }
                finish();
            }
        }	else if(v == mCancelBtn) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only an OK picker result is handled. Any other result leaves the activity open and the
        // preferences unchanged.
        if (requestCode == REQ_OPEN_DOCUMENT_TREE && resultCode == RESULT_OK) {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, resultData.getData());
            if(pickedDir != null) {
                // 설정을 빈경로로 초기화하고, 아래의 test create가 성공하면 다시 설정하게 됨.
                AppPrefs.setStringPref(this, OTGFileMgr.PREF_KEY_DOC_TREE_URI, "");
                OTGFileUtils.gPrefKeyDocTreeUri = "";

                ContentResolver contentResolver = getContentResolver();
                try {
                    // Looks up takePersistableUriPermission by reflection and asks for both read
                    // and write on the picked tree, so access lasts beyond this session.
                    Method methodFlags = contentResolver.getClass().getMethod("takePersistableUriPermission", Uri.class, int.class);
                    int permissionFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    methodFlags.invoke(contentResolver, resultData.getData(), permissionFlag);

                    // Logs the path of every persisted URI permission. This is for diagnostics
                    // only and does not affect what gets saved.
                    Method methodList = contentResolver.getClass().getMethod("getPersistedUriPermissions");
                    Object obj = methodList.invoke(contentResolver);
                    if(obj != null) {
                        List<?> uriPermissions = (List<?>) obj;
                        if(uriPermissions != null && uriPermissions.size() > 0) {
                            for (int i = 0; i < uriPermissions.size(); i++) {
                                obj = uriPermissions.get(i);
                                Method methodUri = obj.getClass().getMethod("getUri");
                                Uri uri = (Uri) methodUri.invoke(obj);
                                LogUtil.d(LOG_TAG, uri.getPath());
                            }
                        }
                    }

                    if(pickedDir.isDirectory()) {
                        // A timestamped name keeps the probe file from clashing with existing
                        // files.
                        DocumentFile tmpFile = pickedDir.createFile("text/plain", "__" + System.currentTimeMillis() + "__.tmp");
                        if(tmpFile != null && tmpFile.exists() && tmpFile.isFile()) {
                            Uri uri = tmpFile.getUri();
                            String uriPath = Uri.decode(uri.toString());
                            uri.getPath();
                            int paramDivIdx = uriPath.lastIndexOf(':');
                            if(paramDivIdx > 0) {
                                uriPath = uriPath.substring(0, paramDivIdx);
                                if(!TextUtils.isEmpty(uriPath)) {
                                    AppPrefs.setStringPref(this, OTGFileMgr.PREF_KEY_DOC_TREE_URI, resultData.getData().toString());
                                    OTGFileUtils.gPrefKeyDocTreeUri = resultData.getData().toString();
                                }
                            }
                            // The probe file is removed whether or not the tree URI was saved.
                            tmpFile.delete();
                        }
                    }
                } catch (Exception e) {
                    // A reflection or provider failure leaves the stored tree URI empty, because
                    // it was cleared before the test.
                    LogUtil.e(e);
                }
            }
            // Closes the activity after every OK result, including a failed write test.
            finish();
        }
    }
}
