package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.renvator.vapeassistant.R;

/**
 * Stand-in for the MaterialNumberPicker library (not served): a NumberPicker whose range and first
 * value come from the layout attributes npMinValue, npMaxValue and npDefaultValue.
 */
public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaterialNumberPicker);
        setMinValue(array.getInt(R.styleable.MaterialNumberPicker_npMinValue, 0));
        setMaxValue(array.getInt(R.styleable.MaterialNumberPicker_npMaxValue, 0));
        setValue(array.getInt(R.styleable.MaterialNumberPicker_npDefaultValue, getMinValue()));
        array.recycle();
    }
}
