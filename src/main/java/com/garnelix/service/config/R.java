package com.garnelix.service.config;

public final class R {

    public static final class attr {


        public static int alpha = 0;// Alpha.
        public static int fastScrollEnabled = 0;// Fast scroll enabled.
        public static int fastScrollHorizontalThumbDrawable = 0;// Fast scroll horizontal thumb drawable.
        public static int fastScrollHorizontalTrackDrawable = 0;// Fast scroll horizontal track drawable.
        public static int fastScrollVerticalThumbDrawable = 0;// Fast scroll verticall thumb drawable.
        public static int fastScrollVerticalTrackDrawable = 0;// Fast scroll verticall track drawable.
        public static int font = 0;// Font.
        public static int fontProviderAuthority = 0;// Font provider authority.
        public static int fontProviderCerts = 0;// Font provider certs.
        public static int fontProviderFetchStrategy = 0;// Font provider fetch strategy.
        public static int fontProviderFetchTimeout = 0;// Font provider fetch timeout.
        public static int fontProviderPackage = 0;// Font provider package.
        public static int fontProviderQuery = 0;// Font provider query.
        public static int fontStyle = 0;// Font style.
        public static int fontVariationSettings = 0;// Font variation settings.
        public static int fontWeight = 0;// Font weight.
        public static int layoutManager = 0;//Layout manager.
        public static int reverseLayout = 0;//Reverse layout.
        public static int spanCount = 0;//Span count.
        public static int stackFromEnd = 0;//Stack from end.
        public static int ttcIndex = 0;// Ttc index.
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

