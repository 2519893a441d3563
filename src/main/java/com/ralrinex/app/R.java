package com.ralrinex.app;

public final class R {
    private R() {}

        public static final class array {
        
            public static int album_paths = 0x7f030000;
        
            public static int date_name_presets = 0x7f030004;
        
            public static int search_ai_samples = 0x7f030007;
        
            public static int search_kw_samples = 0x7f030008;

            private array() {}
        }

        public static final class color {
        
            public static int bg = 0x7f060021;
        
            public static int black = 0x7f060023;
        
            public static int brand = 0x7f060024;
        
            public static int brand_dark = 0x7f060025;
        
            public static int cell = 0x7f060032;
        
            public static int chip_tag = 0x7f060033;
        
            public static int chip_tag_close = 0x7f060034;
        
            public static int chip_tag_text = 0x7f060035;
        
            public static int danger = 0x7f060036;
        
            public static int divider = 0x7f060061;
        
            public static int glass_bar = 0x7f060066;
        
            public static int glass_cell = 0x7f060067;
        
            public static int glass_cell_press = 0x7f060068;
        
            public static int glass_head = 0x7f060069;
        
            public static int glass_line = 0x7f06006a;
        
            public static int glass_sheet = 0x7f06006b;
        
            public static int ic_launcher_background = 0x7f06006e;
        
            public static int map_land = 0x7f06021f;
        
            public static int map_line = 0x7f060220;
        
            public static int map_sea = 0x7f060221;
        
            public static int nav_home_tint = 0x7f0602fd;
        
            public static int nav_light_tint = 0x7f0602fe;
        
            public static int ok = 0x7f060301;
        
            public static int panel = 0x7f060302;
        
            public static int people_card_icon_bg = 0x7f060303;
        
            public static int pick_tab_text = 0x7f060304;
        
            public static int reel_dot_off = 0x7f06030d;
        
            public static int reel_dot_on = 0x7f06030e;
        
            public static int scrim = 0x7f060311;
        
            public static int share_group = 0x7f060316;
        
            public static int space_pill = 0x7f060317;
        
            public static int space_swatch = 0x7f060318;
        
            public static int space_track = 0x7f060319;
        
            public static int space_warn = 0x7f06031a;
        
            public static int splash_bg = 0x7f06031b;
        
            public static int splash_ink = 0x7f06031c;
        
            public static int splash_shimmer = 0x7f06031d;
        
            public static int surface = 0x7f06031e;
        
            public static int text = 0x7f060325;
        
            public static int text_on_glass = 0x7f060326;
        
            public static int text_on_glass_weak = 0x7f060327;
        
            public static int text_weak = 0x7f060328;
        
            public static int tick_off = 0x7f060329;
        
            public static int todo_close_line = 0x7f06032a;
        
            public static int todo_close_x = 0x7f06032b;
        
            public static int todo_ring_track = 0x7f06032c;
        
            public static int todo_wait = 0x7f06032d;
        
            public static int white = 0x7f060330;

            private color() {}
        }

        public static final class dimen {
        
            public static int chat_avatar = 0x7f070055;
        
            public static int chat_avatar_gap = 0x7f070056;
        
            public static int chat_bot_end = 0x7f070057;
        
            public static int chat_bot_start = 0x7f070058;
        
            public static int chat_grid_gap = 0x7f070059;
        
            public static int comment_regen_h = 0x7f07005b;
        
            public static int comment_regen_pull = 0x7f07005c;
        
            public static int daily_card_radius = 0x7f070064;
        
            public static int daily_thumb_h = 0x7f070065;
        
            public static int daily_thumb_w = 0x7f070066;
        
            public static int dialog_btn_gap = 0x7f070098;
        
            public static int dialog_btn_h = 0x7f070099;
        
            public static int info_action_gap = 0x7f0700a7;
        
            public static int info_action_h = 0x7f0700a8;
        
            public static int info_action_icon = 0x7f0700a9;
        
            public static int info_action_icon_gap = 0x7f0700aa;
        
            public static int info_action_radius = 0x7f0700ab;
        
            public static int info_action_side = 0x7f0700ac;
        
            public static int info_action_text = 0x7f0700ad;
        
            public static int info_label_max = 0x7f0700ae;
        
            public static int info_label_min = 0x7f0700af;
        
            public static int nav_bar_height = 0x7f07031b;
        
            public static int norec_chip_gap = 0x7f07031c;
        
            public static int norec_chip_h = 0x7f07031d;
        
            public static int page_head_pad = 0x7f07032d;
        
            public static int people_card_gap = 0x7f07032e;
        
            public static int people_card_icon = 0x7f07032f;
        
            public static int people_card_radius = 0x7f070330;
        
            public static int people_chip_face = 0x7f070331;
        
            public static int people_chip_text = 0x7f070332;
        
            public static int people_chip_w = 0x7f070333;
        
            public static int people_loose_face = 0x7f070334;
        
            public static int people_tag_face = 0x7f070335;
        
            public static int people_tag_row_h = 0x7f070336;
        
            public static int pick_tab_gap = 0x7f070337;
        
            public static int pick_tab_h = 0x7f070338;
        
            public static int pick_tab_pad = 0x7f070339;
        
            public static int pick_tab_radius = 0x7f07033a;
        
            public static int reel_action_col = 0x7f07033b;
        
            public static int reel_action_face = 0x7f07033c;
        
            public static int reel_action_icon = 0x7f07033d;
        
            public static int reel_action_pad = 0x7f07033e;
        
            public static int reel_action_text = 0x7f07033f;
        
            public static int reel_group_dot = 0x7f070340;
        
            public static int reel_group_dot_gap = 0x7f070341;
        
            public static int reel_group_dots_h = 0x7f070342;
        
            public static int reel_group_lift = 0x7f070343;
        
            public static int reel_meta_end = 0x7f070344;
        
            public static int reel_place_max = 0x7f070345;
        
            public static int rotate_bar_h = 0x7f070346;
        
            public static int rotate_icon = 0x7f070347;
        
            public static int rotate_restore_gap = 0x7f070348;
        
            public static int rotate_text = 0x7f070349;
        
            public static int score_chip_gap = 0x7f07034a;
        
            public static int share_cap_w = 0x7f07034b;
        
            public static int share_group_radius = 0x7f07034c;
        
            public static int share_row_h = 0x7f07034d;
        
            public static int share_row_pad = 0x7f07034e;
        
            public static int todo_bell_hit = 0x7f07034f;
        
            public static int todo_bell_pad = 0x7f070350;
        
            public static int todo_chip_close_hit = 0x7f070351;
        
            public static int todo_chip_close_pad = 0x7f070352;
        
            public static int todo_chip_inset = 0x7f070353;
        
            public static int todo_chip_radius = 0x7f070354;
        
            public static int todo_chip_ring = 0x7f070355;
        
            public static int todo_chip_text_max = 0x7f070356;
        
            public static int todo_icon = 0x7f070357;

            private dimen() {}
        }

        public static final class drawable {
        
            public static int badge_me = 0x7f080079;
        
            public static int bar_bottom_scrim = 0x7f08007a;
        
            public static int bar_top_scrim = 0x7f08007b;
        
            public static int bar_top_scrim_on_light = 0x7f08007c;
        
            public static int bg_wechat_circle = 0x7f08007d;
        
            public static int btn_danger = 0x7f080082;
        
            public static int btn_ghost = 0x7f080083;
        
            public static int btn_primary = 0x7f080084;
        
            public static int btn_secondary = 0x7f080089;
        
            public static int chat_bot = 0x7f08008a;
        
            public static int chat_me = 0x7f08008b;
        
            public static int chip_glass_off = 0x7f08008c;
        
            public static int chip_off = 0x7f08008d;
        
            public static int chip_on = 0x7f08008e;
        
            public static int comment_ai_badge = 0x7f08008f;
        
            public static int comment_author_badge = 0x7f080090;
        
            public static int comment_handle = 0x7f080091;
        
            public static int comment_input_bg = 0x7f080092;
        
            public static int comment_voice_bg = 0x7f080093;
        
            public static int comment_voice_text_bg = 0x7f080094;
        
            public static int daily_card = 0x7f080095;
        
            public static int face_card = 0x7f08009b;
        
            public static int face_ring = 0x7f08009c;
        
            public static int ic_add = 0x7f08009f;
        
            public static int ic_back = 0x7f0800a1;
        
            public static int ic_bell = 0x7f0800a2;
        
            public static int ic_bell_off = 0x7f0800a3;
        
            public static int ic_check = 0x7f0800a4;
        
            public static int ic_close = 0x7f0800a7;
        
            public static int ic_comment = 0x7f0800a8;
        
            public static int ic_edit = 0x7f0800a9;
        
            public static int ic_eye = 0x7f0800aa;
        
            public static int ic_eye_off = 0x7f0800ab;
        
            public static int ic_family = 0x7f0800ac;
        
            public static int ic_family_border = 0x7f0800ad;
        
            public static int ic_frame = 0x7f0800ae;
        
            public static int ic_go = 0x7f0800af;
        
            public static int ic_idcard = 0x7f0800b0;
        
            public static int ic_info = 0x7f0800b1;
        
            public static int ic_kind_group = 0x7f0800b3;
        
            public static int ic_kind_photo = 0x7f0800b4;
        
            public static int ic_kind_video = 0x7f0800b5;
        
            public static int ic_lock = 0x7f0800b6;
        
            public static int ic_magic = 0x7f0800ba;
        
            public static int ic_map = 0x7f0800bb;
        
            public static int ic_mic = 0x7f0800bc;
        
            public static int ic_more = 0x7f0800bd;
        
            public static int ic_norec = 0x7f0800c2;
        
            public static int ic_origin = 0x7f0800c3;
        
            public static int ic_pause = 0x7f0800c4;
        
            public static int ic_pause_lg = 0x7f0800c5;
        
            public static int ic_people_box = 0x7f0800c6;
        
            public static int ic_people_name = 0x7f0800c7;
        
            public static int ic_pin = 0x7f0800c8;
        
            public static int ic_pin_sm = 0x7f0800c9;
        
            public static int ic_play = 0x7f0800ca;
        
            public static int ic_reel = 0x7f0800cb;
        
            public static int ic_reel_rotate = 0x7f0800cc;
        
            public static int ic_remove = 0x7f0800cd;
        
            public static int ic_robot = 0x7f0800ce;
        
            public static int ic_rotate_left = 0x7f0800cf;
        
            public static int ic_rotate_right = 0x7f0800d0;
        
            public static int ic_share = 0x7f0800d2;
        
            public static int ic_star = 0x7f0800d3;
        
            public static int ic_star_border = 0x7f0800d4;
        
            public static int ic_tab_albums = 0x7f0800d5;
        
            public static int ic_tab_home = 0x7f0800d6;
        
            public static int ic_tab_hub = 0x7f0800d7;
        
            public static int ic_tab_me = 0x7f0800d8;
        
            public static int ic_tab_photos = 0x7f0800d9;
        
            public static int ic_tab_search = 0x7f0800da;
        
            public static int ic_trash = 0x7f0800db;
        
            public static int ic_upload = 0x7f0800dc;
        
