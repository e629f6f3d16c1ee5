/*
 * A TextView whose three constructors each apply the shared icon typeface, so any glyph set as its
 * text is drawn from the icon font instead of the default font.
 */
package com.dalvivo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DalvivoIconView extends TextView {
    
    public DalvivoIconView(Context context) {
        super(context);
        setTypeface(DalvivoIconFont.getIconTypeface());
    }
    
    public DalvivoIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(DalvivoIconFont.getIconTypeface());
    }
    
    public DalvivoIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(DalvivoIconFont.getIconTypeface());
    }
    
}
