package com.telrovex.box;

public final class R {
    private R() {}

    public static final class anim {
        public static int banner_in_up = 2130771968;
        public static int banner_out_up = 2130771969;
        public static int slide_in_right = 2130771970;
        public static int slide_in_up = 2130771971;
        public static int slide_out_left = 2130771972;
        public static int slide_out_up = 2130771973;

        private anim() {}
    }

    public static final class color {
        public static int bg = 2130837504;
        public static int card = 2130837505;
        public static int card_focus = 2130837506;
        public static int gold = 2130837507;
        public static int text = 2130837508;
        public static int text_dim = 2130837509;
        public static int text_faint = 2130837510;
        public static int text_mid = 2130837511;

        private color() {}
    }

    public static final class drawable {
        public static int ad_card = 2130903040;
        public static int dome_deco = 2130903041;
        public static int glass_panel = 2130903042;
        public static int glass_strip = 2130903043;
        public static int ic_launcher_box = 2130903044;
        public static int next_card = 2130903045;
        public static int ramadan_bar = 2130903046;
        public static int row_focus = 2130903047;
        public static int sys_card = 2130903048;
        public static int tv_banner = 2130903049;

        private drawable() {}
    }

    public static final class id {
        public static int adCaption = 2130968576;
        public static int adHint = 2130968577;
        public static int annMosque = 2130968578;
        public static int annMosqueBox = 2130968579;
        public static int bannerFlip = 2130968580;
        public static int clock = 2130968581;
        public static int countdown = 2130968582;
        public static int date = 2130968583;
        public static int deco = 2130968584;
        public static int hijri = 2130968585;
        public static int hint = 2130968586;
        public static int list = 2130968587;
        public static int mosqueName = 2130968588;
        public static int nextName = 2130968589;
        public static int nextTime = 2130968590;
        public static int prayerBar = 2130968591;
        public static int qrImage = 2130968592;
        public static int ramadan = 2130968593;
        public static int rowExtra = 2130968594;
        public static int rowName = 2130968595;
        public static int scrim = 2130968596;
        public static int status = 2130968597;
        public static int subtitle = 2130968598;
        public static int sysBar = 2130968599;
        public static int ticker = 2130968600;
        public static int title = 2130968601;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131034112;
        public static int activity_setup = 2131034113;
        public static int item_row = 2131034114;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131099648;
        public static int ic_launcher_512 = 2131099649;
        public static int ic_launcher_round = 2131099650;

        private mipmap() {}
    }

    public static final class raw {
        public static int adhan = 2131165184;
        public static int voice_30 = 2131165185;
        public static int voice_5 = 2131165186;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131230720;

        private string() {}
    }

    public static final class style {
        public static int BoxTheme = 2131296256;

        private style() {}
    }
}
