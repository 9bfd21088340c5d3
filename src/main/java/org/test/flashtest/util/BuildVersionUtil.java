/*
 * Turns an integer platform level into a readable release label, in two formats. The two-argument
 * form wraps a caller-supplied level string in the release name. The one-argument form prefixes
 * the number itself and uses a fixed version string. Both are static lookups with no shared state,
 * and their tables differ: the first covers levels 3 to 34, the second 3 to 31, and neither has a
 * case for 20.
 */
package org.test.flashtest.util;

public class BuildVersionUtil {

	/**
	 * Returns the name followed by apiLevel in parentheses, e.g. (28, "9") gives "Pie (9)". From
	 * 29 on, the parentheses start with "api=", so (33, "13") gives "Android 13 (api=13)".
	 */
	public static String getPlatformVersionName(int ver, String apiLevel)
	{
		String name;
		switch(ver)
		{
		case 3:
			name ="Cupcake (" + apiLevel +")";
			break;
		case 4:
			name = "Donut (" + apiLevel +")";
			break;
		case 5:
			name = "Eclair (" + apiLevel +")";
			break;
		case 6:
			name = "Eclair_01 (" + apiLevel +")";
			break;
		case 7:
			name = "Eclair Mr1 (" + apiLevel +")";
			break;
		case 8:
			name = "Froyo (" + apiLevel +")";
			break;
		case 9:
			name = "Gingerbread (" + apiLevel +")";
			break;
		case 10:
			name = "Gingerbread Mr1 (" + apiLevel +")";
			break;
		case 11:
			name = "Honycomb (" + apiLevel +")";
			break;
		case 12:
			name = "Honycomb Mr1 (" + apiLevel +")";
			break;
		case 13:
			name = "Honycomb Mr2 (" + apiLevel +")";
			break;
		case 14:
			name = "Icream sandwith (" + apiLevel +")";
			break;
		case 15:
			name = "Icream sandwith Mr1 (" + apiLevel +")";
			break;
		case 16:
			name = "Jelly bean (" + apiLevel +")";
			break;
		case 17:
			name = "Jelly bean Mr1 (" + apiLevel +")";
			break;
		case 18:
			name = "Jelly bean Mr2 (" + apiLevel +")";
			break;
		case 19:
			name = "KitKat (" + apiLevel +")";
			break;
		case 21:
			name = "Lollipop (" + apiLevel +")";
			break;
		case 22:
			name = "Lollipop Mr1 (" + apiLevel +")";
			break;
		case 23:
			name = "Marshmallow (" + apiLevel +")";
			break;
		case 24:
			name = "Nougat (" + apiLevel +")";
			break;
		case 25:
			name = "Nougat Mr1 (" + apiLevel +")";
			break;
		case 26:
			name = "Oreo (" + apiLevel +")";
			break;
		case 27:
			name = "Oreo Mr1 (" + apiLevel +")";
			break;
		case 28:
			name = "Pie (" + apiLevel +")";
			break;
		case 29:
			name = "Android 10 (api=" + apiLevel +")";
			break;
		case 30:
			name = "Android 11 (api=" + apiLevel +")";
			break;
		case 31:
			name = "Android 12 (api=" + apiLevel +")";
			break;
		case 32:
			name = "Android 12L (api=" + apiLevel +")";
			break;
		case 33:
			name = "Android 13 (api=" + apiLevel +")";
			break;
		case 34:
			name = "Android 14 (api=" + apiLevel +")";
			break;
		// Unmatched levels such as 20 or 35 return early, so the caller gets the raw level string
		// with no name. A null apiLevel comes back as null here, while matched cases turn it into
		// the text "null".
		default:
			return apiLevel;
		}
		
		return name;
	}

	/**
	 * Returns "[*ver] " followed by a name with a fixed version, e.g. 28 gives "[*28] Pie (9.0)";
	 * no caller text is involved.
	 */
	public static String getPlatformVersionName(int ver)
	{
		String name;
		switch(ver)
		{
		case 3:
			name = "Cupcake (1.5)";
			break;
		case 4:
			name = "Donut (1.6)";
			break;
		case 5:
			name = "Eclair (2.0)";
			break;
		case 6:
			name = "Eclair_01 (2.0.1)";
			break;
		case 7:
			name = "Eclair Mr1 (2.1.x)";
			break;
		case 8:
			name = "Froyo (2.2.x)";
			break;
		case 9:
			name = "Gingerbread (2.3)";
			break;
		case 10:
			name = "Gingerbread Mr1 (2.3.3)";
			break;
		case 11:
			name = "Honycomb (3.0.x)";
			break;
		case 12:
			name = "Honycomb Mr1 (3.1.x)";
			break;
		case 13:
			name = "Honycomb Mr2 (3.2)";
			break;
		case 14:
			name = "Icream sandwith (4.0)";
			break;
		case 15:
			name = "Icream sandwith Mr1 (4.0.3)";
			break;
		case 16:
			name = "Jelly bean (4.1.2)";
			break;
		case 17:
			name = "Jelly bean (4.2)";
			break;
		case 18:
			name = "Jelly bean Mr2 (4.3)";
			break;
		case 19:
			name = "KitKat (4.4)";
			break;
		case 21:
			name = "Lollipop (5.0)";
			break;
		case 22:
			name = "Lollipop (5.1)";
			break;
		case 23:
			name = "Marshmallow (6.0)";
			break;
		case 24:
			name = "Nougat (7.0)";
			break;
		case 25:
			name = "Nougat Mr1(7.1)";
			break;
		case 26:
			name = "Oreo (8.0)";
			break;
		case 27:
			name = "Oreo (8.1)";
			break;
		case 28:
			name = "Pie (9.0)";
			break;
		case 29:
			name = "Q (10.0)";
			break;
		case 30:
			name = "R (11.0)";
			break;
		case 31:
			name = "S (12.0)";
			break;
		// Unlisted levels, including 20 and anything above 31, still keep their number, e.g. 32
		// gives "[*32] Unknown".
		default:
			name = "Unknown";
		}
		
		return "[*" + ver + "] " + name;
	}
}