        public static int _128dp = 0;// 128 dp.
        public static int _150dp = 0;// 150 dp.
        public static int _15sp = 0;// 15 sp.
        public static int _18dp = 0;// 18 dp.
        public static int _194dp = 0;// 194 dp.
        public static int _24dp = 0;// 24 dp.
        public static int _254dp = 0;// 254 dp.
        public static int _27sp = 0;// 27 sp.
        public static int _300dp = 0;// 300 dp.
        public static int _314dp = 0;// 314 dp.
        public static int _33sp = 0;// 33 sp.
        public static int _350dp = 0;// 350 dp.
        public static int _36dp = 0;// 36 dp.
        public static int _39sp = 0;// 39 sp.
        public static int _3dp = 0;// 3 dp.
        public static int _48dp = 0;// 48 dp.
        public static int _524dp = 0;// 524 dp.
        public static int _60dp = 0;// 60 dp.
        public static int _636dp = 0;// 636 dp.
        public static int _6dp = 0;// 6 dp.
        public static int _72dp = 0;// 72 dp.
        public static int _748dp = 0;// 748 dp.
        public static int _92dp = 0;// 92 dp.
        public static int _9dp = 0;// 9 dp.
        public static int close_button_margin = 0;// Close button margin.
        public static int close_button_size = 0;// Close button size.
        public static int close_icon_size = 0;// Close icon size.
        public static int compat_button_inset_horizontal_material = 0;// Horizontal inset of compat buttons.
        public static int compat_button_inset_vertical_material = 0;// Vertical inset of compat buttons.
        public static int compat_button_padding_horizontal_material = 0;// Horizontal compat button padding.
        public static int compat_button_padding_vertical_material = 0;// Vertical compat button padding.
        public static int compat_control_corner_material = 0;// Compat control corner material.
        public static int compat_notification_large_icon_max_height = 0;// Compat notification large icon max height.
        public static int compat_notification_large_icon_max_width = 0;// Compat notification large icon max width.
        public static int default_corner_radius = 0;// Default corner radius.
        public static int dialog_button_height = 0;// Dialog button height.
        public static int dialog_button_width = 0;// Dialog button width.
        public static int dialog_info_text_size = 0;// Dialog info text size.
        public static int dialog_margin_large = 0;// Dialog margin large.
        public static int dialog_margin_medium = 0;// Dialog margin medium.
        public static int dialog_margin_small = 0;// Dialog margin small.
        public static int dialog_margin_xlarge = 0;// Dialog margin Xlarge.
        public static int dialog_margin_xsmall = 0;// Dialog margin Xsmall.
        public static int dialog_message_text_size = 0;// Dialog message text size.
        public static int dialog_padding = 0;// Dialog padding.
        public static int dialog_progress_debug_text_size = 0;// Dialog progress debug text size.
        public static int dialog_progress_thickness = 0;// Dialog progress thickness.
        public static int dialog_progressbar_size = 0;// Dialog progressbar size.
        public static int dialog_progressbar_size_large = 0;// Dialog progress bar size large.
        public static int dialog_timer_icon_height = 0;// Dialog timer icon height.
        public static int dialog_timer_icon_width = 0;// Dialog timer icon width.
        public static int dialog_timer_padding = 0;// Dialog timer padding.
        public static int dialog_timer_text_padding = 0;// Dialog timer text padding.
        public static int dialog_timer_text_width = 0;// Dialog timer text width.
        public static int dialog_timer_width = 0;// Dialog timer width.
        public static int dialog_title_text_size = 0;// Dialog title text size.
        public static int fastscroll_default_thickness = 0;// Default thickness of fastscroll.
        public static int fastscroll_margin = 0;// Margin of fastscroll.
        public static int fastscroll_minimum_range = 0;// Minimum range of fastscroll.
        public static int icon_background_size = 0;// Background size of icon.
        public static int icon_size = 0;// Size of icon.
        public static int item_touch_helper_max_drag_scroll_per_frame = 0;// Maximimum drag scroll per frame of item touch helper.
        public static int item_touch_helper_swipe_escape_max_velocity = 0;// Maximum swipe escape velocity of item touch helper.
        public static int item_touch_helper_swipe_escape_velocity = 0;// Swipe escape velocity of item touch helper.
        public static int notification_action_icon_size = 0;// Size of notification action icon.
        public static int notification_action_text_size = 0;// Text size of notification action.
        public static int notification_background_corner_radius = 0;// Background corner radius of notification.
        public static int notification_background_size = 0;// Background size of notification.
        public static int notification_big_circle_margin = 0;// Margin of notification big circle.
        public static int notification_content_margin_start = 0;// Content margin start of notification.
        public static int notification_large_icon_height = 0;// Height of notification large icon.
        public static int notification_large_icon_width = 0;// Width of notification large icon.
        public static int notification_main_column_padding_top = 0;// Main column top padding of notification.
        public static int notification_media_narrow_margin = 0;// Media narrow margin of notification.
        public static int notification_right_icon_size = 0;// Right icon size of notification.
        public static int notification_right_side_padding_top = 0;// Right side top padding of notification.
        public static int notification_small_icon_background_padding = 0;// Small icon background padding of notification.
        public static int notification_small_icon_size_as_large = 0;// Small icon size as large of notification.
        public static int notification_subtext_size = 0;// Subtext size of notification.
        public static int notification_top_pad = 0;// Top padding of notification.
        public static int notification_top_pad_large_text = 0;// Top padding of notification content in large text.
        public static int progress_icon_background_size = 0;// Progress icon background size.
        public static int progress_icon_size = 0;// Progress icon size.
    }

	
	
    public static final class drawable {

        public static int dialog_negative_button_selector = 0;// Selector for dialog negative button.
        public static int dialog_positive_button_selector = 0;// Selector for dialog positive button.
        public static int dialog_progress_drawable = 0;// Drawable for dialog progress.
        public static int ic_checkmark = 0;// Icon for checkmark.
        public static int ic_close = 0;// Icon for close(X).
        public static int ic_dialog_cable_connected = 0;// Dialog icon for cable connected.
        public static int ic_dialog_cable_not_connected = 0;// Dialog icon for cable not connected.
        public static int ic_dialog_crash_log = 0;// Dialog icon for crash log.
        public static int ic_dialog_error = 0;// Dialog icon for error.
        public static int ic_dialog_reboot = 0;// Dialog icon for reboot.
        public static int ic_dialog_tv = 0;// Dialog icon for TV.
        public static int ic_dialog_update_completed = 0;// Dialog icon for update completed.
        public static int ic_dialog_update_failed = 0;// Dialog icon for failed update.
        public static int ic_dialog_updating = 0;// Dialog icon for updating.
        public static int ic_download = 0;// Icon for download.
        public static int ic_download_failed = 0;// Icon for failed download.
        public static int ic_error = 0;// Icon for error.
        public static int ic_error_background = 0;// Icon for error background.
        public static int ic_logs = 0;// Icon for logs.
        public static int ic_primary_background = 0;// Icon for primary background.
        public static int ic_progress_error_background = 0;// Icon for progress error background.
        public static int ic_progress_primary_background = 0;// Icon for progress primary background.
        public static int ic_reboot = 0;// Icon for reboot.
        public static int ic_tv = 0;// Icon for TV.
        public static int notification_action_background = 0;// Background for notification action.
        public static int notification_bg = 0;// Background for notification.
        public static int notification_bg_low = 0;// Background for notification with low priority.
        public static int notification_bg_low_normal = 0;// Normal low priority background for notification.
        public static int notification_bg_low_pressed = 0;// Pressed low priority background for notification.
        public static int notification_bg_normal = 0;// Background for notification with normal priority.
        public static int notification_bg_normal_pressed = 0;// Pressed normal priority background for notification.
        public static int notification_dialog_background = 0;// Background for notification dialog.
        public static int notification_icon_background = 0;// Background for notification icon.
        public static int notification_template_icon_bg = 0;// Icon background for notification template.
        public static int notification_template_icon_low_bg = 0;// Low priority icon background for notification template.
        public static int notification_tile_bg = 0;// Tile background for notificatio.
        public static int notify_panel_notification_icon_bg = 0;// Background for panel notification icon.
        public static int toast_background = 0;// Background for toast.
    }

	
	