            public static int ic_voice_pause = 0x7f0800dd;
        
            public static int ic_voice_play = 0x7f0800de;
        
            public static int ic_voice_wave = 0x7f0800df;
        
            public static int ic_voice_wave_play = 0x7f0800e0;
        
            public static int ic_wechat = 0x7f0800e1;
        
            public static int inbox_dot = 0x7f0800e2;
        
            public static int info_action_bg = 0x7f0800e3;
        
            public static int info_action_gap = 0x7f0800e4;
        
            public static int input_box = 0x7f0800e5;
        
            public static int input_glass = 0x7f0800e6;
        
            public static int login_host_bar = 0x7f0800e7;
        
            public static int login_host_dot = 0x7f0800e8;
        
            public static int logo_mark = 0x7f0800e9;
        
            public static int logo_wide = 0x7f0800ea;
        
            public static int nav_me_badge = 0x7f080125;
        
            public static int people_add_dashed = 0x7f080133;
        
            public static int people_card_bg = 0x7f080134;
        
            public static int people_card_icon_bg = 0x7f080135;
        
            public static int people_tag_chip = 0x7f080136;
        
            public static int photo_broken = 0x7f080137;
        
            public static int photo_broken_dark = 0x7f080138;
        
            public static int photo_holder = 0x7f080139;
        
            public static int pick_badge_bg = 0x7f08013a;
        
            public static int pick_tab_bg = 0x7f08013b;
        
            public static int reel_face_ring = 0x7f08013c;
        
            public static int reel_people_add = 0x7f08013d;
        
            public static int reel_person_badge = 0x7f08013e;
        
            public static int reel_place_chip = 0x7f08013f;
        
            public static int reel_tab_line = 0x7f080140;
        
            public static int seek_thumb = 0x7f080141;
        
            public static int seg_bg = 0x7f080142;
        
            public static int seg_item = 0x7f080143;
        
            public static int share_divider = 0x7f080144;
        
            public static int share_group = 0x7f080145;
        
            public static int sheet_bg = 0x7f080146;
        
            public static int sheet_handle = 0x7f080147;
        
            public static int space_card = 0x7f080148;
        
            public static int space_fill = 0x7f080149;
        
            public static int space_pill = 0x7f08014a;
        
            public static int space_track = 0x7f08014b;
        
            public static int tab_underline = 0x7f08014c;
        
            public static int tick_off = 0x7f08014e;
        
            public static int tick_on = 0x7f08014f;
        
            public static int todo_chip_bg = 0x7f080150;
        
            public static int todo_chip_close = 0x7f080151;
        
            public static int todo_go_btn = 0x7f080152;
        
            public static int todo_state_doing = 0x7f080153;
        
            public static int todo_state_done = 0x7f080154;
        
            public static int todo_state_off = 0x7f080155;
        
            public static int todo_state_open = 0x7f080156;
        
            public static int todo_state_wait = 0x7f080157;
        
            public static int todo_tag_bg = 0x7f080158;
        
            public static int update_card = 0x7f08015b;
        
            public static int user_photo = 0x7f08015c;

            private drawable() {}
        }

        public static final class id {
        
            public static int account = 0x7f090030;
        
            public static int action = 0x7f090031;
        
            public static int actions = 0x7f090046;
        
            public static int add = 0x7f090048;
        
            public static int add_photos = 0x7f090049;
        
            public static int ai_line = 0x7f09004a;
        
            public static int ai_name = 0x7f09004b;
        
            public static int ai_note = 0x7f09004c;
        
            public static int album_btn = 0x7f09004d;
        
            public static int ask_input = 0x7f090059;
        
            public static int ask_ok = 0x7f09005a;
        
            public static int at = 0x7f09005c;
        
            public static int auto_note = 0x7f090061;
        
            public static int auto_switch = 0x7f090062;
        
            public static int autoday_note = 0x7f090063;
        
            public static int avatar = 0x7f090064;
        
            public static int back = 0x7f090065;
        
            public static int badge = 0x7f090066;
        
            public static int banner_me = 0x7f090067;
        
            public static int banner_pending = 0x7f090068;
        
            public static int bar = 0x7f090069;
        
            public static int bar_del = 0x7f09006a;
        
            public static int bar_left = 0x7f09006b;
        
            public static int bar_read = 0x7f09006c;
        
            public static int bar_right = 0x7f09006d;
        
            public static int bar_worse = 0x7f09006e;
        
            public static int batch_note = 0x7f090071;
        
            public static int big_line = 0x7f090075;
        
            public static int bind_box = 0x7f090076;
        
            public static int bind_note = 0x7f090077;
        
            public static int bind_title = 0x7f090078;
        
            public static int ble_note = 0x7f090079;
        
            public static int body = 0x7f09007b;
        
            public static int body_box = 0x7f09007c;
        
            public static int bottom_bar = 0x7f09007e;
        
            public static int box = 0x7f090083;
        
            public static int box_accounts = 0x7f090084;
        
            public static int box_famauto = 0x7f090085;
        
            public static int box_inbox = 0x7f090086;
        
            public static int box_todo = 0x7f090087;
        
            public static int box_usb = 0x7f090088;
        
            public static int bubble = 0x7f090089;
        
            public static int busy = 0x7f09008a;
        
            public static int cache_note = 0x7f09008d;
        
            public static int call_me = 0x7f09008f;
        
            public static int cancel = 0x7f090090;
        
            public static int cap_line = 0x7f090092;
        
            public static int cap_note = 0x7f090093;
        
            public static int caption = 0x7f090094;
        
            public static int caption_row = 0x7f090095;
        
            public static int card = 0x7f090096;
        
            public static int card_box = 0x7f090097;
        
            public static int card_name = 0x7f090098;
        
            public static int cell_line = 0x7f09009a;
        
            public static int cell_note = 0x7f09009b;
        
            public static int cell_switch = 0x7f09009c;
        
            public static int channel_bar = 0x7f0900a5;
        
            public static int channel_scroll = 0x7f0900a6;
        
            public static int channel_tabs = 0x7f0900a7;
        
            public static int chat_empty = 0x7f0900a8;
        
            public static int chat_list = 0x7f0900a9;
        
            public static int chat_scroll = 0x7f0900aa;
        
            public static int check = 0x7f0900ab;
        
            public static int chips = 0x7f0900ae;
        
            public static int clear = 0x7f0900b1;
        
            public static int clock = 0x7f0900b5;
        
            public static int close = 0x7f0900b7;
        
            public static int close_bar = 0x7f0900b8;
        
            public static int code = 0x7f0900ba;
        
            public static int code_btn = 0x7f0900bb;
        
            public static int code_input = 0x7f0900bc;
        
            public static int code_row = 0x7f0900bd;
        
            public static int col_a = 0x7f0900be;
        
            public static int col_b = 0x7f0900bf;
        
            public static int comment_btn = 0x7f0900c1;
        
            public static int comment_count = 0x7f0900c2;
        
            public static int consent_box = 0x7f0900c5;
        
            public static int consent_btns = 0x7f0900c6;
        
            public static int consent_no = 0x7f0900c7;
        
            public static int consent_ok = 0x7f0900c8;
        
            public static int copy = 0x7f0900d0;
        
            public static int count = 0x7f0900d2;
        
            public static int count_line = 0x7f0900d3;
        
            public static int count_note = 0x7f0900d4;
        
            public static int cover = 0x7f0900d6;
        
            public static int daily_card = 0x7f0900dc;
        
            public static int daily_count = 0x7f0900dd;
        
            public static int daily_cover = 0x7f0900de;
        
            public static int daily_start = 0x7f0900df;
        
            public static int daily_tip = 0x7f0900e0;
        
            public static int daily_video_row = 0x7f0900e1;
        
            public static int dailymax_note = 0x7f0900e2;
        
            public static int dark_note = 0x7f0900e3;
        
            public static int date = 0x7f0900e4;
        
            public static int days = 0x7f0900e6;
        
            public static int delay = 0x7f0900eb;
        
            public static int desc = 0x7f0900ee;
        
            public static int detail_box = 0x7f0900f4;
        
            public static int detail_lines = 0x7f0900f5;
        
            public static int detail_scroll = 0x7f0900f6;
        
            public static int dot = 0x7f0900ff;
        
            public static int drop_left = 0x7f090108;
        
            public static int drop_right = 0x7f090109;
        
            public static int drop_worse = 0x7f09010a;
        
            public static int dup_note = 0x7f09010c;
        
            public static int dur = 0x7f09010d;
        
            public static int effect_note = 0x7f090114;
        
            public static int eg_persona = 0x7f090115;
        
            public static int eject = 0x7f090116;
        
            public static int empty = 0x7f090119;
        
            public static int empty_title = 0x7f09011a;
        
            public static int error = 0x7f09011f;
        
            public static int face = 0x7f090123;
        
            public static int face_box = 0x7f090124;
        
            public static int fail = 0x7f090126;
        
            public static int fallback_note = 0x7f090127;
        
            public static int famauto_switch = 0x7f090128;
        
            public static int family = 0x7f090129;
        
            public static int family_btn = 0x7f09012a;
        
            public static int family_label = 0x7f09012b;
        
            public static int foot = 0x7f09013c;
        
            public static int foot_note = 0x7f09013d;
        
            public static int forever = 0x7f09013e;
        
            public static int forgot = 0x7f09013f;
        
            public static int frame_empty = 0x7f090141;
        
            public static int frame_list = 0x7f090142;
        
            public static int frame_note = 0x7f090143;
        
            public static int go = 0x7f090149;
        
            public static int group_dots = 0x7f09014e;
        
            public static int group_pos = 0x7f09014f;
        
            public static int group_sep = 0x7f090150;
        
            public static int handle = 0x7f090153;
        
            public static int head = 0x7f090154;
        
            public static int head_dates = 0x7f090155;
        
            public static int head_space = 0x7f090156;
        
            public static int hero_face = 0x7f090158;
        
            public static int hint = 0x7f09015a;
        
            public static int home_root = 0x7f09015d;
        
            public static int host = 0x7f090160;
        
            public static int host_bar = 0x7f090161;
        
            public static int host_box = 0x7f090162;
        
            public static int host_buy = 0x7f090163;
        
            public static int host_dot = 0x7f090164;
        
            public static int host_list = 0x7f090165;
        
            public static int host_list_title = 0x7f090166;
        
            public static int host_miss = 0x7f090167;
        
            public static int host_note = 0x7f090168;
        
            public static int host_now = 0x7f090169;
        
            public static int host_spin = 0x7f09016a;
        
            public static int hour_list = 0x7f09016b;
        
            public static int hour_scroll = 0x7f09016c;
        
            public static int hours = 0x7f09016d;
        
            public static int icon = 0x7f09016e;
        
            public static int image = 0x7f090173;
        
            public static int img_a = 0x7f090174;
        
            public static int img_b = 0x7f090175;
        
            public static int import_note = 0x7f090177;
        
            public static int inbox_dot = 0x7f090178;
        
            public static int inbox_note = 0x7f090179;
        
            public static int info_body = 0x7f09017d;
        
            public static int info_btn = 0x7f09017e;
        
            public static int info_del = 0x7f09017f;
        
