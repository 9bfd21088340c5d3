/*
 * Edits the owner, group and mode bits of one file and applies them through root shell commands.
 * onCreate reads the current permission text and the path from the intent, finishing at once if
 * either is empty. It parses the text into a FileOwnership, which bindViews uses to pre-check
 * twelve boxes and fill the user and group fields. Each checkbox click rebuilds the mode string
 * shown in permissionValueView. OK turns the widgets into chown and chmod command lines and runs
 * them through RootSingleCmdTask, whose callback sets the activity result and finishes; any other
 * clicked view cancels.
 */
package org.test.flashtest.browser.root.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dialog.BiCallback;

import rootfile.FileOwnership;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.root.task2.RootSingleCmdTask;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class EditPermissionsAct extends MyActivity implements View.OnClickListener {

	private String filePath;
	/**
	 * Holds the parsed starting state and also does the formatting, taking a second FileOwnership
	 * that carries the edited values.
	 */
	private FileOwnership permissions;
	private CheckBox userReadBox;
	private CheckBox userWriteBox;
	private CheckBox userExecBox;
	private CheckBox userSuidBox;

	private CheckBox groupReadBox;
	private CheckBox groupWriteBox;
	private CheckBox groupExecBox;
	private CheckBox groupSgidBox;

	private CheckBox otherReadBox;
	private CheckBox otherWriteBox;
	private CheckBox otherExecBox;
	private CheckBox otherStickyBox;

	private EditText userEdit;
	private EditText groupEdit;

	private TextView permissionValueView;

	/**
	 * When true, OK sends only the chown line.
	 */
	private boolean skipChmod = false;

	/**
	 * Reads all widgets into a throwaway FileOwnership and formats it through the parsed original;
	 * the result has no path, unlike the chmod argument built in onClick.
	 */
	private String getPermissionString() {
		FileOwnership pinfo = new FileOwnership(null);
		pinfo.userRead = userReadBox.isChecked();
		pinfo.userWrite = userWriteBox.isChecked();
		pinfo.userExec = userExecBox.isChecked();
		pinfo.userSuid = userSuidBox.isChecked();

		pinfo.groupRead = groupReadBox.isChecked();
		pinfo.groupWrite = groupWriteBox.isChecked();
		pinfo.groupExec = groupExecBox.isChecked();
		pinfo.groupSgid = groupSgidBox.isChecked();

		pinfo.otherRead = otherReadBox.isChecked();
		pinfo.otherWrite = otherWriteBox.isChecked();
		pinfo.otherExec = otherExecBox.isChecked();
		pinfo.otherSticky = otherStickyBox.isChecked();

		pinfo.user = userEdit.getText().toString();
		pinfo.group = groupEdit.getText().toString();

		StringBuilder sb = permissions.toModeString(pinfo);

		return sb.toString();
	}

	/**
	 * Everything sits in one try block, so a missing view stops binding at that point and is only
	 * logged; if the perms container is absent, none of the boxes are bound.
	 */
	private final void bindViews() {
		try {
			Button ok = (Button) findViewById(R.id.ok);
			Button cancel = (Button) this.findViewById(R.id.cancel);
			permissionValueView = (TextView) this.findViewById(R.id.permissonValTv);

			ok.setOnClickListener(this);
			cancel.setOnClickListener(this);

			//bind file info
			View perms = this.findViewById(R.id.perms);
			if (perms != null) {
				TextView tv = (TextView) perms.findViewById(R.id.file_name);
				tv.setText(filePath);
				tv.setSelected(true);

				userReadBox = (CheckBox) perms.findViewById(R.id.UR);
				userReadBox.setOnClickListener(this);
				if (permissions.userRead) {
					userReadBox.setChecked(true);
				}

				userWriteBox = (CheckBox) perms.findViewById(R.id.UW);
				userWriteBox.setOnClickListener(this);
				if (permissions.userWrite) {
					userWriteBox.setChecked(true);
				}

				userExecBox = (CheckBox) perms.findViewById(R.id.UX);
				userExecBox.setOnClickListener(this);

				userSuidBox = (CheckBox) perms.findViewById(R.id.US);
				userSuidBox.setOnClickListener(this);

				if (permissions.userExec) {
					userExecBox.setChecked(true);
				}

				if (permissions.userSuid) {
					userSuidBox.setChecked(true);
				}

				groupReadBox = (CheckBox) perms.findViewById(R.id.GR);
				groupReadBox.setOnClickListener(this);
				if (permissions.groupRead) {
					groupReadBox.setChecked(true);
				}

				groupWriteBox = (CheckBox) perms.findViewById(R.id.GW);
				groupWriteBox.setOnClickListener(this);
				if (permissions.groupWrite) {
					groupWriteBox.setChecked(true);
				}

				groupExecBox = (CheckBox) perms.findViewById(R.id.GX);
				groupExecBox.setOnClickListener(this);

				groupSgidBox = (CheckBox) perms.findViewById(R.id.GS);
				groupSgidBox.setOnClickListener(this);

				if (permissions.groupExec) {
					groupExecBox.setChecked(true);
				}

				if (permissions.groupSgid) {
					groupSgidBox.setChecked(true);
				}

				otherReadBox = (CheckBox) perms.findViewById(R.id.OR);
				otherReadBox.setOnClickListener(this);
				if (permissions.otherRead) {
					otherReadBox.setChecked(true);
				}

				otherWriteBox = (CheckBox) perms.findViewById(R.id.OW);
				otherWriteBox.setOnClickListener(this);
				if (permissions.otherWrite) {
					otherWriteBox.setChecked(true);
				}

				otherExecBox = (CheckBox) perms.findViewById(R.id.OX);
				otherExecBox.setOnClickListener(this);

				otherStickyBox = (CheckBox) perms.findViewById(R.id.OT);
				otherStickyBox.setOnClickListener(this);

				if (permissions.otherExec) {
					otherExecBox.setChecked(true);
				}

				if (permissions.otherSticky) {
					otherStickyBox.setChecked(true);
				}

				userEdit = (EditText) perms.findViewById(R.id.user_edit);
				groupEdit = (EditText) perms.findViewById(R.id.group_edit);

				userEdit.setText(permissions.user);
				groupEdit.setText(permissions.group);

				// Shows the starting mode once, before any click.
				permissionValueView.setText(getPermissionString());
			}
		} catch (Exception e) {
			LogUtil.e("EditPermissions", "file: " + filePath, e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Every checkbox shares this listener, so a toggle refreshes the shown mode string and
			// does nothing else.
			if (v instanceof CheckBox) {
				permissionValueView.setText(getPermissionString());
				return;
			}
			switch (v.getId()) {
			case R.id.ok:
				FileOwnership pinfo = new FileOwnership(null);
				pinfo.userRead = userReadBox.isChecked();
				pinfo.userWrite = userWriteBox.isChecked();
				pinfo.userExec = userExecBox.isChecked();
				pinfo.userSuid = userSuidBox.isChecked();

				pinfo.groupRead = groupReadBox.isChecked();
				pinfo.groupWrite = groupWriteBox.isChecked();
				pinfo.groupExec = groupExecBox.isChecked();
				pinfo.groupSgid = groupSgidBox.isChecked();

				pinfo.otherRead = otherReadBox.isChecked();
				pinfo.otherWrite = otherWriteBox.isChecked();
				pinfo.otherExec = otherExecBox.isChecked();
				pinfo.otherSticky = otherStickyBox.isChecked();

				pinfo.user = userEdit.getText().toString();
				pinfo.group = groupEdit.getText().toString();

				// escape single quotes so the path stays one shell argument
				String quotedPath = filePath.replace("'", "'\\''");

				StringBuilder sb = permissions.toOwnerString(pinfo);
				String modecmd = null;
				// An empty owner string skips chown; the script is then the chown line, a newline
				// and " chmod mode 'path'", with either part left out when it is empty.
				if (sb != null && sb.length() > 0) {
					String quotedOwner = sb.toString().replace("'", "'\\''");
					modecmd = "chown '" + quotedOwner + "' '" + quotedPath + "'\n";
				}
				sb = permissions.toModeString(pinfo);
				if (sb != null && sb.length() > 0) {
					sb.append(" '").append(quotedPath).append("'");
					if (modecmd == null) {
						modecmd = "";
					}
					if (!skipChmod) {
						modecmd += " chmod " + sb.toString();
					}
				}

				// modecmd stays null only when both strings are empty; OK then does nothing and
				// the activity stays open.
				if (modecmd != null) {
					RootSingleCmdTask execmd = new RootSingleCmdTask(this, getString(R.string.chmod), modecmd, new BiCallback() {

						@Override
						public void onResult(Object success, Object message) {
							finishWithResult((Boolean) success, (String) message);
						}

						public void finishWithResult(Boolean success, String message) {
							if (!TextUtils.isEmpty(message)) {
								ToastUtil.show(EditPermissionsAct.this, message, Toast.LENGTH_SHORT);
							}

							int resultCode = 0;
							// A null success counts as failure.
							if (success != null && success) {
								resultCode = Activity.RESULT_OK;
							} else {
								resultCode = Activity.RESULT_CANCELED;
							}

							EditPermissionsAct.this.setResult(resultCode);
							EditPermissionsAct.this.finish();
						}
					});
					execmd.startTask(new Void[] { null });
				}
				break;
			default:
				this.setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			}
		} catch (Exception e) {
			LogUtil.e("EditPermissions", "file: " + filePath, e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.root_editperm_act);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_dialer);

		Intent intent = getIntent();
		String perm = intent.getStringExtra("perm");
		filePath = intent.getStringExtra("path");

		// Without both extras there is nothing to edit, so the activity closes before binding any
		// views.
		if (TextUtils.isEmpty(perm) || TextUtils.isEmpty(filePath)) {
			finish();
		} else {
			this.permissions = new FileOwnership(perm);
			bindViews();
		}
	}
}
