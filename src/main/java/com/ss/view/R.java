package com.ss.view;

public final class R {
    private R() {}
    public static final class anim {
        public static final int l_kit_enter_from_back=0x7f020023;
        public static final int l_kit_enter_popup_menu=0x7f020024;
        public static final int l_kit_exit_popup_menu=0x7f020025;
        private anim() {}
    }
    public static final class attr {
        public static final int riv_border_color=0x7f0402bd;
        public static final int riv_border_width=0x7f0402be;
        public static final int riv_corner_radius=0x7f0402bf;
        public static final int riv_corner_radius_bottom_left=0x7f0402c0;
        public static final int riv_corner_radius_bottom_right=0x7f0402c1;
        public static final int riv_corner_radius_top_left=0x7f0402c2;
        public static final int riv_corner_radius_top_right=0x7f0402c3;
        public static final int riv_mutate_background=0x7f0402c4;
        public static final int riv_oval=0x7f0402c5;
        public static final int riv_tile_mode=0x7f0402c6;
        public static final int riv_tile_mode_x=0x7f0402c7;
        public static final int riv_tile_mode_y=0x7f0402c8;
        private attr() {}
    }
    public static final class color {
        public static final int l_kit_background_dark=0x7f060063;
        public static final int l_kit_divider=0x7f060064;
        private color() {}
    }
    public static final class dimen {
        public static final int l_kit_dlg_padding=0x7f07009f;
        public static final int l_kit_drawer_handle=0x7f0700a0;
        public static final int l_kit_fb_padding_normal=0x7f0700a1;
        public static final int l_kit_fb_padding_small=0x7f0700a2;
        public static final int l_kit_fb_size_normal=0x7f0700a3;
        public static final int l_kit_fb_size_small=0x7f0700a4;
        public static final int l_kit_popupmenu_icon_padding=0x7f0700a5;
        public static final int l_kit_popupmenu_icon_size=0x7f0700a6;
        public static final int l_kit_popupmenu_width=0x7f0700a7;
        public static final int l_kit_preview_padding=0x7f0700a8;
        private dimen() {}
    }
    public static final class drawable {
        public static final int l_kit_bg_floating_button=0x7f08008c;
        public static final int l_kit_bg_floating_button_pressed=0x7f08008d;
        public static final int l_kit_bg_popup_menu=0x7f08008e;
        public static final int l_kit_bg_popup_menu_dark=0x7f08008f;
        public static final int l_kit_bg_selector_floating_button=0x7f080090;
        public static final int l_kit_divider_popupmenu=0x7f080091;
        public static final int l_kit_preference_divider=0x7f080092;
        private drawable() {}
    }
    public static final class id {
        public static final int checkBox1=0x7f090061;
        public static final int clamp=0x7f09006b;
        public static final int editValue=0x7f09009d;
        public static final int icon=0x7f0900c4;
        public static final int layoutPopupMenu=0x7f0900df;
        public static final int listMenu=0x7f0900e7;
        public static final int mirror=0x7f090102;
        public static final int radioButton1=0x7f090145;
        public static final int repeat=0x7f09014a;
        public static final int text=0x7f0901a0;
        public static final int textDesc=0x7f0901a3;
        public static final int textTitle=0x7f0901a9;
        public static final int tuner=0x7f0901c9;
        private id() {}
    }
    public static final class layout {
        public static final int l_kit_dlg_edit_number=0x7f0c0039;
        public static final int l_kit_dlg_edit_text=0x7f0c003a;
        public static final int l_kit_dlg_int_input=0x7f0c003b;
        public static final int l_kit_item_icon_text=0x7f0c003c;
        public static final int l_kit_item_icon_text_check=0x7f0c003d;
        public static final int l_kit_layout_pref_category=0x7f0c003e;
        public static final int l_kit_layout_pref_category_top=0x7f0c003f;
        public static final int l_kit_popupmenu=0x7f0c0040;
        private layout() {}
    }
    public static final class string {
        public static final int l_kit_allow_permission_storage=0x7f10003e;
        private string() {}
    }
    public static final class styleable {
        public static final int[] RoundedImageView= new int[] { 0x0101011d, 0x7f0402bd, 0x7f0402be, 0x7f0402bf, 0x7f0402c0, 0x7f0402c1, 0x7f0402c2, 0x7f0402c3, 0x7f0402c4, 0x7f0402c5, 0x7f0402c6, 0x7f0402c7, 0x7f0402c8 };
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
        private styleable() {}
    }
}
