/*
 * Click handler that parses the density field as a float and stores it in the given preferences
 * under the given key, then shows a toast. After saving, it greys out the save button, tags it
 * "off" and makes it non-clickable and disabled, so a further click does nothing until other code
 * re-enables it.
 */
package com.renvator.vapeassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class OnSaveDensityClickListener implements View.OnClickListener {
    private SharedPreferences preferences;
    private String prefKey;
    private Context context;

    private AppCompatImageButton saveButton;
    private EditText densityInput;

    public OnSaveDensityClickListener(SharedPreferences preferences, String prefKey, Context context,
                                      EditText densityInput, AppCompatImageButton saveButton) {
        this.preferences = preferences;
        this.prefKey = prefKey;
        this.context = context;
        this.densityInput = densityInput;
        this.saveButton = saveButton;
    }

    @Override
    public void onClick(View v) {
        // The clickability check makes clicks after a save, once the button is made non-clickable,
        // do nothing.
        if (v.isClickable()) {
            // apply writes the preference asynchronously, and the toast follows without waiting
            // for the write.
            preferences.edit().putFloat(prefKey, Float.valueOf(densityInput.getText().toString())).apply();
            Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show();
            saveButton.setImageResource(R.drawable.ic_save_not_active);
            saveButton.setTag("off");
            saveButton.setEnabled(false);
            saveButton.setClickable(false);
        }
    }
}
