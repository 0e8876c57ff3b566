package com.torlerel.climbpeakandroid;

public final class R {

    public static final class color {
        public static int background = 0x7f05001d;
        public static int background_dark = 0x7f05001e;
        public static int black = 0x7f050023;
        public static int colorAccent = 0x7f050030;
        public static int colorPrimary = 0x7f050031;
        public static int colorPrimaryDark = 0x7f050032;
        public static int dark_gray = 0x7f05003e;
        public static int elevation_extreme = 0x7f050069;
        public static int elevation_high = 0x7f05006a;
        public static int elevation_low = 0x7f05006b;
        public static int elevation_medium = 0x7f05006c;
        public static int error = 0x7f05006d;
        public static int gray = 0x7f050072;
        public static int info = 0x7f050075;
        public static int light_gray = 0x7f050076;
        public static int lighter_dark_gray = 0x7f050077;
        public static int lighter_gray = 0x7f050078;
        public static int primary = 0x7f050306;
        public static int start_window_background = 0x7f050315;
        public static int success = 0x7f050316;
        public static int surface = 0x7f050317;
        public static int surface_dark = 0x7f050318;
        public static int tab_icon_color = 0x7f05031f;
        public static int text_primary = 0x7f050320;
        public static int text_primary_dark = 0x7f050321;
        public static int text_secondary = 0x7f050322;
        public static int text_secondary_dark = 0x7f050323;
        public static int transparent = 0x7f050326;
        public static int warning = 0x7f050327;
        public static int white = 0x7f050328;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_circle = 0x7f070081;
        public static int ic_altitude = 0x7f07009c;
        public static int ic_arrow_left = 0x7f07009e;
        public static int ic_compass = 0x7f0700a1;
        public static int ic_download = 0x7f0700a2;
        public static int ic_flag = 0x7f0700a3;
        public static int ic_info_circle = 0x7f0700a4;
        public static int ic_list = 0x7f0700a6;
        public static int ic_message = 0x7f0700aa;
        public static int ic_mountain = 0x7f0700ab;
        public static int ic_refresh = 0x7f0700b0;
        public static int ic_share = 0x7f0700b2;
        public static int ic_upload = 0x7f0700b3;
        public static int info_circle = 0x7f0700b4;

        private drawable() {
        }
    }

    public static final class id {
        public static int accuracy_label = 0x7f080030;
        public static int accuracy_text = 0x7f080031;
        public static int address_card = 0x7f080049;
        public static int address_label = 0x7f08004a;
        public static int address_text = 0x7f08004b;
        public static int altitude_gauge = 0x7f080052;
        public static int altitude_gauge_container = 0x7f080053;
        public static int altitude_label = 0x7f080054;
        public static int altitude_text = 0x7f080055;
        public static int altitude_title = 0x7f080056;
        public static int back_button = 0x7f080063;
        public static int button_container = 0x7f080070;
        public static int button_row = 0x7f080071;
        public static int circleView = 0x7f080081;
        public static int compass_container = 0x7f080089;
        public static int compass_gauge_view = 0x7f08008a;
        public static int compass_title = 0x7f08008b;
        public static int date_selector_button = 0x7f08009e;
        public static int export_button = 0x7f0800ca;
        public static int famous_content = 0x7f0800cc;
        public static int famous_title = 0x7f0800cd;
        public static int feedback_webview = 0x7f0800ce;
        public static int gnss_warning_icon = 0x7f0800e1;
        public static int highest_altitude_text = 0x7f0800ea;
        public static int import_button = 0x7f0800f7;
        public static int info_icon = 0x7f0800fb;
        public static int latitude_label = 0x7f080103;
        public static int latitude_text = 0x7f080104;
        public static int light_label = 0x7f08010a;
        public static int light_text = 0x7f08010b;
        public static int location_info_container = 0x7f080111;
        public static int longitude_label = 0x7f080112;
        public static int longitude_text = 0x7f080113;
        public static int magnetic_label = 0x7f080115;
        public static int magnetic_text = 0x7f080116;
        public static int month_report_button = 0x7f080138;
        public static int monthly_best_title = 0x7f08013a;
        public static int most_peak_text = 0x7f08013b;
        public static int nearby_peaks_card = 0x7f08015c;
        public static int nearby_peaks_header = 0x7f08015d;
        public static int nearby_peaks_list = 0x7f08015e;
        public static int nearby_peaks_title = 0x7f08015f;
        public static int north_pointer = 0x7f080168;
        public static int orientation_display = 0x7f08017d;
        public static int orientation_res_text = 0x7f08017e;
        public static int orientation_text = 0x7f08017f;
        public static int oxygen_label = 0x7f080183;
        public static int oxygen_text = 0x7f080184;
        public static int peak_altitude = 0x7f08018e;
        public static int peak_distance = 0x7f08018f;
        public static int peak_location = 0x7f080190;
        public static int peak_name = 0x7f080191;
        public static int peak_name_text = 0x7f080192;
        public static int pressure_label = 0x7f080199;
        public static int pressure_text = 0x7f08019a;
        public static int punchin_button = 0x7f08019d;
        public static int punchin_button_container = 0x7f08019e;
        public static int punchin_history_list = 0x7f08019f;
        public static int punchin_history_title = 0x7f0801a0;
        public static int punchin_title = 0x7f0801a1;
        public static int rank_text = 0x7f0801a3;
        public static int refresh_permission_button = 0x7f0801a6;
        public static int report_button = 0x7f0801a7;
        public static int report_content = 0x7f0801a8;
        public static int report_fragment_container = 0x7f0801aa;
        public static int report_scroll_view = 0x7f0801ab;
        public static int root_layout = 0x7f0801b1;
        public static int sensor_info_row1 = 0x7f0801cb;
        public static int sensor_info_row2 = 0x7f0801cc;
        public static int share_button = 0x7f0801cd;
        public static int speed_label = 0x7f0801df;
        public static int speed_text = 0x7f0801e0;
        public static int tab_layout = 0x7f0801f7;
        public static int timestamp_text = 0x7f080216;
        public static int total_count_text = 0x7f08021d;
        public static int view_pager = 0x7f08022e;
        public static int year_report_button = 0x7f080240;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_feedback = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_report = 0x7f0b001e;
        public static int fragment_altitude = 0x7f0b002f;
        public static int fragment_compass = 0x7f0b0030;
        public static int fragment_punchin = 0x7f0b0031;
        public static int fragment_report = 0x7f0b0032;
        public static int item_nearby_peak = 0x7f0b0033;
        public static int item_punchin_history = 0x7f0b0034;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int peakdata = 0x7f0f0000;

