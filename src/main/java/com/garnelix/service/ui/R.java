package com.garnelix.service.ui;

public final class R {
    public static final class attr {
        public static int alpha = 0;
        public static int fastScrollEnabled = 0;
        public static int fastScrollHorizontalThumbDrawable = 0;
        public static int fastScrollHorizontalTrackDrawable = 0;
        public static int fastScrollVerticalThumbDrawable = 0;
        public static int fastScrollVerticalTrackDrawable = 0;
        public static int font = 0;
        public static int fontProviderAuthority = 0;
        public static int fontProviderCerts = 0;
        public static int fontProviderFetchStrategy = 0;
        public static int fontProviderFetchTimeout = 0;
        public static int fontProviderPackage = 0;
        public static int fontProviderQuery = 0;
        public static int fontStyle = 0;
        public static int fontVariationSettings = 0;
        public static int fontWeight = 0;
        public static int layoutManager = 0;
        public static int reverseLayout = 0;
        public static int spanCount = 0;
        public static int stackFromEnd = 0;
        public static int ttcIndex = 0;
    }

    public static final class color {
        public static int backgroundEnd = 0;
        public static int backgroundStart = 0;
        public static int blackColor = 0;
        public static int errorIconBackgroundColor = 0;
        public static int errorIconColor = 0;
        public static int notification_action_color_filter = 0;
        public static int notification_icon_bg_color = 0;
        public static int primaryColor = 0;
        public static int primaryIconBackgroundColor = 0;
        public static int progressEndColor = 0;
        public static int progressStartColor = 0;
        public static int rippleColor = 0;
        public static int ripple_material_light = 0;
        public static int secondaryColor = 0;
        public static int secondary_text_default_material_light = 0;
        public static int selectedItemColor = 0;
        public static int textInfoColor = 0;
        public static int textPrimaryColor = 0;
        public static int textPrimaryToastColor = 0;
        public static int textSecondaryColor = 0;
        public static int unselectedItemColor = 0;
        public static int whiteColor = 0;
    }

    public static final class dimen {
        public static int _128dp = 0;
        public static int _150dp = 0;
        public static int _15sp = 0;
        public static int _18dp = 0;
        public static int _194dp = 0;
        public static int _24dp = 0;
        public static int _254dp = 0;
        public static int _27sp = 0;
        public static int _300dp = 0;
        public static int _314dp = 0;
        public static int _33sp = 0;
        public static int _350dp = 0;
        public static int _36dp = 0;
        public static int _39sp = 0;
        public static int _3dp = 0;
        public static int _48dp = 0;
        public static int _524dp = 0;
        public static int _60dp = 0;
        public static int _636dp = 0;
        public static int _6dp = 0;
        public static int _72dp = 0;
        public static int _748dp = 0;
        public static int _92dp = 0;
        public static int _9dp = 0;
        public static int close_button_margin = 0;
        public static int close_button_size = 0;
        public static int close_icon_size = 0;
        public static int compat_button_inset_horizontal_material = 0;
        public static int compat_button_inset_vertical_material = 0;
        public static int compat_button_padding_horizontal_material = 0;
        public static int compat_button_padding_vertical_material = 0;
        public static int compat_control_corner_material = 0;
        public static int compat_notification_large_icon_max_height = 0;
        public static int compat_notification_large_icon_max_width = 0;
        public static int default_corner_radius = 0;
        public static int dialog_button_height = 0;
        public static int dialog_button_width = 0;
        public static int dialog_info_text_size = 0;
        public static int dialog_margin_large = 0;
        public static int dialog_margin_medium = 0;
        public static int dialog_margin_small = 0;
        public static int dialog_margin_xlarge = 0;
        public static int dialog_margin_xsmall = 0;
        public static int dialog_message_text_size = 0;
        public static int dialog_padding = 0;
        public static int dialog_progress_debug_text_size = 0;
        public static int dialog_progress_thickness = 0;
        public static int dialog_progressbar_size = 0;
        public static int dialog_progressbar_size_large = 0;
        public static int dialog_timer_icon_height = 0;
        public static int dialog_timer_icon_width = 0;
        public static int dialog_timer_padding = 0;
        public static int dialog_timer_text_padding = 0;
        public static int dialog_timer_text_width = 0;
        public static int dialog_timer_width = 0;
        public static int dialog_title_text_size = 0;
        public static int fastscroll_default_thickness = 0;
        public static int fastscroll_margin = 0;
        public static int fastscroll_minimum_range = 0;
        public static int icon_background_size = 0;
        public static int icon_size = 0;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0;
        public static int item_touch_helper_swipe_escape_max_velocity = 0;
        public static int item_touch_helper_swipe_escape_velocity = 0;
        public static int notification_action_icon_size = 0;
        public static int notification_action_text_size = 0;
        public static int notification_background_corner_radius = 0;
        public static int notification_background_size = 0;
        public static int notification_big_circle_margin = 0;
        public static int notification_content_margin_start = 0;
        public static int notification_large_icon_height = 0;
        public static int notification_large_icon_width = 0;
        public static int notification_main_column_padding_top = 0;
        public static int notification_media_narrow_margin = 0;
        public static int notification_right_icon_size = 0;
        public static int notification_right_side_padding_top = 0;
        public static int notification_small_icon_background_padding = 0;
        public static int notification_small_icon_size_as_large = 0;
        public static int notification_subtext_size = 0;
        public static int notification_top_pad = 0;
        public static int notification_top_pad_large_text = 0;
        public static int progress_icon_background_size = 0;
        public static int progress_icon_size = 0;
    }

