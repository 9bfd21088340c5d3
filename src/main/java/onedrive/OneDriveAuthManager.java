/*
 * Signs the user in to a Microsoft account through MSAL's single-account client and keeps the
 * access token and display name in memory for Graph calls. initMsal must run first: once the MSAL
 * client is created it is stored, and if the activity is still alive a silent sign-in starts.
 * While that client is absent, signIn and signOut only report a failure and signInSilently only
 * logs. Silent sign-in looks up the current account and then asks for a token without UI; a
 * missing account, an account change, a failed lookup or a UI-required token error falls back to
 * interactive sign-in. Results reach the AuthListener, and release drops the client, listener and
 * context.
 */
package onedrive;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SignInParameters;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.Arrays;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class OneDriveAuthManager {
    /**
     * Null until initMsal's creation callback stores it, and null again after release; signIn,
     * signOut and signInSilently check it before any MSAL call.
     */
    ISingleAccountPublicClientApplication msalClient;

    /**
     * Requested by both interactive and silent sign-in, so both paths ask for the same
     * permissions.
     */
    static final String[] SCOPES = {
            "openid", "profile", "email", "User.Read", "Files.ReadWrite", "Files.ReadWrite.All"
    };
    /**
     * Used for preferences in clearSession, for creating the MSAL client in initMsal, and by
     * getContext; it is null after release.
     */
    private Context context;
    /**
     * Set only by saveToken and cleared by clearSession; OneDriveGraphClient reads it through
     * getAccessToken before each request.
     */
    private String accessToken;
    private String accountName;
    /**
     * Together with a non-null accessToken, this flag decides isSignedIn.
     */
    private boolean signedIn;

    /**
     * Receives sign-in results: onSignedIn gets the token and the name chosen by getDisplayName,
     * while onAuthFailed and onSignOutFailed get a message text.
     */
    public interface AuthListener {
        void onSignedIn(String accessToken, String accountName);

        void onSignedOut();

        void onAuthFailed(String error);

        void onSignOutFailed(String error);
    }

    /**
     * May be null; every notification checks it first, and release sets it to null.
     */
    AuthListener listener;

    public OneDriveAuthManager(Context context, AuthListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Forgets the in-memory token, name and sign-in flag and empties the "OneDriveAuth"
     * preferences file; the preferences step is skipped once release has cleared context. It runs
     * before each fallback to interactive sign-in, after every silent token failure and after a
     * successful sign-out.
     */
    final void clearSession() {
        accessToken = null;
        accountName = null;
        signedIn = false;
        if (context != null)
            context.getSharedPreferences("OneDriveAuth", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        LogUtil.d("OneDriveAuthManager", "토큰 정보 삭제 완료");
    }

    /**
     * Picks a display name from the account's token claims, then from its username. The order is:
     * a string "name" claim; else given and family names joined by a space (given_name "A" and
     * family_name "B" give "A B"); else given_name alone; else getUsername; else "Unknown User",
     * which a null account also gets. Claims that are not strings are skipped.
     */
    final String getDisplayName(IAccount account) {
        if (account == null) {
            return "Unknown User";
        }
        if (account.getClaims() != null) {
            Object name = account.getClaims().get("name");
            if (name instanceof String) return (String) name;
            Object givenName = account.getClaims().get("given_name");
            Object familyName = account.getClaims().get("family_name");
            if (givenName instanceof String && familyName instanceof String)
                return (String) givenName + " " + (String) familyName;
            if (givenName instanceof String) return (String) givenName;
        }
        String username = account.getUsername();
        if (username != null) return username;
        return "Unknown User";
    }

    /**
     * Turns an MSAL exception into the text passed to onAuthFailed; the instanceof checks run in
     * order, the first match wins, and any other MsalException gets a generic text.
     */
    private String describeError(MsalException e) {
        if (e instanceof MsalClientException) {
            return "클라이언트 오류: " + e.getMessage();
        } else if (e instanceof MsalServiceException) {
            return "서비스 오류: " + e.getMessage();
        } else if (e instanceof MsalUiRequiredException) {
            return "대화형 로그인이 필요합니다.";
        }
        return "알 수 없는 오류: " + e.getMessage();
    }

    /**
     * Starts MSAL's interactive sign-in with the given scopes; the outcome arrives later in the
     * callback built below.
     */
    private void signInInteractive(Activity activity, String[] scopes) {
        if (msalClient == null) {
            LogUtil.e("OneDriveAuthManager", "MSAL이 초기화되지 않았습니다.");
            ToastUtil.showSafeToast("MSAL 초기화 필요", Toast.LENGTH_SHORT);
            if (listener != null) {
                listener.onAuthFailed("MSAL이 초기화되지 않았습니다.");
            }
            return;
        }

        LogUtil.d("OneDriveAuthManager", "대화형 로그인 시작 - 스코프: " + Arrays.toString(scopes));

        // Prompt.SELECT_ACCOUNT with an empty login hint lets the user choose which account to
        // sign in with.
        SignInParameters parameters = SignInParameters.builder()
                .withActivity(activity)
                .withLoginHint("")
                .withScopes(Arrays.asList(scopes))
                .withPrompt(Prompt.SELECT_ACCOUNT)
                .withCallback(new AuthenticationCallback() {
                @Override
                public void onSuccess(IAuthenticationResult result) {
                    LogUtil.d("OneDriveAuthManager", "로그인 성공");
                    String accessToken = result.getAccessToken();
                    IAccount account = result.getAccount();
                    String userName = getDisplayName(account);

                    // 토큰 정보 저장
                    saveToken(accessToken, userName);

                    // 리스너에 알림
                    if (listener != null) {
                        // saveToken has already run, so getAccessToken and isSignedIn reflect the
                        // new session when onSignedIn is called.
                        listener.onSignedIn(accessToken, userName);
                    }
                }

                @Override
                public void onError(MsalException exception) {
                    LogUtil.e("OneDriveAuthManager", "로그인 실패: " + exception.getMessage());

                    String errorMessage = exception.getMessage();

                    // Keeps the toast short: a message longer than 20 characters is cut to its
                    // first 20 (a 45-character message shows characters 0 to 19), and a null
                    // message falls back to a fixed text. The listener still gets the full
                    // describeError text.
                    if (errorMessage != null && errorMessage.length() > 20) {
                        errorMessage = errorMessage.substring(0, 20);
                    }

                    ToastUtil.showSafeToast(errorMessage != null ? errorMessage : "로그인 실패", Toast.LENGTH_SHORT);

                    // 상세한 오류 정보를 리스너에 전달
                    String detailedError = describeError(exception);
                    if (listener != null) {
                        listener.onAuthFailed(detailedError);
                    }
                }

                @Override
                public void onCancel() {
                    LogUtil.d("OneDriveAuthManager", "로그인 취소됨");
                    ToastUtil.showSafeToast("로그인 취소", Toast.LENGTH_SHORT);
                    // Cancellation is reported as a failure, so listeners handle it on the
                    // onAuthFailed path.
                    if (listener != null) {
                        listener.onAuthFailed("로그인이 취소되었습니다.");
                    }
                }
            })
            .build();

        msalClient.signIn(parameters);
    }

    /**
     * Holds the token and name only in fields and sets the signed-in flag; nothing here writes to
     * preferences.
     */
    final void saveToken(String accessToken, String accountName) {
        // 토큰 정보 저장
        this.accessToken = accessToken;
        this.accountName = accountName;
        this.signedIn = true;
        LogUtil.d("OneDriveAuthManager", "토큰 정보 저장: " + accountName);
    }

    /**
     * Asks MSAL for the current account; CurrentAccountCallbackHandler then either gets a token
     * silently or falls back to interactive sign-in with this activity. Without an MSAL client it
     * only logs, and no listener is called.
     */
    public void signInSilently(Activity activity) {
        if (msalClient == null) {
            LogUtil.d("OneDriveAuthManager", "MSAL이 초기화되지 않아 자동 로그인 불가");
            return;
        }

        LogUtil.d("OneDriveAuthManager", "자동 로그인 시도 시작");

        // 현재 계정을 비동기적으로 조회
        msalClient.getCurrentAccountAsync(new CurrentAccountCallbackHandler(this, activity));
    }

    /**
     * After this, callbacks find no listener to notify, and signIn and signOut only show the
     * uninitialized toast.
     */
    public void release() {
        msalClient = null;
        listener = null;
        context = null;
    }

    /**
     * Null until a sign-in succeeds, and null again after clearSession.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Handles MSAL's current-account lookup for signInSilently and keeps the manager and the
     * activity it needs to fall back to interactive sign-in.
     */
    static class CurrentAccountCallbackHandler implements ISingleAccountPublicClientApplication.CurrentAccountCallback {
        final OneDriveAuthManager manager;
        final Activity activity;

        CurrentAccountCallbackHandler(OneDriveAuthManager manager, Activity activity) {
            this.manager = manager;
            this.activity = activity;
        }

        @Override
        public void onAccountLoaded(IAccount activeAccount) {
            // A cached account lets the token be fetched without UI, using that account's own
            // authority; the result goes to SilentAuthenticationCallbackHandler.
            if (activeAccount != null) {
                LogUtil.d("OneDriveAuthManager", "저장된 계정 발견: " + activeAccount.getUsername());

                // 액티브 계정이 있으면 조용히 토큰을 획득 시도
                AcquireTokenSilentParameters silentParameters = new AcquireTokenSilentParameters.Builder()
                        .withScopes(Arrays.asList(manager.SCOPES))
                        .fromAuthority(activeAccount.getAuthority())
                        .forAccount(activeAccount)
                        .withCallback(new SilentAuthenticationCallbackHandler(this))
                        .build();

                // The client is read again because release may have nulled it while the lookup
                // ran; in that case no token request is made and nothing is reported.
                ISingleAccountPublicClientApplication client = manager.msalClient;
                if (client != null)
                    client.acquireTokenSilentAsync(silentParameters);
            } else {
                LogUtil.d("OneDriveAuthManager", "저장된 계정이 없음");
                // No cached account: the old session is dropped and the user is asked to sign in.
                manager.clearSession();

                // 사용자에게 로그인 안내
                manager.signIn(activity);
            }
        }

        /**
         * Any account change makes the held token stale, so the session is cleared and interactive
         * sign-in starts again.
         */
        @Override
        public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
            LogUtil.d("OneDriveAuthManager", "계정 변경됨");
            ToastUtil.showSafeToast("계정 변경됨", Toast.LENGTH_SHORT);
            manager.clearSession();
            manager.signIn(activity);
        }

        /**
         * Shows the truncated message, then treats a failed lookup the same as having no account.
         */
        @Override
        public void onError(MsalException exception) {
            LogUtil.e("OneDriveAuthManager", "계정 조회 실패: " + exception.getMessage());
            String errorMessage = exception.getMessage();

            if (errorMessage != null && errorMessage.length() > 20) {
                errorMessage = errorMessage.substring(0, 20);
            }

            ToastUtil.showSafeToast(errorMessage != null ? errorMessage : "계정 조회 실패", Toast.LENGTH_SHORT);
            manager.clearSession();
            manager.signIn(activity);
        }

        /**
         * Receives the silent token result; on success it stores the token and notifies the
         * listener the same way interactive sign-in does.
         */
        static class SilentAuthenticationCallbackHandler implements SilentAuthenticationCallback {
            final CurrentAccountCallbackHandler handler;

            SilentAuthenticationCallbackHandler(CurrentAccountCallbackHandler handler) {
                this.handler = handler;
            }

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                LogUtil.d("OneDriveAuthManager", "자동 로그인 성공");
                String accessToken = authenticationResult.getAccessToken();
                IAccount account = authenticationResult.getAccount();
                String userName = handler.manager.getDisplayName(account);

                // 토큰 정보 저장
                handler.manager.saveToken(accessToken, userName);

                // 리스너에 알림
                if (handler.manager.listener != null) {
                    handler.manager.listener.onSignedIn(accessToken, userName);
                }
            }

            /**
             * Only a UI-required error starts interactive sign-in; any other error just shows the
             * toast and clears the session, with no listener call.
             */
            @Override
            public void onError(MsalException exception) {
                LogUtil.d("OneDriveAuthManager", "자동 로그인 실패: " + exception.getMessage());
                String errorMessage = exception.getMessage();

                if (errorMessage != null && errorMessage.length() > 20) {
                    errorMessage = errorMessage.substring(0, 20);
                }

                ToastUtil.showSafeToast(errorMessage != null ? errorMessage : "자동 로그인 실패", Toast.LENGTH_SHORT);

                // UI가 필요한 경우 대화형 로그인 시도
                if (exception instanceof MsalUiRequiredException) {
                    LogUtil.d("OneDriveAuthManager", "대화형 로그인 필요");
                    handler.manager.signIn(handler.activity);
                }
                // Runs for every silent failure, after signIn has been started in the UI-required
                // case.
                handler.manager.clearSession();
            }
        }
    }

    /**
     * True only between saveToken and clearSession, because both the flag and a non-null token are
     * required.
     */
    public boolean isSignedIn() {
        return signedIn && accessToken != null;
    }

    /**
     * Interactive sign-in with the full SCOPES list; the silent path also falls back to this.
     */
    public void signIn(Activity activity) {
        signInInteractive(activity, SCOPES);
    }

    /**
     * Signs the current account out of MSAL. On success the local session is cleared before
     * onSignedOut runs; on failure the session is kept and onSignOutFailed gets the untruncated
     * message.
     */
    public void signOut() {
        if (msalClient == null) {
            LogUtil.e("OneDriveAuthManager", "MSAL이 초기화되지 않았습니다.");
            ToastUtil.showSafeToast("MSAL 초기화 필요", Toast.LENGTH_SHORT);
            if (listener != null) {
                listener.onSignOutFailed("MSAL이 초기화되지 않았습니다.");
            }
            return;
        }

        LogUtil.d("OneDriveAuthManager", "로그아웃 시작");
        msalClient.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                LogUtil.d("OneDriveAuthManager", "로그아웃 성공");
                clearSession();
                if (listener != null) {
                    listener.onSignedOut();
                }
            }

            @Override
            public void onError(MsalException exception) {
                LogUtil.e("OneDriveAuthManager", "로그아웃 실패: " + exception.getMessage());
                String errorMessage = exception.getMessage();

                if (errorMessage != null && errorMessage.length() > 20) {
                    errorMessage = errorMessage.substring(0, 20);
                }

                ToastUtil.showSafeToast(errorMessage != null ? errorMessage : "로그아웃 실패", Toast.LENGTH_SHORT);
                if (listener != null) {
                    listener.onSignOutFailed(exception.getMessage());
                }
            }
        });
    }

    /**
     * Creates the single-account MSAL client from the raw auth config resource, using the stored
     * context rather than the activity; the activity is used only for the silent sign-in that
     * follows.
     */
    public void initMsal(Activity activity) {
        LogUtil.d("OneDriveAuthManager", "MSAL 초기화 시작");

        PublicClientApplication.createSingleAccountPublicClientApplication(context, R.raw.auth_config_single_account, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application) {
                LogUtil.d("OneDriveAuthManager", "MSAL 초기화 성공");
                // Stored before signInSilently, which needs it; if the activity is no longer
                // alive, the client is kept but no sign-in starts.
                msalClient = application;

                // 액티비티가 여전히 살아있는지 확인
                if (Util.isActivityAlive(activity)) {
                    // 자동 로그인 시도
                    signInSilently(activity);
                }
            }

            // A creation failure leaves msalClient null, so later sign-in and sign-out calls
            // report the uninitialized error.
            @Override
            public void onError(MsalException exception) {
                LogUtil.e("OneDriveAuthManager", "MSAL 초기화 실패: " + exception.getMessage());

                String errorMessage = exception.getMessage();

                if (errorMessage != null && errorMessage.length() > 20) {
                    errorMessage = errorMessage.substring(0, 20);
                }

                ToastUtil.showSafeToast(errorMessage != null ? errorMessage : "MSAL 초기화 실패", Toast.LENGTH_SHORT);
                if (listener != null) {
                    listener.onAuthFailed("MSAL 초기화 실패: " + exception.getMessage());
                }
            }
        });
    }

    /**
     * Lets OneDriveGraphClient read preferences through the same context; returns null after
     * release.
     */
    Context getContext() {
        return context;
    }
}
