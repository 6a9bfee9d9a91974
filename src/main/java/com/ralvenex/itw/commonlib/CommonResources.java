/*
 * Holds resource ids as static int fields grouped by resource kind, so the shared code in
 * AppConfig can find its dialog layouts, strings, icons and music through plain fields. Each field
 * is 0 until assigned.
 */
package com.ralvenex.itw.commonlib;

/**
 * Resource ids of the app, registered once by the splash screen for the library's dialogs and
 * pages.
 */
public class CommonResources {
    public static class strings {
        public static int appName, noNetwork, sayThank, defaultMarquee, language, versionCode,
                progressExit;
        public static int alertUserAgreementTitle, alertRuleTitle, alertOk, alertChangeLanguage,
                alertCancel, alertRateNow, alertExitTitle, alertExitAppMsg, alertRateLater,
                alertTrace, alertStack, alertEnable, alertDisable;
        public static int myRankTitle, myRankHint1, myRankHint2;
        public static int errorService1, errorService2, errorService3, errorService4,
                errorService5, errorService, titleService, titleLanguage;
        public static int tipsNickname, tipsTapjoy, tipsServer, tipsConnect, tipsPayment,
                tipsService, tipsSingleGame, tipsOption, tipsSavingMode;
        public static int keepLocal;
    }

    public static class drawables {
        public static int empty, iconHappy, iconNeutral, iconSad, iconSys1, iconSys2, iconSys3,
                iconSys4, iconSys5;
    }

    public static class layouts {
        /**
         * Inflated by AppConfig as the bodies of the language, nickname and service dialogs and as
         * the custom toast view.
         */
        public static int language, nickname, service, notify;
    }

    public static class ids {
        public static int language, nickname, contact, service, message, adBanner;
    }

    public static class arrays {
        public static int languageArray, serviceArray;
    }

    public static class raws {
        /**
         * The looping music that AppConfig.createMusicPlayer plays.
         */
        public static int scene;
    }
}
