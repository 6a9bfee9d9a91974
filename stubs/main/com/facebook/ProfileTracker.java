// Stand-in for the Facebook SDK's ProfileTracker (com.facebook.ProfileTracker): told of each change
// of the current profile while it is tracking.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!Profile.sTrackers.contains(this)) Profile.sTrackers.add(this);
    }

    public void stopTracking() {
        Profile.sTrackers.remove(this);
    }
}
