package com.rensalor.android;

public final class R {
    private R() {
        // Prevent instantiation
    }

    public static final class string {
        private string() {
            // Prevent instantiation
        }
        public static int default_web_client_id = 2131689531;
        public static int gcm_defaultSenderId = 2131689544;
        public static int google_api_key = 2131689548;
        public static int google_app_id = 2131689549;
        public static int google_crash_reporting_api_key = 2131689550;
        public static int google_storage_bucket = 2131689551;
        public static int native_answer = 2131689552;
        public static int native_background_connection = 2131689553;
        public static int native_background_description = 2131689554;
        public static int native_connected = 2131689555;
        public static int native_deafen = 2131689556;
        public static int native_decline = 2131689557;
        public static int native_declined_call = 2131689558;
        public static int native_declined_video = 2131689559;
        public static int native_direct_call = 2131689560;
        public static int native_disconnect = 2131689561;
        public static int native_incoming_calls = 2131689562;
        public static int native_incoming_video = 2131689563;
        public static int native_incoming_voice = 2131689564;
        public static int native_lower_hand = 2131689565;
        public static int native_messages = 2131689566;
        public static int native_messages_description = 2131689567;
        public static int native_missed_call = 2131689568;
        public static int native_missed_video = 2131689569;
        public static int native_mute = 2131689570;
        public static int native_new_notification = 2131689571;
        public static int native_raise_hand = 2131689572;
        public static int native_screen_sharing = 2131689573;
        public static int native_screen_sharing_body = 2131689574;
        public static int native_stop_sharing = 2131689575;
        public static int native_test_notification = 2131689576;
        public static int native_test_notification_body = 2131689577;
        public static int native_unanswered_call = 2131689578;
        public static int native_unanswered_video = 2131689579;
        public static int native_undeafen = 2131689580;
        public static int native_unmute = 2131689581;
        public static int native_video_call = 2131689582;
        public static int native_voice_call = 2131689583;
        public static int native_voice_channel = 2131689584;
        public static int native_voice_video = 2131689585;
        public static int project_id = 2131689588;
    }

    public static final class drawable {
        private drawable() {
            // Prevent instantiation
        }
        public static int launch_background = 2131230847;
    }

    public static final class mipmap {
        private mipmap() {
            // Prevent instantiation
        }
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
    }

    public static final class color {
        private color() {
            // Prevent instantiation
        }
        public static int dark_window_background = 2131099707;
    }

    public static final class style {
        private style() {
            // Prevent instantiation
        }
        public static int LaunchTheme = 2131755170;
        public static int NormalTheme = 2131755171;
    }

    public static final class xml {
        private xml() {
            // Prevent instantiation
        }
        public static int file_paths = 2131886081;
    }
}
