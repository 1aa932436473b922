package eu.selnelin.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int btn_send = 2131165271;
        public static int ic_cam_flip = 2131165299;
        public static int ic_flash_auto = 2131165300;
        public static int ic_flash_off = 2131165301;
        public static int ic_flash_on = 2131165302;
        public static int ic_notify = 2131165303;
        public static int shutter_button = 2131165317;
        public static int shutter_ring = 2131165318;
    }

    public static final class id {
        private id() {}
        public static int btnCancel = 2131230788;
        public static int btnFlash = 2131230789;
        public static int btnFlip = 2131230790;
        public static int btnRetake = 2131230791;
        public static int btnSend = 2131230792;
        public static int btnShutter = 2131230793;
        public static int preview = 2131230852;
        public static int review = 2131230856;
        public static int reviewBar = 2131230857;
        public static int shootBar = 2131230875;
        public static int shutterRing = 2131230880;
        public static int zoomBar = 2131230926;
    }

    public static final class layout {
        private layout() {}
        public static int activity_camera = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int channel_call = 2131623972;
        public static int channel_msg = 2131623973;
        public static int channel_service = 2131623974;
        public static int gcm_defaultSenderId = 2131623994;
        public static int google_api_key = 2131623995;
        public static int google_app_id = 2131623996;
        public static int google_crash_reporting_api_key = 2131623997;
        public static int google_storage_bucket = 2131623998;
        public static int project_id = 2131623999;
        public static int svc_text = 2131624002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;
    }
}
