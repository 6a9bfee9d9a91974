// Stand-in for the Facebook SDK's Profile (com.facebook.Profile): a user's id and names. Setting the
// current profile tells the started ProfileTrackers of the change. The picture is the Graph
// picture address of the user, of the size asked for.
package com.facebook;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    private static Profile sCurrent;
    static final List<ProfileTracker> sTrackers = new ArrayList<>();

    private final String mId;
    private final String mFirstName;
    private final String mMiddleName;
    private final String mLastName;

    public Profile(String id, String firstName, String middleName, String lastName) {
        mId = id;
        mFirstName = firstName;
        mMiddleName = middleName;
        mLastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrent;
        sCurrent = profile;
        if (old == profile) return;
        for (ProfileTracker tracker : new ArrayList<>(sTrackers)) tracker.onCurrentProfileChanged(old, profile);
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getLastName() {
        return mLastName;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + mId + "/picture").buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
