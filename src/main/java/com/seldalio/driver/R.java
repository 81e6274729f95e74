package com.seldalio.driver;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int cdv_background_color = 0x7f060034;
        public static int cdv_splashscreen_background = 0x7f060035;
        public static int expandedContainerBack = 0x7f060075;
        public static int expandedContainerNightBack = 0x7f060076;
        public static int fareGroupDivider = 0x7f060077;
        public static int farePrice = 0x7f060078;
        public static int fareStatus = 0x7f060079;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_action_next_item = 0x7f08010e;
        public static int ic_action_previous_item = 0x7f08010f;
        public static int ic_action_remove = 0x7f080110;
        public static int ic_cdv_splashscreen = 0x7f08011e;
        public static int ic_md_arrow_back = 0x7f08012b;
        public static int ic_md_remove_circle = 0x7f08012c;
        public static int small_icon = 0x7f0801a8;
    }
    public static final class id {
        private id() {}
        public static int back_button = 0x7f0b0076;
        public static int close_button = 0x7f0b00f0;
        public static int collapse_view = 0x7f0b00f4;
        public static int collapsed_iv = 0x7f0b00f5;
        public static int distance_header = 0x7f0b0140;
        public static int distance_status = 0x7f0b0141;
        public static int distance_value = 0x7f0b0142;
        public static int divider_distance = 0x7f0b0146;
        public static int divider_main = 0x7f0b0147;
        public static int divider_waiting_time = 0x7f0b0148;
        public static int expanded_container = 0x7f0b019c;
        public static int fare_header = 0x7f0b01a2;
        public static int fare_header_status = 0x7f0b01a3;
        public static int fare_meter_status = 0x7f0b01a4;
        public static int fare_price = 0x7f0b01a5;
        public static int header_bar = 0x7f0b01d6;
        public static int header_padding = 0x7f0b01d7;
        public static int root_container = 0x7f0b0340;
        public static int waiting_time_header = 0x7f0b046c;
        public static int waiting_time_status = 0x7f0b046d;
        public static int waiting_time_value = 0x7f0b046e;
    }
    public static final class layout {
        private layout() {}
        public static int layout_floating_widget = 0x7f0e0040;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f110000;
        public static int ic_launcher_round = 0x7f110001;
        public static int icon = 0x7f110002;
        public static int small_icon = 0x7f110003;
    }
    public static final class raw {
        private raw() {}
        public static int sound_job_offer = 0x7f130001;
        public static int sound_job_offer_x4 = 0x7f130002;
    }
    public static final class string {
        private string() {}
        public static int activity_name = 0x7f14001b;
        public static int app_name = 0x7f14001d;
        public static int gcm_defaultSenderId = 0x7f1400aa;
        public static int google_api_key = 0x7f1400ab;
        public static int google_app_id = 0x7f1400ac;
        public static int google_crash_reporting_api_key = 0x7f1400ad;
        public static int google_storage_bucket = 0x7f1400ae;
        public static int launcher_name = 0x7f1400b4;
        public static int mauron85_bgloc_account_name = 0x7f140114;
        public static int mauron85_bgloc_account_type = 0x7f140115;
        public static int mauron85_bgloc_content_authority = 0x7f140116;
        public static int project_id = 0x7f140160;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f15000d;
        public static int Divider = 0x7f150139;
        public static int FareHeaderText = 0x7f15015c;
        public static int FarePriceNightText = 0x7f15015d;
        public static int FarePriceText = 0x7f15015e;
        public static int FareStatusNightText = 0x7f15015f;
        public static int FareStatusText = 0x7f150160;
        public static int Theme_App_SplashScreen = 0x7f15031c;
        public static int Theme_Cordova_App_DayNight = 0x7f150333;
    }
    public static final class xml {
        private xml() {}
        public static int authenticator = 0x7f170000;
        public static int cdv_core_file_provider_paths = 0x7f170001;
        public static int config = 0x7f170002;
        public static int localnotification_provider_paths = 0x7f170004;
        public static int syncadapter = 0x7f170005;
    }
}