    public static final class drawable {
        public static int dialog_negative_button_selector = 0;
        public static int dialog_positive_button_selector = 0;
        public static int dialog_progress_drawable = 0;
        public static int ic_checkmark = 0;
        public static int ic_close = 0;
        public static int ic_dialog_cable_connected = 0;
        public static int ic_dialog_cable_not_connected = 0;
        public static int ic_dialog_crash_log = 0;
        public static int ic_dialog_error = 0;
        public static int ic_dialog_reboot = 0;
        public static int ic_dialog_tv = 0;
        public static int ic_dialog_update_completed = 0;
        public static int ic_dialog_update_failed = 0;
        public static int ic_dialog_updating = 0;
        public static int ic_download = 0;
        public static int ic_download_failed = 0;
        public static int ic_error = 0;
        public static int ic_error_background = 0;
        public static int ic_logs = 0;
        public static int ic_primary_background = 0;
        public static int ic_progress_error_background = 0;
        public static int ic_progress_primary_background = 0;
        public static int ic_reboot = 0;
        public static int ic_tv = 0;
        public static int notification_action_background = 0;
        public static int notification_bg = 0;
        public static int notification_bg_low = 0;
        public static int notification_bg_low_normal = 0;
        public static int notification_bg_low_pressed = 0;
        public static int notification_bg_normal = 0;
        public static int notification_bg_normal_pressed = 0;
        public static int notification_dialog_background = 0;
        public static int notification_icon_background = 0;
        public static int notification_template_icon_bg = 0;
        public static int notification_template_icon_low_bg = 0;
        public static int notification_tile_bg = 0;
        public static int notify_panel_notification_icon_bg = 0;
        public static int toast_background = 0;
    }

