/*
 * Bridges Google Sign-In to native code: each completed login attempt ends in a call to
 * nativeLoginResult with a result code and the account's id, email and display name. init creates
 * the shared client once and registers an instance with AxmolEngine, so the sign-in activity's
 * result comes back through onActivityResult. login answers at once when an account is already
 * signed in; otherwise it starts the sign-in activity and the answer arrives later through that
 * listener. logout and revokeAccess only log on completion.
 */
package org.sellelin;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.axmol.lib.AxmolEngine;

public class SignInGoogle implements PreferenceManager.OnActivityResultListener {
    /**
     * Request code that marks the sign-in activity, so onActivityResult can ignore results meant
     * for other listeners.
     */
    private static final int RC_SIGN_IN = 1111;

    /**
     * Result codes passed as iResult to nativeLoginResult.
     */
    private static final int RESULT_CANCELED     = 0;
    private static final int RESULT_SUCCESS      = 1;
    private static final int RESULT_ERROR        = -1;
    private static final int RESULT_ERROR_INIT   = -2;
    private static final int RESULT_UNSUPPORTED  = -3;


    private static GoogleSignInClient m_GoogleSignInClient = null;

    /**
     * A second call returns early, so the result listener is registered only once. The email scope
     * is requested so that a signed-in account can report its email.
     */
    public static void init()
    {
        if (m_GoogleSignInClient != null) return;

        Activity activity = AxmolEngine.getActivity();
        // Configure Google Sign In
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        m_GoogleSignInClient = GoogleSignIn.getClient(activity,gso);

        AxmolEngine.addOnActivityResultListener(new SignInGoogle());
    }

    public static boolean isLogin()
    {
        Activity activity = AxmolEngine.getActivity();
        // A cached account from an earlier sign-in counts as logged in; no network check is made.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        return account != null;
    }

    public static void login()
    {
        // Without init it reports RESULT_ERROR_INIT with empty strings and starts nothing.
        if (m_GoogleSignInClient == null){nativeLoginResult(RESULT_ERROR_INIT, "", "", "");  return; }

        Activity activity = AxmolEngine.getActivity();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            Log.d("SignIn Google","GoogleSignIn SignIn(1)");
            nativeLoginResult(RESULT_SUCCESS, account.getId(), account.getEmail(), account.getDisplayName());
            return;
        }


        Intent signInIntent = m_GoogleSignInClient.getSignInIntent();
        // The answer is delivered asynchronously to onActivityResult under RC_SIGN_IN.
        activity.startActivityForResult(signInIntent,RC_SIGN_IN);
    }

    public static void logout()
    {
        if (m_GoogleSignInClient == null) return;
        m_GoogleSignInClient.signOut()
                .addOnCompleteListener(AxmolEngine.getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d("SignIn Google","GoogleSignIn Logout");
                    }
                });
    }

    public static void revokeAccess()
    {
        if (m_GoogleSignInClient == null) return;
        m_GoogleSignInClient.revokeAccess()
                .addOnCompleteListener(AxmolEngine.getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d("SignIn Google","GoogleSignIn Revoke");
            }
        });
    }


    /**
     * An OK result whose account cannot be read reports RESULT_UNSUPPORTED, CANCELED maps to
     * RESULT_CANCELED and any other code to RESULT_ERROR. Returns false in every case.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other activities are not sign-in results
        if (requestCode != RC_SIGN_IN) return false;

        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Log.d("SignIn Google","GoogleSignIn SignIn(0)");
                nativeLoginResult(RESULT_SUCCESS, account.getId(), account.getEmail(), account.getDisplayName());
            } catch (Exception e) {
                // Google Sign In failed
                e.printStackTrace();
                nativeLoginResult(RESULT_UNSUPPORTED,"","","");
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            nativeLoginResult(RESULT_CANCELED,"","","");
        }
        else
        {
            nativeLoginResult(RESULT_ERROR,"","","");
        }

        return false;
    }


    /**
     * Implemented in native code; id, email and displayName are empty strings for every
     * non-success result.
     */
    private static native void nativeLoginResult(int iResult,String id,String email,String displayName);
}
