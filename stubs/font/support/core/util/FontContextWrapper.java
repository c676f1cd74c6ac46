// Stand-in for the font helper font.support.core.util.FontContextWrapper (no registry serves it): wraps the base context unchanged.
package font.support.core.util;

import android.content.Context;
import android.content.ContextWrapper;

public class FontContextWrapper extends ContextWrapper {
	public FontContextWrapper(Context base) {
		super(base);
	}
}