    public static final class font {
        public static int appfont = 0;
        public static int brown_pro_bold = 0;
        public static int brown_pro_regular = 0;
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 0;
        public static int accessibility_custom_action_0 = 0;
        public static int accessibility_custom_action_1 = 0;
        public static int accessibility_custom_action_10 = 0;
        public static int accessibility_custom_action_11 = 0;
        public static int accessibility_custom_action_12 = 0;
        public static int accessibility_custom_action_13 = 0;
        public static int accessibility_custom_action_14 = 0;
        public static int accessibility_custom_action_15 = 0;
        public static int accessibility_custom_action_16 = 0;
        public static int accessibility_custom_action_17 = 0;
        public static int accessibility_custom_action_18 = 0;
        public static int accessibility_custom_action_19 = 0;
        public static int accessibility_custom_action_2 = 0;
        public static int accessibility_custom_action_20 = 0;
        public static int accessibility_custom_action_21 = 0;
        public static int accessibility_custom_action_22 = 0;
        public static int accessibility_custom_action_23 = 0;
        public static int accessibility_custom_action_24 = 0;
        public static int accessibility_custom_action_25 = 0;
        public static int accessibility_custom_action_26 = 0;
        public static int accessibility_custom_action_27 = 0;
        public static int accessibility_custom_action_28 = 0;
        public static int accessibility_custom_action_29 = 0;
        public static int accessibility_custom_action_3 = 0;
        public static int accessibility_custom_action_30 = 0;
        public static int accessibility_custom_action_31 = 0;
        public static int accessibility_custom_action_4 = 0;
        public static int accessibility_custom_action_5 = 0;
        public static int accessibility_custom_action_6 = 0;
        public static int accessibility_custom_action_7 = 0;
        public static int accessibility_custom_action_8 = 0;
        public static int accessibility_custom_action_9 = 0;
        public static int action_container = 0;
        public static int action_divider = 0;
        public static int action_image = 0;
        public static int action_text = 0;
        public static int actions = 0;
        public static int async = 0;
        public static int blocking = 0;
        public static int button_dialog_negative = 0;
        public static int button_dialog_positive = 0;
        public static int chronometer = 0;
        public static int dialog_button = 0;
        public static int dialog_progress_value_container = 0;
        public static int forever = 0;
        public static int ib_dialog_close_button = 0;
        public static int icon = 0;
        public static int icon_group = 0;
        public static int info = 0;
        public static int italic = 0;
        public static int item_touch_helper_previous_elevation = 0;
        public static int iv_dialog_icon = 0;
        public static int line1 = 0;
        public static int line3 = 0;
        public static int normal = 0;
        public static int notification_background = 0;
        public static int notification_main_column = 0;
        public static int notification_main_column_container = 0;
        public static int pb_dialog = 0;
        public static int progress_container = 0;
        public static int right_icon = 0;
        public static int right_side = 0;
        public static int row_text = 0;
        public static int rv_horizontal_timer = 0;
        public static int sv_debug_info = 0;
        public static int tag_accessibility_actions = 0;
        public static int tag_accessibility_clickable_spans = 0;
        public static int tag_accessibility_heading = 0;
        public static int tag_accessibility_pane_title = 0;
        public static int tag_screen_reader_focusable = 0;
        public static int tag_transition_group = 0;
        public static int tag_unhandled_key_event_manager = 0;
        public static int tag_unhandled_key_listeners = 0;
        public static int text = 0;
        public static int text2 = 0;
        public static int time = 0;
        public static int title = 0;
        public static int tv_debug_info = 0;
        public static int tv_dialog_info = 0;
        public static int tv_dialog_message = 0;
        public static int tv_dialog_progress = 0;
        public static int tv_dialog_progress_value = 0;
        public static int tv_dialog_subtitle = 0;
        public static int tv_dialog_title = 0;
        public static int tv_toast_message = 0;
    }

    public static final class integer {
        public static int icon_viewport_size = 0;
        public static int status_bar_notification_info_maxnum = 0;
    }

    public static final class layout {
        public static int custom_dialog = 0;
        public static int layout_generic_dialog = 0;
        public static int layout_notification_dialog = 0;
        public static int layout_progress_dialog = 0;
        public static int layout_toast = 0;
        public static int notification_action = 0;
        public static int notification_action_tombstone = 0;
        public static int notification_template_custom_big = 0;
        public static int notification_template_icon_group = 0;
        public static int notification_template_part_chronometer = 0;
        public static int notification_template_part_time = 0;
        public static int text_list_item = 0;
    }

    public static final class raw {
        public static int audio = 0;
        public static int key_dev = 0;
        public static int key_prod = 0;
        public static int recovery_versions = 0;
        public static int stm_hk = 0;
        public static int stm_pt = 0;
        public static int stm_pt_kdd = 0;
        public static int stm_zf = 0;
    }

