package mx.fenleno.app;

/**
 * Identificadores de los recursos de la app.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webview = 2131230901;
        public static int refresher = 2131230837;
        public static int offline_panel = 2131230831;
        public static int btn_reintentar = 2131230785;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int offline_title = 2131558438;
        public static int offline_body = 2131558436;
        public static int offline_retry = 2131558437;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131755008;
        public static int reglas_extraccion = 2131755009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class color {
        private color() {}
        public static int gmx_bg = 2131034163;
        public static int gmx_bg_alt = 2131034164;
        public static int gmx_coral = 2131034165;
        public static int gmx_ink = 2131034166;
        public static int gmx_ink_soft = 2131034167;
        public static int gmx_red = 2131034168;
        public static int gmx_red_dk = 2131034169;
        public static int gmx_teal = 2131034170;
        public static int ic_launcher_background = 2131034173;
    }

    public static final class style {
        private style() {}
        public static int Theme_Fenleno = 2131624202;
    }
}
