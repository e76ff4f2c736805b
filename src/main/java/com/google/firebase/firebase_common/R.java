package com.google.firebase.firebase_common;

public final class R {
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f030000;
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f040045;
        public static final int notification_icon_bg_color = 0x7f040046;
        public static final int notification_material_background_media_default_color = 0x7f040047;
        public static final int primary_text_default_material_dark = 0x7f04004c;
        public static final int ripple_material_light = 0x7f040051;
        public static final int secondary_text_default_material_dark = 0x7f040052;
        public static final int secondary_text_default_material_light = 0x7f040053;
    }

    public static final class dimen {
        public static final int notification_action_icon_size = 0x7f050051;
        public static final int notification_action_text_size = 0x7f050052;
        public static final int notification_big_circle_margin = 0x7f050053;
        public static final int notification_content_margin_start = 0x7f050054;
        public static final int notification_large_icon_height = 0x7f050055;
        public static final int notification_large_icon_width = 0x7f050056;
        public static final int notification_main_column_padding_top = 0x7f050057;
        public static final int notification_media_narrow_margin = 0x7f050058;
        public static final int notification_right_icon_size = 0x7f050059;
        public static final int notification_right_side_padding_top = 0x7f05005a;
        public static final int notification_small_icon_background_padding = 0x7f05005b;
        public static final int notification_small_icon_size_as_large = 0x7f05005c;
        public static final int notification_subtext_size = 0x7f05005d;
        public static final int notification_top_pad = 0x7f05005e;
        public static final int notification_top_pad_large_text = 0x7f05005f;
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f060069;
        public static final int notification_bg = 0x7f06006a;
        public static final int notification_bg_low = 0x7f06006b;
        public static final int notification_bg_low_normal = 0x7f06006c;
        public static final int notification_bg_low_pressed = 0x7f06006d;
        public static final int notification_bg_normal = 0x7f06006e;
        public static final int notification_bg_normal_pressed = 0x7f06006f;
        public static final int notification_icon_background = 0x7f060070;
        public static final int notification_template_icon_bg = 0x7f060071;
        public static final int notification_template_icon_low_bg = 0x7f060072;
        public static final int notification_tile_bg = 0x7f060073;
        public static final int notify_panel_notification_icon_bg = 0x7f060074;
    }

    public static final class id {
        public static final int action0 = 0x7f070000;
        public static final int action_container = 0x7f070008;
        public static final int action_divider = 0x7f07000a;
        public static final int action_image = 0x7f07000b;
        public static final int action_text = 0x7f070011;
        public static final int actions = 0x7f070012;
        public static final int cancel_action = 0x7f07001d;
        public static final int chronometer = 0x7f07001f;
        public static final int end_padder = 0x7f07002a;
        public static final int icon = 0x7f07002f;
        public static final int icon_group = 0x7f070030;
        public static final int info = 0x7f070034;
        public static final int line1 = 0x7f070036;
        public static final int line3 = 0x7f070037;
        public static final int media_actions = 0x7f07003a;
        public static final int normal = 0x7f07003f;
        public static final int notification_background = 0x7f070040;
        public static final int notification_main_column = 0x7f070041;
        public static final int notification_main_column_container = 0x7f070042;
        public static final int right_icon = 0x7f070047;
        public static final int right_side = 0x7f070048;
        public static final int status_bar_latest_event_content = 0x7f070062;
        public static final int text = 0x7f070066;
        public static final int text2 = 0x7f070067;
        public static final int time = 0x7f070069;
        public static final int title = 0x7f07006a;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f080002;
        public static final int google_play_services_version = 0x7f080003;
        public static final int status_bar_notification_info_maxnum = 0x7f080004;
    }

    public static final class layout {
        public static final int notification_action = 0x7f09001a;
        public static final int notification_action_tombstone = 0x7f09001b;
        public static final int notification_media_action = 0x7f09001c;
        public static final int notification_media_cancel_action = 0x7f09001d;
        public static final int notification_template_big_media = 0x7f09001e;
        public static final int notification_template_big_media_custom = 0x7f09001f;
        public static final int notification_template_big_media_narrow = 0x7f090020;
        public static final int notification_template_big_media_narrow_custom = 0x7f090021;
        public static final int notification_template_custom_big = 0x7f090022;
        public static final int notification_template_icon_group = 0x7f090023;
        public static final int notification_template_lines_media = 0x7f090024;
        public static final int notification_template_media = 0x7f090025;
        public static final int notification_template_media_custom = 0x7f090026;
        public static final int notification_template_part_chronometer = 0x7f090027;
        public static final int notification_template_part_time = 0x7f090028;
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 0x7f0b0029;
        public static final int status_bar_notification_info_overflow = 0x7f0b0045;
    }

}
