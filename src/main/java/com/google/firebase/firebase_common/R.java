package com.google.firebase.firebase_common;

public final class R {

    public static final class attr {
        public static final int font = 2130837507;
        public static final int fontProviderAuthority = 2130837508;
        public static final int fontProviderCerts = 2130837509;
        public static final int fontProviderFetchStrategy = 2130837510;
        public static final int fontProviderFetchTimeout = 2130837511;
        public static final int fontProviderPackage = 2130837512;
        public static final int fontProviderQuery = 2130837513;
        public static final int fontStyle = 2130837514;
        public static final int fontWeight = 2130837515;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968587;
        public static final int notification_icon_bg_color = 2130968588;
        public static final int notification_material_background_media_default_color = 2130968589;
        public static final int primary_text_default_material_dark = 2130968590;
        public static final int ripple_material_light = 2130968591;
        public static final int secondary_text_default_material_dark = 2130968592;
        public static final int secondary_text_default_material_light = 2130968593;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034112;
        public static final int compat_button_inset_vertical_material = 2131034113;
        public static final int compat_button_padding_horizontal_material = 2131034114;
        public static final int compat_button_padding_vertical_material = 2131034115;
        public static final int compat_control_corner_material = 2131034116;
        public static final int notification_action_icon_size = 2131034117;
        public static final int notification_action_text_size = 2131034118;
        public static final int notification_big_circle_margin = 2131034119;
        public static final int notification_content_margin_start = 2131034120;
        public static final int notification_large_icon_height = 2131034121;
        public static final int notification_large_icon_width = 2131034122;
        public static final int notification_main_column_padding_top = 2131034123;
        public static final int notification_media_narrow_margin = 2131034124;
        public static final int notification_right_icon_size = 2131034125;
        public static final int notification_right_side_padding_top = 2131034126;
        public static final int notification_small_icon_background_padding = 2131034127;
        public static final int notification_small_icon_size_as_large = 2131034128;
        public static final int notification_subtext_size = 2131034129;
        public static final int notification_top_pad = 2131034130;
        public static final int notification_top_pad_large_text = 2131034131;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099958;
        public static final int notification_bg = 2131099959;
        public static final int notification_bg_low = 2131099960;
        public static final int notification_bg_low_normal = 2131099961;
        public static final int notification_bg_low_pressed = 2131099962;
        public static final int notification_bg_normal = 2131099963;
        public static final int notification_bg_normal_pressed = 2131099964;
        public static final int notification_icon_background = 2131099965;
        public static final int notification_template_icon_bg = 2131099966;
        public static final int notification_template_icon_low_bg = 2131099967;
        public static final int notification_tile_bg = 2131099968;
        public static final int notify_panel_notification_icon_bg = 2131099969;
    }

    public static final class id {
        public static final int action0 = 2131165204;
        public static final int action_container = 2131165205;
        public static final int action_divider = 2131165207;
        public static final int action_image = 2131165208;
        public static final int action_text = 2131165210;
        public static final int actions = 2131165211;
        public static final int async = 2131165223;
        public static final int blocking = 2131165229;
        public static final int cancel_action = 2131165332;
        public static final int chronometer = 2131165347;
        public static final int end_padder = 2131165358;
        public static final int forever = 2131165371;
        public static final int icon = 2131165382;
        public static final int icon_group = 2131165383;
        public static final int info = 2131165390;
        public static final int italic = 2131165394;
        public static final int line1 = 2131165425;
        public static final int line3 = 2131165426;
        public static final int media_actions = 2131165449;
        public static final int normal = 2131165465;
        public static final int notification_background = 2131165468;
        public static final int notification_main_column = 2131165469;
        public static final int notification_main_column_container = 2131165470;
        public static final int right_icon = 2131165495;
        public static final int right_side = 2131165496;
        public static final int status_bar_latest_event_content = 2131165506;
        public static final int text = 2131165509;
        public static final int text2 = 2131165510;
        public static final int time = 2131165538;
        public static final int title = 2131165539;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230720;
        public static final int google_play_services_version = 2131230721;
        public static final int status_bar_notification_info_maxnum = 2131230722;
    }

    public static final class layout {
        public static final int notification_action = 2131296304;
        public static final int notification_action_tombstone = 2131296305;
        public static final int notification_media_action = 2131296306;
        public static final int notification_media_cancel_action = 2131296307;
        public static final int notification_template_big_media = 2131296308;
        public static final int notification_template_big_media_custom = 2131296309;
        public static final int notification_template_big_media_narrow = 2131296310;
        public static final int notification_template_big_media_narrow_custom = 2131296311;
        public static final int notification_template_custom_big = 2131296312;
        public static final int notification_template_icon_group = 2131296313;
        public static final int notification_template_lines_media = 2131296314;
        public static final int notification_template_media = 2131296315;
        public static final int notification_template_media_custom = 2131296316;
        public static final int notification_template_part_chronometer = 2131296317;
        public static final int notification_template_part_time = 2131296318;
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131361865;
        public static final int status_bar_notification_info_overflow = 2131362024;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131427337;
        public static final int TextAppearance_Compat_Notification_Info = 2131427338;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131427339;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427340;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131427341;
        public static final int TextAppearance_Compat_Notification_Media = 2131427342;
        public static final int TextAppearance_Compat_Notification_Time = 2131427343;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131427344;
        public static final int TextAppearance_Compat_Notification_Title = 2131427345;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131427346;
        public static final int Widget_Compat_NotificationActionContainer = 2131427347;
        public static final int Widget_Compat_NotificationActionText = 2131427348;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = new int[]{R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
    }
}
