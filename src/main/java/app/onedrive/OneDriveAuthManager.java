/*
 * Holds the OneDrive sign-in state (token, display name and a signed-in flag) and drives MSAL in
 * single-account mode. initMsal has to run first: it builds the MSAL app from the raw config
 * resource, stores it in msalApp and, if the activity is still alive, tries silent sign-in. Silent
 * sign-in continues in AccountLoadCallback and SilentSignInCallback, which call back into
 * saveToken, clearSession, signIn and the listener. Each sign-in path ends either in saveToken
 * plus listener.onSignedIn, or in a listener error or an interactive retry. signIn, signOut and
 * signInSilently return early while msalApp is null; the first two also show a toast and report a
 * listener error.
 */
package app.onedrive;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SignInParameters;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.Arrays;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

public class OneDriveAuthManager {
    /**
     * Package-visible so that AccountLoadCallback's silent request uses the same scopes as
     * interactive sign-in.
     */
    static final String[] SCOPES = {"openid", "profile", "email", "User.Read", "Files.ReadWrite", "Files.ReadWrite.All"};

    /**
     * Package-visible so the callback classes can notify it. It is null after release, which is
     * why every use checks it first.
     */
    AuthListener listener;
    private Context context;
    private boolean signedIn;
    private String accessToken;
    private String userName;
    /**
     * Null until initMsal's onCreated runs, and null again after release. AccountLoadCallback
     * reads it directly for the silent token call.
     */
    ISingleAccountPublicClientApplication msalApp;

