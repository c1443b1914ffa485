package com.raltavik.vpn;

public final class R {
    private R() {}

    public static final class color {
        public static int card = 2131034159;
        public static int text_primary = 2131034895;
        public static int text_secondary = 2131034896;
        public static int accent = 2131034137;
        public static int on_accent = 2131034873;
        public static int connected = 2131034165;
        public static int disconnected = 2131034208;
        public static int bg = 2131034147;
        public static int surface = 2131034888;
        public static int card_stroke = 2131034160;
        public static int button_fill = 2131034154;
        public static int accent_soft = 2131034140;
        public static int field_stroke = 2131034211;
        public static int launcher_bg = 2131034216;
        private color() {}
    }

    public static final class id {
        public static int mainScroll = 2131230946;
        public static int backToWelcome = 2131230804;
        public static int versionText = 2131231182;
        public static int accountButton = 2131230768;
        public static int accountCard = 2131230769;
        public static int accountText = 2131230770;
        public static int checkUpdateButton = 2131230821;
        public static int updateBanner = 2131231180;
        public static int statusText = 2131231121;
        public static int trafficView = 2131231164;
        public static int pulseGrid = 2131231056;
        public static int connectButton = 2131230833;
        public static int keyInputLayout = 2131230932;
        public static int keyInput = 2131230931;
        public static int keyReadyBanner = 2131230933;
        public static int pasteButton = 2131231045;
        public static int keyInfoText = 2131230930;
        public static int savedKeysScroll = 2131231071;
        public static int savedKeysGroup = 2131231070;
        public static int openLogButton = 2131231021;
        public static int copyLogButton = 2131230839;
        public static int logFullText = 2131230944;
        public static int welcomeAppButton = 2131231190;
        public static int welcomeBuyButton = 2131231191;
        public static int welcomeCard = 2131231192;
        public static int welcomeHaveKey = 2131231193;
        public static int welcomeLogin = 2131231194;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_log = 2131427356;
        private layout() {}
    }

    public static final class drawable {
        public static int ic_notify = 2131165344;
        public static int btn_connect_bg = 2131165315;
        public static int btn_disconnect_bg = 2131165316;
        public static int bg_dark = 2131165306;
        public static int logo = 2131165347;
        public static int bg_card = 2131165305;
        public static int bg_expired = 2131165307;
        public static int bg_msg_mine = 2131165308;
        public static int bg_msg_other = 2131165309;
        public static int bg_plan_selected = 2131165310;
        public static int ic_launcher_fg = 2131165336;
        public static int status_dot = 2131165420;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int app_tagline = 2131689503;
        public static int welcome_title = 2131689671;
        public static int welcome_subtitle = 2131689668;
        public static int welcome_app = 2131689664;
        public static int welcome_buy = 2131689665;
        public static int welcome_login = 2131689667;
        public static int welcome_have_key = 2131689666;
        public static int back_to_welcome = 2131689505;
        public static int status_disconnected = 2131689663;
        public static int status_connecting = 2131689662;
        public static int status_connected = 2131689661;
        public static int btn_connect = 2131689516;
        public static int btn_disconnect = 2131689518;
        public static int hint_key = 2131689538;
        public static int no_key_error = 2131689646;
        public static int invalid_key_error = 2131689540;
        public static int btn_paste = 2131689520;
        public static int btn_check_update = 2131689515;
        public static int btn_open_log = 2131689519;
        public static int btn_copy_log = 2131689517;
        public static int log_empty = 2131689544;
        public static int log_copied = 2131689543;
        public static int notification_channel_name = 2131689647;
        public static int notification_connected = 2131689648;
        public static int welcome_tg = 2131689669;
        public static int welcome_tg_hint = 2131689670;
        public static int log_title = 2131689545;
        public static int account_promo = 2131689499;
        public static int account_promo_short = 2131689500;
        public static int btn_account = 2131689512;
        public static int btn_account_more = 2131689513;
        public static int btn_account_new = 2131689514;
        public static int key_ready_banner = 2131689542;
        private string() {}
    }

    public static final class style {
        public static int Theme_RaltaVik = 2131755554;
        public static int TextAppearance_RaltaVik_Button = 2131755459;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        private xml() {}
    }
}
