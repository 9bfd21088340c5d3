/*
 * Handles the silent token request that AccountLoadCallback starts for a stored account. On
 * success it stores the token and display name through the manager and notifies its listener. On
 * failure it shows a shortened toast, starts interactive sign-in only for a UI-required error, and
 * clears the session for every error.
 */
package app.onedrive;

import android.widget.Toast;

import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.LogUtil;

class SilentSignInCallback implements SilentAuthenticationCallback{
    /**
     * Used to reach the manager and activity, both package-visible fields of AccountLoadCallback.
     */
    final AccountLoadCallback parent;

    SilentSignInCallback(AccountLoadCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
        LogUtil.debug("OneDriveAuthManager", "자동 로그인 성공");

        String token = authenticationResult.getAccessToken();
        IAccount account = authenticationResult.getAccount();
        String name = parent.manager.resolveDisplayName(account);
        parent.manager.saveToken(token, name);

        if (parent.manager.listener != null) {
            parent.manager.listener.onSignedIn(token, name);
        }
    }

    @Override
    public void onError(MsalException exception) {
        LogUtil.debug("OneDriveAuthManager", "자동 로그인 실패: " + exception.getMessage());
        String errMsg = exception.getMessage();
        if (errMsg != null && errMsg.length() > 20) {
            errMsg = errMsg.substring(0, 20);
        }
        ToastUtil.show(errMsg != null ? errMsg : "자동 로그인 실패", Toast.LENGTH_SHORT);

        // Other error types end without another sign-in attempt and without any listener call.
        if (exception instanceof MsalUiRequiredException) {
            LogUtil.debug("OneDriveAuthManager", "대화형 로그인 필요");
            parent.manager.signIn(parent.activity);
        }
        // Runs after the signIn call returns, for every error, including the UI-required case.
        parent.manager.clearSession();
    }
}
