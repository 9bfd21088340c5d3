/*
 * Maps drawable names to integer IDs, all in the 0x7f08 range, as static fields read by name from
 * elsewhere. Most fields are literal constants. The background, cell, fade, action icon and
 * light_up rectangle entries are blank finals assigned in the static block, so other classes read
 * them at run time instead of inlining them. The thirteen cell_rectangle fields form a family: one
 * unsuffixed base entry plus twelve entries keyed by a power-of-two suffix.
 */
package app.res;

public abstract class DrawableRes {

	/**
	 * IDs from abc_ab_share_pack_mtrl_alpha to abc_vector_test climb in steps of one, except for a
	 * skip from 0x7f08002c to 0x7f08002e. So across that point an ID cannot be derived as an
	 * offset from the first field.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080011;
	public static final int abc_action_bar_item_background_material = 0x7f080012;
	public static final int abc_btn_borderless_material = 0x7f080013;
	public static final int abc_btn_check_material = 0x7f080014;
	public static final int abc_btn_check_material_anim = 0x7f080015;
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080016;
	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080017;
	public static final int abc_btn_colored_material = 0x7f080018;
	public static final int abc_btn_default_mtrl_shape = 0x7f080019;
	public static final int abc_btn_radio_material = 0x7f08001a;
	public static final int abc_btn_radio_material_anim = 0x7f08001b;
	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08001c;
	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08001d;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08001e;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08001f;
	public static final int abc_cab_background_internal_bg = 0x7f080020;
	public static final int abc_cab_background_top_material = 0x7f080021;
	public static final int abc_cab_background_top_mtrl_alpha = 0x7f080022;
	public static final int abc_control_background_material = 0x7f080023;
	public static final int abc_dialog_material_background = 0x7f080024;
	public static final int abc_edit_text_material = 0x7f080025;
	public static final int abc_ic_ab_back_material = 0x7f080026;
	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080027;
	public static final int abc_ic_clear_material = 0x7f080028;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080029;
	public static final int abc_ic_go_search_api_material = 0x7f08002a;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08002b;
	public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08002c;
	public static final int abc_ic_menu_overflow_material = 0x7f08002e;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08002f;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080030;
	public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080031;
	public static final int abc_ic_search_api_material = 0x7f080032;
	public static final int abc_ic_voice_search_api_material = 0x7f080033;
	public static final int abc_item_background_holo_dark = 0x7f080034;
	public static final int abc_item_background_holo_light = 0x7f080035;
	public static final int abc_list_divider_material = 0x7f080036;
	public static final int abc_list_divider_mtrl_alpha = 0x7f080037;
	public static final int abc_list_focused_holo = 0x7f080038;
	public static final int abc_list_longpressed_holo = 0x7f080039;
	public static final int abc_list_pressed_holo_dark = 0x7f08003a;
	public static final int abc_list_pressed_holo_light = 0x7f08003b;
	public static final int abc_list_selector_background_transition_holo_dark = 0x7f08003c;
	public static final int abc_list_selector_background_transition_holo_light = 0x7f08003d;
	public static final int abc_list_selector_disabled_holo_dark = 0x7f08003e;
	public static final int abc_list_selector_disabled_holo_light = 0x7f08003f;
	public static final int abc_list_selector_holo_dark = 0x7f080040;
	public static final int abc_list_selector_holo_light = 0x7f080041;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080042;
	public static final int abc_popup_background_mtrl_mult = 0x7f080043;
	public static final int abc_ratingbar_indicator_material = 0x7f080044;
	public static final int abc_ratingbar_material = 0x7f080045;
	public static final int abc_ratingbar_small_material = 0x7f080046;
	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080047;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080048;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080049;
	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08004a;
	public static final int abc_scrubber_track_mtrl_alpha = 0x7f08004b;
	public static final int abc_seekbar_thumb_material = 0x7f08004c;
	public static final int abc_seekbar_tick_mark_material = 0x7f08004d;
	public static final int abc_seekbar_track_material = 0x7f08004e;
	public static final int abc_spinner_mtrl_am_alpha = 0x7f08004f;
	public static final int abc_spinner_textfield_background_material = 0x7f080050;
	public static final int abc_star_black_48dp = 0x7f080051;
	public static final int abc_star_half_black_48dp = 0x7f080052;
	public static final int abc_switch_thumb_material = 0x7f080053;
	public static final int abc_switch_track_mtrl_alpha = 0x7f080054;
	public static final int abc_tab_indicator_material = 0x7f080055;
	public static final int abc_tab_indicator_mtrl_alpha = 0x7f080056;
	public static final int abc_text_cursor_material = 0x7f080057;
	public static final int abc_text_select_handle_left_mtrl = 0x7f080058;
	public static final int abc_text_select_handle_middle_mtrl = 0x7f080059;
	public static final int abc_text_select_handle_right_mtrl = 0x7f08005a;
	public static final int abc_textfield_activated_mtrl_alpha = 0x7f08005b;
	public static final int abc_textfield_default_mtrl_alpha = 0x7f08005c;
	public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08005d;
	public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005e;
	public static final int abc_textfield_search_material = 0x7f08005f;
	public static final int abc_vector_test = 0x7f080060;
	/**
	 * background_rectangle is a blank final, assigned 0x7f0800ae in the static block, so it is not
	 * a constant expression and cannot appear as a switch case label.
	 */
	public static final int background_rectangle;
	public static final int btn_checkbox_checked_mtrl = 0x7f0800cd;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800ce;
	public static final int btn_checkbox_unchecked_mtrl = 0x7f0800cf;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800d0;
	/**
	 * The btn_radio IDs are not contiguous (0x7f0800df, e1, e6, e8), unlike the checkbox group
	 * just above them, which runs cd to d0.
	 */
	public static final int btn_radio_off_mtrl = 0x7f0800df;
	public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800e1;
	public static final int btn_radio_on_mtrl = 0x7f0800e6;
	public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800e8;
	/**
	 * cell_rectangle and its suffixed variants are declared in mixed suffix order, and all are
	 * blank finals. Their IDs rise in the text order of the suffix rather than its numeric value:
	 * 0x7f0800ec for the base, then 1024, 128, 16, 2, 2048, 256, 32, 4, 4096, 512, 64 and 8,
	 * ending at 0x7f0800f8. So the ID cannot be computed from the suffix number (2 gives
	 * 0x7f0800f0, 4 gives 0x7f0800f4), and a lookup by value needs an explicit mapping for each
	 * field.
	 */
	public static final int cell_rectangle;
	public static final int cell_rectangle_4;
	public static final int cell_rectangle_16;
	public static final int cell_rectangle_64;
	public static final int cell_rectangle_256;
	public static final int cell_rectangle_1024;
	public static final int cell_rectangle_8;
	public static final int cell_rectangle_32;
	public static final int cell_rectangle_128;
	public static final int cell_rectangle_512;
	public static final int cell_rectangle_2048;
	public static final int cell_rectangle_4096;
	public static final int cell_rectangle_2;
	public static final int fade_rectangle;
	public static final int ic_action_refresh;
	public static final int ic_action_undo;
	public static final int light_up_rectangle;
	/**
	 * test_level_drawable and the tooltip frames hold literal IDs above those of the notification
	 * entries declared after them, so declaration order does not follow ID order.
	 */
	public static final int test_level_drawable = 0x7f0804ce;
	public static final int tooltip_frame_dark = 0x7f0804eb;
	public static final int tooltip_frame_light = 0x7f0804ec;
	/**
	 * The notification IDs run from 0x7f08038a to 0x7f080396 with one skip, at 0x7f080392, between
	 * notification_icon_background and notification_template_icon_bg.
	 */
	public static final int notification_action_background = 0x7f08038a;
	public static final int notification_bg = 0x7f08038b;
	public static final int notification_bg_low = 0x7f08038c;
	public static final int notification_bg_low_normal = 0x7f08038d;
	public static final int notification_bg_low_pressed = 0x7f08038e;
	public static final int notification_bg_normal = 0x7f08038f;
	public static final int notification_bg_normal_pressed = 0x7f080390;
	public static final int notification_icon_background = 0x7f080391;
	public static final int notification_template_icon_bg = 0x7f080393;
	public static final int notification_template_icon_low_bg = 0x7f080394;
	public static final int notification_tile_bg = 0x7f080395;
	public static final int notify_panel_notification_icon_bg = 0x7f080396;

