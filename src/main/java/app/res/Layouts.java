/*
 * Declares int identifiers as public static final fields with no methods or mutable state. Fields
 * set at declaration are constant variables that javac inlines into callers. The others are blank
 * finals assigned once in the static block and read at run time. Values rise with declaration
 * order from 2131492864, with no repeats.
 */
package app.res;

/**
 * Final, and its only constructor is the public one the compiler supplies.
 */
public final class Layouts {
  /**
   * Blank final; it gets 2131492864, the smallest value here, from the static block.
   */
  public static final int abc_action_bar_title_item;

  public static final int abc_action_bar_up_container = 2131492865;

  public static final int abc_action_menu_item_layout;

  public static final int abc_action_menu_layout;

  public static final int abc_action_mode_bar = 2131492868;

  public static final int abc_action_mode_close_item_material;

  public static final int abc_activity_chooser_view = 2131492870;

  public static final int abc_activity_chooser_view_list_item = 2131492871;

  public static final int abc_alert_dialog_button_bar_material = 2131492872;

  public static final int abc_alert_dialog_material = 2131492873;

  public static final int abc_alert_dialog_title_material = 2131492874;

  /**
   * From here to abc_popup_menu_item_layout, 2131492875 to 2131492883 are all set in the static
   * block, so none of them can be a switch case label.
   */
  public static final int abc_cascading_menu_item_layout;

  public static final int abc_dialog_title_material;

  public static final int abc_expanded_menu_layout;

  public static final int abc_list_menu_item_checkbox;

  public static final int abc_list_menu_item_icon;

  public static final int abc_list_menu_item_layout;

  public static final int abc_list_menu_item_radio;

  public static final int abc_popup_menu_header_item_layout;

  public static final int abc_popup_menu_item_layout;

  public static final int abc_screen_content_include = 2131492884;

  public static final int abc_screen_simple;

  public static final int abc_screen_simple_overlay_action_mode;

  public static final int abc_screen_toolbar;

  public static final int abc_search_dropdown_item_icons_2line;

  public static final int abc_search_view;

  public static final int abc_select_dialog_material = 2131492890;

  public static final int abc_tooltip;

  /**
   * 2131492895 comes after a gap: no field here holds 2131492892 to 2131492894.
   */
  public static final int custom_dialog = 2131492895;

  /**
   * 2131492965 to 2131492970 are consecutive inline constants.
   */
  public static final int notification_action = 2131492965;

  public static final int notification_action_tombstone = 2131492966;

  public static final int notification_template_custom_big = 2131492967;

  public static final int notification_template_icon_group = 2131492968;

  public static final int notification_template_part_chronometer = 2131492969;

  public static final int notification_template_part_time = 2131492970;

  /**
   * 2131492971 is skipped between the previous field and this one.
   */
  public static final int select_dialog_item_material = 2131492972;

  public static final int select_dialog_multichoice_material = 2131492973;

  public static final int select_dialog_singlechoice_material = 2131492974;

  /**
   * Last field, a blank final set to 2131492977, the largest value in the class.
   */
  public static final int support_simple_spinner_dropdown_item;

  static {
    // Each blank final above gets exactly one assignment here when the class initializes. Dropping
    // a line fails compilation, while the order of the lines has no effect.
    abc_action_bar_title_item = 2131492864;
    abc_action_menu_item_layout = 2131492866;
    abc_action_menu_layout = 2131492867;
    abc_action_mode_close_item_material = 2131492869;
    abc_cascading_menu_item_layout = 2131492875;
    abc_dialog_title_material = 2131492876;
    abc_expanded_menu_layout = 2131492877;
    abc_list_menu_item_checkbox = 2131492878;
    abc_list_menu_item_icon = 2131492879;
    abc_list_menu_item_layout = 2131492880;
    abc_list_menu_item_radio = 2131492881;
    abc_popup_menu_header_item_layout = 2131492882;
    abc_popup_menu_item_layout = 2131492883;
    abc_screen_simple = 2131492885;
    abc_screen_simple_overlay_action_mode = 2131492886;
    abc_screen_toolbar = 2131492887;
    abc_search_dropdown_item_icons_2line = 2131492888;
    abc_search_view = 2131492889;
    abc_tooltip = 2131492891;
    support_simple_spinner_dropdown_item = 2131492977;
  }
}
