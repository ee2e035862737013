package com.valtanex.app;

/** Application resource ID constants. */
public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int slide_in_bottom = 2130772001;

        public static int slide_out_bottom = 2130772002;
    }

    public static final class array {
        private array() {
        }

        public static int filter_options = 2130903040;
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131099681;

        public static int colorAccent = 2131099697;

        public static int colorPrimary = 2131099698;

        public static int colorPrimaryDark = 2131099699;

        public static int colorTextHint = 2131099700;

        public static int colorTextPrimary = 2131099701;

        public static int colorTextSecondary = 2131099702;

        public static int coupon_bg = 2131099703;

        public static int coupon_blue = 2131099704;

        public static int coupon_btn_outline = 2131099705;

        public static int coupon_divider = 2131099706;

        public static int coupon_expired = 2131099707;

        public static int coupon_tag_blue = 2131099708;

        public static int coupon_text_expired = 2131099709;

        public static int ic_launcher_background = 2131099758;

        public static int input_stroke_color = 2131099759;

        public static int light_gray = 2131099760;

        public static int memory_config_text_color_selector = 2131100183;

        public static int stepper_minus_text_color = 2131100253;

        public static int white = 2131100267;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int floating_ball_bottom_margin = 2131165333;

        public static int floating_ball_margin_landscape = 2131165334;

        public static int floating_ball_margin_portrait = 2131165335;

        public static int grid_spacing = 2131165336;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int balance_bg = 2131230819;

        public static int banner_main = 2131230820;

        public static int banner_top = 2131230821;

        public static int bg_auth_card_white = 2131230822;

        public static int bg_auth_input_grey = 2131230823;

        public static int bg_auth_search = 2131230824;

        public static int bg_banner_dot_selected = 2131230825;

        public static int bg_banner_dot_unselected = 2131230826;

        public static int bg_batch_button = 2131230827;

        public static int bg_batch_more_blue_button = 2131230828;

        public static int bg_batch_more_popup = 2131230829;

        public static int bg_batch_more_top_grid = 2131230830;

        public static int bg_batch_rename_input = 2131230831;

        public static int bg_batch_rename_panel = 2131230832;

        public static int bg_batch_rename_preview = 2131230833;

        public static int bg_batch_rename_scrollbar_thumb = 2131230834;

        public static int bg_batch_rename_scrollbar_track = 2131230835;

        public static int bg_batch_rename_segment = 2131230836;

        public static int bg_batch_rename_segment_active = 2131230837;

        public static int bg_batch_rename_stepper = 2131230838;

        public static int bg_batch_uninstall_confirm = 2131230839;

        public static int bg_batch_uninstall_section = 2131230840;

        public static int bg_blue_button = 2131230841;

        public static int bg_blue_light_round = 2131230842;

        public static int bg_blue_light_round_16 = 2131230843;

        public static int bg_blue_round = 2131230844;

        public static int bg_blue_round_16 = 2131230845;

        public static int bg_bottom_sheet = 2131230846;

        public static int bg_button_blue_rounded = 2131230847;

        public static int bg_button_gradient = 2131230848;

        public static int bg_button_gray = 2131230849;

        public static int bg_button_outline = 2131230850;

        public static int bg_button_primary = 2131230851;

        public static int bg_card = 2131230852;

        public static int bg_card_white_top_rounded = 2131230853;

        public static int bg_category_pill = 2131230854;

        public static int bg_category_pill_error = 2131230855;

        public static int bg_circle_gray = 2131230856;

        public static int bg_circle_light_gray = 2131230857;

        public static int bg_cloud_push_failure_header = 2131231380;

        public static int bg_cloud_push_failure_icon = 2131231381;

        public static int bg_cloud_push_partial_header = 2131231382;

        public static int bg_cloud_push_partial_icon = 2131231383;

        public static int bg_config_card_gradient = 2131230858;

        public static int bg_copy_btn_outline = 2131230859;

        public static int bg_copy_button = 2131230860;

        public static int bg_copy_button_blue = 2131230861;

        public static int bg_copy_outline_button = 2131230862;

        public static int bg_copy_rect_gray = 2131230863;

        public static int bg_copy_rect_gray_v2 = 2131230864;

        public static int bg_count_badge = 2131230865;

        public static int bg_coupon_btn = 2131230866;

        public static int bg_coupon_btn_disabled = 2131230867;

        public static int bg_coupon_btn_outline = 2131230868;

        public static int bg_coupon_btn_solid = 2131230869;

        public static int bg_coupon_card = 2131230870;

        public static int bg_coupon_picker_item = 2131230871;

        public static int bg_coupon_picker_item_selected = 2131230872;

        public static int bg_coupon_tag = 2131230873;

        public static int bg_customer_service_device_chip = 2131231384;

        public static int bg_device_card = 2131230874;

        public static int bg_device_default = 2131230875;

        public static int bg_device_detail_auth_box = 2131230876;

        public static int bg_device_detail_copy_btn = 2131230877;

        public static int bg_device_detail_drag_handle = 2131230878;

        public static int bg_device_detail_info_box = 2131230879;

        public static int bg_device_detail_renew_box = 2131230880;

        public static int bg_device_detail_top_container = 2131230881;

        public static int bg_device_detail_white_box = 2131230882;

        public static int bg_device_status_overlay = 2131230883;

        public static int bg_dialog_bottom_sheet = 2131230884;

        public static int bg_dialog_device_detail = 2131230885;

        public static int bg_dialog_rounded = 2131230886;

        public static int bg_edit_text = 2131230887;

        public static int bg_empty_state = 2131230888;

        public static int bg_filter_dropdown = 2131230889;

        public static int bg_filter_tag_normal = 2131230890;

        public static int bg_filter_tag_selected = 2131230891;

        public static int bg_gradient_blue = 2131230892;

        public static int bg_gray_border_button = 2131230893;

        public static int bg_gray_button = 2131230894;

        public static int bg_gray_round = 2131230895;

        public static int bg_gray_tag = 2131230896;

        public static int bg_grey_round_8 = 2131230897;

        public static int bg_group_delete_action = 2131230898;

        public static int bg_group_rename_action = 2131230899;

        public static int bg_header_gradient = 2131230900;

        public static int bg_icon_blue_circle = 2131230901;

        public static int bg_icon_white_circle = 2131230902;

        public static int bg_input_field = 2131230903;

        public static int bg_input_field_large = 2131230904;

        public static int bg_input_underline = 2131230905;

        public static int bg_login_button = 2131230906;

        public static int bg_login_button_gray = 2131230907;

        public static int bg_login_card_white_top_radius = 2131230908;

        public static int bg_login_gradient = 2131230909;

        public static int bg_login_history_badge = 2131230910;

        public static int bg_login_history_item = 2131230911;

        public static int bg_logo_container = 2131230912;

        public static int bg_memory_config_selector = 2131230913;

        public static int bg_package_card_bottom_normal = 2131230914;

        public static int bg_package_card_bottom_selected = 2131230915;

        public static int bg_package_card_normal = 2131230916;

        public static int bg_package_card_selected = 2131230917;

        public static int bg_package_card_selector = 2131230918;

        public static int bg_page_button = 2131230919;

        public static int bg_page_disabled = 2131230920;

        public static int bg_page_info = 2131230921;

        public static int bg_page_normal = 2131230922;

        public static int bg_page_selected = 2131230923;

        public static int bg_payment_sheet_button = 2131230924;

        public static int bg_payment_sheet_group = 2131230925;

        public static int bg_payment_sheet_handle = 2131230926;

        public static int bg_payment_sheet_row = 2131230927;

        public static int bg_payment_sheet_stepper = 2131230928;

        public static int bg_profile_avatar_placeholder = 2131230929;

        public static int bg_profile_id_tag = 2131230930;

        public static int bg_profile_id_tag_dark = 2131230931;

        public static int bg_progressbar_blue = 2131230932;

        public static int bg_purchase_package_chip = 2131230933;

        public static int bg_purchase_package_recommend_chip = 2131230934;

        public static int bg_qr_border = 2131230935;

        public static int bg_red_stroke_tag = 2131230936;

        public static int bg_replace_item_selector = 2131230937;

        public static int bg_search = 2131230938;

        public static int bg_search_bar = 2131230939;

        public static int bg_search_box = 2131230940;

        public static int bg_search_gray_round = 2131230941;

        public static int bg_search_input = 2131230942;

        public static int bg_search_white_round = 2131230943;

        public static int bg_spinner = 2131230944;

        public static int bg_spinner_dropdown = 2131230945;

        public static int bg_status_badge = 2131230946;

        public static int bg_system_version = 2131230947;

        public static int bg_tag_light_blue = 2131230948;

        public static int bg_tag_new = 2131230949;

        public static int bg_tag_red = 2131230950;

        public static int bg_tag_renew = 2131230951;

        public static int bg_tag_transfer = 2131230952;

        public static int bg_tag_vip = 2131230953;

        public static int bg_transfer_btn_blue = 2131230954;

        public static int bg_transfer_btn_gray = 2131230955;

        public static int bg_transfer_btn_white = 2131230956;

        public static int bg_transfer_card_white = 2131230957;

        public static int bg_transfer_copy_btn = 2131230958;

        public static int bg_transfer_input_gray = 2131230959;

        public static int bg_transfer_input_grey = 2131230960;

        public static int bg_upgrade_bottom_normal = 2131230961;

        public static int bg_upgrade_bottom_selected = 2131230962;

        public static int bg_upgrade_card_normal = 2131230963;

        public static int bg_upgrade_card_selected = 2131230964;

        public static int bg_upload_cancel_btn = 2131230965;

        public static int bg_upload_confirm_btn = 2131230966;

        public static int bg_upload_search = 2131230967;

        public static int bg_upload_tab_indicator = 2131230968;

        public static int bg_verification_badge = 2131230969;

        public static int bg_vip_tab = 2131230970;

        public static int bg_warning_tip = 2131230971;

        public static int bg_welfare_action_cancel = 2131230972;

        public static int bg_welfare_action_confirm = 2131230973;

        public static int bg_welfare_info_card = 2131230974;

        public static int bg_welfare_package_normal = 2131230975;

        public static int bg_welfare_package_selected = 2131230976;

        public static int bg_welfare_sheet = 2131230977;

        public static int bg_welfare_sheet_handle = 2131230978;

        public static int bg_white_round_12 = 2131230979;

        public static int bg_white_round_8 = 2131230980;

        public static int bg_white_rounded_card = 2131230981;

        public static int bg_white_rounded_top = 2131230982;

        public static int bottom_sheet_background = 2131230983;

        public static int btn_bottom_sheet_pay_background = 2131230984;

        public static int btn_buy_now_background = 2131230985;

        public static int btn_experience_bg = 2131230990;

        public static int btn_nav_background = 2131230991;

        public static int btn_pay_background = 2131230992;

        public static int btn_pay_now_background = 2131230993;

        public static int btn_pay_now_shape = 2131230994;

        public static int btn_tool_background = 2131230999;

        public static int button_blue_rounded = 2131231000;

        public static int button_border_blue = 2131231001;

        public static int button_outlined = 2131231002;

        public static int button_primary = 2131231003;

        public static int button_primary_bg = 2131231004;

        public static int button_red_rounded = 2131231005;

        public static int button_upload_style = 2131231006;

        public static int buy_liebiao = 2131231007;

        public static int card_background = 2131231008;

        public static int card_gradient_background = 2131231009;

        public static int checkbox_checked = 2131231010;

        public static int checkbox_circle_checked = 2131231011;

        public static int checkbox_circle_selector = 2131231012;

        public static int checkbox_circle_unchecked = 2131231013;

        public static int checkbox_unchecked = 2131231014;

        public static int circle_background = 2131231015;

        public static int circle_bg = 2131231016;

        public static int circle_blue_bg = 2131231017;

        public static int circle_button_background = 2131231018;

        public static int circle_green_bg = 2131231019;

        public static int close_button_background = 2131231020;

        public static int copy_liebiao = 2131231021;

        public static int custom_toast_background = 2131231022;

        public static int dashed_circle = 2131231023;

        public static int dialog_background = 2131231029;

        public static int dialog_bottom_background = 2131231030;

        public static int dialog_round_background = 2131231031;

        public static int divider_dashed = 2131231032;

        public static int floating_ball_background = 2131231033;

        public static int function_button_background = 2131231034;

        public static int fuxuankaung_nosele = 2131231035;

        public static int fuxuankaung_sele = 2131231036;

        public static int gnegduo_chongming = 2131231037;

        public static int gnegduo_copy = 2131231038;

        public static int gnegduo_genghuan = 2131231039;

        public static int gnegduo_group = 2131231040;

        public static int gnegduo_qingli = 2131231041;

        public static int gnegduo_shouquan = 2131231042;

        public static int gnegduo_start = 2131231043;

        public static int gnegduo_stop = 2131231044;

        public static int gnegduo_xiezai = 2131231045;

        public static int gnegduo_zhuanyi = 2131231046;

        public static int gradient_background = 2131231047;

        public static int gradient_primary = 2131231048;

        public static int ic_add = 2131231049;

        public static int ic_add_circle = 2131231050;

        public static int ic_add_one = 2131231051;

        public static int ic_android = 2131231052;

        public static int ic_announcement = 2131231053;

        public static int ic_apk = 2131231054;

        public static int ic_app_logo_gradient = 2131231055;

        public static int ic_app_placeholder = 2131231056;

        public static int ic_arrow_back = 2131231057;

        public static int ic_arrow_down = 2131231058;

        public static int ic_arrow_down_custom = 2131231059;

        public static int ic_arrow_down_small = 2131231060;

        public static int ic_arrow_drop_down = 2131231061;

        public static int ic_arrow_right = 2131231062;

        public static int ic_arrow_right_grey = 2131231063;

        public static int ic_arrow_up = 2131231064;

        public static int ic_auth_checked = 2131231065;

        public static int ic_auth_unchecked = 2131231066;

        public static int ic_back = 2131231067;

        public static int ic_batch_auth = 2131231068;

        public static int ic_batch_change_device = 2131231069;

        public static int ic_batch_clean = 2131231070;

        public static int ic_batch_close = 2131231071;

        public static int ic_batch_copy_id = 2131231072;

        public static int ic_batch_group_manage = 2131231073;

        public static int ic_batch_op = 2131231074;

        public static int ic_batch_operation = 2131231075;

        public static int ic_batch_rename = 2131231076;

        public static int ic_batch_rename_clear = 2131231077;

        public static int ic_batch_rename_minus = 2131231078;

        public static int ic_batch_rename_plus = 2131231079;

        public static int ic_batch_rename_switch = 2131231080;

        public static int ic_batch_start = 2131231081;

        public static int ic_batch_stop = 2131231082;

        public static int ic_batch_transfer = 2131231083;

        public static int ic_batch_uninstall = 2131231084;

        public static int ic_chat = 2131231091;

        public static int ic_check_circle = 2131231092;

        public static int ic_checkbox_checked = 2131231093;

        public static int ic_checkbox_circle_selector = 2131231094;

        public static int ic_checkbox_selected = 2131231095;

        public static int ic_checkbox_unchecked = 2131231096;

        public static int ic_checkbox_unchecked_gray = 2131231097;

        public static int ic_checkbox_unselected = 2131231098;

        public static int ic_clipboard_copy = 2131231099;

        public static int ic_clipboard_paste = 2131231100;

        public static int ic_close = 2131231102;

        public static int ic_cloud = 2131231103;

        public static int ic_cloud_app_default = 2131231104;

        public static int ic_cloud_image_default = 2131231105;

        public static int ic_cloud_other_default = 2131231106;

        public static int ic_cloud_storage = 2131231107;

        public static int ic_config_core = 2131231108;

        public static int ic_config_memory = 2131231109;

        public static int ic_config_storage = 2131231110;

        public static int ic_config_system = 2131231111;

        public static int ic_copy = 2131231112;

        public static int ic_coupon_notch_bottom = 2131231113;

        public static int ic_coupon_notch_top = 2131231114;

        public static int ic_custom_checkbox_selected = 2131231115;

        public static int ic_custom_checkbox_unselected = 2131231116;

        public static int ic_custom_radio_selected = 2131231117;

        public static int ic_custom_radio_unselected = 2131231118;

        public static int ic_custom_switch_off = 2131231119;

        public static int ic_custom_switch_on = 2131231120;

        public static int ic_device_audio_muted = 2131231121;

        public static int ic_device_audio_on = 2131231122;

        public static int ic_device_circle = 2131231123;

        public static int ic_device_logo = 2131231124;

        public static int ic_device_placeholder = 2131231125;

        public static int ic_device_preview = 2131231126;

        public static int ic_doc = 2131231127;

        public static int ic_dropdown_arrow = 2131231128;

        public static int ic_dropdown_down = 2131231129;

        public static int ic_edit = 2131231130;

        public static int ic_empty = 2131231131;

        public static int ic_empty_device = 2131231132;

        public static int ic_empty_state = 2131231133;

        public static int ic_exit_to_app = 2131231134;

        public static int ic_explore = 2131231135;

        public static int ic_eye_invisible = 2131231136;

        public static int ic_eye_visible = 2131231137;

        public static int ic_file = 2131231138;

        public static int ic_file_doc = 2131231139;

        public static int ic_file_generic = 2131231140;

        public static int ic_file_pdf = 2131231141;

        public static int ic_file_ppt = 2131231142;

        public static int ic_file_txt = 2131231143;

        public static int ic_file_xls = 2131231144;

        public static int ic_floating_ball = 2131231145;

        public static int ic_floating_control = 2131231146;

        public static int ic_folder = 2131231147;

        public static int ic_fullscreen = 2131231148;

        public static int ic_group_delete = 2131231149;

        public static int ic_group_rename = 2131231150;

        public static int ic_hd = 2131231151;

        public static int ic_headset = 2131231152;

        public static int ic_help = 2131231153;

        public static int ic_history = 2131231154;

        public static int ic_history_clock = 2131231155;

        public static int ic_home = 2131231156;

        public static int ic_image = 2131231157;

        public static int ic_image_error = 2131231158;

        public static int ic_image_placeholder = 2131231159;

        public static int ic_keyboard_input = 2131231161;

        public static int ic_link = 2131231162;

        public static int ic_lock = 2131231163;

        public static int ic_logout_red = 2131231164;

        public static int ic_menu = 2131231168;

        public static int ic_money = 2131231169;

        public static int ic_more = 2131231170;

        public static int ic_more_vert = 2131231171;

        public static int ic_notice_bell = 2131231176;

        public static int ic_paste = 2131231177;

        public static int ic_payment_checkbox_selected = 2131231178;

        public static int ic_payment_checkbox_unselected = 2131231179;

        public static int ic_pdf = 2131231180;

        public static int ic_person = 2131231181;

        public static int ic_phone_android = 2131231182;

        public static int ic_power = 2131231183;

        public static int ic_purchase_back = 2131231184;

        public static int ic_qrcode = 2131231185;

        public static int ic_radio_checked_blue = 2131231186;

        public static int ic_radio_unchecked_gray = 2131231187;

        public static int ic_receipt = 2131231188;

        public static int ic_recent = 2131231189;

        public static int ic_redeem_new = 2131231190;

        public static int ic_redeem_renew = 2131231191;

        public static int ic_refresh = 2131231192;

        public static int ic_refresh_custom = 2131231193;

        public static int ic_refresh_new = 2131231194;

        public static int ic_remove = 2131231195;

        public static int ic_renew = 2131231196;

        public static int ic_restart = 2131231197;

        public static int ic_restore = 2131231198;

        public static int ic_screenshot = 2131231199;

        public static int ic_search = 2131231200;

        public static int ic_search_icon = 2131231201;

        public static int ic_search_small = 2131231202;

        public static int ic_security = 2131231203;

        public static int ic_send = 2131231204;

        public static int ic_settings = 2131231205;

        public static int ic_shopping_cart = 2131231206;

        public static int ic_shopping_cart_new = 2131231207;

        public static int ic_sort = 2131231208;

        public static int ic_switch = 2131231209;

        public static int ic_sysbar_back = 2131231210;

        public static int ic_sysbar_home = 2131231211;

        public static int ic_sysbar_recent = 2131231212;

        public static int ic_tab_cloud_phone = 2131231213;

        public static int ic_tab_discovery_normal = 2131231214;

        public static int ic_tab_discovery_selected = 2131231215;

        public static int ic_tab_home = 2131231216;

        public static int ic_tab_indicator = 2131231217;

        public static int ic_tab_profile = 2131231218;

        public static int ic_tab_profile_normal = 2131231219;

        public static int ic_tab_profile_selected = 2131231220;

        public static int ic_tab_shop = 2131231221;

        public static int ic_transfer = 2131231222;

        public static int ic_transfer_complete = 2131231223;

        public static int ic_transfer_confirm = 2131231224;

        public static int ic_transfer_iphone = 2131231225;

        public static int ic_transfer_recipient = 2131231226;

        public static int ic_transfer_transferee = 2131231227;

        public static int ic_transfer_vector_251 = 2131231228;

        public static int ic_upgrade = 2131231229;

        public static int ic_upload = 2131231230;

        public static int ic_upload_item_selected = 2131231231;

        public static int ic_upload_item_unselected = 2131231232;

        public static int ic_user_avatar = 2131231233;

        public static int ic_vector_copy = 2131231234;

        public static int ic_verify_icon = 2131231235;

        public static int ic_vip = 2131231236;

        public static int ic_volume_down = 2131231237;

        public static int ic_volume_off = 2131231238;

        public static int ic_volume_up = 2131231239;

        public static int ic_warning = 2131231240;

        public static int ic_wechat = 2131231241;

        public static int ic_xls = 2131231242;

        public static int ic_yunpan_back = 2131231243;

        public static int ic_yunpan_delete = 2131231244;

        public static int ic_yunpan_history = 2131231245;

        public static int ic_yunpan_upload = 2131231246;

        public static int input_background = 2131231247;

        public static int kefu_qr = 2131231248;

        public static int latency_background = 2131231249;

        public static int launch_background = 2131231250;

        public static int liebiao_select = 2131231251;

        public static int liebiao_selected = 2131231252;

        public static int list_item_bg = 2131231253;

        public static int login_background = 2131231254;

        public static int login_checkbox_selector = 2131231255;

        public static int logo_login = 2131231256;

        public static int nav_button_background = 2131231285;

        public static int num_c_bg = 2131231300;

        public static int panel_background = 2131231301;

        public static int popup_background = 2131231302;

        public static int price_range_item_background = 2131231303;

        public static int profile_arrow_right_header = 2131231304;

        public static int profile_arrow_right_list = 2131231305;

        public static int profile_arrow_right_small = 2131231306;

        public static int profile_avatar_default = 2131231307;

        public static int profile_bg_top = 2131231308;

        public static int profile_btn_service = 2131231309;

        public static int profile_icon_activate = 2131231310;

        public static int profile_icon_auth_record = 2131231311;

        public static int profile_icon_buy = 2131231312;

        public static int profile_icon_change_record = 2131231313;

        public static int profile_icon_order = 2131231314;

        public static int profile_icon_renew = 2131231315;

        public static int profile_icon_transfer_record = 2131231316;

        public static int profile_menu_about = 2131231317;

        public static int profile_menu_auth = 2131231318;

        public static int profile_menu_coupon = 2131231319;

        public static int profile_menu_service = 2131231320;

        public static int profile_menu_settings = 2131231321;

        public static int profile_menu_transfer = 2131231322;

        public static int profile_menu_upgrade = 2131231323;

        public static int profile_service_avatar = 2131231324;

        public static int profile_tag_unverified = 2131231325;

        public static int purchase_bg = 2131231326;

        public static int purchase_btn_buy = 2131231327;

        public static int purchase_compare_bg = 2131231328;

        public static int purchase_package_card_bg = 2131231329;

        public static int purchase_package_card_selected = 2131231330;

        public static int purchase_package_section_bg = 2131231331;

        public static int quality_badge = 2131231332;

        public static int quantity_stepper_background = 2131231333;

        public static int radio_button_background = 2131231334;

        public static int rounded_border = 2131231335;

        public static int rounded_button_bg = 2131231336;

        public static int selected_price_range_background = 2131231337;

        public static int selector_checkbox = 2131231338;

        public static int selector_payment_checkbox = 2131231339;

        public static int selector_payment_radio = 2131231340;

        public static int setting_one = 2131231341;

        public static int setting_one_black = 2131231342;

        public static int shape_transfer_dashed_line = 2131231343;

        public static int splash_bg = 2131231344;

        public static int status_background = 2131231345;

        public static int stepper_button_minus = 2131231346;

        public static int stepper_button_plus = 2131231347;

        public static int stepper_input_background = 2131231348;

        public static int tab_faxian = 2131231349;

        public static int tab_faxian_sel = 2131231350;

        public static int tab_indicator = 2131231351;

        public static int tab_wode = 2131231352;

        public static int tab_wode_sel = 2131231353;

        public static int tab_yunzhenji = 2131231354;

        public static int toggle_background = 2131231357;

        public static int toggle_selected = 2131231358;

        public static int toggle_unselected = 2131231359;

        public static int toolbar_background = 2131231360;

        public static int wechat_icon = 2131231363;

        public static int wechat_login_bg = 2131231364;

        public static int weixinicon = 2131231365;

        public static int xaunfuqiu = 2131231366;

        public static int xiangqing_edit = 2131231367;

        public static int xiangqing_info_id = 2131231368;

        public static int xiangqing_loading = 2131231369;

        public static int xiangqing_play_cycle = 2131231370;

        public static int xiangqing_refresh = 2131231371;

        public static int xiangqing_shouquan = 2131231372;

        public static int xiangqing_time = 2131231373;

        public static int xiangqing_upload = 2131231374;

        public static int xiangqing_xufei = 2131231375;

        public static int xuan = 2131231376;

        public static int yunshouji = 2131231377;

        public static int yunshouji1 = 2131231378;

        public static int zhifubaoicon = 2131231379;
    }

    public static final class id {
        private id() {
        }

        public static int action_container = 2131296314;
        public static int agreement_container = 2131296328;
        public static int alipay_option = 2131296331;
        public static int androidVersionContainer = 2131296337;
        public static int android_version_container = 2131296338;
        public static int announcement_layout = 2131296343;
        public static int app_list_dialog = 2131296346;
        public static int avatar_container = 2131296372;
        public static int bottom_action_bar = 2131296381;
        public static int bottom_buttons = 2131296382;
        public static int bottom_buy_container = 2131296383;
        public static int bottom_layout = 2131296384;
        public static int bottom_nav = 2131296385;
        public static int bottom_nav_container = 2131296386;
        public static int btn_10m = 2131296391;
        public static int btn_20m = 2131296392;
        public static int btn_30m = 2131296393;
        public static int btn_about_us = 2131296394;
        public static int btn_action = 2131296395;
        public static int btn_action_factory_reset = 2131296396;
        public static int btn_action_more = 2131296397;
        public static int btn_action_renew = 2131296398;
        public static int btn_action_restart = 2131296399;
        public static int btn_action_upload = 2131296400;
        public static int btn_activate = 2131296401;
        public static int btn_add_device = 2131296402;
        public static int btn_agree = 2131296403;
        public static int btn_apps = 2131296404;
        public static int btn_auth_manage = 2131296405;
        public static int btn_auth_record_grid = 2131296406;
        public static int btn_avatar = 2131296407;
        public static int btn_back = 2131296408;
        public static int btn_back_left = 2131296409;
        public static int btn_batch = 2131296410;
        public static int btn_batch_buy = 2131296411;
        public static int btn_batch_manage = 2131296412;
        public static int btn_batch_operation = 2131296413;
        public static int btn_batch_rename_cancel = 2131296414;
        public static int btn_batch_rename_confirm = 2131296415;
        public static int btn_batch_spend = 2131296416;
        public static int btn_buy_device = 2131296417;
        public static int btn_buy_now = 2131296418;
        public static int btn_cancel = 2131296419;
        public static int btn_cancel_account = 2131296420;
        public static int btn_cancel_auth = 2131296421;
        public static int btn_cancel_selection = 2131296422;
        public static int btn_cancel_upload = 2131296423;
        public static int btn_center_cancel_account = 2131296424;
        public static int btn_center_nickname = 2131296425;
        public static int btn_center_password = 2131296426;
        public static int btn_center_phone = 2131296427;
        public static int btn_center_real_name = 2131296428;
        public static int btn_center_username = 2131296429;
        public static int btn_change_device = 2131296430;
        public static int btn_change_group = 2131296431;
        public static int btn_change_phone = 2131296432;
        public static int btn_clipboard_copy = 2131296433;
        public static int btn_clipboard_paste = 2131296434;
        public static int btn_close = 2131296435;
        public static int btn_close_announcement = 2131296436;
        public static int btn_close_dialog = 2131296437;
        public static int btn_close_panel = 2131296438;
        public static int btn_cloud_disk = 2131296439;
        public static int btn_confirm = 2131296440;
        public static int btn_confirm_auth = 2131296441;
        public static int btn_confirm_move = 2131296442;
        public static int btn_confirm_transfer = 2131296443;
        public static int btn_contact_service = 2131296444;
        public static int btn_continue = 2131296445;
        public static int btn_control_buttons = 2131297618;
        public static int btn_copy = 2131296446;
        public static int btn_copy_all = 2131296447;
        public static int btn_copy_code = 2131296448;
        public static int btn_copy_id = 2131296449;
        public static int btn_copy_order_no = 2131296450;
        public static int btn_copy_single = 2131296451;
        public static int btn_coupon_action = 2131296452;
        public static int btn_coupons = 2131296453;
        public static int btn_delete = 2131296454;
        public static int btn_device_auth_list = 2131296455;
        public static int btn_device_settings = 2131296456;
        public static int btn_device_transfer_list = 2131296457;
        public static int btn_dialog_cancel = 2131296458;
        public static int btn_dialog_confirm = 2131296459;
        public static int btn_digits_minus = 2131296460;
        public static int btn_digits_plus = 2131296461;
        public static int btn_disagree = 2131296462;
        public static int btn_disconnect_time = 2131296463;
        public static int btn_download = 2131296464;
        public static int btn_enter_device = 2131296465;
        public static int btn_exchange_record = 2131296466;
        public static int btn_exit = 2131296467;
        public static int btn_exit_right = 2131296468;
        public static int btn_experience = 2131296469;
        public static int btn_expired = 2131296470;
        public static int btn_extend_auth = 2131296471;
        public static int btn_failure_close = 2131297619;
        public static int btn_failure_confirm = 2131297620;
        public static int btn_files = 2131296472;
        public static int btn_get_code = 2131296473;
        public static int btn_go_transfer = 2131296474;
        public static int btn_group = 2131296475;
        public static int btn_group_menu = 2131296476;
        public static int btn_header_arrow = 2131296477;
        public static int btn_history = 2131296478;
        public static int btn_home = 2131296479;
        public static int btn_home_left = 2131296480;
        public static int btn_install = 2131296481;
        public static int btn_invalid = 2131296482;
        public static int btn_minus = 2131296483;
        public static int btn_more_auth = 2131296484;
        public static int btn_more_change = 2131296485;
        public static int btn_more_clean = 2131296486;
        public static int btn_more_copy_id = 2131296487;
        public static int btn_more_group = 2131296488;
        public static int btn_more_rename = 2131296489;
        public static int btn_more_start = 2131296490;
        public static int btn_more_stop = 2131296491;
        public static int btn_more_transfer = 2131296492;
        public static int btn_more_uninstall = 2131296493;
        public static int btn_move = 2131296494;
        public static int btn_never = 2131296495;
        public static int btn_next = 2131296496;
        public static int btn_next_page = 2131296497;
        public static int btn_no_device = 2131296498;
        public static int btn_order_record = 2131296499;
        public static int btn_paste = 2131296500;
        public static int btn_pay_now = 2131296501;
        public static int btn_plus = 2131296502;
        public static int btn_power = 2131296503;
        public static int btn_prev_page = 2131296504;
        public static int btn_preview_swap = 2131296505;
        public static int btn_primary = 2131296506;
        public static int btn_push = 2131296507;
        public static int btn_recent = 2131296508;
        public static int btn_recent_left = 2131296509;
        public static int btn_reconnect = 2131296510;
        public static int btn_redeem_device = 2131296511;
        public static int btn_redeem_new = 2131296512;
        public static int btn_redeem_renew = 2131296513;
        public static int btn_refresh = 2131296514;
        public static int btn_register = 2131296515;
        public static int btn_register_get_code = 2131296516;
        public static int btn_rename = 2131296517;
        public static int btn_rename_mode_switch = 2131296518;
        public static int btn_renew = 2131296519;
        public static int btn_renew_device = 2131296520;
        public static int btn_renew_warning = 2131296521;
        public static int btn_replace_now = 2131296522;
        public static int btn_replace_record_grid = 2131296523;
        public static int btn_restart = 2131296524;
        public static int btn_restart_device = 2131296525;
        public static int btn_restore = 2131296526;
        public static int btn_restore_factory = 2131296527;
        public static int btn_save_and_open_wechat = 2131296528;
        public static int btn_screenshot = 2131296529;
        public static int btn_search = 2131296530;
        public static int btn_secondary = 2131296531;
        public static int btn_segment_1_arrow = 2131296532;
        public static int btn_segment_1_clear = 2131296533;
        public static int btn_segment_2_arrow = 2131296534;
        public static int btn_segment_2_clear = 2131296535;
        public static int btn_segment_3_arrow = 2131296536;
        public static int btn_segment_3_clear = 2131296537;
        public static int btn_select_all = 2131296538;
        public static int btn_selection_cancel = 2131296539;
        public static int btn_settings = 2131296540;
        public static int btn_shopping_cart = 2131296541;
        public static int btn_sort = 2131296542;
        public static int btn_start_minus = 2131296543;
        public static int btn_start_plus = 2131296544;
        public static int btn_submit = 2131296545;
        public static int btn_submit_auth = 2131296546;
        public static int btn_submit_pwd = 2131296547;
        public static int btn_switch_mode = 2131296548;
        public static int btn_toggle_mode = 2131296549;
        public static int btn_transfer_record_grid = 2131296550;
        public static int btn_unit_selector = 2131296551;
        public static int btn_update_cancel = 2131297621;
        public static int btn_update_confirm = 2131297622;
        public static int btn_upgrade_device = 2131296552;
        public static int btn_upload = 2131296553;
        public static int btn_upload_confirm = 2131296554;
        public static int btn_upload_entry = 2131296555;
        public static int btn_upload_file = 2131296556;
        public static int btn_upload_history = 2131296557;
        public static int btn_upload_progress = 2131296558;
        public static int btn_used = 2131296559;
        public static int btn_volume_down = 2131296560;
        public static int btn_volume_up = 2131296561;
        public static int btn_welfare_cancel = 2131296562;
        public static int btn_welfare_confirm = 2131296563;
        public static int card_center_logout = 2131296568;
        public static int card_customer_service = 2131296569;
        public static int card_device = 2131296570;
        public static int card_logout = 2131296571;
        public static int card_price_diff = 2131296572;
        public static int card_qr_container = 2131296573;
        public static int card_select_device = 2131296574;
        public static int card_time_remain = 2131296575;
        public static int card_upload_entry = 2131296576;
        public static int cb_agreement = 2131296578;
        public static int cb_remember_password = 2131296579;
        public static int cb_select = 2131296580;
        public static int cb_select_all = 2131296581;
        public static int cb_select_app = 2131296582;
        public static int cb_select_file = 2131296583;
        public static int checkbox = 2131296592;
        public static int closing_connection_overlay = 2131296606;
        public static int compare_left_column = 2131296608;
        public static int compare_right_content = 2131296609;
        public static int compare_section = 2131296610;
        public static int config_compare_section = 2131296613;
        public static int config_compare_table = 2131296614;
        public static int config_icons_container = 2131296615;
        public static int content_area = 2131296622;
        public static int content_scroll = 2131296623;
        public static int control_layout = 2131296626;
        public static int control_scroll = 2131296627;
        public static int cv_avatar = 2131296635;
        public static int cv_icon_container = 2131296636;
        public static int device_info_container = 2131296649;
        public static int dialog_overlay = 2131296651;
        public static int divider = 2131296659;
        public static int divider_auto_switch_input = 2131296660;
        public static int empty_package_view = 2131296681;
        public static int empty_state = 2131296682;
        public static int empty_state_view = 2131296683;
        public static int empty_view = 2131296684;
        public static int et_activation_codes = 2131296689;
        public static int et_auth_account = 2131296690;
        public static int et_auth_duration = 2131296691;
        public static int et_code = 2131296692;
        public static int et_confirm_pwd = 2131296693;
        public static int et_custom_names = 2131296694;
        public static int et_device_name = 2131296695;
        public static int et_dialog_code = 2131296696;
        public static int et_dialog_confirm = 2131296697;
        public static int et_extend_duration = 2131296698;
        public static int et_group_name = 2131296699;
        public static int et_id_card = 2131296700;
        public static int et_new_pwd = 2131296701;
        public static int et_old_pwd = 2131296702;
        public static int et_password = 2131296703;
        public static int et_phone = 2131296704;
        public static int et_quantity = 2131296705;
        public static int et_real_name = 2131296706;
        public static int et_register_code = 2131296707;
        public static int et_register_confirm_password = 2131296708;
        public static int et_register_password = 2131296709;
        public static int et_register_phone = 2131296710;
        public static int et_rule_text = 2131296711;
        public static int et_search = 2131296712;
        public static int et_search_app = 2131296713;
        public static int et_target_phone = 2131296714;
        public static int et_value = 2131296715;
        public static int filter_bar = 2131296724;
        public static int fl_bottom_bar = 2131296731;
        public static int fl_icon_container = 2131296732;
        public static int fl_search = 2131296733;
        public static int floating_ball_container = 2131296736;
        public static int floating_ball_icon = 2131296737;
        public static int function_panel = 2131296742;
        public static int grid_region = 2131296749;
        public static int group_agreement = 2131296750;
        public static int group_card = 2131296751;
        public static int group_code = 2131296752;
        public static int group_options = 2131296754;
        public static int group_password = 2131296755;
        public static int group_phone = 2131296756;
        public static int header_layout = 2131296760;
        public static int img_arrow_right = 2131296775;
        public static int img_check_all = 2131296776;
        public static int img_check_device = 2131296777;
        public static int img_delete_group = 2131296778;
        public static int img_device_avatar = 2131296779;
        public static int img_device_icon = 2131296780;
        public static int img_device_preview = 2131296781;
        public static int img_expand = 2131296782;
        public static int img_rename_group = 2131296783;
        public static int img_splash = 2131296784;
        public static int inactivity_overlay = 2131296786;
        public static int indicator_activity = 2131296788;
        public static int indicator_announcement = 2131296789;
        public static int indicator_apps = 2131296790;
        public static int indicator_images = 2131296791;
        public static int indicator_others = 2131296792;
        public static int indicator_welfare = 2131296793;
        public static int item_perm_control = 2131296800;
        public static int item_perm_view = 2131296801;
        public static int iv_10m = 2131296803;
        public static int iv_20m = 2131296804;
        public static int iv_30m = 2131296805;
        public static int iv_action_arrow = 2131296806;
        public static int iv_agreement = 2131296807;
        public static int iv_agreement_check = 2131296808;
        public static int iv_app_icon = 2131296809;
        public static int iv_arrow = 2131296810;
        public static int iv_avatar = 2131296811;
        public static int iv_back = 2131296812;
        public static int iv_background = 2131296813;
        public static int iv_banner_item = 2131296814;
        public static int iv_bg_price_diff = 2131296815;
        public static int iv_bg_time_remain = 2131296816;
        public static int iv_center_avatar = 2131296817;
        public static int iv_check = 2131296818;
        public static int iv_clear_search = 2131296819;
        public static int iv_coupon_check = 2131296820;
        public static int iv_detail_toggle = 2131296821;
        public static int iv_device_avatar = 2131296822;
        public static int iv_device_icon = 2131296823;
        public static int iv_dialog_agreement = 2131296824;
        public static int iv_dialog_copy = 2131296825;
        public static int iv_dialog_notice = 2131296826;
        public static int iv_discovery = 2131296827;
        public static int iv_discovery_image = 2131296828;
        public static int iv_doc_icon = 2131296829;
        public static int iv_expand = 2131296830;
        public static int iv_file_icon = 2131296831;
        public static int iv_home = 2131296832;
        public static int iv_image_thumb = 2131296833;
        public static int iv_image_thumbnail = 2131296834;
        public static int iv_indicator = 2131296835;
        public static int iv_main_bg = 2131296836;
        public static int iv_never = 2131296837;
        public static int iv_no_coupon_check = 2131296838;
        public static int iv_no_reset = 2131296839;
        public static int iv_package_section_bg = 2131296840;
        public static int iv_perm_control_check = 2131296841;
        public static int iv_perm_view_check = 2131296842;
        public static int iv_phone_history = 2131296843;
        public static int iv_profile = 2131296844;
        public static int iv_pwd_eye = 2131296845;
        public static int iv_qr_code = 2131296846;
        public static int iv_records = 2131296847;
        public static int iv_refresh = 2131296848;
        public static int iv_reset = 2131296849;
        public static int iv_select = 2131296850;
        public static int iv_select_all_apps = 2131296851;
        public static int iv_select_all_check = 2131296852;
        public static int iv_select_all_devices = 2131296853;
        public static int iv_select_status = 2131296854;
        public static int iv_service_girl = 2131296855;
        public static int iv_switch_transfer_code = 2131296856;
        public static int iv_verified_tag = 2131296857;
        public static int layout_account_info = 2131296862;
        public static int layout_agreement = 2131296863;
        public static int layout_app_section = 2131296864;
        public static int layout_apps_loading = 2131296865;
        public static int layout_auth_device_manage_title = 2131296866;
        public static int layout_bottom = 2131296867;
        public static int layout_bottom_bar = 2131296868;
        public static int layout_coupon_item = 2131296869;
        public static int layout_custom_mode = 2131296870;
        public static int layout_detail_activate_codes = 2131296871;
        public static int layout_detail_devices = 2131296872;
        public static int layout_detail_section = 2131296873;
        public static int layout_detail_toggle = 2131296874;
        public static int layout_details = 2131296875;
        public static int layout_device_id = 2131296876;
        public static int layout_device_item_content = 2131296877;
        public static int layout_devices = 2131296878;
        public static int layout_dialog_image = 2131296879;
        public static int layout_empty = 2131296880;
        public static int layout_expired_at = 2131296881;
        public static int layout_failure_header = 2131297623;
        public static int layout_failure_items = 2131297624;
        public static int layout_filters = 2131296882;
        public static int layout_group_actions = 2131296883;
        public static int layout_group_mode = 2131296884;
        public static int layout_header = 2131296885;
        public static int layout_id_row = 2131296886;
        public static int layout_indicator = 2131296887;
        public static int layout_manage_group = 2131296888;
        public static int layout_meta_row = 2131296889;
        public static int layout_new_group = 2131296890;
        public static int layout_number_editor = 2131296891;
        public static int layout_package_cards_panel = 2131296892;
        public static int layout_package_top = 2131296893;
        public static int layout_pending_info = 2131296894;
        public static int layout_phone_input = 2131296895;
        public static int layout_preview_container = 2131296896;
        public static int layout_preview_list = 2131296897;
        public static int layout_preview_mode = 2131296898;
        public static int layout_preview_result = 2131296899;
        public static int layout_preview_section = 2131296900;
        public static int layout_price_container = 2131296901;
        public static int layout_profile_header = 2131296902;
        public static int layout_reason_select = 2131296903;
        public static int layout_region_section = 2131296904;
        public static int layout_remember_password = 2131296905;
        public static int layout_right_info = 2131296906;
        public static int layout_rule_mode = 2131296907;
        public static int layout_search_bar = 2131296908;
        public static int layout_segment_1 = 2131296909;
        public static int layout_segment_2 = 2131296910;
        public static int layout_segment_3 = 2131296911;
        public static int layout_select_all = 2131296912;
        public static int layout_select_device = 2131296913;
        public static int layout_selected_device_item = 2131296914;
        public static int layout_settings = 2131296915;
        public static int layout_sort_mode = 2131296916;
        public static int layout_status_mode = 2131296917;
        public static int layout_status_overlay = 2131296918;
        public static int layout_tab_activity = 2131296919;
        public static int layout_tab_announcement = 2131296920;
        public static int layout_tab_apps = 2131296921;
        public static int layout_tab_images = 2131296922;
        public static int layout_tab_others = 2131296923;
        public static int layout_tab_welfare = 2131296924;
        public static int layout_target_devices = 2131296925;
        public static int layout_text_editor = 2131296926;
        public static int layout_time_status = 2131296927;
        public static int layout_transfer_code_row = 2131296928;
        public static int legacy_price_range_container = 2131296932;
        public static int legacy_price_range_scroll = 2131296933;
        public static int line_tab_in = 2131296936;
        public static int line_tab_out = 2131296937;
        public static int ll_bottom_action = 2131296941;
        public static int ll_bottom_bar = 2131296942;
        public static int ll_content = 2131296943;
        public static int ll_copy_id = 2131296944;
        public static int ll_dialog_agreement = 2131296945;
        public static int ll_dialog_code_container = 2131296946;
        public static int ll_filter_group = 2131296947;
        public static int ll_filter_group_text = 2131296948;
        public static int ll_filter_sort = 2131296949;
        public static int ll_filter_sort_text = 2131296950;
        public static int ll_info = 2131296951;
        public static int ll_instructions = 2131296952;
        public static int ll_item_root = 2131296953;
        public static int ll_no_reset = 2131296954;
        public static int ll_preview_device_result_container = 2131296955;
        public static int ll_reset = 2131296956;
        public static int ll_select_all_apps = 2131296957;
        public static int ll_select_all_devices = 2131296958;
        public static int ll_select_device = 2131296959;
        public static int ll_select_renew_device = 2131296960;
        public static int ll_selected_devices_container = 2131296961;
        public static int ll_toolbar = 2131296962;
        public static int main_content = 2131296965;
        public static int main_scroll_view = 2131296966;
        public static int nav_discovery = 2131297024;
        public static int nav_home = 2131297025;
        public static int nav_profile = 2131297026;
        public static int navigation_layout = 2131297034;
        public static int navigation_layout_left = 2131297035;
        public static int offline_overlay = 2131297048;
        public static int overlay_btn_back = 2131297053;
        public static int overlay_btn_clipboard_copy = 2131297054;
        public static int overlay_btn_exit = 2131297055;
        public static int overlay_btn_home = 2131297056;
        public static int overlay_btn_normal_mode = 2131297057;
        public static int overlay_btn_quality = 2131297058;
        public static int overlay_btn_recent = 2131297059;
        public static int overlay_btn_restart = 2131297060;
        public static int overlay_btn_screenshot = 2131297061;
        public static int overlay_btn_upload = 2131297062;
        public static int overlay_btn_volume_down = 2131297063;
        public static int overlay_btn_volume_up = 2131297064;
        public static int overlay_header_device_name = 2131297065;
        public static int overlay_header_latency = 2131297066;
        public static int overlay_header_quality = 2131297067;
        public static int overlay_tv_quality = 2131297068;
        public static int package_card_container = 2131297070;
        public static int package_container = 2131297071;
        public static int package_item_container = 2131297072;
        public static int package_mode_container = 2131297073;
        public static int package_scroll = 2131297074;
        public static int package_section = 2131297075;
        public static int page_numbers_layout = 2131297077;
        public static int pagination_layout = 2131297078;
        public static int payment_container = 2131297087;
        public static int payment_footer = 2131297088;
        public static int payment_header = 2131297089;
        public static int payment_scroll_view = 2131297090;
        public static int payment_sheet_content = 2131297091;
        public static int payment_sheet_root = 2131297092;
        public static int pb_loading = 2131297093;
        public static int price_range_container = 2131297105;
        public static int price_range_scroll = 2131297106;
        public static int progress_bar = 2131297107;
        public static int progress_storage = 2131297110;
        public static int progress_upload = 2131297111;
        public static int purchase_notice_container = 2131297112;
        public static int quality_change_overlay = 2131297113;
        public static int quantity_stepper = 2131297114;
        public static int rb_alipay = 2131297117;
        public static int rb_wechat_pay = 2131297118;
        public static int recycler_groups = 2131297120;
        public static int recycler_view = 2131297121;
        public static int recycler_view_orders = 2131297122;
        public static int request_approve = 2131297625;
        public static int request_description = 2131297626;
        public static int request_device_grid = 2131297627;
        public static int request_device_meta = 2131297628;
        public static int request_device_scroll = 2131297629;
        public static int request_reject = 2131297630;
        public static int request_subtitle = 2131297631;
        public static int request_title = 2131297632;
        public static int rl_toolbar = 2131297129;
        public static int root_layout = 2131297130;
        public static int row_auto_switch_input = 2131297132;
        public static int row_check_update = 2131297133;
        public static int row_coupon = 2131297134;
        public static int row_disclaimer = 2131297135;
        public static int row_no_coupon = 2131297137;
        public static int row_privacy_policy = 2131297138;
        public static int row_quantity = 2131297139;
        public static int row_selected_devices = 2131297140;
        public static int row_traffic_hint = 2131297141;
        public static int row_user_agreement = 2131297142;
        public static int rv_activation_progress = 2131297144;
        public static int rv_activation_records = 2131297145;
        public static int rv_apps = 2131297146;
        public static int rv_consumption_records = 2131297147;
        public static int rv_coupon_list = 2131297148;
        public static int rv_coupons = 2131297149;
        public static int rv_devices = 2131297150;
        public static int rv_failure_list = 2131297151;
        public static int rv_files = 2131297152;
        public static int rv_renew_devices = 2131297153;
        public static int rv_replace_record = 2131297154;
        public static int rv_transfer_detail_devices = 2131297155;
        public static int rv_transfer_records = 2131297156;
        public static int rv_upload_tasks = 2131297157;
        public static int scroll_failure_items = 2131297633;
        public static int scroll_preview = 2131297167;
        public static int scroll_view_announcement = 2131297168;
        public static int selected_device_section = 2131297182;
        public static int selection_bottom_bar = 2131297183;
        public static int spinner_filter = 2131297202;
        public static int status_bar = 2131297219;
        public static int status_overlay = 2131297220;
        public static int status_quality_container = 2131297221;
        public static int status_tv_quality = 2131297222;
        public static int surface_view = 2131297228;
        public static int sv_dialog_message = 2131297229;
        public static int switch_control = 2131297230;
        public static int switch_input = 2131297231;
        public static int switch_traffic = 2131297232;
        public static int system_version_container = 2131297233;
        public static int system_version_scroll = 2131297234;
        public static int tabLayout = 2131297235;
        public static int tab_all = 2131297237;
        public static int tab_app = 2131297238;
        public static int tab_container = 2131297239;
        public static int tab_doc = 2131297240;
        public static int tab_image = 2131297241;
        public static int tab_in = 2131297242;
        public static int tab_layout = 2131297243;
        public static int tab_out = 2131297244;
        public static int tab_scroll = 2131297245;
        public static int til_register_code = 2131297279;
        public static int til_register_confirm_password = 2131297280;
        public static int til_register_password = 2131297281;
        public static int til_register_phone = 2131297282;
        public static int title_text = 2131297287;
        public static int toast_text = 2131297288;
        public static int toolbar_content = 2131297290;
        public static int toolbar_overlay = 2131297291;
        public static int top_bar = 2131297295;
        public static int tv_action_status = 2131297634;
        public static int tv_action_text = 2131297305;
        public static int tv_action_type = 2131297306;
        public static int tv_activate_name = 2131297307;
        public static int tv_activation_code = 2131297308;
        public static int tv_add_group = 2131297309;
        public static int tv_agreement_link = 2131297310;
        public static int tv_agreement_text = 2131297311;
        public static int tv_android_version = 2131297312;
        public static int tv_announcement = 2131297313;
        public static int tv_app_count = 2131297314;
        public static int tv_app_date = 2131297315;
        public static int tv_app_info = 2131297316;
        public static int tv_app_name = 2131297317;
        public static int tv_app_size = 2131297318;
        public static int tv_app_version = 2131297319;
        public static int tv_apps_empty = 2131297320;
        public static int tv_auth_duration_hint = 2131297321;
        public static int tv_auth_permission = 2131297322;
        public static int tv_auth_selected_count = 2131297323;
        public static int tv_auth_type = 2131297324;
        public static int tv_auth_unit = 2131297325;
        public static int tv_auth_user = 2131297326;
        public static int tv_auth_user_label = 2131297327;
        public static int tv_batch_rename_title = 2131297328;
        public static int tv_cancel = 2131297329;
        public static int tv_center_nickname = 2131297330;
        public static int tv_center_phone = 2131297331;
        public static int tv_center_real_name_status = 2131297332;
        public static int tv_center_reg_time = 2131297333;
        public static int tv_center_username = 2131297334;
        public static int tv_change_group = 2131297335;
        public static int tv_clear_all = 2131297336;
        public static int tv_code_count_hidden = 2131297337;
        public static int tv_config_core = 2131297338;
        public static int tv_config_memory = 2131297339;
        public static int tv_config_storage = 2131297340;
        public static int tv_config_system = 2131297341;
        public static int tv_connection_info = 2131297342;
        public static int tv_contact_hint = 2131297343;
        public static int tv_countdown = 2131297344;
        public static int tv_coupon_condition = 2131297345;
        public static int tv_coupon_desc = 2131297346;
        public static int tv_coupon_empty = 2131297347;
        public static int tv_coupon_picker_hint = 2131297348;
        public static int tv_coupon_reason = 2131297349;
        public static int tv_coupon_tag = 2131297350;
        public static int tv_coupon_title = 2131297351;
        public static int tv_coupon_unit_left = 2131297352;
        public static int tv_coupon_unit_right = 2131297353;
        public static int tv_coupon_validity = 2131297354;
        public static int tv_coupon_value = 2131297355;
        public static int tv_coupon_value_num = 2131297356;
        public static int tv_created_at = 2131297357;
        public static int tv_current_phone = 2131297358;
        public static int tv_current_phone_hint = 2131297359;
        public static int tv_current_region = 2131297360;
        public static int tv_daily_price = 2131297361;
        public static int tv_days = 2131297362;
        public static int tv_delete_group = 2131297363;
        public static int tv_detail_activate_codes = 2131297364;
        public static int tv_detail_amount = 2131297365;
        public static int tv_detail_coupon = 2131297366;
        public static int tv_detail_currency = 2131297367;
        public static int tv_detail_devices = 2131297368;
        public static int tv_detail_final_total = 2131297369;
        public static int tv_detail_order_no = 2131297370;
        public static int tv_detail_package = 2131297371;
        public static int tv_detail_package_label = 2131297372;
        public static int tv_detail_package_meta = 2131297373;
        public static int tv_detail_package_title = 2131297374;
        public static int tv_detail_pay_method = 2131297375;
        public static int tv_detail_price_big = 2131297376;
        public static int tv_detail_real_price = 2131297377;
        public static int tv_detail_status = 2131297378;
        public static int tv_detail_time = 2131297379;
        public static int tv_detail_toggle = 2131297380;
        public static int tv_detail_total = 2131297381;
        public static int tv_detail_type = 2131297382;
        public static int tv_detail_unit_price = 2131297383;
        public static int tv_device = 2131297384;
        public static int tv_deviceLabel = 2131297385;
        public static int tv_device_code = 2131297386;
        public static int tv_device_count = 2131297387;
        public static int tv_device_id = 2131297388;
        public static int tv_device_info = 2131297389;
        public static int tv_device_label = 2131297390;
        public static int tv_device_level = 2131297391;
        public static int tv_device_name = 2131297392;
        public static int tv_device_time = 2131297393;
        public static int tv_device_type = 2131297394;
        public static int tv_dialog_account = 2131297395;
        public static int tv_dialog_content = 2131297396;
        public static int tv_dialog_count = 2131297397;
        public static int tv_dialog_get_code = 2131297398;
        public static int tv_dialog_hint = 2131297399;
        public static int tv_dialog_message = 2131297400;
        public static int tv_dialog_order = 2131297401;
        public static int tv_dialog_phone_hint = 2131297402;
        public static int tv_dialog_progress = 2131297403;
        public static int tv_dialog_protocol = 2131297404;
        public static int tv_dialog_title = 2131297405;
        public static int tv_digits_value = 2131297406;
        public static int tv_disconnect_time = 2131297407;
        public static int tv_discovery = 2131297408;
        public static int tv_discovery_date = 2131297409;
        public static int tv_discovery_desc = 2131297410;
        public static int tv_discovery_title = 2131297411;
        public static int tv_doc_date = 2131297412;
        public static int tv_doc_name = 2131297413;
        public static int tv_doc_size = 2131297414;
        public static int tv_duration = 2131297415;
        public static int tv_edit = 2131297416;
        public static int tv_edit_groups = 2131297417;
        public static int tv_empty = 2131297418;
        public static int tv_empty_state = 2131297419;
        public static int tv_empty_text = 2131297420;
        public static int tv_end_time = 2131297421;
        public static int tv_error_info = 2131297422;
        public static int tv_exchange_code = 2131297423;
        public static int tv_exchange_time = 2131297424;
        public static int tv_expire = 2131297425;
        public static int tv_expired_at_label = 2131297426;
        public static int tv_expired_at_value = 2131297427;
        public static int tv_expiry_badge = 2131297428;
        public static int tv_fail_count = 2131297429;
        public static int tv_failure_code = 2131297430;
        public static int tv_failure_count = 2131297635;
        public static int tv_failure_device = 2131297636;
        public static int tv_failure_file_name = 2131297637;
        public static int tv_failure_icon = 2131297638;
        public static int tv_failure_index = 2131297639;
        public static int tv_failure_message = 2131297431;
        public static int tv_failure_reason = 2131297640;
        public static int tv_failure_title = 2131297641;
        public static int tv_file_info = 2131297432;
        public static int tv_file_meta = 2131297433;
        public static int tv_file_name = 2131297434;
        public static int tv_file_size = 2131297435;
        public static int tv_filter_all = 2131297436;
        public static int tv_filter_cancelled = 2131297437;
        public static int tv_filter_completed = 2131297438;
        public static int tv_filter_group = 2131297439;
        public static int tv_filter_pending = 2131297440;
        public static int tv_filter_sort = 2131297441;
        public static int tv_forgot_password = 2131297442;
        public static int tv_get_code = 2131297443;
        public static int tv_group_mode = 2131297444;
        public static int tv_group_name = 2131297445;
        public static int tv_group_title = 2131297446;
        public static int tv_history_badge = 2131297447;
        public static int tv_history_phone = 2131297448;
        public static int tv_history_time = 2131297449;
        public static int tv_home = 2131297450;
        public static int tv_image_date = 2131297451;
        public static int tv_image_name = 2131297452;
        public static int tv_image_size = 2131297453;
        public static int tv_inactivity_message = 2131297454;
        public static int tv_instruction = 2131297455;
        public static int tv_latency = 2131297456;
        public static int tv_limit_tag = 2131297457;
        public static int tv_new_id = 2131297458;
        public static int tv_new_user_tag = 2131297459;
        public static int tv_no_coupon_desc = 2131297460;
        public static int tv_old_id = 2131297461;
        public static int tv_order_id = 2131297462;
        public static int tv_order_no = 2131297463;
        public static int tv_order_price = 2131297464;
        public static int tv_order_status = 2131297465;
        public static int tv_order_tag = 2131297466;
        public static int tv_order_time = 2131297467;
        public static int tv_order_title = 2131297468;
        public static int tv_origin_price = 2131297469;
        public static int tv_package_name = 2131297470;
        public static int tv_package_section_title = 2131297471;
        public static int tv_partyLabel = 2131297472;
        public static int tv_partyValue = 2131297473;
        public static int tv_permission = 2131297474;
        public static int tv_preview_days = 2131297475;
        public static int tv_preview_indicator = 2131297476;
        public static int tv_preview_mode = 2131297477;
        public static int tv_preview_swap_count = 2131297478;
        public static int tv_preview_value = 2131297479;
        public static int tv_price = 2131297480;
        public static int tv_price_diff = 2131297481;
        public static int tv_price_diff_note = 2131297482;
        public static int tv_price_diff_title = 2131297483;
        public static int tv_price_low = 2131297484;
        public static int tv_profile = 2131297485;
        public static int tv_progress = 2131297486;
        public static int tv_progress_message = 2131297487;
        public static int tv_progress_percent = 2131297488;
        public static int tv_protocol = 2131297489;
        public static int tv_purchase_notice = 2131297490;
        public static int tv_quality_changing = 2131297491;
        public static int tv_random_region_hint = 2131297492;
        public static int tv_range_low = 2131297493;
        public static int tv_receiver = 2131297494;
        public static int tv_recommend_tag = 2131297495;
        public static int tv_record_content = 2131297496;
        public static int tv_record_count = 2131297497;
        public static int tv_record_duration = 2131297498;
        public static int tv_record_id = 2131297499;
        public static int tv_record_label = 2131297500;
        public static int tv_record_time = 2131297501;
        public static int tv_record_title = 2131297502;
        public static int tv_record_type = 2131297503;
        public static int tv_region_hint = 2131297504;
        public static int tv_remain_days = 2131297505;
        public static int tv_remain_hours = 2131297506;
        public static int tv_remaining_time = 2131297507;
        public static int tv_remember_password = 2131297508;
        public static int tv_rename_group = 2131297509;
        public static int tv_replace_limit_hint = 2131297510;
        public static int tv_replace_reason = 2131297511;
        public static int tv_rule_editor_label = 2131297512;
        public static int tv_segment_1 = 2131297513;
        public static int tv_segment_2 = 2131297514;
        public static int tv_segment_3 = 2131297515;
        public static int tv_select_all = 2131297516;
        public static int tv_selected_count = 2131297517;
        public static int tv_selected_device_count = 2131297518;
        public static int tv_selected_device_title = 2131297519;
        public static int tv_selected_devices = 2131297520;
        public static int tv_selected_devices_label = 2131297521;
        public static int tv_selected_info = 2131297522;
        public static int tv_selection_count = 2131297523;
        public static int tv_size = 2131297524;
        public static int tv_sort_mode = 2131297525;
        public static int tv_start_time = 2131297526;
        public static int tv_start_value = 2131297527;
        public static int tv_stats = 2131297528;
        public static int tv_status = 2131297529;
        public static int tv_status_count = 2131297530;
        public static int tv_status_mode = 2131297531;
        public static int tv_status_overlay = 2131297532;
        public static int tv_status_overlay_desc = 2131297533;
        public static int tv_status_overlay_title = 2131297534;
        public static int tv_storage_label = 2131297535;
        public static int tv_storage_percentage = 2131297536;
        public static int tv_storage_usage = 2131297537;
        public static int tv_submit = 2131297538;
        public static int tv_success_count = 2131297539;
        public static int tv_switch_login_type = 2131297540;
        public static int tv_system_version = 2131297541;
        public static int tv_tab_activity = 2131297542;
        public static int tv_tab_announcement = 2131297543;
        public static int tv_tab_apps = 2131297544;
        public static int tv_tab_images = 2131297545;
        public static int tv_tab_in = 2131297546;
        public static int tv_tab_others = 2131297547;
        public static int tv_tab_out = 2131297548;
        public static int tv_tab_welfare = 2131297549;
        public static int tv_tag = 2131297550;
        public static int tv_target_devices = 2131297551;
        public static int tv_time = 2131297552;
        public static int tv_time_left = 2131297553;
        public static int tv_time_remain_note = 2131297554;
        public static int tv_timestamp = 2131297555;
        public static int tv_tips = 2131297556;
        public static int tv_title = 2131297557;
        public static int tv_total_count = 2131297558;
        public static int tv_total_price = 2131297559;
        public static int tv_total_quantity = 2131297560;
        public static int tv_total_selected = 2131297561;
        public static int tv_transfer_code = 2131297562;
        public static int tv_transfer_code_label = 2131297563;
        public static int tv_transfer_code_value = 2131297564;
        public static int tv_type = 2131297565;
        public static int tv_unit_day = 2131297566;
        public static int tv_unit_hour = 2131297567;
        public static int tv_update_content = 2131297642;
        public static int tv_update_current_version = 2131297643;
        public static int tv_update_force_hint = 2131297644;
        public static int tv_update_version = 2131297645;
        public static int tv_upload_message = 2131297568;
        public static int tv_upload_status = 2131297569;
        public static int tv_upload_title = 2131297570;
        public static int tv_user_id = 2131297571;
        public static int tv_username = 2131297572;
        public static int tv_verified_status = 2131297573;
        public static int tv_version = 2131297574;
        public static int tv_vip_level = 2131297575;
        public static int tv_vip_level_label = 2131297576;
        public static int tv_vip_name = 2131297577;
        public static int tv_vip_title = 2131297578;
        public static int tv_welcome_title = 2131297579;
        public static int tv_welfare_claim_count = 2131297580;
        public static int tv_welfare_configuration_name = 2131297581;
        public static int tv_welfare_disabled_reason = 2131297582;
        public static int tv_welfare_duration = 2131297583;
        public static int tv_welfare_duration_label = 2131297584;
        public static int tv_welfare_package_detail = 2131297585;
        public static int tv_welfare_package_name = 2131297586;
        public static int v_divider = 2131297592;
        public static int video_layout = 2131297594;
        public static int view_avatar = 2131297595;
        public static int view_button_divider = 2131297596;
        public static int view_dialog_action_divider = 2131297597;
        public static int view_divider = 2131297598;
        public static int view_history_divider = 2131297599;
        public static int view_pager_banner = 2131297601;
        public static int view_preview_scrollbar_thumb = 2131297602;
        public static int view_preview_scrollbar_track = 2131297603;
        public static int view_selected = 2131297604;
        public static int vip_info_container = 2131297610;
        public static int vip_level_container = 2131297611;
        public static int webview = 2131297614;
        public static int wechat_pay_option = 2131297615;
        public static int welfare_package_container = 2131297616;
        public static int welfare_package_scroll = 2131297617;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_about = 2131492892;
        public static int activity_account_center = 2131492893;
        public static int activity_activation_code = 2131492894;
        public static int activity_activation_records = 2131492895;
        public static int activity_add_group_device = 2131492896;
        public static int activity_agreement = 2131492897;
        public static int activity_auth_device_manage = 2131492898;
        public static int activity_auth_record = 2131492899;
        public static int activity_batch_renew = 2131492900;
        public static int activity_batch_restart = 2131492901;
        public static int activity_batch_restore_factory = 2131492902;
        public static int activity_batch_uninstall = 2131492903;
        public static int activity_cancel_account = 2131492904;
        public static int activity_change_password = 2131492905;
        public static int activity_change_phone = 2131492906;
        public static int activity_cloud_disk = 2131492907;
        public static int activity_consumption_record = 2131492908;
        public static int activity_contact_service = 2131492909;
        public static int activity_coupon = 2131492910;
        public static int activity_device_auth = 2131492911;
        public static int activity_device_list = 2131492912;
        public static int activity_device_replace = 2131492913;
        public static int activity_device_replace_record = 2131492914;
        public static int activity_device_select = 2131492915;
        public static int activity_device_transfer = 2131492916;
        public static int activity_device_transfer_select = 2131492917;
        public static int activity_device_upgrade = 2131492918;
        public static int activity_disconnect_control = 2131492919;
        public static int activity_discovery = 2131492920;
        public static int activity_edit_profile_field = 2131492921;
        public static int activity_exchange_record = 2131492922;
        public static int activity_file_push_select = 2131492923;
        public static int activity_file_upload = 2131492924;
        public static int activity_group_devices = 2131492925;
        public static int activity_group_manage = 2131492926;
        public static int activity_local_files = 2131492927;
        public static int activity_login = 2131492928;
        public static int activity_order_detail = 2131492929;
        public static int activity_order_list = 2131492930;
        public static int activity_profile = 2131492931;
        public static int activity_purchase = 2131492932;
        public static int activity_real_name_auth = 2131492933;
        public static int activity_redemption_type = 2131492934;
        public static int activity_renew_package = 2131492935;
        public static int activity_scrcpy = 2131492936;
        public static int activity_scrcpy_cloud_disk = 2131492937;
        public static int activity_settings = 2131492938;
        public static int activity_splash = 2131492939;
        public static int activity_transfer_detail = 2131492941;
        public static int activity_transfer_record = 2131492942;
        public static int activity_upload_progress = 2131492943;
        public static int activity_webview = 2131492944;
        public static int bottom_sheet_coupon_picker = 2131492947;
        public static int bottom_sheet_group_edit = 2131492948;
        public static int bottom_sheet_purchase = 2131492949;
        public static int bottom_sheet_renew = 2131492950;
        public static int custom_toast = 2131492952;
        public static int dialog_activation_progress = 2131492968;
        public static int dialog_activation_result = 2131492969;
        public static int dialog_add_group = 2131492970;
        public static int dialog_agreement = 2131492971;
        public static int dialog_app_notice = 2131492972;
        public static int dialog_app_update = 2131493133;
        public static int dialog_auth_extend = 2131492973;
        public static int dialog_batch_confirm = 2131492974;
        public static int dialog_batch_more = 2131492975;
        public static int dialog_batch_operation = 2131492976;
        public static int dialog_batch_rename = 2131492977;
        public static int dialog_cloud_push_failure = 2131493134;
        public static int dialog_confirm_exit = 2131492978;
        public static int dialog_customer_service_failure = 2131493137;
        public static int dialog_customer_service_request = 2131493136;
        public static int dialog_device_detail = 2131492979;
        public static int dialog_download_progress = 2131492980;
        public static int dialog_exchange_result = 2131492981;
        public static int dialog_logout = 2131492982;
        public static int dialog_move_group = 2131492983;
        public static int dialog_receive_success = 2131492984;
        public static int dialog_receive_transfer = 2131492985;
        public static int dialog_register = 2131492986;
        public static int dialog_rename_device = 2131492987;
        public static int dialog_selected_devices = 2131492988;
        public static int dialog_transfer_confirm = 2131492989;
        public static int dialog_upload_progress = 2131492990;
        public static int dialog_welfare_claim = 2131492991;
        public static int dialog_welfare_package_selection = 2131492992;
        public static int floating_ball_overlay = 2131492993;
        public static int item_activation_progress = 2131492996;
        public static int item_activation_record = 2131492997;
        public static int item_app = 2131492998;
        public static int item_auth_device_manage = 2131492999;
        public static int item_auth_record = 2131493000;
        public static int item_banner = 2131493001;
        public static int item_batch_restart_device = 2131493002;
        public static int item_cloud_app = 2131493003;
        public static int item_cloud_doc = 2131493004;
        public static int item_cloud_file = 2131493005;
        public static int item_cloud_image = 2131493006;
        public static int item_cloud_log = 2131493007;
        public static int item_cloud_push_failure_detail = 2131493135;
        public static int item_cloud_uploading_task = 2131493008;
        public static int item_consumption_record = 2131493009;
        public static int item_coupon = 2131493010;
        public static int item_device = 2131493011;
        public static int item_device_detail = 2131493012;
        public static int item_device_grid = 2131493013;
        public static int item_device_list = 2131493014;
        public static int item_device_renew = 2131493015;
        public static int item_device_replace_record = 2131493016;
        public static int item_device_select = 2131493017;
        public static int item_device_transfer = 2131493018;
        public static int item_device_transfer_select = 2131493019;
        public static int item_discovery = 2131493020;
        public static int item_exchange_failure_detail = 2131493021;
        public static int item_exchange_record = 2131493022;
        public static int item_group = 2131493023;
        public static int item_group_device = 2131493024;
        public static int item_group_device_nested = 2131493025;
        public static int item_group_nested = 2131493026;
        public static int item_image_file = 2131493027;
        public static int item_local_app = 2131493028;
        public static int item_local_file = 2131493029;
        public static int item_login_history = 2131493030;
        public static int item_memory_config = 2131493031;
        public static int item_move_group = 2131493032;
        public static int item_order_coupon_option = 2131493033;
        public static int item_order_list = 2131493034;
        public static int item_package = 2131493035;
        public static int item_package_card = 2131493036;
        public static int item_popup_menu = 2131493037;
        public static int item_price_range = 2131493038;
        public static int item_scrcpy_cloud_app = 2131493039;
        public static int item_scrcpy_cloud_doc = 2131493040;
        public static int item_scrcpy_cloud_image = 2131493041;
        public static int item_selectable_device = 2131493042;
        public static int item_selectable_group_device = 2131493043;
        public static int item_system_version = 2131493044;
        public static int item_transfer_detail_device = 2131493045;
        public static int item_transfer_record = 2131493046;
        public static int item_uninstall_app = 2131493047;
        public static int item_uninstall_device = 2131493048;
        public static int item_upload_app = 2131493049;
        public static int item_upload_doc = 2131493050;
        public static int item_upload_image = 2131493051;
        public static int item_upload_task = 2131493052;
        public static int item_vip_level = 2131493053;
        public static int item_welfare_package_option = 2131493054;
        public static int popup_group_menu = 2131493109;
        public static int spinner_dropdown_item = 2131493113;
        public static int spinner_item = 2131493114;
        public static int view_package_empty = 2131493132;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int close_small = 2131558400;

        public static int consume = 2131558401;

        public static int copy = 2131558402;

        public static int down = 2131558403;

        public static int frame_106 = 2131558404;

        public static int frame_42 = 2131558405;

        public static int frame_43 = 2131558406;

        public static int ic_clipboard_copy = 2131558407;

        public static int ic_exit_to_app = 2131558408;

        public static int ic_fullscreen = 2131558409;

        public static int ic_launcher = 2131558410;

        public static int ic_launcher_round = 2131558411;

        public static int ic_menu = 2131558412;

        public static int ic_more_vert = 2131558413;

        public static int ic_switch = 2131558414;

        public static int ic_volume_down = 2131558415;

        public static int ic_volume_up = 2131558416;

        public static int keyboard_one = 2131558417;

        public static int loading_one = 2131558418;

        public static int preview_close = 2131558419;

        public static int rectangle = 2131558420;

        public static int refresh = 2131558421;

        public static int signal = 2131558422;

        public static int union = 2131558423;

        public static int upload_one = 2131558424;

        public static int vector = 2131558425;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689503;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131755016;

        public static int BottomDialogAnimation = 2131755278;

        public static int BottomDialogStyle = 2131755279;

        public static int BottomSheetDialogTheme = 2131755280;

        public static int BottomSheetStyle = 2131755281;

        public static int FullScreenDialog = 2131755289;

        public static int FullscreenTheme = 2131755290;

        public static int LaunchTheme = 2131755291;

        public static int NormalTheme = 2131755311;

        public static int SpinnerDropDownTextStyle = 2131755393;

        public static int SpinnerTextStyle = 2131755394;

        public static int SplashTheme = 2131755395;

        public static int Theme_WsMyAndroid = 2131755628;

        public static int UploadTabTextAppearance = 2131755729;

        public static int Widget_App_TextInputLayout = 2131755730;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131886080;
    }
}
