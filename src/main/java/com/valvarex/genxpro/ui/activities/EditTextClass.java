/*
 * An EditText whose error call only sets the given icon as its right drawable and shows no error
 * text.
 */
package com.valvarex.genxpro.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class EditTextClass extends EditText {
    public EditTextClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        // The icon needs bounds set beforehand to be drawn; a null icon clears the right drawable.
        setCompoundDrawables(null, null, icon, null);
    }
}
