/*
 * Asks the user to grant persistent write access to a storage volume through the system document
 * tree picker, then records the granted tree URI for later file operations. onCreate reads the
 * target file and the mode from the intent and shows one of two layouts. The OK button calls
 * __processGrantPermission, which chooses and launches a request intent. onActivityResult takes
 * the persistable grant, checks the chosen root against the volume that was asked for, and for
 * non-primary requests tests writing before saving the URI. Flags set while building the request
 * record which volume was targeted and whether an earlier attempt was cancelled, and they steer
 * how the result is handled. In the Android 11 delete mode, cancelling or going back stores a
 * denial preference.
 */
package org.test.flashtest.util.lollipop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.anexplorer.SAFManager;
import org.test.flashtest.util.otg.OTGFileMgr;
import prefs.AppPrefs;
import settings.AppSettings;

public class LollipopFileActivity extends MyActivity implements View.OnClickListener {

    private final String LOG_TAG = "LollipopFileActivity";

    /**
     * Intent extra holding the File that needs access; onCreate keeps it only if the extra really
     * is a File, and it decides which volume root the picker opens on.
     */
    public static final String EXTRA_FILE = "file";
    /**
     * Boolean extra that switches to the Android 11 delete layout, skips the storage info text,
     * and makes cancel or back store the denial preference.
     */
    public static final String EXTRA_PERM_DELETE_ANDROID_11 = "delete_android_11";

    /**
     * Used only by the fallback bare picker request; results with either code go through the same
     * handling in onActivityResult, apart from the checks limited to ADD_STORAGE_REQUEST_CODE.
     */
    private static final int REQ_OPEN_DOCUMENT_TREE = 42;
    public static final int ADD_STORAGE_REQUEST_CODE = 43;

    /**
     * Set to true when the user cancels or backs out in Android 11 mode; nothing in this class
     * resets it to false.
     */
    public static final String PREF_DENY_ALLOW_PERM_DELETE_ANDROID_11 = "deny_allow_perm_delete_android11";

    private TextView mInfoTv;
    private Button mOkBtn;
    private Button mCancelBtn;

    /**
     * Counts automatic re-requests after a cancelled request; a retry happens only while this is
     * 0, so there is at most one automatic retry per OK press.
     */
    private int mRetryCountForAddStorageReq = 0;
    /**
     * Set after a cancelled request so the retry skips the Android 7 volume access intent and goes
     * straight to the document tree picker; the OK button clears it.
     */
    private boolean mFailedAddStorageReq = false;

    private File mPermReqFile;
    /**
     * Set when the picker is pointed at the second SD card root, so the chosen tree is then
     * checked against that volume's UUID.
     */
    private boolean mPermReqOnSecondardSDCard = false;
    /**
     * Set when the picker is pointed at the primary storage root; such a result keeps the
     * previously stored tree URI and skips the write test. Neither flag is cleared in this class,
     * so once set it stays set for later requests in the same activity.
     */
    private boolean mPermReqOnPrimarySDCard = false;

