package com.garnelix.vc.deviceattestation;

public final class R {
  public static final class attr {
    public static int alpha;

    public static int fastScrollEnabled;

    public static int fastScrollHorizontalThumbDrawable;

    public static int fastScrollHorizontalTrackDrawable;

    public static int fastScrollVerticalThumbDrawable;

    public static int fastScrollVerticalTrackDrawable;

    public static int font;

    public static int fontProviderAuthority;

    public static int fontProviderCerts;

    public static int fontProviderFetchStrategy;

    public static int fontProviderFetchTimeout;

    public static int fontProviderPackage;

    public static int fontProviderQuery;

    public static int fontStyle;

    public static int fontVariationSettings;

    public static int fontWeight;

    public static int layoutManager;

    public static int reverseLayout;

    public static int spanCount;

    public static int stackFromEnd;

    public static int ttcIndex;
  }

  public static final class color {
    public static int backgroundEnd;

    public static int backgroundStart;

    public static int blackColor;

    public static int errorIconBackgroundColor;

    public static int errorIconColor;

    public static int notification_action_color_filter;

    public static int notification_icon_bg_color;

    public static int primaryColor;

    public static int primaryIconBackgroundColor;

    public static int progressEndColor;

    public static int progressStartColor;

    public static int rippleColor;

    public static int ripple_material_light;

    public static int secondaryColor;

    public static int secondary_text_default_material_light;

    public static int selectedItemColor;

    public static int textInfoColor;

    public static int textPrimaryColor;

    public static int textPrimaryToastColor;

    public static int textSecondaryColor;

    public static int unselectedItemColor;

    public static int whiteColor;
  }

  public static final class dimen {
    public static int _128dp;

    public static int _150dp;

    public static int _15sp;

    public static int _18dp;

    public static int _194dp;

    public static int _24dp;

    public static int _254dp;

    public static int _27sp;

    public static int _300dp;

    public static int _314dp;

    public static int _33sp;

    public static int _350dp;

    public static int _36dp;

    public static int _39sp;

    public static int _3dp;

    public static int _48dp;

    public static int _524dp;

    public static int _60dp;

    public static int _636dp;

    public static int _6dp;

    public static int _72dp;

    public static int _748dp;

    public static int _92dp;

    public static int _9dp;

    public static int close_button_margin;

    public static int close_button_size;

    public static int close_icon_size;

    public static int compat_button_inset_horizontal_material;

    public static int compat_button_inset_vertical_material;

    public static int compat_button_padding_horizontal_material;

    public static int compat_button_padding_vertical_material;

    public static int compat_control_corner_material;

    public static int compat_notification_large_icon_max_height;

    public static int compat_notification_large_icon_max_width;

    public static int default_corner_radius;

    public static int dialog_button_height;

    public static int dialog_button_width;

    public static int dialog_info_text_size;

    public static int dialog_margin_large;

    public static int dialog_margin_medium;

    public static int dialog_margin_small;

    public static int dialog_margin_xlarge;

    public static int dialog_margin_xsmall;

    public static int dialog_message_text_size;

    public static int dialog_padding;

    public static int dialog_progress_debug_text_size;

    public static int dialog_progress_thickness;

    public static int dialog_progressbar_size;

    public static int dialog_progressbar_size_large;

    public static int dialog_timer_icon_height;

    public static int dialog_timer_icon_width;

    public static int dialog_timer_padding;

    public static int dialog_timer_text_padding;

    public static int dialog_timer_text_width;

    public static int dialog_timer_width;

    public static int dialog_title_text_size;

    public static int fastscroll_default_thickness;

    public static int fastscroll_margin;

    public static int fastscroll_minimum_range;

    public static int icon_background_size;

    public static int icon_size;

    public static int item_touch_helper_max_drag_scroll_per_frame;

    public static int item_touch_helper_swipe_escape_max_velocity;

    public static int item_touch_helper_swipe_escape_velocity;

    public static int notification_action_icon_size;

    public static int notification_action_text_size;

    public static int notification_background_corner_radius;

    public static int notification_background_size;

    public static int notification_big_circle_margin;

    public static int notification_content_margin_start;

    public static int notification_large_icon_height;

    public static int notification_large_icon_width;

    public static int notification_main_column_padding_top;

    public static int notification_media_narrow_margin;

    public static int notification_right_icon_size;

    public static int notification_right_side_padding_top;

    public static int notification_small_icon_background_padding;

    public static int notification_small_icon_size_as_large;

    public static int notification_subtext_size;

    public static int notification_top_pad;

    public static int notification_top_pad_large_text;

