/*
 * Every step prints "call -> result" to standard output and nothing is asserted, so the run fails
 * only on an exception. AppActivity is set up before any call. The AppSetID and Admob answers
 * arrive later as NativeLog entries, so the run polls for them while draining the main looper.
 */
package org.axmol.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import klib.PlatformFunc;
import klib.other.CryptText;

import org.axmol.lib.natives.NativeLog;
import org.axmol.lib.natives.ShadowAdmobHelper;
import org.axmol.lib.natives.ShadowPlatformFunc;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.sellelin.AdmobHelper;

import java.time.Duration;
import java.util.Arrays;

/**
 * Plays the engine: starts AppActivity and calls the glue's entry points as native code would,
 * printing what comes back. Run: mvn -B test -Dtest=GlueExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlatformFunc.class, ShadowAdmobHelper.class})
public class GlueExample {
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        print("PlatformFunc.getOSName()", PlatformFunc.getOSName());
        print("PlatformFunc.getOSVersion()", PlatformFunc.getOSVersion());
        print("PlatformFunc.getBundleID()", PlatformFunc.getBundleID());
        print("PlatformFunc.getGUID()", PlatformFunc.getGUID());

        PlatformFunc.setProfileString("player", "Ann");
        print("PlatformFunc.getProfileString(\"player\", \"\")", PlatformFunc.getProfileString("player", ""));

        // decryptNumber below is given the same IV and key as init, so it reads back the "2a"
        // prefix as the number 42.
        CryptText.init("0123456789abcdef", "fedcba9876543210");
        String sealed = new CryptText().encrypt("2a_coins");
        print("CryptText.encrypt(\"2a_coins\")", sealed);
        print("CryptText.decrypt(...)", "\"" + new CryptText().decrypt(sealed) + "\"");
        print("PlatformFunc.decryptNumber(...)", PlatformFunc.decryptNumber("0123456789abcdef", "fedcba9876543210", sealed));

        PlatformFunc.getAppSetID();
        // The loop polls at most 1500 times, sleeping 20 ms each time (about 30 s of wall time),
        // and idles the looper on every pass so that posted callbacks can log.
        for (int i = 0; i < 1500 && NativeLog.last("nativeAppSetID") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("PlatformFunc.getAppSetID() => nativeAppSetID", Arrays.toString(NativeLog.last("nativeAppSetID")));

        AdmobHelper.init("interstitial-unit", "reward-unit");
        // Each pass also moves the looper clock on by 31 seconds, so delayed ad loads fall due in
        // few passes.
        for (int i = 0; i < 2000 && NativeLog.last("nativeRewardCallback") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        }
        // Arrays.toString prints "null" for a callback that never arrived.
        print("AdmobHelper.init => interstitial, reward", Arrays.toString(NativeLog.last("nativeInterstitialCallback"))
                + ", " + Arrays.toString(NativeLog.last("nativeRewardCallback")));
    }
}
