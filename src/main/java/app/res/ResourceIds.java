/*
 * Holds int constants, one per named resource, for use wherever a resource ID is expected; the
 * class has no methods or state, only values fixed at compile time.
 */
package app.res;

/**
 * Static final IDs of the string resources of the project.
 */
public final class ResourceIds {

    /**
     * Because each field is static final with a constant initializer, Java copies the value into
     * every class that reads it when that class is compiled, so changing a number here does not
     * reach already compiled callers until they are rebuilt.
     */
    public static final int BottomSheetBehaviorGoogleMapsLike = 2131755008;
    /**
     * Values are not consecutive, for example 2131755008 on the line above and 2131755011 here, so
     * an ID must be taken by name and never computed by adding an offset to a neighbouring field.
     */
    public static final int abc_action_bar_home_description = 2131755011;
    public static final int abc_action_bar_up_description = 2131755012;
    public static final int abc_action_menu_overflow_description = 2131755013;
    public static final int abc_action_mode_done = 2131755014;
    public static final int abc_activity_chooser_view_see_all = 2131755015;
    public static final int abc_activitychooserview_choose_application = 2131755016;
    public static final int abc_capital_off = 2131755017;
    public static final int abc_capital_on = 2131755018;


    /**
     * The sequence jumps from 2131755018 to 2131755029 here; any new field must still get a
     * distinct number, since two fields sharing one could not be told apart once only the int is
     * passed around.
     */
    public static final int abc_search_hint = 2131755029;
    public static final int abc_searchview_description_clear = 2131755030;
    public static final int abc_searchview_description_query = 2131755031;
    public static final int abc_searchview_description_search = 2131755032;
    public static final int abc_searchview_description_submit = 2131755033;
    public static final int abc_searchview_description_voice = 2131755034;
    public static final int abc_shareactionprovider_share_with = 2131755035;
    public static final int abc_shareactionprovider_share_with_application = 2131755036;
    public static final int abc_toolbar_collapse_description = 2131755037;
    public static final int app_name = 2131755050;
    public static final int appbar_scrolling_view_behavior = 2131755051;
    public static final int bottom_sheet_behavior = 2131755058;
    public static final int character_counter_pattern = 2131755076;
    /**
     * The common_ fields run almost consecutively from 2131755106 to 2131755123, with a single
     * step of two between 2131755111 and 2131755113.
     */
    public static final int common_google_play_services_enable_button = 2131755106;
    public static final int common_google_play_services_enable_text = 2131755107;
    public static final int common_google_play_services_enable_title = 2131755108;
    public static final int common_google_play_services_install_button = 2131755109;
    public static final int common_google_play_services_install_text = 2131755110;
    public static final int common_google_play_services_install_title = 2131755111;
    public static final int common_google_play_services_notification_ticker = 2131755113;
    public static final int common_google_play_services_unknown_issue = 2131755114;
    public static final int common_google_play_services_unsupported_text = 2131755115;
    public static final int common_google_play_services_update_button = 2131755116;
    public static final int common_google_play_services_update_text = 2131755117;
    public static final int common_google_play_services_update_title = 2131755118;
    public static final int common_google_play_services_updating_text = 2131755119;
    public static final int common_google_play_services_wear_update_text = 2131755120;
    public static final int common_open_on_phone = 2131755121;
    public static final int common_signin_button_text = 2131755122;
    public static final int common_signin_button_text_long = 2131755123;
    /**
     * Names are listed in ASCII order, which places the capitalised
     * BottomSheetBehaviorGoogleMapsLike first, and the values rise in that same order.
     */
    public static final int destination_hint = 2131755144;
    public static final int error_finding_suggestions = 2131755179;
    public static final int fcm_fallback_notification_channel_label = 2131755186;
    public static final int location_settings_inadequate_warning = 2131755438;
    public static final int origin_hint = 2131755530;
    public static final int origin_to_dest_text = 2131755531;
    public static final int password_toggle_content_description = 2131755541;
    public static final int path_password_eye = 2131755542;
    public static final int path_password_eye_mask_strike_through = 2131755543;
    public static final int path_password_eye_mask_visible = 2131755544;
    public static final int path_password_strike_through = 2131755545;
    public static final int permission_denied_explanation = 2131755563;
    public static final int permission_rationale = 2131755564;
    public static final int place_autocomplete_clear_button = 2131755565;
    public static final int place_autocomplete_search_hint = 2131755566;
    public static final int retry_title = 2131755607;
    public static final int search_menu_title = 2131755627;
    public static final int settings = 2131755644;
    public static final int speak_now = 2131755732;
    public static final int start_updates = 2131755733;
    public static final int status_bar_notification_info_overflow = 2131755734;
    public static final int stop_updates = 2131755735;
    public static final int time_distance = 2131755746;
    /**
     * This is the largest value in the class, 2131755750; keeping both orders when adding a field
     * means its number must fall between those of its alphabetical neighbours.
     */
    public static final int title_activity_origin_destination_picker = 2131755750;
}
