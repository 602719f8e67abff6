package com.melvato.runnersworld;

public final class R {
    private R() {}

    public static final class bool {
        public static int allow_purchases = 2131034114;
        public static int is_runnersworld = 2131034123;
        public static int use_crashlytics = 2131034127;
        private bool() {}
    }

    public static final class color {
        public static int button_sharp_corners = 2131099690;
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int following = 2131099763;
        public static int free_workout = 2131099766;
        public static int free_workout_button_border_pressed = 2131099767;
        public static int free_workout_button_border_unpressed = 2131099768;
        public static int free_workout_button_pressed = 2131099769;
        public static int free_workout_button_unpressed = 2131099770;
        public static int free_workout_go = 2131099771;
        public static int free_workout_subtitle_pressed = 2131099772;
        public static int free_workout_subtitle_unpressed = 2131099773;
        public static int generic_header = 2131099774;
        public static int generic_header_light = 2131099775;
        public static int generic_header_mid = 2131099776;
        public static int generic_message_background = 2131099777;
        public static int go_button_gradient_end = 2131099778;
        public static int go_button_gradient_end_blue = 2131099779;
        public static int go_button_gradient_start = 2131099781;
        public static int go_button_gradient_start_blue = 2131099782;
        public static int goals_background_dark = 2131099784;
        public static int linkable_text = 2131099884;
        public static int linkable_text_secondary = 2131099885;
        public static int main_menu = 2131100204;
        public static int main_menu_pressed = 2131100205;
        public static int main_menu_text_selected = 2131100206;
        public static int main_menu_text_unselected = 2131100207;
        public static int main_menu_top = 2131100208;
        public static int payment_button = 2131100369;
        public static int payment_button_pressed = 2131100370;
        public static int pending_follow = 2131100371;
        public static int personal_stat_icon = 2131100372;
        public static int personal_stat_icon_challenges = 2131100373;
        public static int profile_athlete_type = 2131100382;
        public static int push_notification_icon_bg_color = 2131100383;
        public static int rw_dark_gray = 2131100407;
        public static int rw_light_blue = 2131100408;
        public static int rw_light_gray = 2131100409;
        public static int rw_magenta = 2131100410;
        public static int rw_mid_gray = 2131100411;
        public static int rw_red = 2131100412;
        public static int rw_teal = 2131100413;
        public static int rw_teal_off = 2131100414;
        public static int share_overlay_gradient_end = 2131100419;
        public static int share_overlay_gradient_start = 2131100420;
        public static int skip_button = 2131100421;
        public static int skip_button_pressed = 2131100422;
        public static int summary_rating = 2131100423;
        public static int tapped_background = 2131100430;
        public static int today_page_assignment_completed = 2131100435;
        public static int today_page_assignment_new_goal = 2131100436;
        public static int today_page_assignment_workout = 2131100437;
        public static int today_page_carat_color = 2131100438;
        public static int today_page_circle_page_indicator = 2131100439;
        public static int today_page_coach_contact = 2131100440;
        public static int today_page_coach_help = 2131100441;
        public static int today_page_featured_number = 2131100442;
        public static int today_page_i_color = 2131100443;
        public static int today_page_meta_label = 2131100444;
        public static int today_page_milestone_stat = 2131100445;
        public static int today_page_milestone_verb = 2131100446;
        public static int today_page_subheader = 2131100447;
        public static int track_icon = 2131100450;
        private color() {}
    }

    public static final class drawable {
        public static int payment_icon = 2131231126;
        public static int rw_payment_icon = 2131231141;
        public static int thermometer_foreground_image_nine = 2131231155;
        public static int trial_ended_bg = 2131231162;
        public static int workout_summary_photo = 2131231174;
        private drawable() {}
    }

    public static final class font {
        public static int bold = 2131296256;
        public static int free_workout = 2131296260;
        public static int go_button_font = 2131296261;
        public static int italic = 2131296262;
        public static int light = 2131296263;
        public static int main_menu_tab_font = 2131296264;
        public static int regular = 2131296270;
        public static int semibold = 2131296289;
        public static int today_page_assignment = 2131296290;
        public static int today_page_assignment_subtitle = 2131296291;
        public static int today_page_featured_number = 2131296292;
        public static int today_page_meta_label = 2131296293;
        public static int today_page_milestone_stat = 2131296294;
        public static int today_page_milestone_verb = 2131296295;
        public static int today_page_subheader = 2131296296;
        private font() {}
    }