            public static int info_norec = 0x7f090180;
        
            public static int info_rotate = 0x7f090181;
        
            public static int info_trash = 0x7f090182;
        
            public static int input = 0x7f090183;
        
            public static int input_bar = 0x7f090184;
        
            public static int invite_join = 0x7f090186;
        
            public static int invite_note = 0x7f090187;
        
            public static int k = 0x7f09018e;
        
            public static int kind = 0x7f09018f;
        
            public static int kind_tap = 0x7f090190;
        
            public static int label = 0x7f090191;
        
            public static int label_line = 0x7f090192;
        
            public static int later = 0x7f090194;
        
            public static int linestyle_note = 0x7f09019c;
        
            public static int list = 0x7f09019d;
        
            public static int loading = 0x7f0901a0;
        
            public static int login = 0x7f0901a1;
        
            public static int logo = 0x7f0901a2;
        
            public static int logout = 0x7f0901a3;
        
            public static int loose_box = 0x7f0901a4;
        
            public static int loose_list = 0x7f0901a5;
        
            public static int main_tag = 0x7f0901a7;
        
            public static int map = 0x7f0901a8;
        
            public static int me = 0x7f0901c2;
        
            public static int me_box = 0x7f0901c3;
        
            public static int me_face = 0x7f0901c4;
        
            public static int me_name = 0x7f0901c5;
        
            public static int message = 0x7f0901c6;
        
            public static int meta = 0x7f0901c7;
        
            public static int meta_a = 0x7f0901c8;
        
            public static int meta_b = 0x7f0901c9;
        
            public static int mic = 0x7f0901ca;
        
            public static int mins = 0x7f0901cd;
        
            public static int minute_list = 0x7f0901ce;
        
            public static int minute_scroll = 0x7f0901cf;
        
            public static int mode_ai = 0x7f0901d0;
        
            public static int mode_cloud = 0x7f0901d1;
        
            public static int mode_kw = 0x7f0901d2;
        
            public static int mode_local = 0x7f0901d3;
        
            public static int mode_set = 0x7f0901d4;
        
            public static int mode_shift = 0x7f0901d5;
        
            public static int more = 0x7f0901dc;
        
            public static int morning_note = 0x7f0901dd;
        
            public static int name = 0x7f0901f7;
        
            public static int name_presets = 0x7f0901f8;
        
            public static int nav = 0x7f0901f9;
        
            public static int nav_badge = 0x7f0901fa;
        
            public static int nav_dot = 0x7f0901fb;
        
            public static int nav_icon = 0x7f0901fc;
        
            public static int nav_label = 0x7f0901fd;
        
            public static int nav_line = 0x7f0901fe;
        
            public static int nav_wrap = 0x7f0901ff;
        
            public static int new_pwd = 0x7f09020a;
        
            public static int new_pwd2 = 0x7f09020b;
        
            public static int new_topic = 0x7f09020c;
        
            public static int next_note = 0x7f09020d;
        
            public static int night_note = 0x7f09020e;
        
            public static int no = 0x7f09020f;
        
            public static int noon_note = 0x7f090213;
        
            public static int norec_back = 0x7f090214;
        
            public static int norec_chips = 0x7f090215;
        
            public static int norec_ok = 0x7f090216;
        
            public static int norec_r1 = 0x7f090217;
        
            public static int norec_r2 = 0x7f090218;
        
            public static int norec_r3 = 0x7f090219;
        
            public static int norec_r4 = 0x7f09021a;
        
            public static int norec_text = 0x7f09021b;
        
            public static int norec_why = 0x7f09021c;
        
            public static int note = 0x7f09021f;
        
            public static int note_activities = 0x7f090220;
        
            public static int note_ai_done = 0x7f090221;
        
            public static int note_ai_left = 0x7f090222;
        
            public static int note_dates = 0x7f090223;
        
            public static int note_frames = 0x7f090224;
        
            public static int note_galleries = 0x7f090225;
        
            public static int note_line = 0x7f090226;
        
            public static int note_places = 0x7f090227;
        
            public static int note_score_done = 0x7f090228;
        
            public static int note_score_left = 0x7f090229;
        
            public static int note_trash = 0x7f09022a;
        
            public static int notes = 0x7f09022b;
        
            public static int notes_box = 0x7f09022c;
        
            public static int notice_box = 0x7f09022d;
        
            public static int now = 0x7f090231;
        
            public static int now_line = 0x7f090232;
        
            public static int num_persons = 0x7f090233;
        
            public static int num_photos = 0x7f090234;
        
            public static int num_star = 0x7f090235;
        
            public static int num_videos = 0x7f090236;
        
            public static int ok = 0x7f090238;
        
            public static int old_pwd = 0x7f090239;
        
            public static int orient_note = 0x7f09024a;
        
            public static int origcount_note = 0x7f09024b;
        
            public static int owner_row = 0x7f09024f;
        
            public static int page_photos = 0x7f090251;
        
            public static int page_space = 0x7f090252;
        
            public static int pager = 0x7f090253;
        
            public static int pair_cancel = 0x7f090254;
        
            public static int pair_ok = 0x7f090255;
        
            public static int pane_chat = 0x7f090256;
        
            public static int pane_conn = 0x7f090257;
        
            public static int pane_push = 0x7f090258;
        
            public static int pane_set = 0x7f090259;
        
            public static int pane_shift = 0x7f09025a;
        
            public static int password = 0x7f090260;
        
            public static int password_box = 0x7f090261;
        
            public static int password_eye = 0x7f090262;
        
            public static int pause = 0x7f090266;
        
            public static int people_box = 0x7f090268;
        
            public static int people_list = 0x7f090269;
        
            public static int people_title = 0x7f09026a;
        
            public static int person_btn = 0x7f09026c;
        
            public static int person_count = 0x7f09026d;
        
            public static int person_face = 0x7f09026e;
        
            public static int person_name = 0x7f09026f;
        
            public static int person_stack = 0x7f090270;
        
            public static int persona_brief = 0x7f090271;
        
            public static int persona_lively = 0x7f090272;
        
            public static int persona_steady = 0x7f090273;
        
            public static int persona_warm = 0x7f090274;
        
            public static int photo = 0x7f090275;
        
            public static int photos = 0x7f090276;
        
            public static int photos_actions = 0x7f090277;
        
            public static int photos_empty = 0x7f090278;
        
            public static int photos_hint = 0x7f090279;
        
            public static int photos_panel = 0x7f09027a;
        
            public static int pick = 0x7f09027b;
        
            public static int pick_hint = 0x7f09027c;
        
            public static int pick_q = 0x7f09027d;
        
            public static int pick_results = 0x7f09027e;
        
            public static int pick_scroll = 0x7f09027f;
        
            public static int pick_tabs = 0x7f090280;
        
            public static int play = 0x7f090282;
        
            public static int preset_note = 0x7f090286;
        
            public static int preview = 0x7f090288;
        
            public static int primary = 0x7f090289;
        
            public static int problem_caption = 0x7f09028a;
        
            public static int problems = 0x7f09028b;
        
            public static int push_box = 0x7f09028e;
        
            public static int push_btn = 0x7f09028f;
        
            public static int pwd_box = 0x7f090290;
        
            public static int q = 0x7f090291;
        
            public static int qr = 0x7f090292;
        
            public static int qr_btn = 0x7f090293;
        
            public static int qr_hint = 0x7f090294;
        
            public static int read_all = 0x7f090297;
        
            public static int reason = 0x7f090298;
        
            public static int record_hint = 0x7f090299;
        
            public static int reel = 0x7f09029b;
        
            public static int refresh = 0x7f09029c;
        
            public static int regen = 0x7f09029d;
        
            public static int regen_spin = 0x7f09029e;
        
            public static int regen_text = 0x7f09029f;
        
            public static int remove = 0x7f0902a0;
        
            public static int reserve_note = 0x7f0902a2;
        
            public static int restore = 0x7f0902a3;
        
            public static int retry = 0x7f0902a4;
        
            public static int ring = 0x7f0902aa;
        
            public static int root = 0x7f0902ab;
        
            public static int rotate_cancel = 0x7f0902ac;
        
            public static int rotate_ccw = 0x7f0902ad;
        
            public static int rotate_cw = 0x7f0902ae;
        
            public static int rotate_panel = 0x7f0902af;
        
            public static int rotate_restore = 0x7f0902b0;
        
            public static int rotate_save = 0x7f0902b1;
        
            public static int rotate_save_text = 0x7f0902b2;
        
            public static int rotate_spin = 0x7f0902b3;
        
            public static int row = 0x7f0902b5;
        
            public static int row_about = 0x7f0902b6;
        
            public static int row_account = 0x7f0902b7;
        
            public static int row_accounts = 0x7f0902b8;
        
            public static int row_actions = 0x7f0902b9;
        
            public static int row_activities = 0x7f0902ba;
        
            public static int row_ai = 0x7f0902bb;
        
            public static int row_anniv = 0x7f0902bc;
        
            public static int row_auto = 0x7f0902bd;
        
            public static int row_autoday = 0x7f0902be;
        
            public static int row_ble = 0x7f0902bf;
        
            public static int row_cache = 0x7f0902c0;
        
            public static int row_cap = 0x7f0902c1;
        
            public static int row_cell = 0x7f0902c2;
        
            public static int row_code = 0x7f0902c3;
        
            public static int row_count = 0x7f0902c4;
        
            public static int row_dailymax = 0x7f0902c5;
        
            public static int row_dark = 0x7f0902c6;
        
            public static int row_dates = 0x7f0902c7;
        
            public static int row_download = 0x7f0902c8;
        
            public static int row_dup = 0x7f0902c9;
        
            public static int row_effect = 0x7f0902ca;
        
            public static int row_enable = 0x7f0902cb;
        
            public static int row_fallback = 0x7f0902cc;
        
            public static int row_famauto = 0x7f0902cd;
        
            public static int row_frame = 0x7f0902ce;
        
            public static int row_frames = 0x7f0902cf;
        
            public static int row_galleries = 0x7f0902d0;
        
            public static int row_host = 0x7f0902d1;
        
            public static int row_import = 0x7f0902d2;
        
            public static int row_inbox = 0x7f0902d3;
        
            public static int row_info = 0x7f0902d5;
        
            public static int row_invite = 0x7f0902d6;
        
            public static int row_keepalive = 0x7f0902d7;
        
            public static int row_linestyle = 0x7f0902d8;
        
            public static int row_mode = 0x7f0902d9;
        
            public static int row_morning = 0x7f0902da;
        
            public static int row_next = 0x7f0902db;
        
            public static int row_night = 0x7f0902dc;
        
            public static int row_noon = 0x7f0902dd;
        
            public static int row_orient = 0x7f0902de;
        
            public static int row_origcount = 0x7f0902df;
        
            public static int row_origraw = 0x7f0902e0;
        
            public static int row_otd = 0x7f0902e1;
        
            public static int row_passwd = 0x7f0902e2;
        
            public static int row_password = 0x7f0902e3;
        
            public static int row_places = 0x7f0902e4;
        
            public static int row_preset = 0x7f0902e5;
        
            public static int row_reserve = 0x7f0902e6;
        
