package com.melvato.movecoachlib.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.melvato.movecoachlib.util.FontManager;

/**
 * A button whose text is an icon of the icon font.
 */
public class AwesomeButton extends AppCompatButton {

    public AwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontManager.getTypeface(FontManager.FONTAWESOME));
    }
}
