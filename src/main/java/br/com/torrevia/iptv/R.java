package br.com.torrevia.iptv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int white = 2130903057;
        public static int black = 2130903042;
        public static int ultra_red = 2130903054;
    }

    public static final class drawable {
        private drawable() {}
        public static int torrevia_logo = 2131034226;
        public static int torrevia_mark = 2131034227;
        public static int torrevia_top_logo_v2 = 2131034228;
        public static int login_background_v1104942 = 2131034202;
        public static int login_background_v1104943 = 2131034203;
        public static int login_loading_background_v110_42_4 = 2131034204;
        public static int login_torrevia_exact = 2131034205;
        public static int home_background_graphite = 2131034194;
        public static int ic_torrevia = 2131034201;
        public static int tile_movies = 2131034219;
        public static int tile_series = 2131034220;
        public static int tile_tv_live = 2131034221;
        public static int tv_banner = 2131034225;
        public static int top_favorite_red = 2131034222;
        public static int top_history_red = 2131034223;
        public static int top_search_red = 2131034224;
    }

    public static final class style {
        private style() {}
        public static int Theme_TorreVia = 2131492903;
    }

    public static final class font {
        private font() {}
        public static int barlow_condensed_bold_italic = 2131099648;
        public static int barlow_condensed_semibold = 2131099649;
    }

    public static final class layout {
        private layout() {}
        public static int torrevia_player_texture = 2131296275;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427331;
    }

    public static final class xml {
        private xml() {}
        public static int update_file_paths = 2131623936;
    }
}
