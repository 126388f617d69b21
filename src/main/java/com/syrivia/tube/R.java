package com.syrivia.tube;

public final class R {
    private R() {}

    public static final class drawable {
        public static int badge_pill=2131165305;
        public static int ic_background=2131165320;
        public static int ic_chevron_down=2131165327;
        public static int ic_chevron_up=2131165328;
        public static int ic_download=2131165331;
        public static int ic_history=2131165332;
        public static int ic_home=2131165333;
        public static int ic_karaoke=2131165334;
        public static int ic_launcher=2131165336;
        public static int ic_launcher_background=2131165337;
        public static int ic_launcher_foreground=2131165338;
        public static int ic_person=2131165346;
        public static int ic_save=2131165347;
        public static int ic_settings=2131165349;
        public static int ic_shield=2131165350;
        public static int lamp_dot=2131165352;
        public static int qris_payment=2131165425;

        private drawable() {}
    }

    public static final class id {
        public static int accountStatusTv=2131230768;
        public static int activeVideoDownloadBar=2131230787;
        public static int activeVideoDownloadBtn=2131230788;
        public static int activeVideoTitleTv=2131230789;
        public static int adBlockSwitch=2131230791;
        public static int autoPlayDesc=2131230806;
        public static int autoPlaySwitch=2131230807;
        public static int bassSeek=2131230810;
        public static int bassVal=2131230811;
        public static int bgPlayBtn=2131230814;
        public static int bgPlaySwitch=2131230815;
        public static int bottomChevronIcon=2131230818;
        public static int bottomMenuContainer=2131230819;
        public static int bottomMenuHandle=2131230820;
        public static int bottomMenuRow=2131230821;
        public static int bottomSettingsSheet=2131230822;
        public static int cleanSeek=2131230837;
        public static int cleanVal=2131230838;
        public static int clearHistoryBtn=2131230839;
        public static int closeHistoryBtn=2131230844;
        public static int closeSettingsBtn=2131230845;
        public static int downloadBtn=2131230878;
        public static int echoSeek=2131230889;
        public static int echoVal=2131230890;
        public static int fullscreenContainer=2131230919;
        public static int historyBtn=2131230931;
        public static int historyOverlay=2131230932;
        public static int homeYtSettingsBtn=2131230935;
        public static int importLocalMediaBtn=2131230943;
        public static int karaokeBtn=2131230952;
        public static int karaokeSwitch=2131230953;
        public static int lampAdblock=2131230955;
        public static int lampBg=2131230956;
        public static int lampCleaner=2131230957;
        public static int lampKaraoke=2131230958;
        public static int loginBtn=2131230968;
        public static int mainVerticalLayout=2131230970;
        public static int midSeek=2131230996;
        public static int midVal=2131230997;
        public static int miniLampAdblock=2131231000;
        public static int miniLampBg=2131231001;
        public static int miniLampCleaner=2131231002;
        public static int miniLampKaraoke=2131231003;
        public static int onboardingBottomArrow=2131231051;
        public static int onboardingDesc=2131231052;
        public static int onboardingNextBtn=2131231053;
        public static int onboardingOverlay=2131231054;
        public static int onboardingPrevBtn=2131231055;
        public static int onboardingSkipTopBtn=2131231056;
        public static int onboardingStepBadge=2131231057;
        public static int onboardingTipBox=2131231058;
        public static int onboardingTitle=2131231059;
        public static int onboardingTopArrow=2131231060;
        public static int presetCleanBtn=2131231091;
        public static int presetKaraokeBtn=2131231092;
        public static int presetNormalBtn=2131231093;
        public static int resetAudioBtn=2131231101;
        public static int saveBtn=2131231109;
        public static int settingBtn=2131231133;
        public static int songListContainer=2131231145;
        public static int statusBadge=2131231163;
        public static int swipeRefresh=2131231168;
        public static int tabAllBtn=2131231169;
        public static int tabHistoryBtn=2131231170;
        public static int tabKaraokeBtn=2131231171;
        public static int tabSavedBtn=2131231173;
        public static int toggleBtn=2131231208;
        public static int topUrlBar=2131231211;
        public static int trebleSeek=2131231223;
        public static int trebleVal=2131231224;
        public static int tutorialSettingsBtn=2131231226;
        public static int urlInput=2131231231;
        public static int vipActionBtn=2131231238;
        public static int vipBadgeBtn=2131231239;
        public static int vipBadgeText=2131231240;
        public static int vipCardSetting=2131231241;
        public static int vipStatusDesc=2131231242;
        public static int vipStatusTitle=2131231243;
        public static int vocalCutSeek=2131231246;
        public static int vocalCutVal=2131231247;
        public static int volumeSeek=2131231248;
        public static int volumeVal=2131231249;
        public static int webView=2131231250;
        public static int welcomeOverlay=2131231251;

        private id() {}
    }

    public static final class layout {
        public static int activity_main=2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher=2131558400;
        public static int ic_launcher_round=2131558401;

        private mipmap() {}
    }

    public static final class raw {
        public static int sfx_asik=2131689472;
        public static int sfx_hore=2131689473;
        public static int sfx_tawa=2131689474;
        public static int sfx_tepuk=2131689475;

        private raw() {}
    }

    public static final class string {
        public static int app_name=2131755036;

        private string() {}
    }

    public static final class style {
        public static int Theme_NoAdsTube=2131821172;

        private style() {}
    }
}
