package ai.garmerix.guardian;

public final class R {
    private R() {}

    public static final class drawable {
        public static int garmerix_lockup = 2131230806;
        public static int garmerix_mark = 2131230807;
        public static int garmerix_wordmark = 2131230808;
        public static int bachaope_mark = 2131230809;
        public static int bachaope_wordmark = 2131230810;
        public static int ic_call_end = 2131230848;
        public static int ic_close = 2131230849;
        public static int ic_languages = 2131230850;
        public static int ic_mic = 2131230851;
        public static int ic_mic_off = 2131230852;
        public static int ic_minimize = 2131230853;
        public static int ic_shield_check = 2131230854;
        public static int ic_speaker_off = 2131230855;
        public static int ic_speaker_on = 2131230856;
        public static int ic_video_camera = 2131230857;
        public static int ic_video_camera_off = 2131230858;

        private drawable() {}
    }

    public static final class id {
        public static int notif_body = 2131296378;
        public static int notif_title = 2131296379;

        private id() {}
    }

    public static final class layout {
        public static int notif_scam_alert = 2131492896;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int camera_toggle_accessibility_description = 2131689507;
        public static int upi_guard_accessibility_description = 2131689617;

        private string() {}
    }

    public static final class style {
        public static int Theme_GarmerixGuardian = 2131755277;

        private style() {}
    }

    public static final class xml {
        public static int camera_lock_admin_policies = 2131886080;
        public static int camera_toggle_accessibility_config = 2131886081;
        public static int network_security_config = 2131886082;
        public static int upi_guard_accessibility_config = 2131886083;

        private xml() {}
    }
}