    public static final class id {
        public static int athlete_location = 2131361931;
        public static int athlete_type = 2131361932;
        public static int camera_icon = 2131361996;
        public static int challenge_stats_container = 2131362022;
        public static int challenge_stats_title = 2131362023;
        public static int challenge_stats_wrapper = 2131362024;
        public static int follow_button = 2131362293;
        public static int followers_button = 2131362300;
        public static int followers_container = 2131362301;
        public static int followers_title = 2131362303;
        public static int followers_wrapper = 2131362304;
        public static int following_button = 2131362305;
        public static int goal_info = 2131362342;
        public static int goal_name = 2131362350;
        public static int goal_title = 2131362354;
        public static int goals_wrapper = 2131362356;
        public static int latest_stats = 2131362550;
        public static int milestone_arrow = 2131362649;
        public static int milestone_keep_going_badge = 2131362653;
        public static int milestone_left_badge = 2131362654;
        public static int milestone_progress_container = 2131362655;
        public static int milestone_progress_distance = 2131362656;
        public static int milestone_progress_unit = 2131362657;
        public static int milestone_right_badge = 2131362658;
        public static int milestones_see_all_button = 2131362660;
        public static int milestones_title = 2131362661;
        public static int milestones_wrapper = 2131362662;
        public static int monthly_button = 2131362675;
        public static int name = 2131362704;
        public static int personal_bests_cpi = 2131362805;
        public static int personal_bests_pager = 2131362806;
        public static int personal_bests_title = 2131362807;
        public static int personal_bests_wrapper = 2131362808;
        public static int personal_stats_list = 2131362812;
        public static int personal_stats_title = 2131362813;
        public static int personal_stats_wrapper = 2131362814;
        public static int private_profile_text = 2131362828;
        public static int private_profile_wrapper = 2131362829;
        public static int profile = 2131362830;
        public static int profile_block = 2131362831;
        public static int profile_container = 2131362832;
        public static int profile_icon = 2131362833;
        public static int profile_pic = 2131362834;
        public static int profile_pic_button = 2131362835;
        public static int profile_pic_mask = 2131362836;
        public static int recent_workouts = 2131362866;
        public static int recent_workouts_cpi = 2131362867;
        public static int recent_workouts_pager = 2131362868;
        public static int recent_workouts_wrapper = 2131362869;
        public static int stats_company_contribution_title = 2131363019;
        public static int stats_company_contribution_value = 2131363020;
        public static int stats_cpi = 2131363021;
        public static int stats_pager = 2131363022;
        public static int stats_wrapper = 2131363024;
        public static int stats_your_contribution_title = 2131363025;
        public static int stats_your_contribution_value = 2131363026;
        public static int weekly_button = 2131363276;
        private id() {}
    }

    public static final class layout {
        public static int fragment_ppprofile = 2131558523;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        private mipmap() {}
    }

    public static final class string {
        public static int api_base_url = 2131886117;
        public static int app_name = 2131886118;
        public static int app_type = 2131886119;
        public static int base_host = 2131886124;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886152;
        public static int default_web_client_id = 2131886188;
        public static int firebase_database_url = 2131886271;
        public static int fitbit_scheme = 2131886272;
        public static int gcm_defaultSenderId = 2131886281;
        public static int google_api_key = 2131886290;
        public static int google_app_id = 2131886291;
        public static int google_crash_reporting_api_key = 2131886292;
        public static int google_storage_bucket = 2131886293;
        public static int intercom_android_sdk = 2131886315;
        public static int intercom_appid = 2131886317;
        public static int new_api_base_url = 2131886771;
        public static int pk_part = 2131886803;
        public static int project_id = 2131886844;
        public static int purchase_management_title = 2131886847;
        public static int runners_world_base_url = 2131886854;
        public static int settings_invite = 2131886872;
        public static int settings_workout_videos = 2131886886;
        public static int tab_company = 2131886908;
        public static int tab_office = 2131886913;
        private string() {}
    }
}
