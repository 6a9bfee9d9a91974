// Stand-in for the Facebook SDK's GraphRequest (com.facebook.GraphRequest): there is no Graph
// server; a request is answered in-process, on the main looper, from its access token.
// GET /me/ids_for_business lists the user's id in this app; GET /me?fields=... gives the user's id
// and token_for_business (the stand-in's users have one id across a business's apps, so it is
// that id); DELETE /me/permissions/ revokes them. Any other request gets an error.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final HttpMethod mMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mMethod = httpMethod;
        mCallback = callback;
    }

    public void executeAsync() {
        GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(response));
    }

    private GraphResponse answer() {
        Uri uri = Uri.parse(mGraphPath);
        String path = uri.getPath();
        String userId = mAccessToken.getUserId();
        try {
            if (mMethod == HttpMethod.GET && "/me/ids_for_business".equals(path)) {
                JSONObject app = new JSONObject().put("id", mAccessToken.getApplicationId());
                JSONObject id = new JSONObject().put("id", userId).put("app", app);
                return new GraphResponse(new JSONObject().put("data", new JSONArray().put(id)), null);
            }
            if (mMethod == HttpMethod.GET && "/me".equals(path)) {
                JSONObject json = new JSONObject().put("id", userId);
                String fields = uri.getQueryParameter("fields");
                if (fields != null && Arrays.asList(fields.split(",")).contains("token_for_business")) json.put("token_for_business", userId);
                return new GraphResponse(json, null);
            }
            if (mMethod == HttpMethod.DELETE && "/me/permissions/".equals(path)) {
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(null, new FacebookRequestError("Unknown path components: " + mGraphPath));
    }
}
