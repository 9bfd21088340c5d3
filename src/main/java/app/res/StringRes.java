/*
 * Names integer IDs for text entries, all in the 0x7f10 range, as static fields. The first
 * twenty-nine fields, abc_ through status_bar_notification_info_overflow, are literal constants.
 * Of the game-related entries only game_2048_name is a literal; the other thirteen are blank
 * finals that the static block gives their values at class initialization.
 */
package app.res;

public abstract class StringRes {
	public static final int abc_action_bar_home_description = 0x7f100055;
	public static final int abc_action_bar_up_description = 0x7f100056;
	public static final int abc_action_menu_overflow_description = 0x7f100057;
	public static final int abc_action_mode_done = 0x7f100058;
	public static final int abc_activity_chooser_view_see_all = 0x7f100059;
	public static final int abc_activitychooserview_choose_application = 0x7f10005a;
	public static final int abc_capital_off = 0x7f10005b;
	public static final int abc_capital_on = 0x7f10005c;
	public static final int abc_menu_alt_shortcut_label = 0x7f10005d;
	public static final int abc_menu_ctrl_shortcut_label = 0x7f10005e;
	public static final int abc_menu_delete_shortcut_label = 0x7f10005f;
	public static final int abc_menu_enter_shortcut_label = 0x7f100060;
	public static final int abc_menu_function_shortcut_label = 0x7f100061;
	public static final int abc_menu_meta_shortcut_label = 0x7f100062;
	public static final int abc_menu_shift_shortcut_label = 0x7f100063;
	public static final int abc_menu_space_shortcut_label = 0x7f100064;
	public static final int abc_menu_sym_shortcut_label = 0x7f100065;
	public static final int abc_prepend_shortcut_label = 0x7f100066;
	public static final int abc_search_hint = 0x7f100067;
	public static final int abc_searchview_description_clear = 0x7f100068;
	public static final int abc_searchview_description_query = 0x7f100069;
	public static final int abc_searchview_description_search = 0x7f10006a;
	public static final int abc_searchview_description_submit = 0x7f10006b;
	public static final int abc_searchview_description_voice = 0x7f10006c;
	public static final int abc_shareactionprovider_share_with = 0x7f10006d;
	public static final int abc_shareactionprovider_share_with_application = 0x7f10006e;
	public static final int abc_toolbar_collapse_description = 0x7f10006f;
	public static final int search_menu_title = 0x7f1005df;
	public static final int status_bar_notification_info_overflow = 0x7f10067e;
	public static final int continue_game;
	public static final int endless;
	public static final int for_now;
	public static final int game_2048_header;
	/**
	 * game_2048_name is the constant 0x7f10028c, sitting between game_2048_header (0x7f10028b) and
	 * game_over (0x7f10028d). Unlike those two, it can be inlined by the compiler and used as a
	 * switch case label.
	 */
	public static final int game_2048_name = 0x7f10028c;
	public static final int game_over;
	public static final int go_on;
	public static final int high_score;
	public static final int instructions;
	public static final int reset;
	public static final int reset_dialog_message;
	public static final int reset_dialog_title;
	public static final int score;
	public static final int you_win;

	static {
		continue_game = 0x7f100124;
		endless = 0x7f10018d;
		for_now = 0x7f10023d;
		game_2048_header = 0x7f10028b;
		game_over = 0x7f10028d;
		go_on = 0x7f100294;
		high_score = 0x7f1002bd;
		instructions = 0x7f1002fe;
		reset = 0x7f10059d;
		reset_dialog_message = 0x7f10059e;
		reset_dialog_title = 0x7f10059f;
		score = 0x7f1005c0;
		you_win = 0x7f10072f;
	}
}
