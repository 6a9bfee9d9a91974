/*
 * Connects the Facebook SDK's login, Graph requests and share dialogs to native game code, which
 * gets every SDK-driven outcome through the static native callbacks with the RESULT_* codes. init
 * must run first: it creates the shared CallbackManager, registers the login and share callbacks
 * on it, and adds an instance as activity-result listener so results from SDK activities reach
 * those callbacks. A successful login is not reported at once; trackProfile waits for the SDK to
 * publish a profile, and getProfile then sends id, display name and picture URL. Error messages
 * from failed logins and posts are kept in m_strLastError for getLastError.
 */
package org.jalroria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoginStatusCallback;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.axmol.lib.AxmolEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInFacebook implements PreferenceManager.OnActivityResultListener {
	/**
	 * Codes passed as the int result argument of each native callback.
	 */
	private static final int RESULT_CANCELED = 0;
	private static final int RESULT_SUCCESS = 1;
	private static final int RESULT_ERROR = -1;
	private static final int RESULT_ERROR_INIT = -2;
	private static final int RESULT_UNSUPPORTED = -3;

	/**
	 * Stays null until init runs; login and the business and logout methods test it to detect that
	 * init has not been called.
	 */
	private static CallbackManager m_CallbackManager;
    private static ShareDialog m_ShareDialog;
    /**
     * Starts empty and is overwritten only by the login and share onError handlers.
     */
    private static String m_strLastError = "";

	private static native void nativeLoginResult(int result, String id, String name, String url);
	private static native void nativePostResult(int result);
	private static native void nativeBusinessIDResult(int result, String ids);
	private static native void nativeBusinessTokenResult(int result, String id, String token);

	/**
	 * Fetches /me/ids_for_business asynchronously and reports a comma-separated list of id_appId
	 * pairs, e.g. entries {id "A", app {id "B"}} and {id "C", app {id "D"}} give "A_B,C_D".
	 */
	public static void businessID() {
		if (m_CallbackManager == null) {
			nativeBusinessIDResult(RESULT_ERROR_INIT, "");
			return;
		}
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			nativeBusinessIDResult(RESULT_ERROR, "");
			return;
		}
		GraphRequest request = new GraphRequest(accessToken, "/me/ids_for_business", null, HttpMethod.GET,
				response -> {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.d("SignIn Facebook", "Business ID Exception: " + error.getErrorMessage());
						nativeBusinessIDResult(RESULT_ERROR, "");
						return;
					}
					JSONObject json = response.getJSONObject();

					if (json == null) {
						Log.d("SignIn Facebook", "JSON data error");
						nativeBusinessIDResult(RESULT_ERROR, "");
						return;
					}

					StringBuilder result = new StringBuilder();

					// If any entry lacks the "data" array or an "app" object, the JSONException
					// ends the loop, and the pairs gathered up to that point are still sent with
					// RESULT_SUCCESS.
					try {
						JSONArray array = json.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject businessInfo = array.getJSONObject(i);

							String id = businessInfo.optString("id");
							String appId = businessInfo.getJSONObject("app").optString("id");

							// A comma goes only between pairs, so one entry gives "A_B" and no
							// data gives an empty string.
							if (result.length() != 0)
								result.append(",");

							result.append(id).append("_").append(appId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					nativeBusinessIDResult(RESULT_SUCCESS, result.toString());
				});
		request.executeAsync();
	}

	/**
	 * Asks for the token_for_business field through the query string of the Graph path; optString
	 * yields an empty id or token when the field is absent.
	 */
	public static void businessToken() {
		if (m_CallbackManager == null) {
			nativeBusinessTokenResult(RESULT_ERROR_INIT, "", "");
			return;
		}
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			nativeBusinessTokenResult(RESULT_ERROR, "", "");
			return;
		}
		GraphRequest request = new GraphRequest(accessToken, "/me?fields=token_for_business", null, HttpMethod.GET,
				response -> {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.d("SignIn Facebook", "Business Token Exception: " + error.getErrorMessage());
						nativeBusinessTokenResult(RESULT_ERROR, "", "");
						return;
					}
					JSONObject json = response.getJSONObject();

					if (json == null) {
						Log.d("SignIn Facebook", "JSON data error");
						nativeBusinessTokenResult(RESULT_ERROR, "", "");
						return;
					}

					nativeBusinessTokenResult(RESULT_SUCCESS, json.optString("id"), json.optString("token_for_business"));
				});
		request.executeAsync();
	}

    /**
     * True checks whether link content can be shown, false whether photo content can.
     */
    public static boolean canShareContent(final boolean canLink)
    {
        return ShareDialog.canShow((canLink) ? ShareLinkContent.class : SharePhotoContent.class);
    }

    static void setLastError(final String str) {
	    m_strLastError = str;
    }

    /**
     * Entry point for the profile tracker, which passes the newly published profile.
     */
    static boolean loginWithProfile(final Profile profile)
    {
        return getProfile(profile);
    }

	static void sendLoginResult(final int result, final String id, final String name, final String profile)
	{
		nativeLoginResult(result, id, name, profile);
	}

    public static String getLastError()
    {
        return m_strLastError;
    }

    /**
     * Returns false only when there is no unexpired access token; it returns true even when no
     * profile is available, in which case nothing is sent to native code. The display name joins
     * the non-empty first, middle and last names with single spaces, so "Ann", "", "Lee" gives
     * "Ann Lee".
     */
    private static boolean getProfile(final Profile new_profile)
    {
    	AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	if (accessToken == null || accessToken.isExpired())
    		return false;

		Profile profile = (new_profile != null) ? new_profile : Profile.getCurrentProfile();
		if (profile != null)
		{
			Uri uri = profile.getProfilePictureUri(130,130);
			String strName = "";
			String strID = profile.getId();
			String strProfile = uri == null ? "" : uri.toString();
			String strFN = profile.getFirstName();
			String strMN = profile.getMiddleName();
			String strLN = profile.getLastName();

			if (!strFN.isEmpty())
				strName += strFN;

			if (!strMN.isEmpty()) {
				if (!strName.isEmpty())
					strName += " ";
				strName += strMN;
			}

			if (!strLN.isEmpty()) {
				if (!strName.isEmpty())
					strName += " ";
				strName += strLN;
			}

			nativeLoginResult(RESULT_SUCCESS, strID, strName, strProfile);
		}

		return true;
    }

    static void sendPostResult(final int result) {
		nativePostResult(result);
	}

	/**
	 * The profile may not be loaded yet when login completes, so the result is sent from the
	 * tracker instead of here.
	 */
	static void onLoginSucceeded() {
		trackProfile();
	}

    /**
     * A second call returns at once because the callback manager already exists, so callbacks and
     * listeners are registered only once.
     */
    public static void init()
    {
    	if (m_CallbackManager != null)
    		return;

		m_CallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(m_CallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult result)
					{
						// No result goes to native code here; it follows when trackProfile sees
						// the profile change.
						onLoginSucceeded();

						Log.d("SignIn Facebook", "FacebookSignIn SignIn("+RESULT_CANCELED+")");
					}

					@Override
					public void onCancel()
					{
                        Log.d("SignIn Facebook", "FacebookSignIn SignIn canceled");
						sendLoginResult(RESULT_CANCELED, "", "", "");
					}

					@Override
					public void onError(FacebookException error)
					{
                        setLastError(error.getMessage());
                        Log.d("SignIn Facebook", "FacebookSignIn Error: " + error.getLocalizedMessage());
						sendLoginResult(RESULT_ERROR, "", "", "");
					}
				});

		// Without this listener the login and share activities' results never reach
		// m_CallbackManager, and none of the callbacks above would fire.
		AxmolEngine.addOnActivityResultListener(new SignInFacebook());

        // 初始化Post回调
        m_ShareDialog = new ShareDialog(AxmolEngine.getActivity());
        m_ShareDialog.registerCallback(m_CallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        sendPostResult(RESULT_SUCCESS);
                    }

                    @Override
                    public void onCancel() {
                        sendPostResult(RESULT_CANCELED);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // A cancellation reported as an error is dropped, so no post result is
                        // sent for it.
                        if (error instanceof FacebookOperationCanceledException)
                            return;
                        setLastError(error.getMessage());
                        Log.d("SignIn Facebook", "Facebook Post Exception: " + error.getLocalizedMessage());
                        sendPostResult(RESULT_ERROR);
                    }
                });
    }

	/**
	 * Uses the same unexpired-token test as getProfile.
	 */
	public static boolean isLogin()
	{
    	AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && !accessToken.isExpired();
	}

	public static void login()
	{
		if (m_CallbackManager == null)
		{
			nativeLoginResult(RESULT_ERROR_INIT, "", "", "");
			return;
		}

		// With a valid token the result has already been sent if a profile existed, so no new
		// login starts.
		if (getProfile(null))
		{
            Log.d("SignIn Facebook", "FacebookSignIn SignIn("+RESULT_SUCCESS+")");
            return;
		}

		final Activity activity = AxmolEngine.getActivity();

		// The status check runs on the UI thread; the activity is captured beforehand for the
		// callback.
		AxmolEngine.getActivity().runOnUiThread(() -> LoginManager.getInstance().retrieveLoginStatus(activity, new LoginStatusCallback() {
			@Override
			public void onCompleted(AccessToken token) {
				// A silent login found a token; the profile is reported once the tracker sees it.
				onLoginSucceeded();
			}

			@Override
			public void onFailure() {
				// Falls back to the interactive login asking only for public_profile; its outcome
				// arrives through the LoginManager callback registered in init.
				LoginManager.getInstance().logInWithReadPermissions(AxmolEngine.getActivity(),
						Collections.singletonList("public_profile"));
			}

			@Override
			public void onError(Exception e) {
				Log.d("SignIn Facebook", "Express Login Exception: " + e.getLocalizedMessage());
				sendLoginResult(RESULT_ERROR, "", "", "");
			}
		}));
	}
	
    /**
     * Revokes the app's permissions with a DELETE request, then clears the local login in the
     * response callback whatever the response says.
     */
    public static void  logout()
    {
		if (m_CallbackManager == null)
			return;

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null)
			return;

		GraphRequest request = new GraphRequest(accessToken, "/me/permissions/", null, HttpMethod.DELETE,
				response -> LoginManager.getInstance().logOut());
		request.executeAsync();
    }

	/**
	 * On success the outcome is reported later by the share callback; RESULT_UNSUPPORTED is sent
	 * at once when link sharing cannot be shown or init has not created the dialog.
	 */
	public static void postLink(final String link)
    {
        if (ShareDialog.canShow(ShareLinkContent.class) && m_ShareDialog != null)
        {
            ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(link)).build();
            m_ShareDialog.show(content);
        }
        else
            nativePostResult(RESULT_UNSUPPORTED);

        Log.i("Facebook", "postLink failed");
    }

	/**
	 * Decodes the image file as ARGB_8888 and shares it with topic as its hashtag; the result
	 * comes from the share callback.
	 */
	public static void postPhoto(final String path, final String topic)
    {
        if (ShareDialog.canShow(SharePhotoContent.class) && m_ShareDialog != null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // When the file cannot be decoded the method returns without sending any post result.
            if (bitmap == null)
                return;

            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();
            ArrayList<SharePhoto> photos = new ArrayList<>(2);
            photos.add(photo);

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .setPhotos(photos)
                    .setShareHashtag(new ShareHashtag.Builder().setHashtag(topic).build())
                    .build();
            m_ShareDialog.show(content);
            return;
        }
        else
            nativePostResult(RESULT_UNSUPPORTED);

        Log.i("Facebook", "postPhoto failed");
    }

    /**
     * One-shot tracker: it stops after the first profile change and reports that profile through
     * loginWithProfile.
     */
    private static void trackProfile()
    {
		new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile)
			{
				stopTracking();
				loginWithProfile(newProfile);
			}
		}.startTracking();
    }

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (m_CallbackManager != null)
			m_CallbackManager.onActivityResult(requestCode, resultCode, intent);
		return false;
	}
}
