/*
 * Receives the result of looking up the stored MSAL account and decides how OneDriveAuthManager
 * signs in. A found account leads to a silent token request, whose outcome goes to
 * SilentSignInCallback. No account, a lookup error or a change of account clears the manager's
 * session and starts interactive sign-in on the held activity.
 */
package app.onedrive;

import android.app.Activity;
import android.widget.Toast;

import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.util.Arrays;

import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.LogUtil;

/**
 * A new instance is made for each signInSilently call. Its activity is the one any interactive
 * fallback runs on.
 */
class AccountLoadCallback implements ISingleAccountPublicClientApplication.CurrentAccountCallback {
    /*package*/ final Activity activity;
    /*package*/final OneDriveAuthManager manager;

    AccountLoadCallback(OneDriveAuthManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
        // Any change of the signed-in account drops the held token and name and asks the user to
        // sign in again interactively.
        LogUtil.debug("OneDriveAuthManager", "계정 변경됨");
        ToastUtil.show("계정 변경됨", Toast.LENGTH_SHORT);
        manager.clearSession();
        manager.signIn(activity);

    }

    @Override
    public void onAccountLoaded(IAccount account) {

        if (account != null) {
            LogUtil.debug("OneDriveAuthManager", "저장된 계정 발견: " + account.getUsername());

            // The silent request asks for the same shared SCOPES as interactive sign-in. It uses
            // the authority recorded on the found account.
            AcquireTokenSilentParameters parameters = new AcquireTokenSilentParameters.Builder()
                    .withScopes(Arrays.asList(OneDriveAuthManager.SCOPES))
                    .fromAuthority(account.getAuthority())
                    .forAccount(account)
                    .withCallback(new SilentSignInCallback(this))
                    .build();

            manager.msalApp.acquireTokenSilentAsync(parameters);

        } else {
            LogUtil.debug("OneDriveAuthManager", "저장된 계정이 없음");
            // clearSession runs before signIn, so isSignedIn reports false while the interactive
            // flow is open.
            manager.clearSession();
            manager.signIn(activity);
        }

    }

    @Override
    public void onError(MsalException exception) {
        LogUtil.error("OneDriveAuthManager", "계정 조회 실패: " + exception.getMessage());
        String errMsg = exception.getMessage();
        // Only the first 20 characters reach the toast. For example, a 45-character message shows
        // characters 0 to 19, while the log keeps the whole text.
        if (errMsg != null && errMsg.length() > 20) {
            errMsg = errMsg.substring(0, 20);
        }
        ToastUtil.show(errMsg != null ? errMsg : "계정 조회 실패", Toast.LENGTH_SHORT);
        manager.clearSession();
        manager.signIn(activity);
    }

}