    public static final class font {

        public static int appfont = 0;// App font.
        public static int brown_pro_bold = 0;// Brown pro bold font.
        public static int brown_pro_regular = 0;// Brown pro regular font.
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
        public static int button_dialog_negative = 0;// Negative button of dialog.
        public static int button_dialog_positive = 0;// Positive button of dialog.
        public static int chronometer = 0;
        public static int dialog_button = 0;// Dialog button.
        public static int dialog_progress_value_container = 0;// Dialog progress value container.
        public static int forever = 0;
        public static int ib_dialog_close_button = 0;// Close button of dialog.
        public static int icon = 0;
        public static int icon_group = 0;
        public static int info = 0;
        public static int italic = 0;
        public static int item_touch_helper_previous_elevation = 0;
        public static int iv_dialog_icon = 0;// Icon of dialog.
        public static int line1 = 0;
        public static int line3 = 0;
        public static int normal = 0;
        public static int notification_background = 0;
        public static int notification_main_column = 0;
        public static int notification_main_column_container = 0;
        public static int pb_dialog = 0;// Progress bar of dialog.
        public static int progress_container = 0;
        public static int right_icon = 0;
        public static int right_side = 0;
        public static int row_text = 0;
        public static int rv_horizontal_timer = 0;// Recycler view of horizontal timer.
        public static int sv_debug_info = 0;// Scroll view of debug info.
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
        public static int tv_debug_info = 0;// Text view of debug info.
        public static int tv_dialog_info = 0;// Text view of dialog info.
        public static int tv_dialog_message = 0;// Text view of dialog message.
        public static int tv_dialog_progress = 0;// Text view of dialog progress.
        public static int tv_dialog_progress_value = 0;// Text view of dialog progress value.
        public static int tv_dialog_subtitle = 0;// Text view of dialog subtitle.
        public static int tv_dialog_title = 0;// Text view of dialog title.
        public static int tv_toast_message = 0;// Text view of toast message.
    }

    

    public static final class integer {
        public static int icon_viewport_size = 0;
        public static int status_bar_notification_info_maxnum = 0;
    }



    public static final class layout {

        public static int custom_dialog = 0;// Custom dialog.
        public static int layout_generic_dialog = 0;// Layout for generic dialog.
        public static int layout_notification_dialog = 0;// Layout for notification dialog.
        public static int layout_progress_dialog = 0;// Layout for progress dialog.
        public static int layout_toast = 0;// Layout for toast.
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

        public static int DialogButtonStyle = 0;// Style for dialog button.
        public static int DialogInfoStyle = 0;// Style for dialog info.
        public static int DialogMessageStyle = 0;// Style for dialog message.
        public static int DialogTitleStyle = 0;// Style for dialog title.
        public static int SystemDialogTheme = 0;// System dialog theme.
        public static int TextAppearance_Compat_Notification = 0;// Compat text appearance for notification.
        public static int TextAppearance_Compat_Notification_Info = 0;// Compat text appearance for notification info.
        public static int TextAppearance_Compat_Notification_Line2 = 0;// Compat text appearance for notification line 2.
        public static int TextAppearance_Compat_Notification_Time = 0;// Compat text appearance for notification time.
        public static int TextAppearance_Compat_Notification_Title = 0;// Compat text appearance for notification title.
        public static int Widget_Compat_NotificationActionContainer = 0;// Compat widget for notification action container.
        public static int Widget_Compat_NotificationActionText = 0;// Compat widget for notification action text.
    }

	
	