            public static int row_slot_morning = 0x7f0902e7;
        
            public static int row_slot_night = 0x7f0902e8;
        
            public static int row_slot_noon = 0x7f0902e9;
        
            public static int row_stats = 0x7f0902ea;
        
            public static int row_stay = 0x7f0902eb;
        
            public static int row_todo = 0x7f0902ec;
        
            public static int row_tplanniv = 0x7f0902ed;
        
            public static int row_tplotd = 0x7f0902ee;
        
            public static int row_trash = 0x7f0902ef;
        
            public static int row_usb = 0x7f0902f0;
        
            public static int row_version = 0x7f0902f1;
        
            public static int row_web = 0x7f0902f2;
        
            public static int row_when = 0x7f0902f3;
        
            public static int row_wx = 0x7f0902f4;
        
            public static int row_yearly = 0x7f0902f5;
        
            public static int samples = 0x7f0902f6;
        
            public static int save = 0x7f0902f7;
        
            public static int score_line = 0x7f0902fc;
        
            public static int scrim = 0x7f0902fe;
        
            public static int scroller = 0x7f090304;
        
            public static int search = 0x7f090305;
        
            public static int sec_list = 0x7f090310;
        
            public static int sec_more = 0x7f090311;
        
            public static int sec_title = 0x7f090312;
        
            public static int secondary = 0x7f090313;
        
            public static int seek = 0x7f090314;
        
            public static int seek_row = 0x7f090315;
        
            public static int sel_album = 0x7f090316;
        
            public static int sel_all = 0x7f090317;
        
            public static int sel_bar = 0x7f090318;
        
            public static int sel_count = 0x7f090319;
        
            public static int sel_done = 0x7f09031a;
        
            public static int sel_head = 0x7f09031b;
        
            public static int sel_more = 0x7f09031c;
        
            public static int sel_remove = 0x7f09031d;
        
            public static int sel_remove_label = 0x7f09031e;
        
            public static int sel_restore = 0x7f09031f;
        
            public static int sel_share = 0x7f090320;
        
            public static int sel_star = 0x7f090321;
        
            public static int select = 0x7f090322;
        
            public static int send = 0x7f090326;
        
            public static int send_btn = 0x7f090327;
        
            public static int set_box = 0x7f090328;
        
            public static int set_password = 0x7f090329;
        
            public static int set_scroll = 0x7f09032a;
        
            public static int sheet = 0x7f09032d;
        
            public static int sheet_body = 0x7f09032e;
        
            public static int sheet_foot = 0x7f09032f;
        
            public static int sheet_scroll = 0x7f090330;
        
            public static int sheet_title = 0x7f090331;
        
            public static int sign_back = 0x7f090336;
        
            public static int sign_fwd = 0x7f090337;
        
            public static int sim = 0x7f090338;
        
            public static int size = 0x7f09033a;
        
            public static int slogan = 0x7f09033e;
        
            public static int space_accounts = 0x7f090344;
        
            public static int space_bar = 0x7f090345;
        
            public static int space_box = 0x7f090346;
        
            public static int space_empty = 0x7f090347;
        
            public static int space_fill = 0x7f090348;
        
            public static int space_full = 0x7f090349;
        
            public static int space_note = 0x7f09034a;
        
            public static int space_pct = 0x7f09034b;
        
            public static int space_pct_sub = 0x7f09034c;
        
            public static int space_pill = 0x7f09034d;
        
            public static int space_total = 0x7f09034e;
        
            public static int space_track = 0x7f09034f;
        
            public static int space_used = 0x7f090350;
        
            public static int space_used_swatch = 0x7f090351;
        
            public static int spin = 0x7f090354;
        
            public static int stage = 0x7f09035e;
        
            public static int star = 0x7f090360;
        
            public static int star_btn = 0x7f090361;
        
            public static int state_line = 0x7f090366;
        
            public static int stats_note = 0x7f090369;
        
            public static int status = 0x7f09036a;
        
            public static int status_next = 0x7f09036b;
        
            public static int status_note = 0x7f09036c;
        
            public static int status_title = 0x7f09036d;
        
            public static int stay_note = 0x7f09036e;
        
            public static int style_note = 0x7f090371;
        
            public static int styles = 0x7f090372;
        
            public static int sub = 0x7f090373;
        
            public static int surface = 0x7f090377;
        
            public static int sw_anniv = 0x7f090378;
        
            public static int sw_enable = 0x7f090379;
        
            public static int sw_info = 0x7f09037a;
        
            public static int sw_keepalive = 0x7f09037b;
        
            public static int sw_origraw = 0x7f09037c;
        
            public static int sw_otd = 0x7f09037d;
        
            public static int sw_slot_morning = 0x7f09037e;
        
            public static int sw_slot_night = 0x7f09037f;
        
            public static int sw_slot_noon = 0x7f090380;
        
            public static int sw_yearly = 0x7f090381;
        
            public static int switch_list = 0x7f090382;
        
            public static int switch_mode = 0x7f090383;
        
            public static int switch_way = 0x7f090384;
        
            public static int tab_albums = 0x7f090386;
        
            public static int tab_bar = 0x7f090387;
        
            public static int tab_chat = 0x7f090388;
        
            public static int tab_chat_line = 0x7f090389;
        
            public static int tab_conn = 0x7f09038a;
        
            public static int tab_conn_line = 0x7f09038b;
        
            public static int tab_featured = 0x7f09038c;
        
            public static int tab_featured_box = 0x7f09038d;
        
            public static int tab_featured_line = 0x7f09038e;
        
            public static int tab_host = 0x7f09038f;
        
            public static int tab_info = 0x7f090390;
        
            public static int tab_info_line = 0x7f090391;
        
            public static int tab_me = 0x7f090392;
        
            public static int tab_photos = 0x7f090393;
        
            public static int tab_photos_line = 0x7f090394;
        
            public static int tab_push = 0x7f090395;
        
            public static int tab_push_line = 0x7f090396;
        
            public static int tab_recommend = 0x7f090397;
        
            public static int tab_recommend_box = 0x7f090398;
        
            public static int tab_recommend_line = 0x7f090399;
        
            public static int tab_search = 0x7f09039a;
        
            public static int tab_set = 0x7f09039b;
        
            public static int tab_set_line = 0x7f09039c;
        
            public static int tab_space = 0x7f09039d;
        
            public static int tab_space_line = 0x7f09039e;
        
            public static int tag_done = 0x7f0903a3;
        
            public static int tag_go_box = 0x7f0903a4;
        
            public static int tag_label = 0x7f0903a5;
        
            public static int tag_miss = 0x7f0903a6;
        
            public static int tag_miss_sub = 0x7f0903a7;
        
            public static int tag_miss_text = 0x7f0903a8;
        
            public static int tag_on = 0x7f0903a9;
        
            public static int tag_on_box = 0x7f0903ab;
        
            public static int tag_q = 0x7f0903ae;
        
            public static int tag_results = 0x7f0903af;
        
            public static int tags = 0x7f0903b6;
        
            public static int text = 0x7f0903b7;
        
            public static int thumb = 0x7f0903c7;
        
            public static int thumbs = 0x7f0903c8;
        
            public static int tick = 0x7f0903c9;
        
            public static int tile_logs = 0x7f0903ca;
        
            public static int tile_persons = 0x7f0903cb;
        
            public static int tile_photos = 0x7f0903cc;
        
            public static int tile_queue = 0x7f0903cd;
        
            public static int tile_set = 0x7f0903ce;
        
            public static int tile_set_title = 0x7f0903cf;
        
            public static int tile_star = 0x7f0903d0;
        
            public static int tile_videos = 0x7f0903d1;
        
            public static int time = 0x7f0903d2;
        
            public static int timeline_host = 0x7f0903d3;
        
            public static int title = 0x7f0903d4;
        
            public static int title_line = 0x7f0903d6;
        
            public static int todo_bar = 0x7f0903d8;
        
            public static int todo_bell = 0x7f0903d9;
        
            public static int todo_chip = 0x7f0903da;
        
            public static int todo_chip_card = 0x7f0903db;
        
            public static int todo_chip_close = 0x7f0903dc;
        
            public static int todo_chip_count = 0x7f0903dd;
        
            public static int todo_chip_go = 0x7f0903de;
        
            public static int todo_chip_ring = 0x7f0903df;
        
            public static int todo_chip_text = 0x7f0903e0;
        
            public static int todo_dot = 0x7f0903e1;
        
            public static int todo_go = 0x7f0903e2;
        
            public static int todo_icon = 0x7f0903e3;
        
            public static int todo_lead = 0x7f0903e4;
        
            public static int todo_name = 0x7f0903e5;
        
            public static int todo_note = 0x7f0903e6;
        
            public static int todo_progress = 0x7f0903e7;
        
            public static int todo_side = 0x7f0903e8;
        
            public static int todo_tag = 0x7f0903e9;
        
            public static int toggle = 0x7f0903ea;
        
            public static int top_bar = 0x7f0903ed;
        
            public static int tplanniv_note = 0x7f0903ef;
        
            public static int tplotd_note = 0x7f0903f0;
        
            public static int trash_bar = 0x7f0903f8;
        
            public static int trash_purge = 0x7f0903f9;
        
            public static int trash_restore = 0x7f0903fa;
        
            public static int unbind_btn = 0x7f0903fc;
        
            public static int unknown = 0x7f0903ff;
        
            public static int upload_accounts = 0x7f090402;
        
            public static int upload_box = 0x7f090403;
        
            public static int url = 0x7f090404;
        
            public static int usb_note = 0x7f090405;
        
            public static int v = 0x7f090407;
        
            public static int v_account = 0x7f090408;
        
            public static int v_code = 0x7f090409;
        
            public static int v_download = 0x7f09040a;
        
            public static int v_host = 0x7f09040b;
        
            public static int v_invite = 0x7f09040c;
        
            public static int v_mode = 0x7f09040d;
        
            public static int v_password = 0x7f09040e;
        
            public static int veil = 0x7f09040f;
        
            public static int version_note = 0x7f090410;
        
            public static int video = 0x7f090412;
        
            public static int voice = 0x7f09041b;
        
            public static int voice_play = 0x7f09041c;
        
            public static int voice_secs = 0x7f09041d;
        
            public static int voice_text = 0x7f09041e;
        
            public static int voice_wave = 0x7f09041f;
        
            public static int wait_box = 0x7f090420;
        
            public static int wall = 0x7f090421;
        
            public static int web_note = 0x7f090422;
        
            public static int wechat_btn = 0x7f090423;
        
            public static int when = 0x7f090425;
        
            public static int when_note = 0x7f090426;
        
            public static int when_row = 0x7f090427;
        
            public static int where = 0x7f090428;
        
            public static int where_row = 0x7f090429;
        
            public static int work_box = 0x7f09042d;
        
            public static int wx_note = 0x7f090431;
        
            public static int yes = 0x7f090434;
        
            public static int zoom_in = 0x7f090435;
        
            public static int zoom_out = 0x7f090436;

            private id() {}
        }

        public static final class integer {
        
            public static int album_port = 0x7f0a0002;

            private integer() {}
        }

        public static final class layout {
        
