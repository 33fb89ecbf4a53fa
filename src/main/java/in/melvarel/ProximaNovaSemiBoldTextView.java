/*
 * Sets a semibold asset font on a TextView from both constructors. The first view to call
 * applyFont reads the asset into a static Typeface, and each later view reuses that object without
 * reading the asset again.
 */
package in.melvarel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in ProximaNova Semibold, read from assets/fonts/ProximaNova-Semibold.otf. The typeface
 * is loaded once and shared.
 */
public class ProximaNovaSemiBoldTextView extends TextView {

    /**
     * Null only before the first applyFont call. It is static, so it outlives every single view
     * and activity for as long as the process lives.
     */
    private static Typeface typeface;

    public ProximaNovaSemiBoldTextView(Context context) {
        super(context);
        applyFont(context);
    }

    public ProximaNovaSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    private void applyFont(Context context) {
        if (typeface == null) {
            // The asset is read through the first caller's context. Later contexts are never used
            // for loading.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Semibold.otf");
        }
        setTypeface(typeface);
    }
}