    public static int progress_icon_background_size;

    public static int progress_icon_size;
  }

  public static final class drawable {
    public static int dialog_negative_button_selector;

    public static int dialog_positive_button_selector;

    public static int dialog_progress_drawable;

    public static int ic_checkmark;

    public static int ic_close;

    public static int ic_dialog_cable_connected;

    public static int ic_dialog_cable_not_connected;

    public static int ic_dialog_crash_log;

    public static int ic_dialog_error;

    public static int ic_dialog_reboot;

    public static int ic_dialog_tv;

    public static int ic_dialog_update_completed;

    public static int ic_dialog_update_failed;

    public static int ic_dialog_updating;

    public static int ic_download;

    public static int ic_download_failed;

    public static int ic_error;

    public static int ic_error_background;

    public static int ic_logs;

    public static int ic_primary_background;

    public static int ic_progress_error_background;

    public static int ic_progress_primary_background;

    public static int ic_reboot;

    public static int ic_tv;

    public static int notification_action_background;

    public static int notification_bg;

    public static int notification_bg_low;

    public static int notification_bg_low_normal;

    public static int notification_bg_low_pressed;

    public static int notification_bg_normal;

    public static int notification_bg_normal_pressed;

    public static int notification_dialog_background;

    public static int notification_icon_background;

    public static int notification_template_icon_bg;

    public static int notification_template_icon_low_bg;

    public static int notification_tile_bg;

    public static int notify_panel_notification_icon_bg;

    public static int toast_background;
  }

  public static final class font {
    public static int appfont;

    public static int brown_pro_bold;

    public static int brown_pro_regular;
  }

  public static final class id {
    public static int accessibility_action_clickable_span;

    public static int accessibility_custom_action_0;

    public static int accessibility_custom_action_1;

    public static int accessibility_custom_action_10;

    public static int accessibility_custom_action_11;

    public static int accessibility_custom_action_12;

    public static int accessibility_custom_action_13;

    public static int accessibility_custom_action_14;

    public static int accessibility_custom_action_15;

    public static int accessibility_custom_action_16;

    public static int accessibility_custom_action_17;

    public static int accessibility_custom_action_18;

    public static int accessibility_custom_action_19;

    public static int accessibility_custom_action_2;

    public static int accessibility_custom_action_20;

    public static int accessibility_custom_action_21;

    public static int accessibility_custom_action_22;

    public static int accessibility_custom_action_23;

    public static int accessibility_custom_action_24;

    public static int accessibility_custom_action_25;

    public static int accessibility_custom_action_26;

    public static int accessibility_custom_action_27;

    public static int accessibility_custom_action_28;

    public static int accessibility_custom_action_29;

    public static int accessibility_custom_action_3;

    public static int accessibility_custom_action_30;

    public static int accessibility_custom_action_31;

    public static int accessibility_custom_action_4;

    public static int accessibility_custom_action_5;

    public static int accessibility_custom_action_6;

    public static int accessibility_custom_action_7;

    public static int accessibility_custom_action_8;

    public static int accessibility_custom_action_9;

    public static int action_container;

    public static int action_divider;

    public static int action_image;

    public static int action_text;

    public static int actions;

    public static int async;

    public static int blocking;

    public static int button_dialog_negative;

    public static int button_dialog_positive;

    public static int chronometer;

    public static int dialog_button;

    public static int dialog_progress_value_container;

    public static int forever;

    public static int ib_dialog_close_button;

    public static int icon;

    public static int icon_group;

    public static int info;

    public static int italic;

    public static int item_touch_helper_previous_elevation;

    public static int iv_dialog_icon;

    public static int line1;

    public static int line3;

    public static int normal;

    public static int notification_background;

    public static int notification_main_column;

    public static int notification_main_column_container;

    public static int pb_dialog;

    public static int progress_container;

    public static int right_icon;

    public static int right_side;

    public static int row_text;

    public static int rv_horizontal_timer;

    public static int sv_debug_info;

    public static int tag_accessibility_actions;

    public static int tag_accessibility_clickable_spans;

    public static int tag_accessibility_heading;

    public static int tag_accessibility_pane_title;

    public static int tag_screen_reader_focusable;

    public static int tag_transition_group;

    public static int tag_unhandled_key_event_manager;

    public static int tag_unhandled_key_listeners;

    public static int text;

    public static int text2;

    public static int time;

    public static int title;

    public static int tv_debug_info;

    public static int tv_dialog_info;

    public static int tv_dialog_message;

    public static int tv_dialog_progress;

    public static int tv_dialog_progress_value;

