/*
 * Holds integer IDs for named colors as static constants, so other code can refer to a color by
 * field name instead of by a raw number. Every ID here shares the 0x7f06 high half. Most fields
 * are compile-time constant literals, but four are blank finals that the static block at the end
 * fills in, which makes them ordinary runtime values. Being abstract with only static members, the
 * class is used through its fields and needs no instance.
 */
package app.res;

public abstract class ColorRes {

	/**
	 * The abc_ entries form an unbroken ascending run from 0x7f060005 to 0x7f06001d. The entries
	 * after them do not follow a single order, so nothing may rely on neighbouring fields holding
	 * neighbouring values.
	 */
	public static final int abc_background_cache_hint_selector_material_dark = 0x7f060005;
	public static final int abc_background_cache_hint_selector_material_light = 0x7f060006;
	public static final int abc_btn_colored_borderless_text_material = 0x7f060007;
	public static final int abc_btn_colored_text_material = 0x7f060008;
	public static final int abc_color_highlight_material = 0x7f060009;
	public static final int abc_decor_view_status_guard = 0x7f06000a;
	public static final int abc_decor_view_status_guard_light = 0x7f06000b;
	public static final int abc_hint_foreground_material_dark = 0x7f06000c;
	public static final int abc_hint_foreground_material_light = 0x7f06000d;
	public static final int abc_primary_text_disable_only_material_dark = 0x7f06000e;
	public static final int abc_primary_text_disable_only_material_light = 0x7f06000f;
	public static final int abc_primary_text_material_dark = 0x7f060010;
	public static final int abc_primary_text_material_light = 0x7f060011;
	public static final int abc_search_url_text = 0x7f060012;
	public static final int abc_search_url_text_normal = 0x7f060013;
	public static final int abc_search_url_text_pressed = 0x7f060014;
	public static final int abc_search_url_text_selected = 0x7f060015;
	public static final int abc_secondary_text_material_dark = 0x7f060016;
	public static final int abc_secondary_text_material_light = 0x7f060017;
	public static final int abc_tint_btn_checkable = 0x7f060018;
	public static final int abc_tint_default = 0x7f060019;
	public static final int abc_tint_edittext = 0x7f06001a;
	public static final int abc_tint_seek_thumb = 0x7f06001b;
	public static final int abc_tint_spinner = 0x7f06001c;
	public static final int abc_tint_switch_track = 0x7f06001d;
	public static final int accent_material_dark = 0x7f060029;
	public static final int accent_material_light = 0x7f06002a;
	public static final int androidx_core_ripple_material_light = 0x7f06002b;
	public static final int androidx_core_secondary_text_default_material_light = 0x7f06002c;
	/**
	 * Declared without a value, background is a blank final: the compiler requires exactly one
	 * assignment, made in the static block. Because it is not a constant expression, it cannot
	 * serve as a switch case label or an annotation value.
	 */
	public static final int background;
	public static final int bright_foreground_material_dark = 0x7f060044;
	public static final int bright_foreground_material_light = 0x7f060045;
	public static final int material_blue_grey_800 = 0x7f0600bb;
	public static final int material_blue_grey_900 = 0x7f0600bc;
	public static final int material_blue_grey_950 = 0x7f0600bd;
	public static final int material_deep_teal_200 = 0x7f0600be;
	public static final int material_deep_teal_500 = 0x7f0600bf;
	public static final int material_grey_100 = 0x7f0600c0;
	public static final int material_grey_300 = 0x7f0600c1;
	public static final int material_grey_50 = 0x7f0600c2;
	public static final int material_grey_600 = 0x7f0600c3;
	public static final int material_grey_800 = 0x7f0600c4;
	public static final int material_grey_850 = 0x7f0600c5;
	public static final int material_grey_900 = 0x7f0600c6;
	public static final int notification_action_color_filter = 0x7f060105;
	public static final int notification_icon_bg_color = 0x7f060106;
	public static final int primary_dark_material_dark = 0x7f06010a;
	public static final int primary_dark_material_light = 0x7f06010b;
	public static final int primary_material_dark = 0x7f06010c;
	public static final int primary_material_light = 0x7f06010d;
	public static final int primary_text_default_material_dark = 0x7f06010e;
	public static final int primary_text_default_material_light = 0x7f06010f;
	public static final int primary_text_disabled_material_dark = 0x7f060110;
	public static final int primary_text_disabled_material_light = 0x7f060111;
	public static final int ripple_material_dark = 0x7f060115;
	public static final int ripple_material_light = 0x7f060116;
	public static final int secondary_text_default_material_dark = 0x7f060117;
	public static final int secondary_text_default_material_light = 0x7f060118;
	public static final int secondary_text_disabled_material_dark = 0x7f060119;
	public static final int secondary_text_disabled_material_light = 0x7f06011a;
	/**
	 * text_black, text_dkgray and text_white are blank finals like background, while text_brown
	 * between them is a literal constant. So a switch on a color ID may use case
	 * ColorRes.text_brown but not case ColorRes.text_black.
	 */
	public static final int text_black;
	public static final int text_brown = 0x7f060127;
	public static final int text_dkgray;
	public static final int text_white;
	public static final int tooltip_background_dark = 0x7f06012c;
	public static final int tooltip_background_light = 0x7f06012d;
	/**
	 * This run of IDs, from 0x7f060035 upward, is lower than the tooltip entries declared above
	 * it, so declaration order and ID order differ here.
	 */
	public static final int background_floating_material_dark = 0x7f060035;
	public static final int background_floating_material_light = 0x7f060036;
	public static final int background_material_dark = 0x7f060037;
	public static final int background_material_light = 0x7f06003a;
	public static final int bright_foreground_disabled_material_dark = 0x7f060040;
	public static final int bright_foreground_disabled_material_light = 0x7f060041;
	public static final int bright_foreground_inverse_material_dark = 0x7f060042;
	public static final int bright_foreground_inverse_material_light = 0x7f060043;
	public static final int button_material_dark = 0x7f06004b;
	public static final int button_material_light = 0x7f06004c;
	public static final int dim_foreground_disabled_material_dark = 0x7f0600a5;
	public static final int dim_foreground_disabled_material_light = 0x7f0600a6;
	public static final int dim_foreground_material_dark = 0x7f0600a7;
	public static final int dim_foreground_material_light = 0x7f0600a8;
	public static final int error_color_material_dark = 0x7f0600ab;
	public static final int error_color_material_light = 0x7f0600ac;
	public static final int foreground_material_dark = 0x7f0600af;
	public static final int foreground_material_light = 0x7f0600b0;
	public static final int highlighted_text_material_dark = 0x7f0600b5;
	public static final int highlighted_text_material_light = 0x7f0600b6;
	public static final int switch_thumb_disabled_material_dark = 0x7f06011c;
	public static final int switch_thumb_disabled_material_light = 0x7f06011d;
	public static final int switch_thumb_material_dark = 0x7f06011e;
	public static final int switch_thumb_material_light = 0x7f06011f;
	public static final int switch_thumb_normal_material_dark = 0x7f060120;
	public static final int switch_thumb_normal_material_light = 0x7f060121;

	static {
		// background gets 0x7f06002f, which falls between
		// androidx_core_secondary_text_default_material_light (0x7f06002c) and
		// background_floating_material_dark (0x7f060035).
		background = 0x7f06002f;
		text_black = 0x7f060126;
		text_dkgray = 0x7f060128;
		text_white = 0x7f06012b;
	}
}
