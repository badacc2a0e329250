package com.dralerex.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int brass_100 = 2131034145;
        public static int brass_200 = 2131034146;
        public static int brass_250 = 2131034147;
        public static int brass_300 = 2131034148;
        public static int brass_50 = 2131034149;
        public static int brass_850 = 2131034150;
        public static int brass_900 = 2131034151;
        public static int brass_container = 2131034152;
        public static int colorAccent = 2131034167;
        public static int colorPrimary = 2131034168;
        public static int colorPrimaryDark = 2131034169;
        public static int ic_launcher_background = 2131034180;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_gate_primary_button = 2131165264;
        public static int bg_privacy_gate_card = 2131165265;
        public static int ic_launcher_background = 2131165282;
        public static int ic_launcher_foreground = 2131165283;
        public static int splash = 2131165298;

        private drawable() {
        }
    }

    public static final class id {
        public static int full_text_back = 2131230819;
        public static int full_text_body = 2131230820;
        public static int full_text_title = 2131230821;
        public static int gate_btn_agree = 2131230822;
        public static int gate_btn_disagree = 2131230823;
        public static int gate_intro = 2131230824;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_agreement_full_text = 2131427356;
        public static int activity_main = 2131427357;
        public static int fragment_privacy_gate = 2131427362;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558438;
        public static int package_name = 2131558443;
        public static int privacy_policy_text = 2131558448;
        public static int privacy_policy_title = 2131558449;
        public static int title_activity_main = 2131558446;
        public static int user_agreement_text = 2131558450;
        public static int user_agreement_title = 2131558451;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755011;

        private xml() {
        }
    }
}