            public static int activity_ai_name = 0x7f0c001c;
        
            public static int activity_auto_notice = 0x7f0c001d;
        
            public static int activity_cards = 0x7f0c001e;
        
            public static int activity_cloud_login = 0x7f0c001f;
        
            public static int activity_daily_video = 0x7f0c0020;
        
            public static int activity_date_edit = 0x7f0c0021;
        
            public static int activity_dup = 0x7f0c0022;
        
            public static int activity_face_box = 0x7f0c0023;
        
            public static int activity_face_box_video = 0x7f0c0024;
        
            public static int activity_faces = 0x7f0c0025;
        
            public static int activity_frame = 0x7f0c0026;
        
            public static int activity_frame_add = 0x7f0c0027;
        
            public static int activity_frames = 0x7f0c0028;
        
            public static int activity_hub_list = 0x7f0c0029;
        
            public static int activity_import = 0x7f0c002a;
        
            public static int activity_inbox = 0x7f0c002b;
        
            public static int activity_line_edit = 0x7f0c002c;
        
            public static int activity_lines = 0x7f0c002d;
        
            public static int activity_login = 0x7f0c002e;
        
            public static int activity_main = 0x7f0c002f;
        
            public static int activity_map = 0x7f0c0030;
        
            public static int activity_me_face = 0x7f0c0031;
        
            public static int activity_mode = 0x7f0c0032;
        
            public static int activity_photo = 0x7f0c0033;
        
            public static int activity_photo_faces = 0x7f0c0034;
        
            public static int activity_pick = 0x7f0c0035;
        
            public static int activity_recover = 0x7f0c0036;
        
            public static int activity_reel = 0x7f0c0037;
        
            public static int activity_search = 0x7f0c0038;
        
            public static int activity_splash = 0x7f0c0039;
        
            public static int activity_stats = 0x7f0c003a;
        
            public static int activity_stream = 0x7f0c003b;
        
            public static int activity_todo = 0x7f0c003c;
        
            public static int activity_trash = 0x7f0c003d;
        
            public static int activity_update = 0x7f0c003e;
        
            public static int activity_usb = 0x7f0c003f;
        
            public static int activity_usb_browse = 0x7f0c0040;
        
            public static int activity_web_hub = 0x7f0c0041;
        
            public static int activity_wx = 0x7f0c0042;
        
            public static int activity_wx_push = 0x7f0c0043;
        
            public static int dialog_account_share = 0x7f0c0054;
        
            public static int dialog_alert = 0x7f0c0055;
        
            public static int dialog_todo_close = 0x7f0c0056;
        
            public static int fragment_collections = 0x7f0c0058;
        
            public static int fragment_home = 0x7f0c0059;
        
            public static int fragment_me = 0x7f0c005a;
        
            public static int fragment_photos = 0x7f0c005b;
        
            public static int fragment_search = 0x7f0c005c;
        
            public static int fragment_terminal = 0x7f0c005d;
        
            public static int fragment_todo = 0x7f0c005e;
        
            public static int include_host_buy = 0x7f0c005f;
        
            public static int include_login_foot = 0x7f0c0060;
        
            public static int include_page_head = 0x7f0c0061;
        
            public static int include_password = 0x7f0c0062;
        
            public static int include_reel_person = 0x7f0c0063;
        
            public static int include_todo_chip = 0x7f0c0064;
        
            public static int item_card_grid = 0x7f0c0065;
        
            public static int item_card_round = 0x7f0c0066;
        
            public static int item_card_wide = 0x7f0c0067;
        
            public static int item_chat_bot = 0x7f0c0068;
        
            public static int item_chat_me = 0x7f0c0069;
        
            public static int item_comment = 0x7f0c006a;
        
            public static int item_day = 0x7f0c006b;
        
            public static int item_dup = 0x7f0c006c;
        
            public static int item_face = 0x7f0c006d;
        
            public static int item_hub = 0x7f0c006e;
        
            public static int item_inbox = 0x7f0c006f;
        
            public static int item_inbox_head = 0x7f0c0070;
        
            public static int item_info = 0x7f0c0071;
        
            public static int item_line = 0x7f0c0072;
        
            public static int item_me_face = 0x7f0c0073;
        
            public static int item_media_note = 0x7f0c0074;
        
            public static int item_nav = 0x7f0c0075;
        
            public static int item_norec_line = 0x7f0c0076;
        
            public static int item_people_chip = 0x7f0c0077;
        
            public static int item_person_tag = 0x7f0c0078;
        
            public static int item_person_tag_on = 0x7f0c0079;
        
            public static int item_photo = 0x7f0c007a;
        
            public static int item_photo_face = 0x7f0c007b;
        
            public static int item_pick_tab = 0x7f0c007c;
        
            public static int item_score_chip = 0x7f0c007d;
        
            public static int item_section = 0x7f0c007e;
        
            public static int item_space_account = 0x7f0c007f;
        
            public static int item_style_chip = 0x7f0c0080;
        
            public static int item_suspect = 0x7f0c0081;
        
            public static int item_todo = 0x7f0c0082;
        
            public static int item_todo_line = 0x7f0c0083;
        
            public static int item_usb_cell = 0x7f0c0084;
        
            public static int item_usb_folder = 0x7f0c0085;
        
            public static int page_photo = 0x7f0c00bf;
        
            public static int page_photo_plain = 0x7f0c00c0;
        
            public static int sheet_account = 0x7f0c00c4;
        
            public static int sheet_add_people = 0x7f0c00c5;
        
            public static int sheet_album_pick = 0x7f0c00c6;
        
            public static int sheet_ask = 0x7f0c00c7;
        
            public static int sheet_clock = 0x7f0c00c8;
        
            public static int sheet_comments = 0x7f0c00c9;
        
            public static int sheet_info = 0x7f0c00ca;
        
            public static int sheet_item = 0x7f0c00cb;
        
            public static int sheet_norec = 0x7f0c00cc;
        
            public static int sheet_pair = 0x7f0c00cd;
        
            public static int sheet_passwd = 0x7f0c00ce;
        
            public static int sheet_person_pick = 0x7f0c00cf;
        
            public static int sheet_person_tag = 0x7f0c00d0;
        
            public static int sheet_place = 0x7f0c00d1;
        
            public static int sheet_root = 0x7f0c00d2;
        
            public static int sheet_share_apps = 0x7f0c00d3;
        
            public static int sheet_tags = 0x7f0c00d4;
        
            public static int sheet_time = 0x7f0c00d5;
        
            public static int view_daily_head = 0x7f0c00d7;
        
            public static int view_reel_rotate = 0x7f0c00d8;
        
            public static int view_video = 0x7f0c00d9;
        
            public static int view_wall = 0x7f0c00da;

            private layout() {}
        }

        public static final class mipmap {
        
            public static int ic_launcher = 0x7f0e0000;
        
            public static int ic_launcher_foreground = 0x7f0e0001;
        
            public static int ic_launcher_round = 0x7f0e0002;

            private mipmap() {}
        }

        public static final class string {
        
            public static int accounts_empty = 0x7f10001b;
        
            public static int accounts_lead = 0x7f10001c;
        
            public static int accounts_lead_share = 0x7f10001d;
        
            public static int accounts_send_go = 0x7f10001e;
        
            public static int accounts_send_new = 0x7f10001f;
        
            public static int accounts_share = 0x7f100020;
        
            public static int accounts_space_cloud = 0x7f100021;
        
            public static int accounts_space_local = 0x7f100022;
        
            public static int accounts_title = 0x7f100023;
        
            public static int add_to_album = 0x7f100024;
        
            public static int admin_title = 0x7f100025;
        
            public static int ai_call_hint = 0x7f100026;
        
            public static int ai_call_label = 0x7f100027;
        
            public static int ai_lead = 0x7f100028;
        
            public static int ai_name_hint = 0x7f100029;
        
            public static int ai_name_label = 0x7f10002a;
        
            public static int ai_persona = 0x7f10002b;
        
            public static int ai_persona_brief = 0x7f10002c;
        
            public static int ai_persona_eg_brief = 0x7f10002d;
        
            public static int ai_persona_eg_brief_ai = 0x7f10002e;
        
            public static int ai_persona_eg_brief_both = 0x7f10002f;
        
            public static int ai_persona_eg_brief_me = 0x7f100030;
        
            public static int ai_persona_eg_lively = 0x7f100031;
        
            public static int ai_persona_eg_lively_ai = 0x7f100032;
        
            public static int ai_persona_eg_lively_both = 0x7f100033;
        
            public static int ai_persona_eg_lively_me = 0x7f100034;
        
            public static int ai_persona_eg_steady = 0x7f100035;
        
            public static int ai_persona_eg_steady_ai = 0x7f100036;
        
            public static int ai_persona_eg_steady_both = 0x7f100037;
        
            public static int ai_persona_eg_steady_me = 0x7f100038;
        
            public static int ai_persona_eg_warm = 0x7f100039;
        
            public static int ai_persona_eg_warm_ai = 0x7f10003a;
        
            public static int ai_persona_eg_warm_both = 0x7f10003b;
        
            public static int ai_persona_eg_warm_me = 0x7f10003c;
        
            public static int ai_persona_lively = 0x7f10003d;
        
            public static int ai_persona_old_host = 0x7f10003e;
        
            public static int ai_persona_steady = 0x7f10003f;
        
            public static int ai_persona_warm = 0x7f100040;
        
            public static int ai_title = 0x7f100041;
        
            public static int ai_too_long = 0x7f100042;
        
            public static int ai_unset = 0x7f100043;
        
            public static int album_new = 0x7f100044;
        
            public static int app_name = 0x7f100046;
        
            public static int auto_cell = 0x7f100048;
        
            public static int auto_need_wifi = 0x7f100049;
        
            public static int auto_note_cloud = 0x7f10004a;
        
            public static int auto_note_cloud_cell = 0x7f10004b;
        
            public static int auto_note_home = 0x7f10004c;
        
            public static int auto_notice_body = 0x7f10004d;
        
            public static int auto_notice_go = 0x7f10004e;
        
            public static int auto_notice_ok = 0x7f10004f;
        
            public static int auto_on_cloud = 0x7f100050;
        
            public static int auto_on_home = 0x7f100051;
        
            public static int back = 0x7f100052;
        
            public static int badge_note_msg = 0x7f100053;
        
            public static int badge_note_photo = 0x7f100054;
        
            public static int batch_back = 0x7f100055;
        
            public static int batch_del = 0x7f100056;
        
            public static int batch_forward = 0x7f100057;
        
            public static int batch_frame = 0x7f100058;
        
            public static int batch_more = 0x7f100059;
        
            public static int batch_ok = 0x7f10005a;
        
            public static int batch_place = 0x7f10005b;
        
            public static int batch_set = 0x7f10005c;
        
            public static int batch_shift = 0x7f10005d;
        
            public static int batch_tags = 0x7f10005e;
        
            public static int batch_time = 0x7f10005f;
        
            public static int cancel = 0x7f100066;
        
            public static int clock_col_hour = 0x7f10006b;
        
            public static int clock_col_minute = 0x7f10006c;
        
            public static int clock_hour_n = 0x7f10006d;
        
