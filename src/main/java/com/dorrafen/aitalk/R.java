package com.dorrafen.aitalk;

public final class R {
    private R() { /* prevent instantiation */ }
    public static final class color {
        private color() { /* prevent instantiation */ }
        public static int splash_background = 2131034204;
    }

    public static final class drawable {
        private drawable() { /* prevent instantiation */ }
        public static int ic_call = 2131165292;
        public static int ic_call_end = 2131165299;
        public static int ic_conf_back = 2131165300;
        public static int ic_conf_ended = 2131165301;
        public static int ic_conf_people = 2131165302;
        public static int ic_conf_phone_down = 2131165303;
        public static int ic_conf_refresh = 2131165304;
        public static int ic_conf_video = 2131165305;
        public static int splash_background = 2131165319;
    }

    public static final class mipmap {
        private mipmap() { /* prevent instantiation */ }
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() { /* prevent instantiation */ }
        public static int app_name = 2131623964;
        public static int btn_accept = 2131623965;
        public static int btn_decline = 2131623966;
        public static int bubble_active_call = 2131623967;
        public static int bubble_meeting_running = 2131623968;
        public static int bubble_perm_body = 2131623969;
        public static int bubble_perm_cancel = 2131623970;
        public static int bubble_perm_ok = 2131623971;
        public static int bubble_perm_title = 2131623972;
        public static int call_default_caller = 2131623973;
        public static int call_hdr_group = 2131623974;
        public static int call_hdr_video = 2131623975;
        public static int call_hdr_voice = 2131623976;
        public static int call_invite_group = 2131623977;
        public static int call_invite_video = 2131623978;
        public static int call_invite_voice = 2131623979;
        public static int call_notif_incoming = 2131623980;
        public static int call_notif_missed_body = 2131623981;
        public static int call_notif_missed_title = 2131623982;
        public static int chan_calls_desc = 2131623990;
        public static int chan_calls_name = 2131623991;
        public static int chan_meeting_desc = 2131623992;
        public static int chan_meeting_name = 2131623993;
        public static int chan_messages_desc = 2131623994;
        public static int chan_messages_name = 2131623995;
        public static int chan_share_prep_name = 2131623996;
        public static int chan_sos_desc = 2131623997;
        public static int chan_sos_name = 2131623998;
        public static int chan_transfer_name = 2131623999;
        public static int conf_about_version = 2131624018;
        public static int conf_dup_body = 2131624019;
        public static int conf_dup_cancel = 2131624020;
        public static int conf_dup_retry = 2131624021;
        public static int conf_dup_title = 2131624022;
        public static int conf_ended_back = 2131624023;
        public static int conf_ended_body = 2131624024;
        public static int conf_ended_title = 2131624025;
        public static int conf_header_back_chats = 2131624026;
        public static int conf_loading_meeting = 2131624027;
        public static int conf_loading_signin = 2131624028;
        public static int conf_loading_still = 2131624029;
        public static int conf_loading_wait = 2131624030;
        public static int conf_offline_failed = 2131624031;
        public static int conf_offline_retry = 2131624032;
        public static int conf_offline_retrying = 2131624033;
        public static int conf_refresh = 2131624034;
        public static int conf_ring_accept = 2131624035;
        public static int conf_ring_answered_elsewhere = 2131624036;
        public static int conf_ring_auto_dismiss = 2131624037;
        public static int conf_ring_decline = 2131624038;
        public static int conf_ring_invites = 2131624039;
        public static int conf_ring_online = 2131624040;
        public static int conf_ring_room_online = 2131624041;
        public static int conf_ring_title = 2131624042;
        public static int conf_ring_unknown_caller = 2131624043;
        public static int conf_signin_action = 2131624044;
        public static int conf_signin_prompt = 2131624045;
        public static int conf_sso_fail_body = 2131624046;
        public static int conf_sso_fail_title = 2131624047;
        public static int conf_tab_chats = 2131624048;
        public static int conf_tab_conference = 2131624049;
        public static int conf_tab_settings = 2131624050;
        public static int fav_upload_cancel = 2131624051;
        public static int fav_upload_title = 2131624052;
        public static int gcm_defaultSenderId = 2131624054;
        public static int google_api_key = 2131624055;
        public static int google_app_id = 2131624056;
        public static int google_crash_reporting_api_key = 2131624057;
        public static int google_storage_bucket = 2131624058;
        public static int meeting_fgs_text = 2131624059;
        public static int meeting_fgs_title = 2131624060;
        public static int msg_new_message = 2131624061;
        public static int msg_unknown_sender = 2131624062;
        public static int project_id = 2131624063;
        public static int rec_player_close = 2131624064;
        public static int rec_player_error = 2131624065;
        public static int rec_switch_idle = 2131624066;
        public static int rec_switch_on = 2131624067;
        public static int rec_switch_on_far = 2131624068;
        public static int rec_switch_starting = 2131624069;
        public static int share_prep_almost = 2131624071;
        public static int share_prep_pct = 2131624072;
        public static int share_prep_preparing = 2131624073;
        public static int share_prep_title = 2131624074;
        public static int share_up_title = 2131624075;
        public static int shell_diag_share = 2131624078;
        public static int sos_body_fallback = 2131624076;
        public static int sos_title = 2131624077;
    }

    public static final class style {
        private style() { /* prevent instantiation */ }
        public static int Theme_AiTalk = 2131689716;
        public static int Theme_AiTalk_Splash = 2131689717;
    }

    public static final class xml {
        private xml() { /* prevent instantiation */ }
        public static int file_paths = 2131820544;
    }
}
