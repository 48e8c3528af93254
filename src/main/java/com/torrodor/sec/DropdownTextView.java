package com.torrodor.sec;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * Text view of a dropdown; its list highlights the selected item in these colors.
 */
public final class DropdownTextView extends TextView {
    public int selectedItemColor;
    public ColorStateList selectedItemRippleColor;

    public DropdownTextView(Context context) {
        super(context);
    }
}