        private raw() {
        }
    }

    public static final class string {
        public static int accuracy_label = 0x7f10001b;
        public static int agree = 0x7f10001c;
        public static int altitude_format = 0x7f10001d;
        public static int altitude_label = 0x7f10001e;
        public static int altitude_unit = 0x7f10001f;
        public static int app_name = 0x7f100021;
        public static int approximately_location_permission_reason = 0x7f100023;
        public static int cancel = 0x7f10002a;
        public static int climb_highest = 0x7f10002f;
        public static int climb_most_month = 0x7f100030;
        public static int climb_most_peak = 0x7f100031;
        public static int climb_most_year = 0x7f100032;
        public static int climb_times = 0x7f100033;
        public static int compass_title = 0x7f100046;
        public static int direction_label = 0x7f100047;
        public static int disagree = 0x7f100048;
        public static int error_data_load_failed = 0x7f10004a;
        public static int error_location_failed = 0x7f10004c;
        public static int error_sensor_failed = 0x7f10004d;
        public static int feedback = 0x7f100051;
        public static int feedback_title = 0x7f100052;
        public static int gnss_warning_confirm = 0x7f100053;
        public static int gnss_warning_description = 0x7f100054;
        public static int gnss_warning_title = 0x7f100055;
        public static int info = 0x7f100058;
        public static int internet_permission_reason = 0x7f100059;
        public static int km = 0x7f10005b;
        public static int latitude_label = 0x7f10005c;
        public static int light_label = 0x7f10005d;
        public static int location_permission_cancel = 0x7f10005e;
        public static int location_permission_denied = 0x7f10005f;
        public static int location_permission_dialog_confirm = 0x7f100060;
        public static int location_permission_dialog_message = 0x7f100061;
        public static int location_permission_dialog_reject = 0x7f100062;
        public static int location_permission_dialog_title = 0x7f100063;
        public static int location_permission_gotosetting = 0x7f100064;
        public static int location_permission_reason = 0x7f100065;
        public static int location_permission_required = 0x7f100066;
        public static int location_switch_cancel = 0x7f100067;
        public static int location_switch_denied = 0x7f100068;
        public static int location_switch_gotosetting = 0x7f100069;
        public static int location_switch_required = 0x7f10006a;
        public static int longitude_label = 0x7f10006b;
        public static int m = 0x7f10006c;
        public static int magnetic_label = 0x7f10007d;
        public static int manage_storage_permission_denied = 0x7f10007e;
        public static int manage_storage_permission_dialog_confirm = 0x7f10007f;
        public static int manage_storage_permission_dialog_message = 0x7f100080;
        public static int manage_storage_permission_dialog_reject = 0x7f100081;
        public static int manage_storage_permission_dialog_title = 0x7f100082;
        public static int message_altitude = 0x7f100099;
        public static int message_compass = 0x7f10009a;
        public static int message_gotognss = 0x7f10009b;
        public static int message_permission = 0x7f10009c;
        public static int message_punchin = 0x7f10009d;
        public static int module_desc = 0x7f10009e;
        public static int monthly_report = 0x7f10009f;
        public static int nearby_peaks = 0x7f1000de;
        public static int no = 0x7f1000df;
        public static int ok = 0x7f1000e0;
        public static int orient_east = 0x7f1000e1;
        public static int orient_north = 0x7f1000e2;
        public static int orient_northeast = 0x7f1000e3;
        public static int orient_northwest = 0x7f1000e4;
        public static int orient_south = 0x7f1000e5;
        public static int orient_southeast = 0x7f1000e6;
        public static int orient_southwest = 0x7f1000e7;
        public static int orient_west = 0x7f1000e8;
        public static int peak_light = 0x7f1000ee;
        public static int peak_magnetic = 0x7f1000ef;
        public static int peak_oxygenpartial = 0x7f1000f0;
        public static int peak_pressure = 0x7f1000f1;
        public static int pressure_format = 0x7f1000f2;
        public static int pressure_label = 0x7f1000f3;
        public static int privacy_agreement_content = 0x7f1000f4;
        public static int privacy_agreement_full_content = 0x7f1000f5;
        public static int privacy_agreement_link = 0x7f1000f6;
        public static int privacy_agreement_required = 0x7f1000f7;
        public static int privacy_agreement_title = 0x7f1000f8;
        public static int privacy_agreement_url = 0x7f1000f9;
        public static int punch_in_altitude = 0x7f1000fa;
        public static int punch_in_button = 0x7f1000fb;
        public static int punch_in_distance = 0x7f1000fc;
        public static int punch_in_export = 0x7f1000fd;
        public static int punch_in_failed = 0x7f1000fe;
        public static int punch_in_history = 0x7f1000ff;
        public static int punch_in_import = 0x7f100100;
        public static int punch_in_success = 0x7f100101;
        public static int punch_in_time = 0x7f100102;
        public static int punch_in_title = 0x7f100103;
        public static int punchin_export_fail = 0x7f100104;
        public static int punchin_export_ok = 0x7f100105;
        public static int punchin_import_fail = 0x7f100106;
        public static int punchin_import_fail_nofile = 0x7f100107;
        public static int punchin_import_ok = 0x7f100108;
        public static int punchin_import_ok_with_duplicates = 0x7f100109;
        public static int punchin_locate_fail = 0x7f10010a;
        public static int punchin_message = 0x7f10010b;
        public static int punchin_nopeak = 0x7f10010c;
        public static int punchin_nopermit = 0x7f10010d;
        public static int punchin_norecord = 0x7f10010e;
        public static int punchin_punchin = 0x7f10010f;
        public static int punchin_punchin_same = 0x7f100110;
        public static int punchin_punchin_success = 0x7f100111;
        public static int punchin_record = 0x7f100112;
        public static int punchin_record_import = 0x7f100113;
        public static int punchin_record_report = 0x7f100114;
        public static int punchin_record_save = 0x7f100115;
        public static int query_peak_title = 0x7f100116;
        public static int report_altitude_format = 0x7f100117;
        public static int report_famous_content = 0x7f100118;
        public static int report_famous_title = 0x7f100119;
        public static int report_no_data = 0x7f10011a;
        public static int report_none = 0x7f10011b;
        public static int report_rank_month = 0x7f10011c;
        public static int report_rank_year = 0x7f10011d;
        public static int report_save_screenshot_failed = 0x7f10011e;
        public static int report_screenshot_error = 0x7f10011f;
        public static int report_screenshot_failed = 0x7f100120;
        public static int report_select_month = 0x7f100121;
        public static int report_select_year = 0x7f100122;
        public static int report_share_report = 0x7f100123;
        public static int report_storage_failed = 0x7f100124;
        public static int report_title = 0x7f100125;
        public static int report_unit_meter = 0x7f100126;
        public static int safety_tips = 0x7f100127;
        public static int search_button = 0x7f100128;
        public static int search_hint = 0x7f100129;
        public static int share_altitude = 0x7f10012e;
        public static int speed_label = 0x7f100131;
        public static int storage_permission_dialog_confirm = 0x7f100133;
        public static int storage_permission_dialog_message = 0x7f100134;
        public static int storage_permission_dialog_reject = 0x7f100135;
        public static int storage_permission_dialog_title = 0x7f100136;
        public static int str_accuracy = 0x7f100137;
        public static int str_address = 0x7f100138;
        public static int str_latitude = 0x7f100139;
        public static int str_longitude = 0x7f10013a;
        public static int str_peak_nearby = 0x7f10013b;
        public static int str_speed = 0x7f10013c;
        public static int submit_feedback = 0x7f10013d;
        public static int success_location_permission = 0x7f10013e;
        public static int tab_altitude = 0x7f10013f;
        public static int tab_compass = 0x7f100140;
        public static int tab_direct_of_peak = 0x7f100141;
        public static int tab_punch_in = 0x7f100142;
        public static int tab_punchin = 0x7f100143;
        public static int tab_report = 0x7f100144;
        public static int table_item_altitude = 0x7f100145;
        public static int table_item_distance = 0x7f100146;
        public static int table_item_peak = 0x7f100147;
        public static int table_item_subadmin = 0x7f100148;
        public static int yearly_report = 0x7f100149;
        public static int yes = 0x7f10014a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ClimbPeak = 0x7f110221;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {
        }
    }

    private R() {
    }
}
