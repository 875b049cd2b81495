package com.valratra.tipster;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f050000;
    }
    public static final class drawable {
        public static final int attach_button=0x7f020000;
        public static final int b_attachpicture=0x7f020001;
        public static final int b_attachpicture_down=0x7f020002;
        public static final int b_dontshowagain=0x7f020003;
        public static final int b_dontshowagain_down=0x7f020004;
        public static final int b_nothanks=0x7f020005;
        public static final int b_nothanks_down=0x7f020006;
        public static final int b_ok=0x7f020007;
        public static final int b_ok_down=0x7f020008;
        public static final int b_removepicture=0x7f020009;
        public static final int b_removepicture_down=0x7f02000a;
        public static final int b_signmeup=0x7f02000b;
        public static final int b_signmeup_down=0x7f02000c;
        public static final int b_submit=0x7f02000d;
        public static final int b_submit_down=0x7f02000e;
        public static final int b_takeapicture=0x7f02000f;
        public static final int b_takeapicture_down=0x7f020010;
        public static final int bkg=0x7f020011;
        public static final int bkg1=0x7f020012;
        public static final int bkg1_image=0x7f020013;
        public static final int bkg2=0x7f020014;
        public static final int bkg2_image=0x7f020015;
        public static final int dontshow_button=0x7f020016;
        public static final int emoticon_1=0x7f020017;
        public static final int emoticon_1_off=0x7f020018;
        public static final int emoticon_2=0x7f020019;
        public static final int emoticon_2_off=0x7f02001a;
        public static final int emoticon_3=0x7f02001b;
        public static final int emoticon_3_off=0x7f02001c;
        public static final int emoticon_4=0x7f02001d;
        public static final int emoticon_4_off=0x7f02001e;
        public static final int emoticon_5=0x7f02001f;
        public static final int emoticon_5_off=0x7f020020;
        public static final int emoticonspeech1=0x7f020021;
        public static final int emoticonspeech2=0x7f020022;
        public static final int emoticonspeech3=0x7f020023;
        public static final int emoticonspeech4=0x7f020024;
        public static final int emoticonspeech5=0x7f020025;
        public static final int emoticonspeechdefault=0x7f020026;
        public static final int header=0x7f020027;
        public static final int icon=0x7f020028;
        public static final int nothanks_button=0x7f020029;
        public static final int ok_button=0x7f02002a;
        public static final int picture_button=0x7f02002b;
        public static final int preview_transparent=0x7f02002c;
        public static final int remove_button=0x7f02002d;
        public static final int signmeup_button=0x7f02002e;
        public static final int splashscreen=0x7f02002f;
        public static final int submit_button=0x7f020030;
        public static final int tab_about=0x7f020031;
        public static final int tab_about_off=0x7f020032;
        public static final int tab_about_on=0x7f020033;
        public static final int tab_tip=0x7f020034;
        public static final int tab_tip_off=0x7f020035;
        public static final int tab_tip_on=0x7f020036;
        public static final int top=0x7f020037;
    }
    public static final class id {
        public static final int agreeToTerms=0x7f070008;
        public static final int andText=0x7f07000a;
        public static final int attachpicture=0x7f070011;
        public static final int buttondontshow=0x7f070002;
        public static final int buttonnothanks=0x7f07000d;
        public static final int buttonok=0x7f070001;
        public static final int buttonsignmeup=0x7f07000c;
        public static final int edittextgroup=0x7f07001a;
        public static final int email=0x7f070007;
        public static final int emoticon1=0x7f070015;
        public static final int emoticon2=0x7f070016;
        public static final int emoticon3=0x7f070017;
        public static final int emoticon4=0x7f070018;
        public static final int emoticon5=0x7f070019;
        public static final int emoticonspeech=0x7f070014;
        public static final int firstName=0x7f070005;
        public static final int imagegroup=0x7f07000e;
        public static final int lastName=0x7f070006;
        public static final int learnMore=0x7f070004;
        public static final int linearlayout=0x7f07001d;
        public static final int name=0x7f07001b;
        public static final int previewpicture=0x7f070010;
        public static final int privacyPolicy=0x7f07000b;
        public static final int privacy_policy=0x7f070003;
        public static final int removepicture=0x7f07000f;
        public static final int rootview=0x7f070000;
        public static final int submitbutton=0x7f07001c;
        public static final int takepicture=0x7f070012;
        public static final int tiptext=0x7f070013;
        public static final int userAgreement=0x7f070009;
        public static final int zoomimage=0x7f07001e;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int about_valratra=0x7f030001;
        public static final int about_list_item=0x7f030002;
        public static final int introscreen=0x7f030003;
        public static final int learnmore=0x7f030004;
        public static final int privacy_policy=0x7f030005;
        public static final int registrationscreen=0x7f030006;
        public static final int splashscreen=0x7f030007;
        public static final int tablayout=0x7f030008;
        public static final int tip=0x7f030009;
        public static final int webview=0x7f03000a;
        public static final int zoomview=0x7f03000b;
    }
    public static final class raw {
        public static final int ssl_keystore=0x7f040000;
    }
    public static final class string {
        public static final int about_valratra=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int privacy_policy=0x7f050002;
    }
    public static final class style {
        public static final int CustomTabWidget=0x7f06000b;
        public static final int CustomTabWidgetText=0x7f06000c;
        public static final int CustomTheme=0x7f06000a;
        public static final int boldtext=0x7f060004;
        public static final int boldtextblue=0x7f060005;
        public static final int captiontext=0x7f060002;
        public static final int captiontextblack=0x7f060003;
        public static final int introscreen=0x7f060000;
        public static final int normaltext=0x7f060006;
        public static final int normaltextblack=0x7f060007;
        public static final int registrationtitle=0x7f060009;
        public static final int smalltextblack=0x7f060008;
        public static final int whitescreen=0x7f060001;
    }
}