            public static int clock_ok = 0x7f10006e;
        
            public static int cloud_code_hint = 0x7f10006f;
        
            public static int cloud_code_label = 0x7f100070;
        
            public static int cloud_host_label = 0x7f100071;
        
            public static int cloud_host_suffix = 0x7f100072;
        
            public static int cloud_notice_body = 0x7f100073;
        
            public static int cloud_notice_no = 0x7f100074;
        
            public static int cloud_notice_ok = 0x7f100075;
        
            public static int cloud_notice_title = 0x7f100076;
        
            public static int comment_ai = 0x7f100077;
        
            public static int comment_ai_empty = 0x7f100078;
        
            public static int comment_author = 0x7f100079;
        
            public static int comment_caption_hint = 0x7f10007a;
        
            public static int comment_copy = 0x7f10007b;
        
            public static int comment_empty = 0x7f10007c;
        
            public static int comment_hint = 0x7f10007d;
        
            public static int comment_people_title = 0x7f10007e;
        
            public static int comment_people_title_video = 0x7f10007f;
        
            public static int comment_regen = 0x7f100080;
        
            public static int comment_regen_doing = 0x7f100081;
        
            public static int comment_regen_fail = 0x7f100082;
        
            public static int comment_send = 0x7f100083;
        
            public static int comment_title = 0x7f100084;
        
            public static int comment_voice = 0x7f100085;
        
            public static int comment_voice_cancel = 0x7f100086;
        
            public static int comment_voice_send = 0x7f100087;
        
            public static int comment_voice_short = 0x7f100088;
        
            public static int daily_photos = 0x7f10008a;
        
            public static int daily_photos_n = 0x7f10008b;
        
            public static int daily_video = 0x7f10008c;
        
            public static int date_add = 0x7f10008d;
        
            public static int date_edit = 0x7f10008e;
        
            public static int date_empty = 0x7f10008f;
        
            public static int date_enable = 0x7f100090;
        
            public static int date_from = 0x7f100091;
        
            public static int date_name = 0x7f100092;
        
            public static int date_name_hint = 0x7f100093;
        
            public static int date_slot = 0x7f100094;
        
            public static int date_slot_any = 0x7f100095;
        
            public static int date_slot_morning = 0x7f100096;
        
            public static int date_slot_night = 0x7f100097;
        
            public static int date_slot_noon = 0x7f100098;
        
            public static int date_src_activity = 0x7f100099;
        
            public static int date_src_activity_pick = 0x7f10009a;
        
            public static int date_src_album = 0x7f10009b;
        
            public static int date_src_album_pick = 0x7f10009c;
        
            public static int date_src_day = 0x7f10009d;
        
            public static int date_src_day_note = 0x7f10009e;
        
            public static int date_src_kw = 0x7f10009f;
        
            public static int date_src_kw_pick = 0x7f1000a0;
        
            public static int date_tpl = 0x7f1000a1;
        
            public static int date_tpl_none = 0x7f1000a2;
        
            public static int date_when = 0x7f1000a3;
        
            public static int date_yearly = 0x7f1000a4;
        
            public static int dup_drop_left = 0x7f1000a6;
        
            public static int dup_drop_right = 0x7f1000a7;
        
            public static int dup_drop_worse = 0x7f1000a8;
        
            public static int dup_title = 0x7f1000a9;
        
            public static int face_assign = 0x7f1000b8;
        
            public static int face_no = 0x7f1000b9;
        
            public static int face_not_him = 0x7f1000ba;
        
            public static int face_pending = 0x7f1000bb;
        
            public static int face_split = 0x7f1000bc;
        
            public static int face_yes = 0x7f1000bd;
        
            public static int famauto_note = 0x7f1000be;
        
            public static int famauto_on_note = 0x7f1000bf;
        
            public static int famauto_on_ok = 0x7f1000c0;
        
            public static int famauto_on_title = 0x7f1000c1;
        
            public static int famauto_title = 0x7f1000c2;
        
            public static int family_others = 0x7f1000c3;
        
            public static int frame_add = 0x7f1000cb;
        
            public static int frame_add_go = 0x7f1000cc;
        
            public static int frame_add_hint = 0x7f1000cd;
        
            public static int frame_add_photos = 0x7f1000ce;
        
            public static int frame_add_short = 0x7f1000cf;
        
            public static int frame_autoday = 0x7f1000d0;
        
            public static int frame_code_hint = 0x7f1000d1;
        
            public static int frame_count = 0x7f1000d2;
        
            public static int frame_dark = 0x7f1000d3;
        
            public static int frame_dark_off = 0x7f1000d4;
        
            public static int frame_dark_pick = 0x7f1000d5;
        
            public static int frame_detail = 0x7f1000d6;
        
            public static int frame_effect = 0x7f1000d7;
        
            public static int frame_empty = 0x7f1000d8;
        
            public static int frame_info = 0x7f1000d9;
        
            public static int frame_orient = 0x7f1000da;
        
            public static int frame_photos_empty = 0x7f1000db;
        
            public static int frame_photos_hint = 0x7f1000dc;
        
            public static int frame_preset = 0x7f1000dd;
        
            public static int frame_push = 0x7f1000de;
        
            public static int frame_sheet_empty = 0x7f1000df;
        
            public static int frame_sheet_title = 0x7f1000e0;
        
            public static int frame_stay = 0x7f1000e1;
        
            public static int frame_tab_info = 0x7f1000e2;
        
            public static int frame_tab_photos = 0x7f1000e3;
        
            public static int frame_tab_set = 0x7f1000e4;
        
            public static int frame_title = 0x7f1000e5;
        
            public static int host_buy_note = 0x7f1000ea;
        
            public static int host_kind_cloud = 0x7f1000eb;
        
            public static int host_kind_local = 0x7f1000ec;
        
            public static int hub_web = 0x7f1000ed;
        
            public static int hub_web_note = 0x7f1000ee;
        
            public static int hub_web_note_cloud = 0x7f1000ef;
        
            public static int hub_web_sub = 0x7f1000f0;
        
            public static int import_bg_battery = 0x7f1000f2;
        
            public static int import_bg_keep = 0x7f1000f3;
        
            public static int import_bg_on = 0x7f1000f4;
        
            public static int import_bg_tip = 0x7f1000f5;
        
            public static int import_go_bg = 0x7f1000f6;
        
            public static int import_me_paused = 0x7f1000f7;
        
            public static int import_note_done = 0x7f1000f8;
        
            public static int import_note_done_skip = 0x7f1000f9;
        
            public static int import_note_done_title = 0x7f1000fa;
        
            public static int import_note_paused = 0x7f1000fb;
        
            public static int import_note_paused_title = 0x7f1000fc;
        
            public static int import_note_paused_why = 0x7f1000fd;
        
            public static int import_note_title = 0x7f1000fe;
        
            public static int import_pause = 0x7f1000ff;
        
            public static int import_paused = 0x7f100100;
        
            public static int import_resume = 0x7f100101;
        
            public static int import_resumed = 0x7f100102;
        
            public static int import_start_fail = 0x7f100103;
        
            public static int import_title = 0x7f100104;
        
            public static int import_working = 0x7f100105;
        
            public static int inbox_daily = 0x7f100106;
        
            public static int inbox_earlier = 0x7f100107;
        
            public static int inbox_empty = 0x7f100108;
        
            public static int inbox_gone = 0x7f100109;
        
            public static int inbox_mark_read = 0x7f10010a;
        
            public static int inbox_picked = 0x7f10010b;
        
            public static int inbox_read_all = 0x7f10010c;
        
            public static int inbox_title = 0x7f10010d;
        
            public static int inbox_today = 0x7f10010e;
        
            public static int info = 0x7f10010f;
        
            public static int info_activity = 0x7f100110;
        
            public static int info_activity_none = 0x7f100111;
        
            public static int invite_ask_hint = 0x7f100112;
        
            public static int invite_ask_title = 0x7f100113;
        
            public static int invite_found_no = 0x7f100114;
        
            public static int invite_found_note = 0x7f100115;
        
            public static int invite_found_ok = 0x7f100116;
        
            public static int invite_found_title = 0x7f100117;
        
            public static int invite_join_btn = 0x7f100118;
        
            public static int invite_joined = 0x7f100119;
        
            public static int invite_joined_as = 0x7f10011a;
        
            public static int invite_joining = 0x7f10011b;
        
            public static int invite_not_found = 0x7f10011c;
        
            public static int invite_or_login = 0x7f10011d;
        
            public static int invite_pwd_later = 0x7f10011e;
        
            public static int invite_pwd_note = 0x7f10011f;
        
            public static int invite_pwd_set = 0x7f100120;
        
            public static int kind_group = 0x7f100122;
        
            public static int kind_photo = 0x7f100123;
        
            public static int kind_video = 0x7f100124;
        
            public static int launcher_label = 0x7f100125;
        
            public static int line_all = 0x7f100126;
        
            public static int line_hint = 0x7f100127;
        
            public static int line_restore = 0x7f100128;
        
            public static int login_account = 0x7f100129;
        
            public static int login_forgot = 0x7f10012a;
        
            public static int login_go = 0x7f10012b;
        
            public static int login_host_finding = 0x7f10012c;
        
            public static int login_host_hint = 0x7f10012d;
        
            public static int login_host_label = 0x7f10012e;
        
            public static int login_host_many = 0x7f10012f;
        
            public static int login_host_miss_hint = 0x7f100130;
        
            public static int login_host_missing = 0x7f100131;
        
            public static int login_host_now = 0x7f100132;
        
            public static int login_password = 0x7f100133;
        
            public static int login_password_hide = 0x7f100134;
        
            public static int login_password_show = 0x7f100135;
        
            public static int login_retry = 0x7f100136;
        
            public static int login_sub = 0x7f100137;
        
            public static int login_switch_cloud = 0x7f100138;
        
            public static int login_switch_local = 0x7f100139;
        
            public static int login_title = 0x7f10013a;
        
            public static int logout = 0x7f10013b;
        
            public static int me_about = 0x7f100162;
        
            public static int me_about_body = 0x7f100163;
        
            public static int me_accounts = 0x7f100164;
        
            public static int me_accounts_note = 0x7f100165;
        
            public static int me_ble = 0x7f100166;
        
            public static int me_cache_gb = 0x7f100167;
        
            public static int me_cache_kb = 0x7f100168;
        
            public static int me_cache_mb = 0x7f100169;
        
            public static int me_clear_cache = 0x7f10016a;
        
            public static int me_face_empty = 0x7f10016b;
        
            public static int me_face_ok = 0x7f10016c;
        
            public static int me_face_title = 0x7f10016d;
        
            public static int me_passwd = 0x7f10016e;
        
            public static int me_stats = 0x7f10016f;
        
            public static int me_version = 0x7f100170;
        
            public static int media_note_id = 0x7f100171;
        
            public static int media_note_privacy = 0x7f100172;
        
            public static int more = 0x7f100173;
        
            public static int norec_btn = 0x7f1001b2;
        
            public static int norec_done = 0x7f1001b3;
        
            public static int norec_hint = 0x7f1001b4;
        
            public static int norec_line = 0x7f1001b5;
        
