/*
 * Runs IGGNativeUtils.fetchGoogleToken and fetchGoogleTokenLegacy end to end. The game activity
 * starts GetGoogleAccountTokenProxyActivity for a result, the proxy starts sign-in or an account
 * picker, and the outcome reaches the listener as a success flag and a token. The
 * GoogleAuthService shadow replaces GoogleAuthUtil.getToken with answers that each test queues, so
 * the legacy path can be made to ask for authorization or to fail. Results are collected in a list
 * and a latch, because the legacy fetch reports from another thread.
 */
package com.syvitia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The proxy activity between the game and Google's sign-in and token services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleTokenTest.GoogleAuthService.class)
public class GoogleTokenTest {

    /** Google's token service, which GoogleAuthUtil reaches on the legacy fetch's own thread. */
    @Implements(GoogleAuthUtil.class)
    public static class GoogleAuthService {
        /**
         * Answers for successive getToken calls: an exception is thrown, and anything else becomes
         * the token. The list is static, so setUp clears it to stop answers carrying over between
         * tests.
         */
        static final List<Object> answers = new ArrayList<>();

        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws Exception {
            // Answers are taken in order, so a test queues one per expected call; on an empty
            // list, remove(0) throws.
            Object answer = answers.remove(0);
            if (answer instanceof Exception) {
                throw (Exception) answer;
            }
            // The account name is appended so that a test can see which account the token was
            // fetched for.
            return answer + " for " + accountName;
        }
    }

    /**
     * Counted down by the listener, so tests on the legacy path can wait for the answer from the
     * other thread.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Receives the success flag and then the token, so one listener call leaves a two-element
     * list.
     */
    private final List<Object> result = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() {
        // The game activity is built fresh for each test, so the next activity it starts is the
        // proxy.
        game = Robolectric.buildActivity(SeSUDKActivity.class).setup().get();
        GoogleAuthService.answers.clear();
    }

    private void listen(boolean success, String token) {
        result.add(success);
        result.add(token);
        done.countDown();
    }

    /** Starts the proxy activity as Android would from the game's startActivityForResult. */
    private GetGoogleAccountTokenProxyActivity startProxy() {
        // Takes the intent the game started and builds the proxy from it, so the proxy runs with
        // exactly what the game sent.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(GetGoogleAccountTokenProxyActivity.class, started).setup().get();
    }

    @Test
    public void signInHandsTheIdTokenToTheListener() throws Exception {
        IGGNativeUtils.fetchGoogleToken(this::listen);
        GetGoogleAccountTokenProxyActivity proxy = startProxy();
        // The first activity the proxy starts is the sign-in request; its result is fed back
        // below.
        ShadowActivity.IntentForResult signIn = shadowOf(proxy).getNextStartedActivityForResult();

        GoogleSignInAccount account = mock(GoogleSignInAccount.class);
        when(account.getIdToken()).thenReturn("id-token");
        Intent answer = new Intent();
        // CALLS_REAL_METHODS keeps the other GoogleSignIn statics real; only reading the account
        // from this answer intent is replaced.
        try (MockedStatic<GoogleSignIn> google = mockStatic(GoogleSignIn.class, CALLS_REAL_METHODS)) {
            google.when(() -> GoogleSignIn.getSignedInAccountFromIntent(answer)).thenReturn(Tasks.forResult(account));
            shadowOf(proxy).receiveResult(signIn.intent, Activity.RESULT_OK, answer);
        }
        // The listener gets success and the account's ID token, and the proxy finishes itself.
        assertEquals(List.of(true, "id-token"), result);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void cancelledSignInReportsFailure() {
        IGGNativeUtils.fetchGoogleToken(this::listen);
        GetGoogleAccountTokenProxyActivity proxy = startProxy();
        Intent signIn = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // A cancelled result with no data is reported as failure with an empty token.
        shadowOf(proxy).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false, ""), result);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void legacyFetchAsksForAuthorizationThenFetchesAgain() throws Exception {
        Intent authorization = new Intent("grant-access");
        // The first getToken call throws the recoverable exception carrying the authorization
        // intent, and the second returns the token.
        GoogleAuthService.answers.add(new UserRecoverableAuthException("NeedPermission", authorization));
        GoogleAuthService.answers.add("oauth-token");

        IGGNativeUtils.fetchGoogleTokenLegacy(this::listen);
        GetGoogleAccountTokenProxyActivity proxy = startProxy();
        Intent picker = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // Choosing an account passes its name to the fetch that runs on the other thread.
        shadowOf(proxy).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ada@example.com"));

        // The recoverable exception makes the proxy start the authorization intent, and nothing
        // reaches the listener until that intent is answered.
        AppJobsTest.idleUntil(() -> shadowOf(proxy).peekNextStartedActivityForResult() != null);
        assertEquals("grant-access", shadowOf(proxy).getNextStartedActivityForResult().intent.getAction());
        assertTrue(result.isEmpty());

        // Answering the authorization with OK leads to the second getToken call; its token, with
        // the account name appended by the shadow, reaches the listener.
        shadowOf(proxy).receiveResult(authorization, Activity.RESULT_OK, null);
        AppJobsTest.idleUntil(() -> done.getCount() == 0);
        assertEquals(List.of(true, "oauth-token for ada@example.com"), result);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void legacyFetchFailureReportsFailure() throws Exception {
        // An IOException from getToken is reported as failure with an empty token.
        GoogleAuthService.answers.add(new java.io.IOException("offline"));
        IGGNativeUtils.fetchGoogleTokenLegacy(this::listen);
        GetGoogleAccountTokenProxyActivity proxy = startProxy();
        Intent picker = shadowOf(proxy).getNextStartedActivityForResult().intent;
        shadowOf(proxy).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ada@example.com"));
        AppJobsTest.idleUntil(() -> done.getCount() == 0);
        assertEquals(List.of(false, ""), result);
    }
}
