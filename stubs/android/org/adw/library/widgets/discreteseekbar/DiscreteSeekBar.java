// Stand-in for the DiscreteSeekBar library widget (not the real library): a plain
// android.widget.SeekBar whose changes are reported through DiscreteSeekBar's own
// three-callback OnProgressChangeListener. Range and value come from android:min/android:max/
// android:progress or from the library's dsb_min/dsb_max/dsb_value attributes in the layout.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * This stub is a plain SeekBar, so dragging it shows no floating value bubble, unlike the
 * library's DiscreteSeekBar, which draws its own value indicator by default.
 */
public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private OnProgressChangeListener progressChangeListener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The library's own attributes, found by name whatever namespace the layout gave them.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("dsb_max".equals(name)) {
                    setMax(attrs.getAttributeIntValue(i, getMax()));
                } else if ("dsb_min".equals(name)) {
                    setMin(attrs.getAttributeIntValue(i, getMin()));
                }
            }
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("dsb_value".equals(attrs.getAttributeName(i))) {
                    setProgress(attrs.getAttributeIntValue(i, getProgress()));
                }
            }
        }
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progressChangeListener != null) {
                    progressChangeListener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (progressChangeListener != null) {
                    progressChangeListener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressChangeListener != null) {
                    progressChangeListener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        progressChangeListener = listener;
    }
}
