package com.dorralor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int card = 2131034153;
        public static int gold = 2131034162;
        public static int gold_line = 2131034163;
        public static int hairline = 2131034164;
        public static int hero = 2131034165;
        public static int ink = 2131034168;
        public static int ink_soft = 2131034169;
        public static int muted = 2131034182;
        public static int paper = 2131034185;
        public static int paper_deep = 2131034186;
        public static int scrim = 2131034197;
        public static int seal_bg = 2131034198;
        public static int seal_red = 2131034199;
        public static int white = 2131034212;

        private color() {}
    }

    public static final class drawable {
        public static int bg_bookmark_home = 2131165263;
        public static int bg_card = 2131165264;
        public static int bg_continue = 2131165265;
        public static int bg_login_bar = 2131165266;
        public static int bg_paper = 2131165267;
        public static int bg_small_card = 2131165268;
        public static int bg_tile = 2131165269;
        public static int bg_topbar = 2131165270;
        public static int card_questions = 2131165279;
        public static int card_reading = 2131165280;
        public static int card_translation = 2131165281;
        public static int hero_sunrise = 2131165282;
        public static int hero_veil = 2131165283;
        public static int ic_back = 2131165284;
        public static int ic_bookmark_off = 2131165285;
        public static int ic_bookmark_on = 2131165286;
        public static int ic_chevron = 2131165287;
        public static int ic_launcher_foreground = 2131165288;
        public static int ic_mark = 2131165289;
        public static int progress_gold = 2131165302;
        public static int seal_zhuwen = 2131165303;

        private drawable() {}
    }

    public static final class font {
        public static int noto_serif_sc = 2131230720;

        private font() {}
    }

    public static final class id {
        public static int bmDelete = 2131296320;
        public static int bmMeta = 2131296321;
        public static int bmTitle = 2131296322;
        public static int bookmarkIcon = 2131296323;
        public static int bookmarkLabel = 2131296324;
        public static int bookmarkList = 2131296325;
        public static int btnAction = 2131296327;
        public static int btnBack = 2131296328;
        public static int btnBookmark = 2131296329;
        public static int btnDelete = 2131296330;
        public static int btnOpen = 2131296331;
        public static int btnPause = 2131296332;
        public static int cardDesc = 2131296334;
        public static int cardImage = 2131296335;
        public static int cardKicker = 2131296336;
        public static int cardLogin = 2131296337;
        public static int cardQa = 2131296338;
        public static int cardReading = 2131296339;
        public static int cardTitle = 2131296340;
        public static int cardTranslation = 2131296341;
        public static int emptyView = 2131296356;
        public static int errorView = 2131296358;
        public static int hitSnippet = 2131296364;
        public static int hitTitle = 2131296365;
        public static int homeScroll = 2131296368;
        public static int homeTitle = 2131296369;
        public static int labelReading = 2131296376;
        public static int labelTranslation = 2131296377;
        public static int listReading = 2131296381;
        public static int listTranslation = 2131296382;
        public static int offlineBody = 2131296394;
        public static int offlineHint = 2131296395;
        public static int offlineTitle = 2131296396;
        public static int offlineVersionBar = 2131296397;
        public static int offlineVersionText = 2131296398;
        public static int offlineVersionUpdate = 2131296399;
        public static int openBookmarks = 2131296401;
        public static int openOffline = 2131296402;
        public static int packMeta = 2131296403;
        public static int packProgress = 2131296404;
        public static int packTitle = 2131296405;
        public static int pageProgress = 2131296406;
        public static int readerTitle = 2131296411;
        public static int searchInput = 2131296419;
        public static int searchResults = 2131296420;
        public static int topBar = 2131296467;
        public static int versionFooter = 2131296473;
        public static int webView = 2131296479;
        public static int wifiNote = 2131296480;

        private id() {}
    }

    public static final class layout {
        public static int activity_bookmarks = 2131492892;
        public static int activity_home = 2131492893;
        public static int activity_offline = 2131492894;
        public static int activity_reader = 2131492895;
        public static int item_bookmark = 2131492897;
        public static int item_pack = 2131492898;
        public static int item_search = 2131492899;
        public static int item_section_card = 2131492900;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int back = 2131623965;
        public static int bookmark_action = 2131623966;
        public static int bookmark_added = 2131623967;
        public static int bookmark_removed = 2131623968;
        public static int bookmark_save_page = 2131623969;
        public static int bookmark_saved_page = 2131623970;
        public static int bookmark_saved_short = 2131623971;
        public static int bookmarks = 2131623972;
        public static int bookmarks_hint = 2131623973;
        public static int continue_reading = 2131623974;
        public static int current_version_check = 2131623975;
        public static int delete = 2131623976;
        public static int intro = 2131623977;
        public static int loading = 2131623978;
        public static int login_register = 2131623979;
        public static int network_error = 2131623980;
        public static int no_bookmarks = 2131623981;
        public static int offline_cancel = 2131623982;
        public static int offline_cannot_delete_bundled = 2131623983;
        public static int offline_check_update = 2131623984;
        public static int offline_checking = 2131623985;
        public static int offline_confirm_delete = 2131623986;
        public static int offline_confirm_revert = 2131623987;
        public static int offline_content = 2131623988;
        public static int offline_content_ready = 2131623989;
        public static int offline_current_version = 2131623990;
        public static int offline_delete = 2131623991;
        public static int offline_download = 2131623992;
        public static int offline_download_first = 2131623993;
        public static int offline_empty_section = 2131623994;
        public static int offline_exegesis = 2131623995;
        public static int offline_hash_mismatch = 2131623996;
        public static int offline_hint = 2131623997;
        public static int offline_need_network = 2131623998;
        public static int offline_no_results = 2131623999;
        public static int offline_open = 2131624000;
        public static int offline_pack_missing = 2131624001;
        public static int offline_page_unavailable = 2131624002;
        public static int offline_pause = 2131624003;
        public static int offline_qa_requires_network = 2131624004;
        public static int offline_reading = 2131624005;
        public static int offline_resume = 2131624006;
        public static int offline_search_hint = 2131624007;
        public static int offline_search_preparing = 2131624008;
        public static int offline_size_mb = 2131624009;
        public static int offline_status_bundled = 2131624010;
        public static int offline_status_installed = 2131624011;
        public static int offline_status_none = 2131624012;
        public static int offline_status_paused = 2131624013;
        public static int offline_status_queued = 2131624014;
        public static int offline_status_running = 2131624015;
        public static int offline_status_update = 2131624016;
        public static int offline_status_verifying = 2131624017;
        public static int offline_translation = 2131624018;
        public static int offline_update = 2131624019;
        public static int offline_updates_found = 2131624020;
        public static int offline_use_cellular = 2131624021;
        public static int offline_wifi_note = 2131624022;
        public static int offline_wifi_preferred = 2131624023;
        public static int offline_writings = 2131624024;
        public static int retry = 2131624025;
        public static int script_simplified = 2131624026;
        public static int script_traditional = 2131624027;
        public static int section_donate = 2131624029;
        public static int section_login = 2131624030;
        public static int section_qa = 2131624031;
        public static int section_qa_desc = 2131624032;
        public static int section_reading = 2131624033;
        public static int section_reading_desc = 2131624034;
        public static int section_translation = 2131624035;
        public static int section_translation_desc = 2131624036;
        public static int tagline = 2131624038;
        public static int tts_note = 2131624039;
        public static int update_later = 2131624040;
        public static int update_latest = 2131624041;
        public static int update_now = 2131624042;
        public static int update_title = 2131624043;

        private string() {}
    }

    public static final class style {
        public static int Theme_DorraLor = 2131689738;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {}
    }
}
