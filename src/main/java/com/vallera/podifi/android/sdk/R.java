package com.vallera.podifi.android.sdk;

public final class R {
    public static final class animator {
        public static final int ua_iam_slide_in_bottom=0x7f050000;
        public static final int ua_iam_slide_in_top=0x7f050001;
        public static final int ua_iam_slide_out_bottom=0x7f050002;
        public static final int ua_iam_slide_out_top=0x7f050003;
    }
    public static final class attr {
        public static final int bannerActionButtonTextAppearance=0x7f010106;
        public static final int bannerDismissButtonDrawable=0x7f010104;
        public static final int bannerFontPath=0x7f010100;
        public static final int bannerNoDismissButton=0x7f010105;
        public static final int bannerPrimaryColor=0x7f010102;
        public static final int bannerSecondaryColor=0x7f010103;
        public static final int bannerTextAppearance=0x7f010101;
        public static final int inAppMessageBannerStyle=0x7f01010a;
        public static final int mixed_content_mode=0x7f0100ed;
        public static final int optCardBackgroundColor=0x7f010107;
        public static final int optCardCornerRadius=0x7f010108;
        public static final int optCardElevation=0x7f010109;
    }
    public static final class color {
        public static final int ua_iam_primary=0x7f0800b6;
        public static final int ua_iam_secondary=0x7f0800b7;
    }
    public static final class dimen {
        public static final int ua_iam_banner_corner_radius=0x7f09005d;
        public static final int ua_iam_banner_elevation=0x7f09005e;
        public static final int ua_iam_banner_width=0x7f09005f;
    }
    public static final class drawable {
        public static final int ic_close_white_18dp=0x7f020082;
        public static final int ic_notification_button_accept=0x7f020086;
        public static final int ic_notification_button_cart=0x7f020087;
        public static final int ic_notification_button_decline=0x7f020088;
        public static final int ic_notification_button_download=0x7f020089;
        public static final int ic_notification_button_follow=0x7f02008a;
        public static final int ic_notification_button_happy=0x7f02008b;
        public static final int ic_notification_button_remind=0x7f02008c;
        public static final int ic_notification_button_sad=0x7f02008d;
        public static final int ic_notification_button_share=0x7f02008e;
        public static final int ic_notification_button_thumbs_down=0x7f02008f;
        public static final int ic_notification_button_thumbs_up=0x7f020090;
        public static final int ic_notification_button_unfollow=0x7f020091;
        public static final int ua_iam_background=0x7f0200d6;
    }
    public static final class id {
        public static final int action_button=0x7f0a0133;
        public static final int action_buttons=0x7f0a0137;
        public static final int action_divider=0x7f0a0136;
        public static final int alert=0x7f0a0135;
        public static final int always_allow=0x7f0a0024;
        public static final int close=0x7f0a0134;
        public static final int compatibility_mode=0x7f0a0025;
        public static final int in_app_message=0x7f0a0132;
        public static final int never_allow=0x7f0a0026;
    }
    public static final class integer {
        public static final int ua_iam_animation_duration=0x7f0b0013;
    }
    public static final class layout {
        public static final int ua_fragment_iam=0x7f03005d;
        public static final int ua_fragment_iam_card=0x7f03005e;
        public static final int ua_iam_button=0x7f03005f;
        public static final int ua_iam_content=0x7f030060;
    }
    public static final class string {
        public static final int ua_notification_button_accept=0x7f0c0227;
        public static final int ua_notification_button_buy_now=0x7f0c0228;
        public static final int ua_notification_button_decline=0x7f0c0229;
        public static final int ua_notification_button_dislike=0x7f0c022a;
        public static final int ua_notification_button_download=0x7f0c022b;
        public static final int ua_notification_button_follow=0x7f0c022c;
        public static final int ua_notification_button_less_like=0x7f0c022d;
        public static final int ua_notification_button_like=0x7f0c022e;
        public static final int ua_notification_button_more_like=0x7f0c022f;
        public static final int ua_notification_button_no=0x7f0c0230;
        public static final int ua_notification_button_opt_in=0x7f0c0231;
        public static final int ua_notification_button_opt_out=0x7f0c0232;
        public static final int ua_notification_button_remind=0x7f0c0233;
        public static final int ua_notification_button_share=0x7f0c0234;
        public static final int ua_notification_button_shop_now=0x7f0c0235;
        public static final int ua_notification_button_unfollow=0x7f0c0236;
        public static final int ua_notification_button_yes=0x7f0c0237;
        public static final int ua_share_dialog_title=0x7f0c0238;
    }
    public static final class style {
        public static final int Base_Widget_UrbanAirship_InAppMessage_Banner=0x7f0d01bd;
        public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_ActionButton=0x7f0d01be;
        public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_ActionButtonContainer=0x7f0d01bf;
        public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_DismissButton=0x7f0d01c0;
        public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_Divider=0x7f0d01c1;
        public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_Text=0x7f0d01c2;
        public static final int InAppMessage_Banner=0x7f0d01c3;
        public static final int InAppMessage_Banner_TextAppearance=0x7f0d01c4;
        public static final int Widget_UrbanAirship_InAppMessage_Banner=0x7f0d01c7;
        public static final int Widget_UrbanAirship_InAppMessage_Banner_ActionButton=0x7f0d01c8;
        public static final int Widget_UrbanAirship_InAppMessage_Banner_ActionButtonContainer=0x7f0d01c9;
        public static final int Widget_UrbanAirship_InAppMessage_Banner_Card=0x7f0d01ca;
        public static final int Widget_UrbanAirship_InAppMessage_Banner_DismissButton=0x7f0d01cb;
        public static final int Widget_UrbanAirship_InAppMessage_Banner_Divider=0x7f0d01cc;
        public static final int Widget_UrbanAirship_InAppMessage_Banner_Text=0x7f0d01cd;
    }
    public static final class styleable {
        public static final int[] BannerView=new int[]{0x7f010100,0x7f010101,0x7f010102,0x7f010103,0x7f010104,0x7f010105,0x7f010106};
        public static final int BannerView_bannerActionButtonTextAppearance=6;
        public static final int BannerView_bannerDismissButtonDrawable=4;
        public static final int BannerView_bannerFontPath=0;
        public static final int BannerView_bannerNoDismissButton=5;
        public static final int BannerView_bannerPrimaryColor=2;
        public static final int BannerView_bannerSecondaryColor=3;
        public static final int BannerView_bannerTextAppearance=1;
        public static final int[] CardView={0x7f01002c,0x7f01002d,0x7f01002e,0x7f01002f,0x7f010030,0x7f010031,0x7f010032,0x7f010033,0x7f010034,0x7f010035,0x7f010036,0x7f010107,0x7f010108,0x7f010109};
        public static final int CardView_optCardBackgroundColor=11;
        public static final int CardView_optCardCornerRadius=12;
        public static final int CardView_optCardElevation=13;
        public static final int[] Theme=new int[]{0x1010057,0x10100ae,0x7f010079,0x7f01007a,0x7f01007b,0x7f01007c,0x7f01007d,0x7f01007e,0x7f01007f,0x7f010080,0x7f010081,0x7f010082,0x7f010083,0x7f010084,0x7f010085,0x7f010086,0x7f010087,0x7f010088,0x7f010089,0x7f01008a,0x7f01008b,0x7f01008c,0x7f01008d,0x7f01008e,0x7f01008f,0x7f010090,0x7f010091,0x7f010092,0x7f010093,0x7f010094,0x7f010095,0x7f010096,0x7f010097,0x7f010098,0x7f010099,0x7f01009a,0x7f01009b,0x7f01009c,0x7f01009d,0x7f01009e,0x7f01009f,0x7f0100a0,0x7f0100a1,0x7f0100a2,0x7f0100a3,0x7f0100a4,0x7f0100a5,0x7f0100a6,0x7f0100a7,0x7f0100a8,0x7f0100a9,0x7f0100aa,0x7f0100ab,0x7f0100ac,0x7f0100ad,0x7f0100ae,0x7f0100af,0x7f0100b0,0x7f0100b1,0x7f0100b2,0x7f0100b3,0x7f0100b4,0x7f0100b5,0x7f0100b6,0x7f0100b7,0x7f0100b8,0x7f0100b9,0x7f0100ba,0x7f0100bb,0x7f0100bc,0x7f0100bd,0x7f0100be,0x7f0100bf,0x7f0100c0,0x7f0100c1,0x7f0100c2,0x7f0100c3,0x7f0100c4,0x7f0100c5,0x7f0100c6,0x7f0100c7,0x7f0100c8,0x7f0100c9,0x7f0100ca,0x7f0100cb,0x7f0100cc,0x7f0100cd,0x7f0100ce,0x7f0100cf,0x7f0100d0,0x7f0100d1,0x7f0100d2,0x7f0100d3,0x7f0100d4,0x7f0100d5,0x7f0100d6,0x7f0100d7,0x7f0100d8,0x7f0100d9,0x7f0100da,0x7f0100db,0x7f0100dc,0x7f0100dd,0x7f0100de,0x7f0100df,0x7f0100e0,0x7f01010a};
        public static final int Theme_inAppMessageBannerStyle=106;
        public static final int[] UAWebView=new int[]{0x7f0100ed};
        public static final int UAWebView_mixed_content_mode=0;
    }
}
