package com.ss.launcher.kit;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int l_kit_enter_from_back = 2130837539;
        public static final int l_kit_enter_popup_menu = 2130837540;
        public static final int l_kit_exit_popup_menu = 2130837541;

        private anim() {
        }
    }

    public static final class attr {
        public static final int riv_border_color = 2130969277;
        public static final int riv_border_width = 2130969278;
        public static final int riv_corner_radius = 2130969279;
        public static final int riv_corner_radius_bottom_left = 2130969280;
        public static final int riv_corner_radius_bottom_right = 2130969281;
        public static final int riv_corner_radius_top_left = 2130969282;
        public static final int riv_corner_radius_top_right = 2130969283;
        public static final int riv_mutate_background = 2130969284;
        public static final int riv_oval = 2130969285;
        public static final int riv_tile_mode = 2130969286;
        public static final int riv_tile_mode_x = 2130969287;
        public static final int riv_tile_mode_y = 2130969288;

        private attr() {
        }
    }

    public static final class bool {
        public static final int kitkat_or_higher = 2131034116;
        public static final int lollipop_or_higher = 2131034117;
        public static final int lower_than_pie = 2131034118;

        private bool() {
        }
    }

    public static final class color {
        public static final int l_kit_background_dark = 2131099747;
        public static final int l_kit_divider = 2131099748;

        private color() {
        }
    }

    public static final class dimen {
        public static final int l_kit_dlg_padding = 2131165343;
        public static final int l_kit_drawer_handle = 2131165344;
        public static final int l_kit_fb_padding_normal = 2131165345;
        public static final int l_kit_fb_padding_small = 2131165346;
        public static final int l_kit_fb_size_normal = 2131165347;
        public static final int l_kit_fb_size_small = 2131165348;
        public static final int l_kit_popupmenu_icon_padding = 2131165349;
        public static final int l_kit_popupmenu_icon_size = 2131165350;
        public static final int l_kit_popupmenu_width = 2131165351;
        public static final int l_kit_preview_padding = 2131165352;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_lk_clear_all = 2131230842;
        public static final int l_kit_bg_floating_button = 2131230860;
        public static final int l_kit_bg_floating_button_pressed = 2131230861;
        public static final int l_kit_bg_popup_menu = 2131230862;
        public static final int l_kit_bg_popup_menu_dark = 2131230863;
        public static final int l_kit_bg_selector_floating_button = 2131230864;
        public static final int l_kit_divider_popupmenu = 2131230865;
        public static final int l_kit_preference_divider = 2131230866;
        public static final int bg_lk_circle = 2131230818;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btnClearAll = 2131296343;
        public static final int checkBox1 = 2131296353;
        public static final int clamp = 2131296363;
        public static final int editText = 2131296412;
        public static final int editValue = 2131296413;
        public static final int frameContent = 2131296434;
        public static final int frameOptions = 2131296435;
        public static final int frameTitle = 2131296436;
        public static final int icon = 2131296452;
        public static final int layoutActions = 2131296476;
        public static final int layoutPanel = 2131296478;
        public static final int layoutPopupMenu = 2131296479;
        public static final int listItems = 2131296486;
        public static final int listMenu = 2131296487;
        public static final int mirror = 2131296514;
        public static final int radioButton1 = 2131296581;
        public static final int repeat = 2131296586;
        public static final int text = 2131296672;
        public static final int textDesc = 2131296675;
        public static final int textTitle = 2131296681;
        public static final int tuner = 2131296713;

        private id() {
        }
    }

    public static final class layout {
        public static final int l_kit_dlg_edit_number = 2131492921;
        public static final int l_kit_dlg_edit_text = 2131492922;
        public static final int l_kit_dlg_int_input = 2131492923;
        public static final int l_kit_item_icon_text = 2131492924;
        public static final int l_kit_item_icon_text_check = 2131492925;
        public static final int l_kit_layout_pref_category = 2131492926;
        public static final int l_kit_layout_pref_category_top = 2131492927;
        public static final int l_kit_popupmenu = 2131492928;
        public static final int l_lk_dlg_reply = 2131492929;
        public static final int l_lk_item_noti = 2131492930;
        public static final int l_lk_noti_panel = 2131492931;

        private layout() {
        }
    }

    public static final class string {
        public static final int l_kit_allow_permission_storage = 2131755070;
        public static final int l_lk_enable_accessibility_service = 2131755071;
        public static final int l_lk_notice = 2131755072;
        public static final int l_lk_set_default_home = 2131755073;
        public static final int l_lk_turn_on_listener = 2131755074;

        private string() {
        }
    }

    public static final class styleable {
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_riv_border_color = 1;
        public static final int RoundedImageView_riv_border_width = 2;
        public static final int RoundedImageView_riv_corner_radius = 3;
        public static final int RoundedImageView_riv_corner_radius_bottom_left = 4;
        public static final int RoundedImageView_riv_corner_radius_bottom_right = 5;
        public static final int RoundedImageView_riv_corner_radius_top_left = 6;
        public static final int RoundedImageView_riv_corner_radius_top_right = 7;
        public static final int RoundedImageView_riv_mutate_background = 8;
        public static final int RoundedImageView_riv_oval = 9;
        public static final int RoundedImageView_riv_tile_mode = 10;
        public static final int RoundedImageView_riv_tile_mode_x = 11;
        public static final int RoundedImageView_riv_tile_mode_y = 12;
        public static final int[] RoundedImageView = {
                16843037, 2130969277, 2130969278, 2130969279, 2130969280,
                2130969281, 2130969282, 2130969283, 2130969284, 2130969285,
                2130969286, 2130969287, 2130969288
        };

        private styleable() {
        }
    }
}
