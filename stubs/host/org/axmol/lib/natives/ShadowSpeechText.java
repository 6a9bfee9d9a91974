// Stand-in for the engine's native half of klib.SpeechText (see NativeLog).
package org.axmol.lib.natives;

import klib.SpeechText;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SpeechText.class)
public class ShadowSpeechText {
    @Implementation
    protected static void nativeSpeechTextCompleted(String ref) {
        NativeLog.record("nativeSpeechTextCompleted", ref);
    }
}