    public OneDriveAuthManager(Context context, AuthListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface AuthListener {
        void onSignedIn(String accessToken, String userName);
        void onSignedOut();
        void onSignInError(String errorMessage);
        void onSignOutError(String errorMessage);
    }

    /**
     * Shared by the interactive and silent success paths. This is the only place signedIn becomes
     * true, so isSignedIn turns true only after a token has been obtained.
     */
    final void saveToken(String token, String name) {
        accessToken = token;
        userName = name;
        signedIn = true;
        LogUtil.debug("OneDriveAuthManager", "토큰 정보 저장: " + name);
    }

    /**
     * Resets the in-memory state and removes every key in the OneDriveAuth preferences file. After
     * release the context is null, so only the in-memory reset happens.
     */
    final void clearSession() {
        this.accessToken = null;
        this.userName = null;
        this.signedIn = false;

        // 로컬 토큰 정보 삭제
        if (context != null) {
            context.getSharedPreferences("OneDriveAuth", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        }

        LogUtil.debug("OneDriveAuthManager", "토큰 정보 삭제 완료");
    }

    /**
     * Picks the first usable name: the name claim, else given and family name joined by a space,
     * else the given name alone, else the username, else Unknown User. For example, claims with
     * given_name X and family_name Y but no name give "X Y". A family_name on its own is ignored
     * and the username is used; claim values that are not strings are skipped.
     */
    final String resolveDisplayName(com.microsoft.identity.client.IAccount account) {
        String defaultName = "Unknown User";

        if (account == null) return defaultName;

        // 1) claims에서 이름 추출
        if (account.getClaims() != null) {
            Object nameClaim = account.getClaims().get("name");
            if (nameClaim instanceof String) {
                return (String) nameClaim;
            }

            Object givenName = account.getClaims().get("given_name");
            Object familyName = account.getClaims().get("family_name");

            if (givenName instanceof String && familyName instanceof String) {
                return ((String) givenName) + " " + ((String) familyName);
            } else if (givenName instanceof String) {
                return (String) givenName;
            }
        }

        // 2) username fallback
        String username = account.getUsername();
        if (username != null) return username;

        return defaultName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Starts asynchronous creation of the single-account MSAL app. Results arrive on the listener
     * below, so msalApp stays null until onCreated runs.
     */
    public void initMsal(Activity activity) {
        LogUtil.debug("OneDriveAuthManager", "MSAL 초기화 시작");

        PublicClientApplication.createSingleAccountPublicClientApplication(
                context,
                R.raw.auth_config_single_account,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        LogUtil.debug("OneDriveAuthManager", "MSAL 초기화 성공");
                        msalApp = application;

                        // 자동 로그인 시도
                        if(ActivityUtil.isAlive(activity)){
                            signInSilently(activity);
                        }

                    }

                    @Override
                    public void onError(MsalException exception) {
                        LogUtil.error("OneDriveAuthManager", "MSAL 초기화 실패: " + exception.getMessage());
                        String errMsg = exception.getMessage();
                        // The toast shows at most 20 characters. The listener receives the full
                        // message behind the failure label.
                        if (errMsg != null && errMsg.length() > 20) {
                            errMsg = errMsg.substring(0, 20);
                        }
                        ToastUtil.show(errMsg != null ? errMsg : "MSAL 초기화 실패", Toast.LENGTH_SHORT);

                        if (listener != null) {
                            listener.onSignInError("MSAL 초기화 실패: " + exception.getMessage());
                        }
                    }
                }
        );
    }

    /**
     * Needs both the flag and a token; clearSession resets both.
     */
    public boolean isSignedIn() {
        return signedIn && accessToken != null;
    }

    public void signIn(Activity activity) {
        requestInteractiveSignIn(activity, SCOPES);
    }

    /**
     * Ignores any stored session: each call starts MSAL interactive sign-in for the given scopes
     * and reports the outcome only through the listener and toasts.
     */
    private void requestInteractiveSignIn(Activity activity, String[] scopes) {
        if (msalApp == null) {
            LogUtil.error("OneDriveAuthManager", "MSAL이 초기화되지 않았습니다.");
            ToastUtil.show("MSAL 초기화 필요", Toast.LENGTH_SHORT);
            if (listener != null) {
                listener.onSignInError("MSAL이 초기화되지 않았습니다.");
            }
            return;
        }

        LogUtil.debug("OneDriveAuthManager", "대화형 로그인 시작 - 스코프: " + java.util.Arrays.toString(scopes));

        // With Prompt.SELECT_ACCOUNT, MSAL shows account selection to the user.
        SignInParameters signInParameters = SignInParameters.builder()
                .withActivity(activity)
                .withLoginHint("")
                .withScopes(Arrays.asList(scopes))
                .withPrompt(Prompt.SELECT_ACCOUNT)
                .withCallback(new AuthenticationCallback() {
                    @Override
                    public void onSuccess(IAuthenticationResult authenticationResult) {
                        LogUtil.debug("OneDriveAuthManager", "로그인 성공");

                        // Same handling as SilentSignInCallback.onSuccess: derive a display name,
                        // store it with the token, then notify the listener.
                        String token = authenticationResult.getAccessToken();
                        IAccount account = authenticationResult.getAccount();
                        String name = resolveDisplayName(account);
                        saveToken(token, name);

                        if (listener != null) {
                            listener.onSignedIn(token, name);
                        }
                    }

                    @Override
                    public void onError(MsalException exception) {
                        LogUtil.error("OneDriveAuthManager", "로그인 실패: " + exception.getMessage());
                        String errMsg = exception.getMessage();
                        if (errMsg != null && errMsg.length() > 20) {
                            errMsg = errMsg.substring(0, 20);
                        }
                        ToastUtil.show(errMsg != null ? errMsg : "로그인 실패", Toast.LENGTH_SHORT);
                        // The toast shows the raw shortened message, while the listener gets the
                        // categorised text from describeError.
                        String errorMessage = describeError(exception);
                        if (listener != null) {
                            listener.onSignInError(errorMessage);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation is reported through onSignInError too, so listeners can
                        // tell it apart from a failure only by the message text.
                        LogUtil.debug("OneDriveAuthManager", "로그인 취소됨");
                        ToastUtil.show("로그인 취소", Toast.LENGTH_SHORT);
                        if (listener != null) {
                            listener.onSignInError("로그인이 취소되었습니다.");
                        }
                    }
                })
                .build();

        msalApp.signIn(signInParameters);
    }

    /**
     * 자동 로그인 시도 - 저장된 계정이 있으면 토큰을 조용히 갱신
     */
    public void signInSilently(Activity activity) {
        // Unlike signIn, a missing MSAL app here is only logged, with no toast and no listener
        // call.
        if (msalApp == null) {
            LogUtil.debug("OneDriveAuthManager", "MSAL이 초기화되지 않아 자동 로그인 불가");
            return;
        }

        LogUtil.debug("OneDriveAuthManager", "자동 로그인 시도 시작");

        // The outcome continues in AccountLoadCallback, which either asks for a token silently or
        // falls back to interactive sign-in on this activity.
        msalApp.getCurrentAccountAsync(new AccountLoadCallback(this, activity));
    }

    /**
     * After this, calls that check msalApp return early, callbacks still pending skip notification
     * because listener is null, and clearSession skips the preferences wipe.
     */
    public void release() {
        msalApp = null;
        listener = null;
        context = null;
    }

    /**
     * Checked in the order client, service, UI-required, so the first matching type decides the
     * text. Only the UI-required text leaves out the exception message.
     */
    private String describeError(MsalException exception) {
        if (exception instanceof MsalClientException) {
            return "클라이언트 오류: " + exception.getMessage();
        } else if (exception instanceof MsalServiceException) {
            return "서비스 오류: " + exception.getMessage();
        } else if (exception instanceof MsalUiRequiredException) {
            return "대화형 로그인이 필요합니다.";
        } else {
            return "알 수 없는 오류: " + exception.getMessage();
        }
    }

    public void signOut() {
        if (msalApp == null) {
            LogUtil.error("OneDriveAuthManager", "MSAL이 초기화되지 않았습니다.");
            ToastUtil.show("MSAL 초기화 필요", Toast.LENGTH_SHORT);
            if (listener != null) {
                listener.onSignOutError("MSAL이 초기화되지 않았습니다.");
            }
            return;
        }

        LogUtil.debug("OneDriveAuthManager", "로그아웃 시작");

        // The session is cleared only after MSAL confirms sign-out. On error, the stored token,
        // name and flag are left as they were.
        msalApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                LogUtil.debug("OneDriveAuthManager", "로그아웃 성공");

                clearSession();

                if (listener != null) {
                    listener.onSignedOut();
                }
            }

            @Override
            public void onError(MsalException exception) {
                LogUtil.error("OneDriveAuthManager", "로그아웃 실패: " + exception.getMessage());
                String errMsg = exception.getMessage();
                if (errMsg != null && errMsg.length() > 20) {
                    errMsg = errMsg.substring(0, 20);
                }
                ToastUtil.show(errMsg != null ? errMsg : "로그아웃 실패", Toast.LENGTH_SHORT);

                if (listener != null) {
                    // The listener receives the whole message, unlike the shortened toast.
                    listener.onSignOutError(exception.getMessage());
                }
            }
        });
    }

}