            public static int norec_line_bare = 0x7f1001b6;
        
            public static int norec_r1 = 0x7f1001b7;
        
            public static int norec_r2 = 0x7f1001b8;
        
            public static int norec_r3 = 0x7f1001b9;
        
            public static int norec_r4 = 0x7f1001ba;
        
            public static int norec_restore = 0x7f1001bb;
        
            public static int norec_restored = 0x7f1001bc;
        
            public static int norec_sending = 0x7f1001bd;
        
            public static int norec_title = 0x7f1001be;
        
            public static int pause = 0x7f1001c4;
        
            public static int people_add_box = 0x7f1001c5;
        
            public static int people_add_box_off = 0x7f1001c6;
        
            public static int people_add_box_off_video = 0x7f1001c7;
        
            public static int people_add_loose = 0x7f1001c8;
        
            public static int people_add_name = 0x7f1001c9;
        
            public static int people_chip_add = 0x7f1001ca;
        
            public static int people_tag_count = 0x7f1001cb;
        
            public static int people_tag_done = 0x7f1001cc;
        
            public static int people_tag_frequent = 0x7f1001cd;
        
            public static int people_tag_go_box = 0x7f1001ce;
        
            public static int people_tag_has = 0x7f1001cf;
        
            public static int people_tag_hint = 0x7f1001d0;
        
            public static int people_tag_loading = 0x7f1001d1;
        
            public static int people_tag_miss = 0x7f1001d2;
        
            public static int people_tag_miss_box = 0x7f1001d3;
        
            public static int people_tag_none = 0x7f1001d4;
        
            public static int people_tag_only = 0x7f1001d5;
        
            public static int people_tag_remove = 0x7f1001d6;
        
            public static int person_del = 0x7f1001d7;
        
            public static int person_del_ask = 0x7f1001d8;
        
            public static int person_face = 0x7f1001d9;
        
            public static int person_faces = 0x7f1001da;
        
            public static int person_me = 0x7f1001db;
        
            public static int person_merge = 0x7f1001dc;
        
            public static int person_relation = 0x7f1001dd;
        
            public static int person_rename = 0x7f1001de;
        
            public static int person_setme = 0x7f1001df;
        
            public static int person_unme = 0x7f1001e0;
        
            public static int phones_share = 0x7f1001e1;
        
            public static int phones_title = 0x7f1001e2;
        
            public static int photo_delete = 0x7f1001e3;
        
            public static int photo_face_add = 0x7f1001e4;
        
            public static int photo_face_box_ok = 0x7f1001e5;
        
            public static int photo_face_box_title = 0x7f1001e6;
        
            public static int photo_face_box_video_fail = 0x7f1001e7;
        
            public static int photo_face_box_video_hint = 0x7f1001e8;
        
            public static int photo_face_box_video_wait = 0x7f1001e9;
        
            public static int photo_face_box_wait = 0x7f1001ea;
        
            public static int photo_face_look_only = 0x7f1001eb;
        
            public static int photo_face_name_hint = 0x7f1001ec;
        
            public static int photo_face_need_name = 0x7f1001ed;
        
            public static int photo_face_new_name = 0x7f1001ee;
        
            public static int photo_face_pick_existing = 0x7f1001ef;
        
            public static int photo_face_who = 0x7f1001f0;
        
            public static int photo_faces_empty = 0x7f1001f1;
        
            public static int photo_faces_title = 0x7f1001f2;
        
            public static int pick_add = 0x7f1001f3;
        
            public static int pick_aes = 0x7f1001f4;
        
            public static int pick_badge_star = 0x7f1001f5;
        
            public static int pick_empty_aes = 0x7f1001f6;
        
            public static int pick_empty_memo = 0x7f1001f7;
        
            public static int pick_empty_stars = 0x7f1001f8;
        
            public static int pick_empty_tech = 0x7f1001f9;
        
            public static int pick_memo = 0x7f1001fa;
        
            public static int pick_mine = 0x7f1001fb;
        
            public static int pick_none = 0x7f1001fc;
        
            public static int pick_search_hint = 0x7f1001fd;
        
            public static int pick_stars = 0x7f1001fe;
        
            public static int pick_tech = 0x7f1001ff;
        
            public static int place_hint_fail = 0x7f100200;
        
            public static int place_hint_finding = 0x7f100201;
        
            public static int place_hint_none = 0x7f100202;
        
            public static int place_hint_noready = 0x7f100203;
        
            public static int place_hint_pick = 0x7f100204;
        
            public static int place_hint_short = 0x7f100205;
        
            public static int place_list = 0x7f100206;
        
            public static int place_map = 0x7f100207;
        
            public static int place_map_switch = 0x7f100208;
        
            public static int place_q_hint = 0x7f100209;
        
            public static int play = 0x7f10020a;
        
            public static int priv_confirm = 0x7f10020b;
        
            public static int priv_del = 0x7f10020c;
        
            public static int priv_empty_private = 0x7f10020d;
        
            public static int priv_empty_suspect = 0x7f10020e;
        
            public static int priv_tab_private = 0x7f10020f;
        
            public static int priv_tab_suspect = 0x7f100210;
        
            public static int priv_unprivate = 0x7f100211;
        
            public static int priv_unsuspect = 0x7f100212;
        
            public static int recover_hint = 0x7f100213;
        
            public static int recover_retry = 0x7f100214;
        
            public static int recover_title = 0x7f100215;
        
            public static int reel = 0x7f100216;
        
            public static int reel_add_album = 0x7f100217;
        
            public static int reel_comment = 0x7f100218;
        
            public static int reel_empty = 0x7f100219;
        
            public static int reel_empty_import_go = 0x7f10021a;
        
            public static int reel_empty_recommend = 0x7f10021b;
        
            public static int reel_empty_rested = 0x7f10021c;
        
            public static int reel_empty_rested_go = 0x7f10021d;
        
            public static int reel_empty_shared = 0x7f10021e;
        
            public static int reel_empty_star = 0x7f10021f;
        
            public static int reel_empty_video = 0x7f100220;
        
            public static int reel_family = 0x7f100221;
        
            public static int reel_family_auto = 0x7f100222;
        
            public static int reel_featured = 0x7f100223;
        
            public static int reel_frame = 0x7f100224;
        
            public static int reel_group_desc = 0x7f100225;
        
            public static int reel_group_pos = 0x7f100226;
        
            public static int reel_group_sep = 0x7f100227;
        
            public static int reel_no_more = 0x7f100228;
        
            public static int reel_people_add = 0x7f100229;
        
            public static int reel_person = 0x7f10022a;
        
            public static int reel_recommend = 0x7f10022b;
        
            public static int reel_rotate = 0x7f10022c;
        
            public static int reel_shared = 0x7f10022d;
        
            public static int reel_timeline = 0x7f10022e;
        
            public static int reel_video = 0x7f10022f;
        
            public static int rotate_cancel = 0x7f100230;
        
            public static int rotate_done = 0x7f100231;
        
            public static int rotate_left = 0x7f100232;
        
            public static int rotate_restore = 0x7f100233;
        
            public static int rotate_right = 0x7f100234;
        
            public static int rotate_save = 0x7f100235;
        
            public static int save = 0x7f100236;
        
            public static int score_aes = 0x7f100237;
        
            public static int score_ai = 0x7f100238;
        
            public static int score_best = 0x7f100239;
        
            public static int score_good = 0x7f10023a;
        
            public static int score_memo = 0x7f10023b;
        
            public static int score_mid = 0x7f10023c;
        
            public static int score_none = 0x7f10023d;
        
            public static int score_poor = 0x7f10023e;
        
            public static int score_stars = 0x7f10023f;
        
            public static int score_tech = 0x7f100240;
        
            public static int search_ai_empty = 0x7f100241;
        
            public static int search_ai_fail = 0x7f100242;
        
            public static int search_ai_found = 0x7f100243;
        
            public static int search_ai_hint = 0x7f100244;
        
            public static int search_ai_more = 0x7f100245;
        
            public static int search_ai_title = 0x7f100246;
        
            public static int search_all = 0x7f100247;
        
            public static int search_kw_empty = 0x7f100248;
        
            public static int search_kw_fail = 0x7f100249;
        
            public static int search_kw_hint = 0x7f10024a;
        
            public static int search_mode_ai = 0x7f10024c;
        
            public static int search_mode_kw = 0x7f10024d;
        
            public static int search_new_topic = 0x7f10024e;
        
            public static int search_say = 0x7f10024f;
        
            public static int search_send = 0x7f100250;
        
            public static int search_title = 0x7f100251;
        
            public static int search_waiting = 0x7f100252;
        
            public static int see_all = 0x7f100256;
        
            public static int select = 0x7f100257;
        
            public static int select_all = 0x7f100258;
        
            public static int set_add_photos = 0x7f100259;
        
            public static int set_delete = 0x7f10025a;
        
            public static int set_new_activity = 0x7f10025b;
        
            public static int set_new_gallery = 0x7f10025c;
        
            public static int set_recommend = 0x7f10025d;
        
            public static int set_remove = 0x7f10025e;
        
            public static int set_rename = 0x7f10025f;
        
            public static int share = 0x7f100260;
        
            public static int share_copied = 0x7f100261;
        
            public static int share_copy = 0x7f100262;
        
            public static int share_invite_copy = 0x7f100263;
        
            public static int share_invite_make = 0x7f100264;
        
            public static int share_invite_none = 0x7f100265;
        
            public static int share_invite_note = 0x7f100266;
        
            public static int share_k_account = 0x7f100267;
        
            public static int share_k_code = 0x7f100268;
        
            public static int share_k_download = 0x7f100269;
        
            public static int share_k_host = 0x7f10026a;
        
            public static int share_k_invite = 0x7f10026b;
        
            public static int share_k_mode = 0x7f10026c;
        
            public static int share_k_password = 0x7f10026d;
        
            public static int share_mode_cloud = 0x7f10026e;
        
            public static int share_mode_local = 0x7f10026f;
        
            public static int share_no_password = 0x7f100270;
        
            public static int share_pwd_note = 0x7f100271;
        
            public static int share_pwd_weak = 0x7f100272;
        
            public static int share_set_and_copy = 0x7f100273;
        
            public static int share_set_password = 0x7f100274;
        
            public static int share_sub = 0x7f100275;
        
            public static int share_title = 0x7f100276;
        
            public static int share_to = 0x7f100277;
        
            public static int share_use_invite = 0x7f100278;
        
            public static int share_use_pwd = 0x7f100279;
        
            public static int share_wechat = 0x7f10027a;
        
            public static int space_cloud_hint = 0x7f10027d;
        
            public static int space_full_main = 0x7f10027e;
        
            public static int space_full_other = 0x7f10027f;
        
            public static int space_local_hint = 0x7f100280;
        
            public static int space_main = 0x7f100281;
        
            public static int space_need_net = 0x7f100282;
        
            public static int space_photos = 0x7f100283;
        
            public static int space_title = 0x7f100284;
        
            public static int space_total = 0x7f100285;
        
            public static int space_upload_n = 0x7f100286;
        
            public static int space_uploads = 0x7f100287;
        
            public static int space_used = 0x7f100288;
        
