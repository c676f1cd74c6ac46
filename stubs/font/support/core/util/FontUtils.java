// Stand-in for the font helper font.support.core.util.FontUtils (no registry serves it): keeps the default font's asset path.
package font.support.core.util;

public final class FontUtils {
	private static String defaultFont;

	public static void setDefaultFont(String assetPath) {
		defaultFont = assetPath;
	}
}
