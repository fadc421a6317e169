package ru.brasaren.jacebook.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int bottom_nav_tint = 2131034145;
    public static int iphone_chat_bg = 2131034208;
    public static int iphone_meta_text = 2131034209;
    public static int jacebook_blue = 2131034210;
    public static int jacebook_blue_dark = 2131034211;
    public static int jacebook_border = 2131034212;
    public static int jacebook_input_border = 2131034213;
    public static int jacebook_panel_border = 2131034214;
    public static int jacebook_soft_white = 2131034215;
    public static int jacebook_surface = 2131034216;
    public static int jacebook_text_dark = 2131034217;
    public static int jacebook_text_muted = 2131034218;
    public static int white = 2131034897;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_badge = 2131165305;
    public static int bg_home_tile = 2131165306;
    public static int bg_inline_error = 2131165307;
    public static int bg_ios_icon_button = 2131165308;
    public static int bg_ios_input = 2131165309;
    public static int bg_ios_navbar = 2131165310;
    public static int bg_ios_send_button = 2131165311;
    public static int bg_ios_toolbar = 2131165312;
    public static int bg_login_button = 2131165313;
    public static int bg_login_header = 2131165314;
    public static int bg_login_input = 2131165315;
    public static int bg_login_panel = 2131165316;
    public static int bg_login_section_header = 2131165317;
    public static int bg_login_server = 2131165318;
    public static int bg_message_in = 2131165319;
    public static int bg_message_out = 2131165320;
    public static int bg_search_bar = 2131165321;
    public static int bg_tile_badge = 2131165322;
    public static int ic_brand_mark = 2131165337;
    public static int ic_launcher_foreground = 2131165347;
    public static int ic_tile_alerts = 2131165356;
    public static int ic_tile_events = 2131165357;
    public static int ic_tile_feed = 2131165358;
    public static int ic_tile_friends = 2131165359;
    public static int ic_tile_inbox = 2131165360;
    public static int ic_tile_notes = 2131165361;
    public static int ic_tile_profile = 2131165362;
    public static int ic_tile_requests = 2131165363;
    public static int ic_tile_settings = 2131165364;

    private drawable() {
    }
  }

  public static final class id {
    public static int action_change_server = 2131230775;
    public static int action_compose = 2131230776;
    public static int action_logout = 2131230781;
    public static int action_new_message = 2131230787;
    public static int action_open_browser = 2131230788;
    public static int action_reload = 2131230789;
    public static int action_search = 2131230790;
    public static int action_settings = 2131230791;
    public static int activity_ticker = 2131230795;
    public static int activity_ticker_text = 2131230796;
    public static int attachment_button = 2131230807;
    public static int attachment_label = 2131230808;
    public static int comment_author = 2131230838;
    public static int comment_body = 2131230839;
    public static int comment_meta = 2131230840;
    public static int compose_attach = 2131230841;
    public static int compose_body = 2131230842;
    public static int compose_error = 2131230843;
    public static int compose_image_label = 2131230844;
    public static int compose_submit = 2131230845;
    public static int composer_bar = 2131230846;
    public static int conversation_badge = 2131230853;
    public static int conversation_preview = 2131230854;
    public static int conversation_root = 2131230855;
    public static int conversation_subtitle = 2131230856;
    public static int conversation_title = 2131230857;
    public static int conversations_list = 2131230858;
    public static int empty_state = 2131230899;
    public static int event_date = 2131230905;
    public static int event_going = 2131230906;
    public static int event_location = 2131230907;
    public static int event_rsvp = 2131230908;
    public static int event_title = 2131230909;
    public static int events_list = 2131230910;
    public static int feed_list = 2131230915;
    public static int friend_list = 2131230930;
    public static int friends_container = 2131230931;
    public static int friends_title = 2131230932;
    public static int home_container = 2131230946;
    public static int home_grid = 2131230947;
    public static int inline_error = 2131230957;
    public static int launch_overlay = 2131230966;
    public static int loading_progress = 2131230976;
    public static int login_button = 2131230977;
    public static int login_container = 2131230978;
    public static int login_error = 2131230979;
    public static int login_password = 2131230980;
    public static int login_server = 2131230981;
    public static int login_username = 2131230982;
    public static int message_attachment_image = 2131231009;
    public static int message_attachment_link = 2131231010;
    public static int message_body = 2131231011;
    public static int message_input = 2131231012;
    public static int message_meta = 2131231013;
    public static int message_sender = 2131231014;
    public static int messages_list = 2131231015;
    public static int nav_feed = 2131231049;
    public static int nav_friends = 2131231050;
    public static int nav_messages = 2131231051;
    public static int nav_notifications = 2131231052;
    public static int note_like_button = 2131231064;
    public static int note_meta = 2131231065;
    public static int note_preview = 2131231066;
    public static int note_title = 2131231067;
    public static int notes_list = 2131231068;
    public static int notification_badge = 2131231070;
    public static int notification_meta = 2131231073;
    public static int notification_title = 2131231074;
    public static int notifications_list = 2131231075;
    public static int post_author = 2131231109;
    public static int post_body = 2131231110;
    public static int post_comment_input = 2131231111;
    public static int post_comment_submit = 2131231112;
    public static int post_comments_container = 2131231113;
    public static int post_comments_title = 2131231114;
    public static int post_content = 2131231115;
    public static int post_error = 2131231116;
    public static int post_like_button = 2131231117;
    public static int post_meta = 2131231118;
    public static int post_stats = 2131231119;
    public static int profile_action_button = 2131231121;
    public static int profile_banner = 2131231122;
    public static int profile_bio = 2131231123;
    public static int profile_content = 2131231124;
    public static int profile_display_name = 2131231125;
    public static int profile_empty_wall = 2131231126;
    public static int profile_error = 2131231127;
    public static int profile_info = 2131231128;
    public static int profile_message_button = 2131231129;
    public static int profile_poke_button = 2131231130;
    public static int profile_posts_container = 2131231131;
    public static int profile_username = 2131231132;
    public static int profile_wall_title = 2131231133;
    public static int requests_container = 2131231140;
    public static int requests_title = 2131231141;
    public static int search_bar_container = 2131231161;
    public static int search_input = 2131231166;
    public static int search_results = 2131231169;
    public static int send_button = 2131231175;
    public static int settings_banner_color = 2131231176;
    public static int settings_bio = 2131231177;
    public static int settings_birthday_day = 2131231178;
    public static int settings_birthday_month = 2131231179;
    public static int settings_change_avatar = 2131231180;
    public static int settings_content = 2131231181;
    public static int settings_display_name = 2131231182;
    public static int settings_error = 2131231183;
    public static int settings_gender = 2131231184;
    public static int settings_remove_avatar = 2131231185;
    public static int settings_save = 2131231186;
    public static int story_body = 2131231216;
    public static int story_like_button = 2131231217;
    public static int story_meta = 2131231218;
    public static int story_subtitle = 2131231219;
    public static int story_title = 2131231220;
    public static int swipe_refresh = 2131231224;
    public static int toolbar = 2131231260;
    public static int user_accept = 2131231280;
    public static int user_actions = 2131231281;
    public static int user_decline = 2131231282;
    public static int user_display_name = 2131231283;
    public static int user_username = 2131231284;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_compose_post = 2131427356;
    public static int activity_conversation = 2131427357;
    public static int activity_events = 2131427358;
    public static int activity_feed = 2131427359;
    public static int activity_friends = 2131427360;
    public static int activity_inbox = 2131427361;
    public static int activity_main = 2131427362;
    public static int activity_new_message = 2131427363;
    public static int activity_notes = 2131427364;
    public static int activity_notifications = 2131427365;
    public static int activity_post = 2131427366;
    public static int activity_profile = 2131427367;
    public static int activity_search = 2131427368;
    public static int activity_settings = 2131427369;
    public static int row_conversation = 2131427445;
    public static int row_event = 2131427446;
    public static int row_feed_story = 2131427447;
    public static int row_message_in = 2131427448;
    public static int row_message_out = 2131427449;
    public static int row_note = 2131427450;
    public static int row_notification = 2131427451;
    public static int row_post_comment = 2131427452;
    public static int row_user = 2131427453;

    private layout() {
    }
  }

  public static final class menu {
    public static int bottom_navigation = 2131558400;
    public static int main_actions = 2131558401;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {
    }
  }

  public static final class string {
    public static int alerts_title = 2131755035;
    public static int app_name = 2131755037;
    public static int birthday_day_hint = 2131755039;
    public static int birthday_label = 2131755040;
    public static int birthday_month_hint = 2131755041;
    public static int compose_title = 2131755059;
    public static int conversation_attach_photo = 2131755060;
    public static int conversation_attachment_ready = 2131755061;
    public static int conversation_attachment_ready_fallback = 2131755062;
    public static int conversation_error_load = 2131755063;
    public static int conversation_error_send = 2131755064;
    public static int empty_events = 2131755065;
    public static int empty_feed = 2131755066;
    public static int empty_friends = 2131755067;
    public static int empty_messages = 2131755068;
    public static int empty_notes = 2131755069;
    public static int empty_notifications = 2131755070;
    public static int events_title = 2131755073;
    public static int friends_title = 2131755077;
    public static int home_search_hint = 2131755079;
    public static int inbox_title = 2131755081;
    public static int login_copy = 2131755083;
    public static int login_error_blank = 2131755084;
    public static int login_error_invalid = 2131755085;
    public static int login_meta = 2131755086;
    public static int login_password = 2131755087;
    public static int login_server_format = 2131755088;
    public static int login_submit = 2131755089;
    public static int login_title = 2131755090;
    public static int login_username = 2131755091;
    public static int main_page_error = 2131755108;
    public static int menu_change_server = 2131755131;
    public static int menu_compose = 2131755132;
    public static int menu_logout = 2131755133;
    public static int menu_new_message = 2131755134;
    public static int menu_open_browser = 2131755135;
    public static int menu_reload = 2131755136;
    public static int menu_search = 2131755137;
    public static int menu_settings = 2131755138;
    public static int message_hint = 2131755139;
    public static int new_message_title = 2131755202;
    public static int notes_title = 2131755203;
    public static int notification_channel_description = 2131755204;
    public static int notification_channel_name = 2131755205;
    public static int notification_title = 2131755206;
    public static int open_browser_failed = 2131755207;
    public static int post_comments_count = 2131755213;
    public static int post_empty_body = 2131755214;
    public static int post_error = 2131755215;
    public static int post_stats_format = 2131755216;
    public static int post_title = 2131755217;
    public static int profile_title = 2131755218;
    public static int search_title = 2131755220;
    public static int send_message = 2131755224;
    public static int server_url_hint = 2131755225;
    public static int server_url_invalid = 2131755226;
    public static int server_url_message = 2131755227;
    public static int server_url_required = 2131755228;
    public static int server_url_save = 2131755229;
    public static int server_url_title = 2131755230;
    public static int settings_title = 2131755231;
    public static int tab_feed = 2131755235;
    public static int tab_feed_short = 2131755236;
    public static int tab_friends = 2131755237;
    public static int tab_friends_short = 2131755238;
    public static int tab_messages = 2131755239;
    public static int tab_messages_short = 2131755240;
    public static int tab_notifications = 2131755241;
    public static int tab_notifications_short = 2131755242;
    public static int tile_alerts = 2131755243;
    public static int tile_events = 2131755244;
    public static int tile_feed = 2131755245;
    public static int tile_friends = 2131755246;
    public static int tile_inbox = 2131755247;
    public static int tile_notes = 2131755248;
    public static int tile_profile = 2131755249;
    public static int tile_requests = 2131755250;
    public static int tile_settings = 2131755251;
    public static int toolbar_subtitle_format = 2131755252;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_JacebookAndroid = 2131821095;

    private style() {
    }
  }
}