    private boolean mIsForAndroid11 = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        if (requestCode == REQ_OPEN_DOCUMENT_TREE || requestCode == ADD_STORAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (result != null && result.getData() != null) {
                    DocumentFile sdcardDocFile = DocumentFile.fromTreeUri(this, result.getData());
                    if (sdcardDocFile != null) {
                        // A new non-primary grant replaces the stored tree URI, so the old one is
                        // cleared first; if any later step fails, the stored value stays empty.
                        if (!mPermReqOnPrimarySDCard) {
                            AppPrefs.setStringPref(this, LollipopFileMgr.PREF_KEY_DOC_TREE_URI, "");
                            LollipopFileUtils.gPrefKeyDocTreeUri = "";
                        }

                        try {
                            ContentResolver resolver = getContentResolver();
                            Class<?> ContentResolverClazz = resolver.getClass();
                            // The persistable grant is taken through reflection; a missing method
                            // or a failed call lands in the catch blocks below, is logged, and the
                            // activity still finishes.
                            Method takePersistableUriPermission = ContentResolverClazz.getMethod("takePersistableUriPermission", Uri.class, int.class);
                            takePersistableUriPermission.invoke(resolver, result.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (requestCode == ADD_STORAGE_REQUEST_CODE) {
                                String rootId = SAFManager.getRootUri(result.getData());
                                // A root id starting with "primary", the value
                                // getPrimaryVolumeUuid returns, means the user chose primary
                                // storage; the confirmation toast appears only if primary storage
                                // was the volume asked for.
                                if (rootId.startsWith("primary")) {
                                    if (mPermReqOnPrimarySDCard) {
                                        ToastUtil.show(this, R.string.lollipop_write_access_granted, Toast.LENGTH_LONG);
                                    }
                                } else {
                                    if (mPermReqOnSecondardSDCard) {
                                        String secondStrgUuid = LollipopFileMgr.getSDCardVolumeUuid(this);
                                        if (StringUtils.isNotNull(secondStrgUuid)) {
                                            // When the SD card was asked for, the chosen tree path
                                            // must end with "tree/<uuid>:", the volume root. For
                                            // UUID 1234-ABCD a path ending in "tree/1234-ABCD:"
                                            // passes, while a subfolder or another volume fails,
                                            // shows a select-again message and finishes.
                                            if (result.getData().getPath() != null && !result.getData().getPath().endsWith("tree/" + secondStrgUuid + ":")) {
                                                String secondStrgLabel = LollipopFileMgr.getSecondStorageLabel(this);
                                                String errMsg = "Fail!";
                                                errMsg += String.format("\nPlease select again %s", StringUtils.isNotNull(secondStrgLabel) ? ("\"" + secondStrgLabel + "\"") : "it");
                                                ToastUtil.show(this, errMsg, Toast.LENGTH_LONG);
                                                // The OTG drive's stored grant is the same URI grant; it stays.
                                                if (!result.getData().toString().equals(AppPrefs.getStringOr(this, OTGFileMgr.PREF_KEY_DOC_TREE_URI, ""))) {
                                                    Method releasePersistableUriPermission = ContentResolverClazz.getMethod("releasePersistableUriPermission", Uri.class, int.class);
                                                    releasePersistableUriPermission.invoke(resolver, result.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                }
                                                finish();
                                                return;
                                            }
                                        }
                                    }
                                    // Reached for any non-primary root that passed the UUID check
                                    // or was not subject to it.
                                    ToastUtil.show(this, R.string.lollipop_write_access_granted, Toast.LENGTH_LONG);
                                }
                            }

                            // For non-primary requests, writing is tested by creating a temporary
                            // file named "__", then the current time in milliseconds, then
                            // "__.tmp", inside the chosen tree.
                            if (!mPermReqOnPrimarySDCard && sdcardDocFile.isDirectory()) {
                                {
                                    DocumentFile tempDocFile = sdcardDocFile.createFile("text/plain", "__" + System.currentTimeMillis() + "__" + ".tmp");
                                    if (tempDocFile != null && tempDocFile.exists() && tempDocFile.isFile()) {
                                        Uri uri = tempDocFile.getUri();
                                        String uriStr = Uri.decode(uri.toString());
                                        uri.getPath();

                                        // The decoded URI of the test file must contain a colon
                                        // with non-empty text before it; otherwise nothing is
                                        // saved and the stored URI stays cleared.
                                        int index = uriStr.lastIndexOf(':');
                                        if (index > 0) {
                                            String tag = uriStr.substring(0, index);
                                            if (!TextUtils.isEmpty(tag)) {
                                                String gSecondExternalSDCard = LollipopFileMgr.getSecondExternalStorage(this);
                                                File fSDCard = new File(gSecondExternalSDCard);
                                                // The new tree URI goes into the shared field before
                                                // the writability check on the second storage root.
                                                // It is kept and written to preferences only if that
                                                // check passes; otherwise the field is cleared.
                                                LollipopFileUtils.gPrefKeyDocTreeUri = result.getData().toString();
                                                if (LollipopFileUtils.isWritableNormalOrSaf(this, fSDCard)) {
                                                    AppPrefs.setStringPref(this, LollipopFileMgr.PREF_KEY_DOC_TREE_URI, result.getData().toString());
                                                    LollipopFileUtils.gPrefKeyDocTreeUri = result.getData().toString();
                                                } else {
                                                    LollipopFileUtils.gPrefKeyDocTreeUri = "";
                                                }
                                            }
                                        }
                                        // The test file is removed whether or not the URI was
                                        // kept.
                                        tempDocFile.delete();
                                    }
                                }
                            }

                        } catch (NoSuchMethodException e) {
                            LogUtil.e(e);
                        } catch (IllegalAccessException e) {
                            LogUtil.e(e);
                        } catch (InvocationTargetException e) {
                            LogUtil.e(e);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                    }
                }
                // Finishes on every RESULT_OK, including one with a missing result or an unusable
                // tree.
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Only a cancel of ADD_STORAGE_REQUEST_CODE is handled. The first one triggers a
                // single retry through the document tree picker; later ones only show the prompt
                // and leave the activity open for OK or Cancel.
                if (requestCode == ADD_STORAGE_REQUEST_CODE) {
                    mFailedAddStorageReq = true;
                    if (mRetryCountForAddStorageReq == 0) {
                        mRetryCountForAddStorageReq += 1;
                        __processGrantPermission();
                    }
                    ToastUtil.show(this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Chooses and launches the access request in order. On Android 7 with no earlier cancel it
     * tries the volume access intent and returns. On Android 8 it picks an initial picker root
     * from mPermReqFile. It then opens the document tree picker and falls back to a bare picker
     * intent; any other failure shows the message and finishes.
     */
    private void __processGrantPermission() {
        try {
            Uri initialUri = null;
            if (LollipopFileUtils.isAndroid7() && !mFailedAddStorageReq) {
                try {
                    // first try "StorageManager.getStorageVolume(File).createAccessIntent(String)"
                    // for second external sdcard
                    String gSecondExternalSDCard = LollipopFileMgr.getSecondExternalStorage(this);
                    final StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume volume = storageManager.getStorageVolume(new File(gSecondExternalSDCard));
                    Class<?> StorageVolumeClazz = volume.getClass();
                    Method createAccessIntent = StorageVolumeClazz.getMethod("createAccessIntent", new Class[] { String.class });
                    // Passing null to createAccessIntent requests the whole volume rather than one
                    // directory. Any exception, such as a null volume for that path, falls through
                    // to the picker below.
                    Intent intent = (Intent) createAccessIntent.invoke(volume, new Object[] { null });
                    startActivityForResult(intent, ADD_STORAGE_REQUEST_CODE);
                    return;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            // process for android Oreo or above
            if (LollipopFileUtils.isAndroid8()) {
                try {
                    if (mPermReqFile != null) {
                        // A file under the second external storage root makes the picker open at
                        // that volume's root: the roots URI of the external storage provider with
                        // the UUID appended, for example "/1234-ABCD".
                        if (LollipopFileMgr.isSecondExternalSDFolder(this, mPermReqFile.getAbsolutePath())) {
                            String secondStrgUuid = LollipopFileMgr.getSDCardVolumeUuid(this);
                            if (StringUtils.isNotNull(secondStrgUuid)) {
                                initialUri = DocumentsContract.buildRootsUri("com.android.externalstorage.documents").buildUpon().appendPath(secondStrgUuid).build();
                                mPermReqOnSecondardSDCard = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                try {
                    // Primary storage is targeted only when SAF is used for folder deletes,
                    // neither volume flag is already set, and the file lies under the primary
                    // external storage directory.
                    if (LollipopFileUtils.useSAFWhenDeleteFolder() && !mPermReqOnSecondardSDCard && !mPermReqOnPrimarySDCard) {
                        if (mPermReqFile != null && mPermReqFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            String primaryStrgUuid = LollipopFileMgr.getPrimaryVolumeUuid();
                            if (StringUtils.isNotNull(primaryStrgUuid)) {
                                initialUri = DocumentsContract.buildRootsUri("com.android.externalstorage.documents").buildUpon().appendPath(primaryStrgUuid).build();
                                mPermReqOnPrimarySDCard = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            try {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // LOCAL_ONLY limits the picker to local storage; the initial root is added only on
                // Android 8 and above, and only when one was chosen.
                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (LollipopFileUtils.isAndroid8() && initialUri != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                }
                startActivityForResult(intent, ADD_STORAGE_REQUEST_CODE);
            } catch (Exception e2) {
                // If the full request cannot start, a bare picker carrying only the persistable
                // flag is tried under REQ_OPEN_DOCUMENT_TREE.
                LogUtil.e(e2);

                // fall back to a plain document tree request
                Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");

                // start intent
                i.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(i, REQ_OPEN_DOCUMENT_TREE);
            }
        } catch (Exception e) {
            // Reached mainly when the fallback launch also throws; the exception text, if any, is
            // shown and the activity closes.
            LogUtil.e(e);
            if (StringUtils.isNotNull(e.getMessage())) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(mIsForAndroid11) {
           AppPrefs.setBooleanPref(this, PREF_DENY_ALLOW_PERM_DELETE_ANDROID_11, true);
        }
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

    @TargetApi(Build.VERSION_CODES.N)
	@Override
    public void onClick(View v) {
        if (v == mOkBtn) {
            mFailedAddStorageReq = false;
            mRetryCountForAddStorageReq = 0;
            __processGrantPermission();
        } else if (v == mCancelBtn) {
            if(mIsForAndroid11) {
               AppPrefs.setBooleanPref(this, PREF_DENY_ALLOW_PERM_DELETE_ANDROID_11 , true);
            }
            finish();
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // Theme values 2 and 3 select the light-dark theme; setTheme runs before super.onCreate
        // and setContentView so that the inflated views use it.
        int theme = AppSettings.getInstance().appTheme;
        if (theme == 2 || theme == 3) {
            setTheme(R.style.Theme_AppCompat_Light_Dark);
        }
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i != null) {
            Serializable obj = i.getSerializableExtra(EXTRA_FILE);
            if (obj instanceof File) {
                mPermReqFile = (File) obj;
            }
            mIsForAndroid11 = i.getBooleanExtra(EXTRA_PERM_DELETE_ANDROID_11, false);
        }

        if(mIsForAndroid11){
            setContentView(R.layout.android11_delete_file_act);
        }else{
            setContentView(R.layout.lollipop_file_act);
        }

        mOkBtn = (Button) findViewById(R.id.okBtn);
        mCancelBtn = (Button) findViewById(R.id.cancelBtn);
        mOkBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mInfoTv = (TextView) findViewById(R.id.infoTv);
        // The Android 11 layout shows no storage info text, so setup ends here.
        if(mIsForAndroid11){
            return;
        }

        // The info text is filled 100 ms later with the second storage's label and path. The
        // runnable does nothing if the activity is already finishing, and lookup failures are only
        // logged.
        mInfoTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                try {
                    String gSecondExternalSDCardLabel = LollipopFileMgr.getSecondStorageLabel(LollipopFileActivity.this);
                    String gSecondExternalSDCard = LollipopFileMgr.getSecondExternalStorage(LollipopFileActivity.this);
                    String infoText = String.format(getString(R.string.lollipop_file_permsion_info), gSecondExternalSDCardLabel, gSecondExternalSDCard);
                    mInfoTv.setText(infoText);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }, 100);
    }
}