    public static int tv_dialog_subtitle;

    public static int tv_dialog_title;

    public static int tv_toast_message;
  }

  public static final class integer {
    public static int icon_viewport_size;

    public static int status_bar_notification_info_maxnum;
  }

  public static final class layout {
    public static int custom_dialog;

    public static int layout_generic_dialog;

    public static int layout_notification_dialog;

    public static int layout_progress_dialog;

    public static int layout_toast;

    public static int notification_action;

    public static int notification_action_tombstone;

    public static int notification_template_custom_big;

    public static int notification_template_icon_group;

    public static int notification_template_part_chronometer;

    public static int notification_template_part_time;

    public static int text_list_item;
  }

  public static final class raw {
    public static int audio;

    public static int key_dev;

    public static int key_prod;

    public static int recovery_versions;

    public static int stm_hk;

    public static int stm_pt;

    public static int stm_pt_kdd;

    public static int stm_zf;
  }

  public static final class string {
    public static int aicv_vf_unavailable_message;

    public static int ask_for_factory_reset_dialog_message;

    public static int ask_for_factory_reset_dialog_negative_button_text;

    public static int ask_for_factory_reset_dialog_positive_button_text;

    public static int ask_for_factory_reset_dialog_title;

    public static int blocked_by_meeting_state_message;

    public static int change_mode_after_meeting_ended;

    public static int checking_for_new_version_state_message;

    public static int completed_state_message;

    public static int connected;

    public static int device;

    public static int device_mode_dialog_connect_hdmi_subtitle;

    public static int device_mode_dialog_connect_usb_subtitle;

    public static int disaster_check_failed_state_message;

    public static int disconnected;

    public static int downloaded_images_state_message;

    public static int downloading_images_state_message;

    public static int downloading_manifest_state_message;

    public static int factory_reset_dialog_message;

    public static int factory_reset_dialog_title;

    public static int failed_to_download_images_state_message;

    public static int failed_to_get_manifest_state_message;

    public static int failed_to_get_next_manifest_state_message;

    public static int fatal_error_dialog_message;

    public static int fatal_error_dialog_title;

    public static int hdmi_incorrect_out_dialog_message;

    public static int hdmi_incorrect_out_dialog_title;

    public static int host;

    public static int incorrect_manifest_file_state_message;

    public static int mode_dialog_title;

    public static int mode_switch_toast_message;

    public static int no_connection_state_message;

    public static int no_update_required_state_message;

    public static int reboot_after_update_dialog_message;

    public static int reboot_after_update_dialog_title;

    public static int reboot_required_dialog_message;

    public static int reboot_required_dialog_title;

    public static int recovering_failed_dialog_message;

    public static int recovering_failed_dialog_negative_button_text;

    public static int recovering_failed_dialog_positive_button_text;

    public static int recovering_failed_dialog_title;

    public static int send_crash_log_dialog_message;

    public static int send_crash_log_dialog_title;

    public static int services_failed_dialog_message;

    public static int services_failed_dialog_negative_button_text;

    public static int services_failed_dialog_positive_button_text;

    public static int services_failed_dialog_title;

    public static int status_bar_notification_info_overflow;

    public static int support_recovering_failed_dialog_info;

    public static int support_recovering_failed_dialog_message;

    public static int support_recovering_failed_dialog_title;

    public static int support_services_failed_dialog_info;

    public static int support_services_failed_dialog_message;

    public static int support_services_failed_dialog_title;

    public static int system_error_dialog_message;

    public static int system_error_dialog_negative_button_text;

    public static int system_error_dialog_positive_button_text;

    public static int system_error_dialog_title;

    public static int transfer_to_device_mode_dialog_title;

    public static int transfer_to_host_mode_dialog_title_default;

    public static int transfer_to_host_mode_dialog_title_local;

    public static int transfer_to_host_mode_dialog_title_teams;

    public static int transfer_to_host_mode_dialog_title_zoom;

    public static int unknown;

    public static int up_to_date_state_message;

    public static int update_completed_dialog_info;

    public static int update_completed_dialog_message;

    public static int update_completed_dialog_title;

    public static int update_failed_dialog_info;

    public static int update_failed_dialog_message;

    public static int update_failed_dialog_title;

    public static int update_failed_state_message;

    public static int update_partly_failed_state_message;

    public static int update_started_state_message;

    public static int updating_dialog_info;

    public static int updating_dialog_progress;

    public static int updating_dialog_title;

    public static int updating_dialog_version;

    public static int updating_partially_updated_system_state_message;

    public static int updating_state_message;

    public static int usb_connection_error_state_message;