            public static int space_used_now = 0x7f100289;
        
            public static int splash_slogan = 0x7f10028a;
        
            public static int star = 0x7f10028b;
        
            public static int stats_no_space = 0x7f10028c;
        
            public static int stats_tab_photos = 0x7f10028d;
        
            public static int stats_tab_space = 0x7f10028e;
        
            public static int stats_yours = 0x7f10028f;
        
            public static int tab_albums = 0x7f100291;
        
            public static int tab_hub = 0x7f100292;
        
            public static int tab_me = 0x7f100293;
        
            public static int tab_photos = 0x7f100294;
        
            public static int tab_search = 0x7f100295;
        
            public static int tab_timeline = 0x7f100296;
        
            public static int todo_ai = 0x7f100297;
        
            public static int todo_all_set = 0x7f100298;
        
            public static int todo_auto = 0x7f100299;
        
            public static int todo_auto_note = 0x7f10029a;
        
            public static int todo_bell_close = 0x7f10029b;
        
            public static int todo_bell_open = 0x7f10029c;
        
            public static int todo_change_fail = 0x7f10029d;
        
            public static int todo_close = 0x7f10029e;
        
            public static int todo_close_body = 0x7f10029f;
        
            public static int todo_close_body_forever = 0x7f1002a0;
        
            public static int todo_close_title = 0x7f1002a1;
        
            public static int todo_closed = 0x7f1002a2;
        
            public static int todo_date = 0x7f1002a3;
        
            public static int todo_dates = 0x7f1002a4;
        
            public static int todo_dates_note = 0x7f1002a5;
        
            public static int todo_delay = 0x7f1002a6;
        
            public static int todo_delayed = 0x7f1002a7;
        
            public static int todo_family = 0x7f1002a8;
        
            public static int todo_family_note = 0x7f1002a9;
        
            public static int todo_forever = 0x7f1002aa;
        
            public static int todo_frame = 0x7f1002ab;
        
            public static int todo_go_add = 0x7f1002ac;
        
            public static int todo_go_import = 0x7f1002ad;
        
            public static int todo_go_link = 0x7f1002ae;
        
            public static int todo_go_open = 0x7f1002af;
        
            public static int todo_go_set = 0x7f1002b0;
        
            public static int todo_go_wechat = 0x7f1002b1;
        
            public static int todo_import = 0x7f1002b2;
        
            public static int todo_lead = 0x7f1002b3;
        
            public static int todo_me = 0x7f1002b4;
        
            public static int todo_me_note = 0x7f1002b5;
        
            public static int todo_offline = 0x7f1002b6;
        
            public static int todo_opened = 0x7f1002b7;
        
            public static int todo_progress = 0x7f1002b8;
        
            public static int todo_snooze_tag = 0x7f1002b9;
        
            public static int todo_title = 0x7f1002ba;
        
            public static int todo_wait_ai = 0x7f1002bb;
        
            public static int todo_wait_import = 0x7f1002bc;
        
            public static int todo_wx = 0x7f1002bd;
        
            public static int trash = 0x7f1002be;
        
            public static int trash_empty = 0x7f1002bf;
        
            public static int trash_keep_note = 0x7f1002c0;
        
            public static int trash_purge = 0x7f1002c1;
        
            public static int trash_purge_one = 0x7f1002c2;
        
            public static int trash_restore = 0x7f1002c3;
        
            public static int unstar = 0x7f1002c4;
        
            public static int update_download_fail = 0x7f1002c5;
        
            public static int update_downloading = 0x7f1002c6;
        
            public static int update_go = 0x7f1002c7;
        
            public static int update_later = 0x7f1002c8;
        
            public static int update_need_unknown = 0x7f1002c9;
        
            public static int update_notes_title = 0x7f1002ca;
        
            public static int update_same_ver = 0x7f1002cb;
        
            public static int update_title = 0x7f1002cc;
        
            public static int video_cap_100 = 0x7f1002cd;
        
            public static int video_cap_20 = 0x7f1002ce;
        
            public static int video_cap_200 = 0x7f1002cf;
        
            public static int video_cap_50 = 0x7f1002d0;
        
            public static int video_cap_done = 0x7f1002d1;
        
            public static int video_cap_host_no = 0x7f1002d2;
        
            public static int video_cap_mb = 0x7f1002d3;
        
            public static int video_cap_skip = 0x7f1002d4;
        
            public static int video_cap_tip = 0x7f1002d5;
        
            public static int video_cap_title = 0x7f1002d6;
        
            public static int wx_anniv = 0x7f1002d7;
        
            public static int wx_code_go = 0x7f1002d8;
        
            public static int wx_code_hint = 0x7f1002d9;
        
            public static int wx_dailymax = 0x7f1002da;
        
            public static int wx_dates = 0x7f1002db;
        
            public static int wx_enable = 0x7f1002dc;
        
            public static int wx_fallback = 0x7f1002dd;
        
            public static int wx_fallback_off = 0x7f1002de;
        
            public static int wx_fallback_random = 0x7f1002df;
        
            public static int wx_fallback_star = 0x7f1002e0;
        
            public static int wx_hour_morning = 0x7f1002e1;
        
            public static int wx_hour_night = 0x7f1002e2;
        
            public static int wx_hour_noon = 0x7f1002e3;
        
            public static int wx_keepalive = 0x7f1002e4;
        
            public static int wx_lines = 0x7f1002e5;
        
            public static int wx_linestyle = 0x7f1002e6;
        
            public static int wx_log_ok = 0x7f1002e7;
        
            public static int wx_morning = 0x7f1002e8;
        
            public static int wx_need_bind = 0x7f1002e9;
        
            public static int wx_next = 0x7f1002ea;
        
            public static int wx_night = 0x7f1002eb;
        
            public static int wx_noon = 0x7f1002ec;
        
            public static int wx_origcount = 0x7f1002ed;
        
            public static int wx_origraw = 0x7f1002ee;
        
            public static int wx_otd = 0x7f1002ef;
        
            public static int wx_push_logs = 0x7f1002f0;
        
            public static int wx_push_set = 0x7f1002f1;
        
            public static int wx_push_title = 0x7f1002f2;
        
            public static int wx_qr = 0x7f1002f3;
        
            public static int wx_qr_how = 0x7f1002f4;
        
            public static int wx_qr_make = 0x7f1002f5;
        
            public static int wx_qr_wait = 0x7f1002f6;
        
            public static int wx_queue = 0x7f1002f7;
        
            public static int wx_recent = 0x7f1002f8;
        
            public static int wx_reserve = 0x7f1002f9;
        
            public static int wx_sec_line = 0x7f1002fa;
        
            public static int wx_sec_pic = 0x7f1002fb;
        
            public static int wx_sec_quota = 0x7f1002fc;
        
            public static int wx_sec_slot = 0x7f1002fd;
        
            public static int wx_sec_what = 0x7f1002fe;
        
            public static int wx_send = 0x7f1002ff;
        
            public static int wx_slot_morning = 0x7f100300;
        
            public static int wx_slot_need = 0x7f100301;
        
            public static int wx_slot_night = 0x7f100302;
        
            public static int wx_slot_noon = 0x7f100303;
        
            public static int wx_stuck_todo = 0x7f100304;
        
            public static int wx_style_funny = 0x7f100305;
        
            public static int wx_style_lively = 0x7f100306;
        
            public static int wx_style_mix = 0x7f100307;
        
            public static int wx_style_poetic = 0x7f100308;
        
            public static int wx_style_warm = 0x7f100309;
        
            public static int wx_tab_chat = 0x7f10030a;
        
            public static int wx_tab_conn = 0x7f10030b;
        
            public static int wx_title = 0x7f10030c;
        
            public static int wx_tplanniv = 0x7f10030d;
        
            public static int wx_tplotd = 0x7f10030e;
        
            public static int wx_unbind = 0x7f10030f;
        
            public static int wx_unbind_ask = 0x7f100310;
        
            public static int wx_yearly = 0x7f100311;

            private string() {}
        }

        public static final class style {
        
            public static int AiInput = 0x7f110000;
        
            public static int AiLabel = 0x7f110001;
        
            public static int AlbumTheme = 0x7f110002;
        
            public static int AlbumTheme_Photo = 0x7f110003;
        
            public static int AlbumTheme_Splash = 0x7f110004;
        
            public static int AlbumTheme_Update = 0x7f110005;
        
            public static int CenterDialog = 0x7f110128;
        
            public static int DailySection = 0x7f110129;
        
            public static int DailySectionCount = 0x7f11012a;
        
            public static int DailySectionTitle = 0x7f11012b;
        
            public static int FrameTab = 0x7f11012c;
        
            public static int Hint = 0x7f11012d;
        
            public static int InfoAction = 0x7f11012e;
        
            public static int InfoActionIcon = 0x7f11012f;
        
            public static int InfoActionText = 0x7f110130;
        
            public static int MeCaption = 0x7f110145;
        
            public static int MeLine = 0x7f110146;
        
            public static int MeRow = 0x7f110147;
        
            public static int MeRowGo = 0x7f110148;
        
            public static int MeRowLabel = 0x7f110149;
        
            public static int MeRowNote = 0x7f11014a;
        
            public static int MeRowSub = 0x7f11014b;
        
            public static int MeRowTall = 0x7f11014c;
        
            public static int MeStat = 0x7f11014d;
        
            public static int MeStatLabel = 0x7f11014e;
        
            public static int MeStatNum = 0x7f11014f;
        
            public static int MediaNote = 0x7f110150;
        
            public static int NavLabel = 0x7f110151;
        
            public static int NoRecChip = 0x7f110152;
        
            public static int PeopleCard = 0x7f110153;
        
            public static int PeopleCardTitle = 0x7f110154;
        
            public static int PickBadge = 0x7f110155;
        
            public static int PickTab = 0x7f110156;
        
            public static int ReelGroupPos = 0x7f110165;
        
            public static int ReelGroupSep = 0x7f110166;
        
            public static int RotateCell = 0x7f110167;
        
            public static int RotateIcon = 0x7f110168;
        
            public static int RotateRestore = 0x7f110169;
        
            public static int ScoreChip = 0x7f11017b;
        
            public static int ShareCap = 0x7f1101ba;
        
            public static int ShareGroup = 0x7f1101bb;
        
            public static int ShareLine = 0x7f1101bc;
        
            public static int ShareRow = 0x7f1101bd;
        
            public static int SheetDialog = 0x7f1101be;
        
            public static int SheetShell = 0x7f1101bf;
        
            public static int SuspectAct = 0x7f1101c0;
        
            public static int SuspectAct_No = 0x7f1101c1;
        
            public static int SuspectAct_Yes = 0x7f1101c2;
        
            public static int TodoBell = 0x7f110313;
        
            public static int TodoGo = 0x7f110314;
        
            public static int TodoTag = 0x7f110315;
        
            public static int WxTile = 0x7f11048f;
        
            public static int WxTileNote = 0x7f110490;
        
            public static int WxTileTitle = 0x7f110491;

            private style() {}
        }

        public static final class xml {
        
            public static int file_paths = 0x7f130000;
        
            public static int network_security_config = 0x7f130001;

            private xml() {}
        }
    }
