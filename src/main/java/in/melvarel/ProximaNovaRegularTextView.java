/*
 * Sets one shared typeface on every instance, loading it from the app's assets the first time
 * either constructor runs.
 */
package in.melvarel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in ProximaNova Regular, read from assets/fonts/ProximaNova-Regular.otf. The typeface
 * is loaded once and shared.
 */
public class ProximaNovaRegularTextView extends TextView {

    /**
     * Static, so one copy serves all instances; it keeps only the typeface and no Context.
     */
    private static Typeface typeface;

    public ProximaNovaRegularTextView(Context context) {
        super(context);
        applyFont(context);
    }

    public ProximaNovaRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // Only the first view reads the asset file; each later view reuses the stored typeface.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Regular.otf");
        }
        setTypeface(typeface);
    }
}