    public static final class string {
        public static int aicv_vf_unavailable_message = 0;
        public static int ask_for_factory_reset_dialog_message = 0;
        public static int ask_for_factory_reset_dialog_negative_button_text = 0;
        public static int ask_for_factory_reset_dialog_positive_button_text = 0;
        public static int ask_for_factory_reset_dialog_title = 0;
        public static int blocked_by_meeting_state_message = 0;
        public static int change_mode_after_meeting_ended = 0;
        public static int checking_for_new_version_state_message = 0;
        public static int completed_state_message = 0;
        public static int connected = 0;
        public static int device = 0;
        public static int device_mode_dialog_connect_hdmi_subtitle = 0;
        public static int device_mode_dialog_connect_usb_subtitle = 0;
        public static int disaster_check_failed_state_message = 0;
        public static int disconnected = 0;
        public static int downloaded_images_state_message = 0;
        public static int downloading_images_state_message = 0;
        public static int downloading_manifest_state_message = 0;
        public static int factory_reset_dialog_message = 0;
        public static int factory_reset_dialog_title = 0;
        public static int failed_to_download_images_state_message = 0;
        public static int failed_to_get_manifest_state_message = 0;
        public static int failed_to_get_next_manifest_state_message = 0;
        public static int fatal_error_dialog_message = 0;
        public static int fatal_error_dialog_title = 0;
        public static int hdmi_incorrect_out_dialog_message = 0;
        public static int hdmi_incorrect_out_dialog_title = 0;
        public static int host = 0;
        public static int incorrect_manifest_file_state_message = 0;
        public static int mode_dialog_title = 0;
        public static int mode_switch_toast_message = 0;
        public static int no_connection_state_message = 0;
        public static int no_update_required_state_message = 0;
        public static int reboot_after_update_dialog_message = 0;
        public static int reboot_after_update_dialog_title = 0;
        public static int reboot_required_dialog_message = 0;
        public static int reboot_required_dialog_title = 0;
        public static int recovering_failed_dialog_message = 0;
        public static int recovering_failed_dialog_negative_button_text = 0;
        public static int recovering_failed_dialog_positive_button_text = 0;
        public static int recovering_failed_dialog_title = 0;
        public static int send_crash_log_dialog_message = 0;
        public static int send_crash_log_dialog_title = 0;
        public static int services_failed_dialog_message = 0;
        public static int services_failed_dialog_negative_button_text = 0;
        public static int services_failed_dialog_positive_button_text = 0;
        public static int services_failed_dialog_title = 0;
        public static int status_bar_notification_info_overflow = 0;
        public static int support_recovering_failed_dialog_info = 0;
        public static int support_recovering_failed_dialog_message = 0;
        public static int support_recovering_failed_dialog_title = 0;
        public static int support_services_failed_dialog_info = 0;
        public static int support_services_failed_dialog_message = 0;
        public static int support_services_failed_dialog_title = 0;
        public static int system_error_dialog_message = 0;
        public static int system_error_dialog_negative_button_text = 0;
        public static int system_error_dialog_positive_button_text = 0;
        public static int system_error_dialog_title = 0;
        public static int transfer_to_device_mode_dialog_title = 0;
        public static int transfer_to_host_mode_dialog_title_default = 0;
        public static int transfer_to_host_mode_dialog_title_local = 0;
        public static int transfer_to_host_mode_dialog_title_teams = 0;
        public static int transfer_to_host_mode_dialog_title_zoom = 0;
        public static int unknown = 0;
        public static int up_to_date_state_message = 0;
        public static int update_completed_dialog_info = 0;
        public static int update_completed_dialog_message = 0;
        public static int update_completed_dialog_title = 0;
        public static int update_failed_dialog_info = 0;
        public static int update_failed_dialog_message = 0;
        public static int update_failed_dialog_title = 0;
        public static int update_failed_state_message = 0;
        public static int update_partly_failed_state_message = 0;
        public static int update_started_state_message = 0;
        public static int updating_dialog_info = 0;
        public static int updating_dialog_progress = 0;
        public static int updating_dialog_title = 0;
        public static int updating_dialog_version = 0;
        public static int updating_partially_updated_system_state_message = 0;
        public static int updating_state_message = 0;
        public static int usb_connection_error_state_message = 0;
        public static int usb_connection_timeout_state_message = 0;
        public static int usb_push_dlg_info = 0;
        public static int usb_push_dlg_title = 0;
        public static int usb_push_failed_dialog_info = 0;
        public static int usb_push_failed_dialog_title = 0;
        public static int usb_transmission_done_state_message = 0;
        public static int usb_transmission_error_state_message = 0;
        public static int usb_transmission_state_message = 0;
        public static int want_to_reboot_dialog_message = 0;
        public static int want_to_reboot_dialog_negative_button_text = 0;
        public static int want_to_reboot_dialog_positive_button_text = 0;
        public static int want_to_reboot_dialog_title = 0;
    }