    public static final class styleable {

        public static final int[] ColorStateListItem = new int[]{0, 16843173, 16843551};// Color state list item.
        public static int ColorStateListItem_alpha = 0;// Alpha.
        public static int ColorStateListItem_android_alpha = 2;// The alpha transparency of the color.
        public static int ColorStateListItem_android_color = 1;// The color.
        public static final int[] FontFamily = new int[]{0, 0, 0, 0, 0, 0};// The font family
        public static int FontFamily_fontProviderAuthority = 0;// Font provider authority.
        public static int FontFamily_fontProviderCerts = 1;// Font provider certificates.
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;// Font provider fetch timeout.
        public static int FontFamily_fontProviderPackage = 4;// Font provider package.
        public static int FontFamily_fontProviderQuery = 5;// Font provider query.
        public static final int[] FontFamilyFont = new int[]{0, 0, 0, 0, 0, 16844082, 16844083, 16844095, 16844143, 16844144};// Font family font.
        public static int FontFamilyFont_android_font = 5;// Android font.
        public static int FontFamilyFont_android_fontStyle = 7;// Android font style.
        public static int FontFamilyFont_android_fontVariationSettings = 9;// Font variation settings.
        public static int FontFamilyFont_android_fontWeight = 6;// The weight of the font.
        public static int FontFamilyFont_android_ttcIndex = 8;// Index of the font.
        public static int FontFamilyFont_font = 0;// Font.
        public static int FontFamilyFont_fontStyle = 1;// Font style.
        public static int FontFamilyFont_fontVariationSettings = 2;// Font variation settings.
        public static int FontFamilyFont_fontWeight = 3;// Font weight.
        public static int FontFamilyFont_ttcIndex = 4;// Index of TTC file.
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
                16843275, 16844048, 16844049, 16844050, 16844051};// Gradiant color
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;// The center x position of the gradient.
        public static int GradientColor_android_centerY = 4;// The center y position of the gradient.
        public static int GradientColor_android_endColor = 1;//  end color
        public static int GradientColor_android_endX = 10;//The ending X position of the gradient.
        public static int GradientColor_android_endY = 11;// The ending Y position of the gradient.
        public static int GradientColor_android_gradientRadius = 5;// The gradient radius of the gradient.
        public static int GradientColor_android_startColor = 0;// The  start color of a gradient.
        public static int GradientColor_android_startX = 8;// The x coordinate of the start position.
        public static int GradientColor_android_startY = 9;// The y coordinate of the start position.
        public static int GradientColor_android_tileMode = 6;// The tile mode of a gradient.
        public static int GradientColor_android_type = 2;// Type of the gradient item.
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};// Gradiant color items
        public static int GradientColorItem_android_color = 0;// The  color of the gradient item.
        public static int GradientColorItem_android_offset = 1;// The offset of the gradient item.
        public static final int[] RecyclerView = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 16842948, 16842993};// Recycler view items
        public static int RecyclerView_android_descendantFocusability = 10;// The descendant focusability.
        public static int RecyclerView_android_orientation = 9;// The orientation of the recycler view.
        public static int RecyclerView_fastScrollEnabled = 0;// Fast scroll is enabled in the recycler view.
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 1;// The drawable for the horizontal thumb in fast scroll.
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 2;// The drawable for the horizontal track in fast scroll.
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 3;// The drawable for the vertical thumb in fast scroll.
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 4;// The drawable for the vertical track in fast scroll.
        public static int RecyclerView_layoutManager = 5;// The layout manager of the recycler view.
        public static int RecyclerView_reverseLayout = 6;// The reverse layout mode in the recycler view.
        public static int RecyclerView_spanCount = 7;// The span count of the recycler view.
        public static int RecyclerView_stackFromEnd = 8;// The stack from end mode in the recycler view.
    }
}
