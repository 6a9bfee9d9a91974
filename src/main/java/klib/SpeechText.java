/*
 * Wraps the platform text-to-speech engine in static methods for native code. init creates one
 * shared engine whose asynchronous setup callback either picks a locale or discards the engine;
 * speak queues text on it, and release shuts it down. Each utterance uses its own text as the
 * utterance id, so when the listener reports it finished or failed, that same string goes back to
 * native code. The engine object exists before its setup callback runs, so speak can reach an
 * engine that is still starting.
 */
package klib;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import org.axmol.lib.AxmolEngine;

public class SpeechText {
    private static final int LANGUAGE_CHT = 0;  //繁體中文(台灣)
    private static final int LANGUAGE_CHS = 1;  //簡體中文(中國)
    private static final int LANGUAGE_EN = 2;   //英文(English)
    private static final int LANGUAGE_JA = 3;   //日文(日本語)

    /**
     * Shared engine; null means not yet created, released, or dropped because setup failed.
     */
    private static TextToSpeech s_TextToSpeech = null;

    static void onSpeechCompleted(String ref) {
        nativeSpeechTextCompleted(ref);
    }
    //初始化
    public static void init(final int nLanguage) {
        if(s_TextToSpeech == null)
        {
            s_TextToSpeech=new TextToSpeech(AxmolEngine.getActivity(), status ->
                    {
                        // release() may have run before this asynchronous callback arrives, and
                        // then there is nothing left to configure.
                        if(s_TextToSpeech == null)
                        {
                            return;
                        }
                        //默認中文
                        Locale l = Locale.TRADITIONAL_CHINESE;
                        if (status == TextToSpeech.SUCCESS)
                        {
                            // Any code other than the three listed, including LANGUAGE_CHT, keeps
                            // the traditional Chinese default.
                            switch (nLanguage)
                            {
                                case LANGUAGE_CHS:
                                    l = Locale.SIMPLIFIED_CHINESE;
                                    break;
                                case LANGUAGE_EN:
                                    l = Locale.ENGLISH;
                                    break;
                                case LANGUAGE_JA:
                                    l = Locale.JAPANESE;
                                    break;
                            }
                            int result = s_TextToSpeech.isLanguageAvailable(l);
                            // Non-negative results mean the language, possibly with its country,
                            // is usable. For example, English reported as LANG_MISSING_DATA is a
                            // negative value and falls through to shutdown.
                            if (result >= TextToSpeech.LANG_AVAILABLE)
                            {
                                s_TextToSpeech.setLanguage(l);
                                return;
                            }
                        }
                        // Reached on setup failure or an unusable language; nulling the field lets
                        // the next speak call start over.
                        s_TextToSpeech.shutdown();
                        s_TextToSpeech = null;
                    }
            );
            s_TextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {
                }

                @Override
                public void onDone(String s) {
                    // Completion and error are reported the same way, so native code gets one
                    // callback per utterance however it ends.
                    onSpeechCompleted(s);
                }

                @Override
                public void onError(String s) {
                    onSpeechCompleted(s);
                }
            });
        }
    }
    //释放
    public static void release() {
        if (s_TextToSpeech != null)
        {
            s_TextToSpeech.shutdown();
            s_TextToSpeech = null;
        }
    }
    //阅读文字
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean speak(final String text) {
        // When the engine is not ready, setup starts with traditional Chinese whatever language
        // was asked for before, and false is returned. This text is not queued, so the caller must
        // call again later.
        if(s_TextToSpeech == null )
        {
            init(LANGUAGE_CHT);
            return false;
        }
        Bundle arg = new Bundle();
        arg.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        // QUEUE_ADD plays after utterances already queued rather than cutting them off; this
        // Bundle overload needs API 21, hence the annotation.
        return s_TextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, arg, text) == TextToSpeech.SUCCESS;
    }
    private static native void nativeSpeechTextCompleted(String ref);
}
