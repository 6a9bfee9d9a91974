// Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget.ShareDialog): links and
// photos can be shared; showing the dialog opens the stand-in share screen (FacebookActivity), which
// posts nowhere and reads no content, and its answer reaches the registered callback: posted, or
// cancelled.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 0xface + 1;

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) callback.onSuccess(new Sharer.Result());
            else if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
            else callback.onError(new FacebookException("Share failed with result " + resultCode));
        });
    }

    public void show(Object content) {
        mActivity.startActivityForResult(new Intent(mActivity, FacebookActivity.class).setAction("share"), REQUEST_CODE);
    }
}
