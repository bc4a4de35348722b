package com.google.android.gms.plus;

public final class R {

    public static final class id {
        public static final int wide = 0x7f08013c;
        public static final int standard = 0x7f08010b;
        public static final int icon_only = 0x7f080094;
        public static final int none = 0x7f0800b5;
        public static final int normal = 0x7f0800b6;
        public static final int auto = 0x7f08002b;
        public static final int adjust_width = 0x7f08001f;
        public static final int adjust_height = 0x7f08001e;
        public static final int wrap_content = 0x7f080140;
        public static final int dark = 0x7f080062;
        public static final int light = 0x7f0800a3;
    }

    public static final class string {
        public static final int common_google_play_services_update_text = 0x7f0d0068;
        public static final int common_google_play_services_wear_update_text = 0x7f0d006c;
        public static final int common_open_on_phone = 0x7f0d006d;
        public static final int common_signin_button_text = 0x7f0d006e;
        public static final int common_signin_button_text_long = 0x7f0d006f;
        public static final int common_google_play_services_api_unavailable_text = 0x7f0d0053;
        public static final int common_google_play_services_unknown_issue = 0x7f0d0064;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f0d0063;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f0d0062;
        public static final int common_google_play_services_enable_title = 0x7f0d0056;
        public static final int common_google_play_services_enable_text = 0x7f0d0055;
        public static final int common_google_play_services_enable_button = 0x7f0d0054;
        public static final int common_google_play_services_install_title = 0x7f0d005a;
        public static final int common_google_play_services_install_text_phone = 0x7f0d0058;
        public static final int common_google_play_services_install_text_tablet = 0x7f0d0059;
        public static final int common_google_play_services_install_button = 0x7f0d0057;
        public static final int common_google_play_services_invalid_account_title = 0x7f0d005c;
        public static final int common_google_play_services_network_error_title = 0x7f0d005e;
        public static final int common_google_play_services_network_error_text = 0x7f0d005d;
        public static final int common_google_play_services_unsupported_title = 0x7f0d0066;
        public static final int common_google_play_services_unsupported_text = 0x7f0d0065;
        public static final int common_google_play_services_update_title = 0x7f0d0069;
        public static final int common_google_play_services_update_button = 0x7f0d0067;
        public static final int common_google_play_services_invalid_account_text = 0x7f0d005b;
        public static final int common_google_play_services_restricted_profile_title = 0x7f0d0061;
        public static final int common_google_play_services_updating_title = 0x7f0d006b;
        public static final int common_google_play_services_updating_text = 0x7f0d006a;
        public static final int common_google_play_services_restricted_profile_text = 0x7f0d0060;
        public static final int auth_google_play_services_client_google_display_name = 0x7f0d0039;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f0d0038;
        public static final int common_google_play_services_notification_ticker = 0x7f0d005f;
    }

    public static final class attr {
        public static final int buttonSize = 0x7f030041;
        public static final int colorScheme = 0x7f030058;
        public static final int scopeUris = 0x7f0300f6;
        public static final int circleCrop = 0x7f030049;
        public static final int imageAspectRatio = 0x7f030092;
        public static final int imageAspectRatioAdjust = 0x7f030093;
    }

    public static final class styleable {
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000002;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_circleCrop = 0x00000000;
        public static final int[] SignInButton = {0x7f030041, 0x7f030058, 0x7f0300f6};
        public static final int SignInButton_buttonSize = 0x00000000;
        public static final int SignInButton_colorScheme = 0x00000001;
        public static final int SignInButton_scopeUris = 0x00000002;
        public static final int[] LoadingImageView = {0x7f030049, 0x7f030092, 0x7f030093};
    }

    public static final class color {
        public static final int common_google_signin_btn_text_light_focused = 0x7f050032;
        public static final int common_google_signin_btn_text_light = 0x7f05002f;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f050033;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f05002d;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f05002e;
        public static final int common_google_signin_btn_text_dark = 0x7f05002a;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f050031;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f050038;
        public static final int common_plus_signin_btn_text_dark = 0x7f050034;
        public static final int common_plus_signin_btn_text_dark_default = 0x7f050035;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f050036;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f050037;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f05002c;
        public static final int common_action_bar_splitter = 0x7f050029;
        public static final int common_google_signin_btn_text_dark_default = 0x7f05002b;
        public static final int common_plus_signin_btn_text_light_default = 0x7f05003a;
        public static final int common_plus_signin_btn_text_light = 0x7f050039;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f05003b;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f05003c;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f05003d;
        public static final int common_google_signin_btn_text_light_default = 0x7f050030;
    }

    public static final class drawable {
        public static final int common_google_signin_btn_text_light_normal = 0x7f07007c;
        public static final int common_plus_signin_btn_icon_light_pressed = 0x7f070088;
        public static final int common_full_open_on_phone = 0x7f070069;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f07006b;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f07007d;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f070077;
        public static final int common_google_signin_btn_icon_light = 0x7f07006f;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f07006e;
        public static final int common_google_signin_btn_text_light = 0x7f070079;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f070070;
        public static final int common_plus_signin_btn_icon_dark = 0x7f07007f;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f070078;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f070072;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f070073;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f07008f;
        public static final int common_google_signin_btn_text_dark = 0x7f070074;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f070076;
        public static final int common_ic_googleplayservices = 0x7f07007e;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f070090;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f07008d;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f070075;
        public static final int common_plus_signin_btn_text_dark = 0x7f070089;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f07008a;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f07008b;
        public static final int common_plus_signin_btn_text_light_normal = 0x7f070091;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f070071;
        public static final int common_google_signin_btn_icon_dark = 0x7f07006a;
        public static final int common_plus_signin_btn_text_light = 0x7f07008e;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f070092;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f07006d;
        public static final int common_plus_signin_btn_icon_dark_normal = 0x7f070082;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f07007a;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f07006c;
        public static final int common_plus_signin_btn_text_dark_normal = 0x7f07008c;
        public static final int common_google_signin_btn_text_light_focused = 0x7f07007b;
        public static final int common_plus_signin_btn_icon_light = 0x7f070084;
        public static final int ic_plusone_small_off_client = 0x7f0700bb;
        public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f070080;
        public static final int common_plus_signin_btn_icon_dark_focused = 0x7f070081;
        public static final int common_plus_signin_btn_icon_light_focused = 0x7f070086;
        public static final int ic_plusone_medium_off_client = 0x7f0700ba;
        public static final int common_plus_signin_btn_icon_light_disabled = 0x7f070085;
        public static final int common_plus_signin_btn_icon_light_normal = 0x7f070087;
        public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f070083;
        public static final int ic_plusone_tall_off_client = 0x7f0700bd;
        public static final int ic_plusone_standard_off_client = 0x7f0700bc;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f090004;
    }
}
