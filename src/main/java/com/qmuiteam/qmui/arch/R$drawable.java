/*
 * Holds one public static final int per drawable name, so other code can refer to an entry by a
 * named constant instead of a literal number. The class has no behaviour. Every value is fixed
 * when the class initialises: most are written inline, and four shadow entries are assigned in the
 * static block. Nothing can change them afterwards. Values rise strictly in declaration order, so
 * each name maps to a distinct int.
 */
package com.qmuiteam.qmui.arch;

/**
 * Being final with only a private constructor, the class can be neither subclassed nor
 * instantiated. It is used purely through its static fields, as in R$drawable.qmui_divider.
 */
public final class R$drawable {
  /**
   * Each constant initialised with a literal is a compile-time constant, so Java copies its value
   * into every class that reads it. Changing a number here takes effect in those readers only
   * after they are recompiled. All values share the same upper half, 0x7f07, and differ only in
   * the lower 16 bits.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;
  public static final int abc_action_bar_item_background_material = 0x7f070007;
  public static final int abc_btn_borderless_material = 0x7f070008;
  public static final int abc_btn_check_material = 0x7f070009;
  public static final int abc_btn_check_material_anim = 0x7f07000a;
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000b;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000c;
  public static final int abc_btn_colored_material = 0x7f07000d;
  public static final int abc_btn_default_mtrl_shape = 0x7f07000e;
  public static final int abc_btn_radio_material = 0x7f07000f;
  public static final int abc_btn_radio_material_anim = 0x7f070010;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070011;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070012;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070013;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070014;
  public static final int abc_cab_background_internal_bg = 0x7f070015;
  public static final int abc_cab_background_top_material = 0x7f070016;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070017;
  public static final int abc_control_background_material = 0x7f070018;
  public static final int abc_dialog_material_background = 0x7f070019;
  public static final int abc_edit_text_material = 0x7f07001a;
  public static final int abc_ic_ab_back_material = 0x7f07001b;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001c;
  public static final int abc_ic_clear_material = 0x7f07001d;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001e;
  public static final int abc_ic_go_search_api_material = 0x7f07001f;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070020;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070021;
  public static final int abc_ic_menu_overflow_material = 0x7f070022;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070023;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070024;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070025;
  public static final int abc_ic_search_api_material = 0x7f070026;
  public static final int abc_ic_voice_search_api_material = 0x7f070027;
  public static final int abc_item_background_holo_dark = 0x7f070028;
  public static final int abc_item_background_holo_light = 0x7f070029;
  public static final int abc_list_divider_material = 0x7f07002a;
  public static final int abc_list_divider_mtrl_alpha = 0x7f07002b;
  public static final int abc_list_focused_holo = 0x7f07002c;
  public static final int abc_list_longpressed_holo = 0x7f07002d;
  public static final int abc_list_pressed_holo_dark = 0x7f07002e;
  public static final int abc_list_pressed_holo_light = 0x7f07002f;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f070030;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f070031;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f070032;
  public static final int abc_list_selector_disabled_holo_light = 0x7f070033;
  public static final int abc_list_selector_holo_dark = 0x7f070034;
  public static final int abc_list_selector_holo_light = 0x7f070035;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070036;
  public static final int abc_popup_background_mtrl_mult = 0x7f070037;
  public static final int abc_ratingbar_indicator_material = 0x7f070038;
  public static final int abc_ratingbar_material = 0x7f070039;
  public static final int abc_ratingbar_small_material = 0x7f07003a;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f07003b;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f07003c;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f07003d;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f07003e;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f07003f;
  public static final int abc_seekbar_thumb_material = 0x7f070040;
  public static final int abc_seekbar_tick_mark_material = 0x7f070041;
  public static final int abc_seekbar_track_material = 0x7f070042;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f070043;
  public static final int abc_spinner_textfield_background_material = 0x7f070044;
  /**
   * The numbering is not contiguous: the previous entry is 0x7f070044 and this one is 0x7f070047,
   * so 0x7f070045 and 0x7f070046 match no name here. Code must therefore look identifiers up by
   * name and never derive one by adding an offset to another.
   */
  public static final int abc_switch_thumb_material = 0x7f070047;
  public static final int abc_switch_track_mtrl_alpha = 0x7f070048;
  public static final int abc_tab_indicator_material = 0x7f070049;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004a;
  public static final int abc_text_cursor_material = 0x7f07004b;
  /**
   * A further gap sits here: abc_text_cursor_material is 0x7f07004b and this entry is 0x7f07004f,
   * leaving three values without a field.
   */
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f07004f;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f070050;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070051;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070052;
  public static final int abc_textfield_search_material = 0x7f070053;
  public static final int abc_vector_test = 0x7f070054;
  public static final int avd_hide_password = 0x7f070055;
  public static final int avd_show_password = 0x7f070056;
  /**
   * The sequence jumps from 0x7f070056 to 0x7f070073, so a reverse lookup of any value in that
   * range finds no field in this class.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f070073;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070074;
  public static final int btn_checkbox_unchecked_mtrl = 0x7f070075;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070076;
  public static final int btn_radio_off_mtrl = 0x7f070078;
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070079;
  public static final int btn_radio_on_mtrl = 0x7f07007a;
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f07007b;
  public static final int design_fab_background = 0x7f070087;
  public static final int design_ic_visibility = 0x7f070088;
  public static final int design_ic_visibility_off = 0x7f070089;
  public static final int design_password_eye = 0x7f07008a;
  public static final int design_snackbar_background = 0x7f07008b;
  /**
   * Values keep rising in declaration order even across larger jumps like this one, from
   * 0x7f07008b to 0x7f0700fc. A linear scan therefore confirms that no two names share a value.
   */
  public static final int ic_mtrl_checked_circle = 0x7f0700fc;
  public static final int ic_mtrl_chip_checked_black = 0x7f0700fd;
  public static final int ic_mtrl_chip_checked_circle = 0x7f0700fe;
  public static final int ic_mtrl_chip_close_circle = 0x7f0700ff;
  /**
   * The mtrl_ entries are broken by a single missing value: 0x7f0701b1 is followed by 0x7f0701b3,
   * so 0x7f0701b2 is unassigned in this class.
   */
  public static final int mtrl_dialog_background = 0x7f0701ac;
  public static final int mtrl_dropdown_arrow = 0x7f0701ad;
  public static final int mtrl_ic_arrow_drop_down = 0x7f0701ae;
  public static final int mtrl_ic_arrow_drop_up = 0x7f0701af;
  public static final int mtrl_ic_cancel = 0x7f0701b0;
  public static final int mtrl_ic_error = 0x7f0701b1;
  public static final int mtrl_popupmenu_background = 0x7f0701b3;
  public static final int mtrl_popupmenu_background_dark = 0x7f0701b4;
  public static final int mtrl_tabs_default_indicator = 0x7f0701b5;
  public static final int navigation_empty_icon = 0x7f0701b6;
  /**
   * The notification entries run from 0x7f0701b7 to 0x7f0701c2 without holes, giving 12 names in
   * 12 consecutive values.
   */
  public static final int notification_action_background = 0x7f0701b7;
  public static final int notification_bg = 0x7f0701b8;
  public static final int notification_bg_low = 0x7f0701b9;
  public static final int notification_bg_low_normal = 0x7f0701ba;
  public static final int notification_bg_low_pressed = 0x7f0701bb;
  public static final int notification_bg_normal = 0x7f0701bc;
  public static final int notification_bg_normal_pressed = 0x7f0701bd;
  public static final int notification_icon_background = 0x7f0701be;
  public static final int notification_template_icon_bg = 0x7f0701bf;
  public static final int notification_template_icon_low_bg = 0x7f0701c0;
  public static final int notification_tile_bg = 0x7f0701c1;
  public static final int notify_panel_notification_icon_bg = 0x7f0701c2;
  /**
   * The qmui_ entries run from 0x7f0701c7 to 0x7f0701e7 without holes, giving 33 names in 33
   * consecutive values. Nothing in the code guarantees that this contiguity survives an edit, so
   * readers should not rely on it.
   */
  public static final int qmui_divider = 0x7f0701c7;
  public static final int qmui_divider_bottom_bitmap = 0x7f0701c8;
  public static final int qmui_divider_top_bitmap = 0x7f0701c9;
  public static final int qmui_icon_checkbox_checked = 0x7f0701ca;
  public static final int qmui_icon_checkbox_normal = 0x7f0701cb;
  public static final int qmui_icon_checkmark = 0x7f0701cc;
  public static final int qmui_icon_chevron = 0x7f0701cd;
  public static final int qmui_icon_notify_done = 0x7f0701ce;
  public static final int qmui_icon_notify_error = 0x7f0701cf;
  public static final int qmui_icon_notify_info = 0x7f0701d0;
  public static final int qmui_icon_popup_close = 0x7f0701d1;
  public static final int qmui_icon_popup_close_with_bg = 0x7f0701d2;
  public static final int qmui_icon_pull_down = 0x7f0701d3;
  public static final int qmui_icon_quick_action_more_arrow_left = 0x7f0701d4;
  public static final int qmui_icon_quick_action_more_arrow_right = 0x7f0701d5;
  public static final int qmui_icon_scroll_bar = 0x7f0701d6;
  public static final int qmui_icon_switch_checked = 0x7f0701d7;
  public static final int qmui_icon_switch_normal = 0x7f0701d8;
  public static final int qmui_icon_tip_new = 0x7f0701d9;
  public static final int qmui_icon_topbar_back = 0x7f0701da;
  public static final int qmui_popup_arrow_down = 0x7f0701db;
  public static final int qmui_popup_bg = 0x7f0701dc;
  public static final int qmui_s_checkbox = 0x7f0701dd;
  public static final int qmui_s_icon_switch = 0x7f0701de;
  public static final int qmui_s_list_item_bg_1 = 0x7f0701df;
  public static final int qmui_s_list_item_bg_2 = 0x7f0701e0;
  public static final int qmui_s_switch_thumb = 0x7f0701e1;
  public static final int qmui_s_switch_track = 0x7f0701e2;
  public static final int qmui_switch_thumb = 0x7f0701e3;
  public static final int qmui_switch_thumb_checked = 0x7f0701e4;
  public static final int qmui_switch_track = 0x7f0701e5;
  public static final int qmui_switch_track_checked = 0x7f0701e6;
  public static final int qmui_tips_point = 0x7f0701e7;
  /**
   * These four are blank finals with no initialiser, so they are not compile-time constants.
   * Readers fetch each value from this class at run time rather than inlining it, and the names
   * cannot serve as case labels in a switch. Java requires each to be assigned exactly once before
   * the static initialiser finishes.
   */
  public static final int shadow_bottom;
  public static final int shadow_left;
  public static final int shadow_right;
  public static final int shadow_top;
  /**
   * After the shadow block the sequence resumes at 0x7f070211, well above shadow_top's 0x7f0701f2.
   */
  public static final int test_custom_background = 0x7f070211;
  public static final int tooltip_frame_dark = 0x7f070213;
  /**
   * tooltip_frame_light holds the largest value in the class, 0x7f070214. Between
   * test_custom_background and here only 0x7f070212 is skipped.
   */
  public static final int tooltip_frame_light = 0x7f070214;

  static {
    // This block runs once, when the class is first initialised and before any other class can
    // read these fields. The numbers 0x7f0701ef to 0x7f0701f2 fall between qmui_tips_point
    // (0x7f0701e7) and test_custom_background (0x7f070211), which keeps the whole class in
    // ascending order. Removing any one assignment would stop the class from compiling, because a
    // blank final must be definitely assigned.
    shadow_bottom = 0x7f0701ef;
    shadow_left = 0x7f0701f0;
    shadow_right = 0x7f0701f1;
    shadow_top = 0x7f0701f2;
  }

  /**
   * The constructor is private and empty, so no instance of R$drawable can be created from
   * outside; callers only read the static fields.
   */
  private R$drawable() {
  }
}