    public static final class style {
        public static int DialogButtonStyle = 0;
        public static int DialogInfoStyle = 0;
        public static int DialogMessageStyle = 0;
        public static int DialogTitleStyle = 0;
        public static int SystemDialogTheme = 0;
        public static int TextAppearance_Compat_Notification = 0;
        public static int TextAppearance_Compat_Notification_Info = 0;
        public static int TextAppearance_Compat_Notification_Line2 = 0;
        public static int TextAppearance_Compat_Notification_Time = 0;
        public static int TextAppearance_Compat_Notification_Title = 0;
        public static int Widget_Compat_NotificationActionContainer = 0;
        public static int Widget_Compat_NotificationActionText = 0;
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {
                0, 0x010101a5, 0x0101031f
        };
        public static final int[] FontFamily = {
                0, 0, 0, 0,
                0, 0
        };
        public static final int[] FontFamilyFont = {
                0, 0, 0, 0,
                0, 0x01010532, 0x01010533, 0x0101053f,
                0x0101056f, 0x01010570
        };
        public static final int[] GradientColor = {
                0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
                0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
                0x01010510, 0x01010511, 0x01010512, 0x01010513
        };
        public static final int[] GradientColorItem = {
                0x010101a5, 0x01010514
        };
        public static final int[] RecyclerView = {
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0x010100c4, 0x010100f1
        };

        public static int ColorStateListItem_alpha = 0;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_alpha = 0;

        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 0;
        public static int FontFamily_fontProviderFetchStrategy = 0;
        public static int FontFamily_fontProviderFetchTimeout = 0;
        public static int FontFamily_fontProviderPackage = 0;
        public static int FontFamily_fontProviderQuery = 0;

        public static int FontFamilyFont_font = 0;
        public static int FontFamilyFont_fontStyle = 0;
        public static int FontFamilyFont_fontVariationSettings = 0;
        public static int FontFamilyFont_fontWeight = 0;
        public static int FontFamilyFont_ttcIndex = 0;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontWeight = 0;
        public static int FontFamilyFont_android_fontStyle = 0;
        public static int FontFamilyFont_android_ttcIndex = 0;
        public static int FontFamilyFont_android_fontVariationSettings = 0;

        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 0;
        public static int GradientColor_android_type = 0;
        public static int GradientColor_android_centerX = 0;
        public static int GradientColor_android_centerY = 0;
        public static int GradientColor_android_gradientRadius = 0;
        public static int GradientColor_android_tileMode = 0;
        public static int GradientColor_android_centerColor = 0;
        public static int GradientColor_android_startX = 0;
        public static int GradientColor_android_startY = 0;
        public static int GradientColor_android_endX = 0;
        public static int GradientColor_android_endY = 0;

        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 0;

        public static int RecyclerView_fastScrollEnabled = 0;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0;
        public static int RecyclerView_layoutManager = 0;
        public static int RecyclerView_reverseLayout = 0;
        public static int RecyclerView_spanCount = 0;
        public static int RecyclerView_stackFromEnd = 0;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_descendantFocusability = 0;

        static {
            ColorStateListItem_alpha = 0;
            ColorStateListItem_android_color = 1;
            ColorStateListItem_android_alpha = 2;

            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;

            FontFamilyFont_font = 0;
            FontFamilyFont_fontStyle = 1;
            FontFamilyFont_fontVariationSettings = 2;
            FontFamilyFont_fontWeight = 3;
            FontFamilyFont_ttcIndex = 4;
            FontFamilyFont_android_font = 5;
            FontFamilyFont_android_fontWeight = 6;
            FontFamilyFont_android_fontStyle = 7;
            FontFamilyFont_android_ttcIndex = 8;
            FontFamilyFont_android_fontVariationSettings = 9;

            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;

            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;

            RecyclerView_fastScrollEnabled = 0;
            RecyclerView_fastScrollHorizontalThumbDrawable = 1;
            RecyclerView_fastScrollHorizontalTrackDrawable = 2;
            RecyclerView_fastScrollVerticalThumbDrawable = 3;
            RecyclerView_fastScrollVerticalTrackDrawable = 4;
            RecyclerView_layoutManager = 5;
            RecyclerView_reverseLayout = 6;
            RecyclerView_spanCount = 7;
            RecyclerView_stackFromEnd = 8;
            RecyclerView_android_orientation = 9;
            RecyclerView_android_descendantFocusability = 10;
        }

    }
}
