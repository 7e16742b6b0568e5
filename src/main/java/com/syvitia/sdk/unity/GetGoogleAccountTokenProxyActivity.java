/*
 * Gets a Google token for the Unity game through a short-lived proxy activity. A static fetch
 * method stores the caller's listener and starts this activity from Unity's current activity, with
 * a flag that picks one of two paths. In the default path, Google Sign-In asks for an ID token and
 * email, and the ID token is returned. In the legacy path, the user picks a Google account and
 * GoogleAuthUtil fetches an OAuth token on a worker thread. If that fetch needs the user's
 * consent, the consent screen is opened and the fetch is run again. Both paths end in onComplete,
 * which reports to the listener, hides the dialog and finishes.
 */
package com.syvitia.sdk.unity;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.ApiException;
import com.unity3d.player.UnityPlayer;

public class GetGoogleAccountTokenProxyActivity extends FragmentActivity {
    private static final String OAUTH2 = "oauth2:";
    private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
    private static final String EMAIL_INFO_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
    /**
     * "oauth2:" followed by two scope URLs separated by a space, the scope-string form that
     * GoogleAuthUtil.getToken takes.
     */
    private static final String SCOPES = OAUTH2 + USERINFO_SCOPE + " " + EMAIL_INFO_SCOPE;
    /**
     * Used only on the caller's activity; the next three codes mark results coming back to this
     * activity and are told apart in parseResult.
     */
    private static final int REQ_GET_GOOGLE_ACCOUNT_TOKEN = 55664;
    private static final int REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED_LEGACY = 55665;
    private static final int REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED = 55666;
    private static final int REQUEST_AUTHORIZATION = 55667;
    private static final String IS_USE_LEGACY = "is_use_legacy";
    private static final String TAG = "GetGoogleAccountToken";

    /**
     * Static and shared by every instance: a second fetch before the first completes replaces it,
     * so only the latest caller hears the result.
     */
    private static IGGNativeUtils.GoogleAccountTokenListener sGoogleAccountTokenListener;

    /**
     * Set from the legacy picker result and read by the worker thread in
     * getGoogleAccountTokenLegacy.
     */
    private String email;

    private boolean isUseLegacy = false;
    private ProgressDialog progressDialog;
    private GoogleSignInOptions gso;
    private GoogleSignInClient googleSignInClient;


    /**
     * Needs UnityPlayer.currentActivity to be set, since the intent is built and started from it.
     */
    public static void fetchTokenLegacy(IGGNativeUtils.GoogleAccountTokenListener listener) {
        sGoogleAccountTokenListener = listener;
        Intent intent = new Intent();
        intent.putExtra(IS_USE_LEGACY,true);
        intent.setClass(UnityPlayer.currentActivity, GetGoogleAccountTokenProxyActivity.class);
        UnityPlayer.currentActivity.startActivityForResult(intent, REQ_GET_GOOGLE_ACCOUNT_TOKEN);
    }

    public static void fetchToken(IGGNativeUtils.GoogleAccountTokenListener listener) {
        Log.i(TAG, "GetGoogleAccountToken");
        sGoogleAccountTokenListener = listener;
        Intent intent = new Intent();
        intent.putExtra(IS_USE_LEGACY,false);
        intent.setClass(UnityPlayer.currentActivity, GetGoogleAccountTokenProxyActivity.class);
        UnityPlayer.currentActivity.startActivityForResult(intent, REQ_GET_GOOGLE_ACCOUNT_TOKEN);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoading();
        // A missing extra counts as false, which chooses the Sign-In path.
        isUseLegacy = getIntent().getBooleanExtra(IS_USE_LEGACY,false);
        if (!isUseLegacy) {
            showAccountPicker();
        } else {
            showAccountPickerLegacy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        parseResult(requestCode, resultCode, data);
    }

    private void showLoading() {
        progressDialog = new ProgressDialog(this);
        // A new dialog is created on each call, and hideLoading dismisses the latest one.
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    private void hideLoading() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void showAccountPicker() {
        //requestIdToken ->OAuth Client ID in web type can be found in google developer console
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        googleSignInClient= GoogleSignIn.getClient(this,gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED);
    }

    private void showAccountPickerLegacy() {
        // Limits the picker to "com.google" accounts, with no account preselected.
        Intent accountPickerIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(accountPickerIntent, REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED_LEGACY);
    }

    /**
     * With no listener set, this only closes the dialog and the activity. In the legacy path it
     * runs on the worker thread.
     */
    public void onComplete(final boolean success, final String token) {
        if (sGoogleAccountTokenListener != null)
            sGoogleAccountTokenListener.onComplete(success, token);
        hideLoading();
        finish();
    }

    /**
     * A legacy cancel, a refused consent or an unknown code all fall to the last branch and report
     * failure with an empty token.
     */
    private void parseResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK) {
            getGoogleAccountTokenLegacy();
        } else if(requestCode == REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED_LEGACY && resultCode == RESULT_OK){
            email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            getGoogleAccountTokenLegacy();
        }else if(requestCode == REQ_SELECT_GOOGLE_ACCOUNT_REQUIRED){
            getGoogleAccountToken(data);
        } else {
            onComplete(false,"");
        }
    }

    private void getGoogleAccountToken(Intent data) {
        try {
            // getResult throws ApiException when sign-in failed, so account is only read on
            // success.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);

            String idToken = account.getIdToken();

            Log.d(TAG, "idToken received=" + !TextUtils.isEmpty(idToken));
            // Signs out after taking the token, so this client does not keep the account signed in
            // for the next request.
            googleSignInClient.signOut();
            // An empty or missing ID token falls through to the failure report below.
            if (!TextUtils.isEmpty(idToken)) {
                onComplete(true,idToken);
                return;
            }
        } catch (ApiException e) {
            Log.e(TAG, "", e);
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
        onComplete(false,"");
    }

    private void getGoogleAccountTokenLegacy() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"getGoogleAccountTokenLegacy(email):"+email);
                try {
                    // getToken blocks on the network and may not run on the main thread, which is
                    // why it runs on a worker thread.
                    String token = GoogleAuthUtil.getToken(GetGoogleAccountTokenProxyActivity.this, email, SCOPES);
                    Log.i(TAG, "get google play account token received: " + !TextUtils.isEmpty(token));
                    if (!TextUtils.isEmpty(token)) {
                        onComplete(true, token);
                        return;
                    }

                } catch (final UserRecoverableAuthException e) {
                    // The user is asked for authorization; parseResult fetches again once granted.
                    runOnUiThread(() -> startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION));
                    // Returns without reporting, so the listener waits while the consent screen is
                    // open.
                    return;
                } catch (Exception e) {
                    // Any other exception, such as an I/O or auth error, ends in the failure
                    // report below.
                    e.printStackTrace();
                }
                onComplete(false, "");
            }
        }).start();
    }
}