    public static int usb_connection_timeout_state_message;

    public static int usb_push_dlg_info;

    public static int usb_push_dlg_title;

    public static int usb_push_failed_dialog_info;

    public static int usb_push_failed_dialog_title;

    public static int usb_transmission_done_state_message;

    public static int usb_transmission_error_state_message;

    public static int usb_transmission_state_message;

    public static int want_to_reboot_dialog_message;

    public static int want_to_reboot_dialog_negative_button_text;

    public static int want_to_reboot_dialog_positive_button_text;

    public static int want_to_reboot_dialog_title;
  }

  public static final class style {
    public static int DialogButtonStyle;

    public static int DialogInfoStyle;

    public static int DialogMessageStyle;

    public static int DialogTitleStyle;

    public static int SystemDialogTheme;

    public static int TextAppearance_Compat_Notification;

    public static int TextAppearance_Compat_Notification_Info;

    public static int TextAppearance_Compat_Notification_Line2;

    public static int TextAppearance_Compat_Notification_Time;

    public static int TextAppearance_Compat_Notification_Title;

    public static int Widget_Compat_NotificationActionContainer;

    public static int Widget_Compat_NotificationActionText;
  }

  public static final class styleable {
    /**
     * Attributes that can be used with a ColorStateListItem.
     */
    public static final int[] ColorStateListItem = {
      0, 0x010101a5, 0x0101031f
    };

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#alpha}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_alpha = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#color}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_android_color = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#alpha}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_android_alpha = 2;

    /**
     * Attributes that can be used with a FontFamily.
     */
    public static final int[] FontFamily = {
      0, 0, 0, 0,
      0, 0
    };

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontProviderAuthority}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderAuthority = 0;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontProviderCerts}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderCerts = 1;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontProviderFetchStrategy}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderFetchStrategy = 2;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontProviderFetchTimeout}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderFetchTimeout = 3;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontProviderPackage}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderPackage = 4;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontProviderQuery}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderQuery = 5;

    /**
     * Attributes that can be used with a FontFamilyFont.
     */
    public static final int[] FontFamilyFont = {
      0, 0, 0, 0,
      0, 0x01010532, 0x01010533, 0x0101053f,
      0x0101056f, 0x01010570
    };

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#font}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_font = 0;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontStyle}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_fontStyle = 1;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontVariationSettings}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_fontVariationSettings = 2;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fontWeight}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_fontWeight = 3;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#ttcIndex}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_ttcIndex = 4;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#font}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_font = 5;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_fontWeight = 6;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_fontStyle = 7;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_ttcIndex = 8;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_fontVariationSettings = 9;

    /**
     * Attributes that can be used with a GradientColor.
     */
    public static final int[] GradientColor = {
      0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
      0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
      0x01010510, 0x01010511, 0x01010512, 0x01010513
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#centerColor}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_centerColor = 7;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#centerX}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_centerX = 3;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#centerY}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_centerY = 4;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endColor}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_endColor = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endX}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_endX = 10;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endY}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_endY = 11;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#gradientRadius}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_gradientRadius = 5;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#startColor}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_startColor = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#startX}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_startX = 8;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#startY}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_startY = 9;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#tileMode}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_tileMode = 6;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#type}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_type = 2;

    /**
     * Attributes that can be used with a GradientColorItem.
     */
    public static final int[] GradientColorItem = {
      0x010101a5, 0x01010514
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#color}
     * attribute's value can be found in the {@link #GradientColorItem} array.
     */
    public static int GradientColorItem_android_color = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#offset}
     * attribute's value can be found in the {@link #GradientColorItem} array.
     */
    public static int GradientColorItem_android_offset = 1;

    /**
     * Attributes that can be used with a RecyclerView.
     */
    public static final int[] RecyclerView = {
      0, 0, 0, 0,
      0, 0, 0, 0,
      0, 0x010100c4, 0x010100f1
    };

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fastScrollEnabled}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollEnabled = 0;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fastScrollHorizontalThumbDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 1;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fastScrollHorizontalTrackDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 2;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fastScrollVerticalThumbDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 3;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#fastScrollVerticalTrackDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 4;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#layoutManager}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_layoutManager = 5;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#reverseLayout}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_reverseLayout = 6;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#spanCount}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_spanCount = 7;

    /**
     * <p>This symbol is the offset where the {@link com.garnelix.vc.deviceattestation.R.attr#stackFromEnd}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_stackFromEnd = 8;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_android_descendantFocusability = 10;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#orientation}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_android_orientation = 9;
  }
}