	static {
		background_rectangle = 0x7f0800ae;
		// Worked example: cell_rectangle takes 0x7f0800ec and cell_rectangle_1024 takes the next
		// value, 0x7f0800ed, even though 1024 is declared after 4, 16, 64 and 256.
		cell_rectangle = 0x7f0800ec;
		cell_rectangle_4 = 0x7f0800f4;
		cell_rectangle_16 = 0x7f0800ef;
		cell_rectangle_64 = 0x7f0800f7;
		cell_rectangle_256 = 0x7f0800f2;
		cell_rectangle_1024 = 0x7f0800ed;
		cell_rectangle_8 = 0x7f0800f8;
		cell_rectangle_32 = 0x7f0800f3;
		cell_rectangle_128 = 0x7f0800ee;
		cell_rectangle_512 = 0x7f0800f6;
		cell_rectangle_2048 = 0x7f0800f1;
		cell_rectangle_4096 = 0x7f0800f5;
		cell_rectangle_2 = 0x7f0800f0;
		// The last four take scattered IDs, from 0x7f080155 up to 0x7f08033b, well apart from the
		// cell block.
		fade_rectangle = 0x7f080155;
		ic_action_refresh = 0x7f080232;
		ic_action_undo = 0x7f080237;
		light_up_rectangle = 0x7f08033b;
	}
}
