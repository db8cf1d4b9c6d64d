package cloud.tellevel.radio;

/** Resource identifiers. */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int action_favorite = 2131689499;

        public static int action_shortcut = 2131689500;

        public static int action_unfavorite = 2131689501;

        public static int add_and_play = 2131689502;

        public static int add_link_short = 2131689503;

        public static int add_sheet_subtitle = 2131689504;

        public static int add_sheet_title = 2131689505;

        public static int add_station = 2131689506;

        public static int app_name = 2131689508;

        public static int cancel = 2131689523;

        public static int catalog_added = 2131689524;

        public static int catalog_country_all = 2131689525;

        public static int catalog_country_label = 2131689526;

        public static int catalog_empty_text = 2131689527;

        public static int catalog_empty_title = 2131689528;

        public static int catalog_error_text = 2131689529;

        public static int catalog_error_title = 2131689530;

        public static int catalog_load_more = 2131689531;

        public static int catalog_loading = 2131689532;

        public static int catalog_online_radio = 2131689533;

        public static int catalog_reset = 2131689534;

        public static int catalog_results = 2131689535;

        public static int catalog_retry = 2131689536;

        public static int catalog_search_hint = 2131689537;

        public static int catalog_select_country = 2131689538;

        public static int catalog_title = 2131689539;

        public static int cd_add_catalog_station = 2131689540;

        public static int cd_add_station = 2131689541;

        public static int cd_back = 2131689542;

        public static int cd_catalog = 2131689543;

        public static int cd_catalog_open = 2131689544;

        public static int cd_catalog_saved = 2131689545;

        public static int cd_favorite_add = 2131689546;

        public static int cd_favorite_remove = 2131689547;

        public static int cd_next = 2131689548;

        public static int cd_now_logo = 2131689549;

        public static int cd_playing = 2131689550;

        public static int cd_prev = 2131689551;

        public static int cd_reorder = 2131689552;

        public static int cd_select_country = 2131689553;

        public static int cd_sheet_handle = 2131689554;

        public static int cd_sleep_timer = 2131689555;

        public static int cd_station = 2131689556;

        public static int cd_station_count = 2131689557;

        public static int cd_volume = 2131689558;

        public static int clipboard_empty = 2131689563;

        public static int country_russia = 2131689564;

        public static int delete = 2131689566;

        public static int delete_message = 2131689567;

        public static int delete_title = 2131689568;

        public static int empty_add_link = 2131689569;

        public static int empty_hint = 2131689570;

        public static int empty_open_catalog = 2131689571;

        public static int empty_title = 2131689572;

        public static int error_bad_url = 2131689574;

        public static int error_duplicate = 2131689575;

        public static int header_catalog = 2131689606;

        public static int hint_url = 2131689608;

        public static int my_stations = 2131689717;

        public static int no_station = 2131689718;

        public static int now_meta_separator = 2131689719;

        public static int now_playing_label = 2131689720;

        public static int paste_from_clipboard = 2131689722;

        public static int pause = 2131689727;

        public static int play = 2131689728;

        public static int rename = 2131689729;

        public static int rename_title = 2131689730;

        public static int save = 2131689731;

        public static int shortcut_added = 2131689736;

        public static int shortcut_unsupported = 2131689737;

        public static int sleep_15 = 2131689740;

        public static int sleep_30 = 2131689741;

        public static int sleep_60 = 2131689742;

        public static int sleep_90 = 2131689743;

        public static int sleep_finished = 2131689744;

        public static int sleep_off = 2131689745;

        public static int sleep_timer = 2131689746;

        public static int sleep_timer_left = 2131689747;

        public static int sleep_timer_off = 2131689748;

        public static int station_added = 2131689749;

        public static int station_count = 2131689750;

        public static int station_meta_separator = 2131689751;

        public static int status_buffering = 2131689753;

        public static int status_connecting = 2131689754;

        public static int status_error = 2131689755;

        public static int status_paused = 2131689756;

        public static int status_playing = 2131689757;

        public static int status_ready = 2131689758;

        public static int status_reconnecting = 2131689759;

        public static int status_service_error = 2131689760;

        public static int subtitle = 2131689761;

        public static int title_radio = 2131689762;

        public static int volume_percent = 2131689763;

        public static int volume_percent_zero = 2131689764;
    }

    public static final class color {
        private color() {}

        public static int bg = 2131034145;

        public static int cyan = 2131034160;

        public static int danger = 2131034161;

        public static int glow = 2131034208;

        public static int glow_clear = 2131034209;

        public static int gold = 2131034210;

        public static int icon_bg = 2131034213;

        public static int now_gradient_end = 2131034871;

        public static int now_gradient_start = 2131034872;

        public static int now_stroke = 2131034873;

        public static int on_primary = 2131034874;

        public static int primary = 2131034875;

        public static int primary_deep = 2131034878;

        public static int scrim = 2131034887;

        public static int selected = 2131034892;

        public static int stroke = 2131034893;

        public static int success = 2131034894;

        public static int surface = 2131034895;

        public static int surface_elevated = 2131034896;

        public static int surface_selected = 2131034897;

        public static int text_dim = 2131034904;

        public static int text_primary = 2131034905;

        public static int text_secondary = 2131034906;
    }

    public static final class dimen {
        private dimen() {}

        public static int control_small = 2131099741;

        public static int play_size = 2131100444;

        public static int radius_card = 2131100445;

        public static int radius_now = 2131100446;

        public static int radius_pill = 2131100447;

        public static int radius_sheet = 2131100448;

        public static int skip_size = 2131100449;

        public static int space_1 = 2131100450;

        public static int space_2 = 2131100451;

        public static int space_3 = 2131100452;

        public static int space_4 = 2131100453;

        public static int space_5 = 2131100454;

        public static int space_6 = 2131100455;

        public static int text_body = 2131100456;

        public static int text_caption = 2131100457;

        public static int text_hero = 2131100458;

        public static int text_section = 2131100459;

        public static int text_title = 2131100460;

        public static int touch_min = 2131100469;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_app = 2131165305;

        public static int bg_control = 2131165306;

        public static int bg_count = 2131165307;

        public static int bg_dot = 2131165308;

        public static int bg_now_card = 2131165309;

        public static int bg_play = 2131165310;

        public static int bg_sheet = 2131165311;

        public static int bg_sheet_handle = 2131165312;

        public static int ic_add = 2131165326;

        public static int ic_arrow_forward = 2131165328;

        public static int ic_back = 2131165329;

        public static int ic_check = 2131165336;

        public static int ic_chevron_down = 2131165337;

        public static int ic_close = 2131165340;

        public static int ic_drag = 2131165341;

        public static int ic_equalizer = 2131165342;

        public static int ic_globe = 2131165343;

        public static int ic_launcher_foreground = 2131165345;

        public static int ic_next = 2131165353;

        public static int ic_paste = 2131165354;

        public static int ic_pause = 2131165355;

        public static int ic_play = 2131165356;

        public static int ic_prev = 2131165357;

        public static int ic_radio = 2131165358;

        public static int ic_refresh = 2131165359;

        public static int ic_search = 2131165360;

        public static int ic_star = 2131165362;

        public static int ic_star_outline = 2131165363;

        public static int ic_timer = 2131165364;

        public static int ic_volume = 2131165365;
    }

    public static final class layout {
        private layout() {}

        public static int activity_catalog = 2131427356;

        public static int activity_main = 2131427357;

        public static int chip_catalog = 2131427358;

        public static int item_catalog_station = 2131427377;

        public static int item_station = 2131427378;

        public static int sheet_add_station = 2131427457;
    }

    public static final class id {
        private id() {}

        public static int addButton = 2131230789;

        public static int catalogAddButton = 2131230813;

        public static int catalogBack = 2131230814;

        public static int catalogButton = 2131230815;

        public static int catalogCard = 2131230816;

        public static int catalogEmpty = 2131230817;

        public static int catalogError = 2131230818;

        public static int catalogErrorText = 2131230819;

        public static int catalogList = 2131230820;

        public static int catalogMeta = 2131230821;

        public static int catalogMonogram = 2131230822;

        public static int catalogName = 2131230823;

        public static int catalogProgress = 2131230824;

        public static int catalogReset = 2131230825;

        public static int catalogRetry = 2131230826;

        public static int catalogSearch = 2131230827;

        public static int catalogSearchInput = 2131230828;

        public static int countryButton = 2131230854;

        public static int dragHandle = 2131230879;

        public static int emptyAddButton = 2131230893;

        public static int emptyCatalogButton = 2131230894;

        public static int emptyHint = 2131230895;

        public static int emptyStateCard = 2131230896;

        public static int favoriteButton = 2131230907;

        public static int genreChips = 2131230923;

        public static int loadMoreButton = 2131230962;

        public static int nextButton = 2131231032;

        public static int nowCard = 2131231039;

        public static int nowEqualizer = 2131231040;

        public static int nowMeta = 2131231041;

        public static int nowMonogram = 2131231042;

        public static int nowTitle = 2131231043;

        public static int nowTrack = 2131231044;

        public static int openAddButton = 2131231047;

        public static int pasteButton = 2131231071;

        public static int playButton = 2131231077;

        public static int prevButton = 2131231082;

        public static int resultCount = 2131231089;

        public static int sleepButton = 2131231126;

        public static int stationCard = 2131231149;

        public static int stationCount = 2131231150;

        public static int stationIndicator = 2131231151;

        public static int stationList = 2131231152;

        public static int stationMeta = 2131231153;

        public static int stationMonogram = 2131231154;

        public static int stationName = 2131231155;

        public static int statusText = 2131231156;

        public static int urlInput = 2131231215;

        public static int urlLayout = 2131231216;

        public static int volumeBar = 2131231225;

        public static int volumeLabel = 2131231226;
    }

    public static final class style {
        private style() {}

        public static int Theme_InternetRadio = 2131755564;
    }
}
