/*
 * Array adapter for a dropdown's list that highlights the row whose text equals the dropdown's
 * current text, using the dropdown's selected-item color, wrapped in a ripple when ripple colors
 * exist. updateColors derives two color state lists from the dropdown's selectedItemColor and
 * selectedItemRippleColor, and getView reads those lists for every row. The constructor runs
 * updateColors once, so it must be called again whenever those dropdown fields change, or rows
 * keep the old colors.
 */
package com.torrodor.sec;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

public final class ColorArrayAdapter extends ArrayAdapter {
    /**
     * Pressed color taken from the dropdown's ripple list, transparent in every other state; null
     * when the dropdown has no ripple list.
     */
    public ColorStateList rippleColors;
    public ColorStateList backgroundTintList;
    public final DropdownTextView dropdown;

    public ColorArrayAdapter(DropdownTextView textView, Context context, int resource, String[] items) {
        super(context, resource, items);
        dropdown = textView;
        updateColors();
    }

    public final void updateColors() {
        DropdownTextView view = this.dropdown;
        ColorStateList rippleSource = view.selectedItemRippleColor;
        ColorStateList backgroundTint = null;
        ColorStateList pressedColors;
        if (rippleSource != null) {
            // Example: with a pressed ripple color of 0x33000000, pressed rows map to 0x33000000,
            // and the empty state set maps everything else to 0, which is transparent.
            int[] pressedState = new int[]{android.R.attr.state_pressed};
            int[] pressedValues = new int[2];
            pressedValues[0] = rippleSource.getColorForState(pressedState, 0);
            pressedValues[1] = 0;
            int[][] pressedStates = new int[][]{pressedState, new int[0]};
            pressedColors = new ColorStateList(pressedStates, pressedValues);
        } else {
            pressedColors = null;
        }
        this.rippleColors = pressedColors;
        // Tint needs both a selected color and ripple colors; otherwise backgroundTintList is null.
        // ColorStateList takes the first matching state set, so selected beats hovered and the
        // empty set stays last as fallback.
        if (view.selectedItemColor != 0 && view.selectedItemRippleColor != null) {
            int[] tintValues = new int[3];
            int[] hoveredState = new int[]{android.R.attr.state_hovered, -android.R.attr.state_pressed};
            int[] selectedState = new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed};
            int selectedColor = view.selectedItemRippleColor.getColorForState(selectedState, 0);
            int hoveredColor = view.selectedItemRippleColor.getColorForState(hoveredState, 0);
            // Example: a 0x1F000000 selected ripple over a 0xFFFFFFFF selected color composites to
            // 0xFFE0E0E0, an opaque, slightly darker shade.
            tintValues[0] = ColorUtils.compositeColors(selectedColor, view.selectedItemColor);
            tintValues[1] = ColorUtils.compositeColors(hoveredColor, view.selectedItemColor);
            tintValues[2] = view.selectedItemColor;
            int[][] tintStates = new int[][]{selectedState, hoveredState, new int[0]};
            backgroundTint = new ColorStateList(tintStates, tintValues);
        }
        this.backgroundTintList = backgroundTint;
    }

    /**
     * Each call sets the row's background, either to the highlight or to null, because recycled
     * rows can still carry the highlight of an earlier position.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);
        // Rows that are not TextViews come back unchanged.
        if (itemView instanceof TextView) {
            Drawable drawable;
            TextView textView = (TextView) itemView;
            DropdownTextView view = this.dropdown;
            // Highlight the entry that matches the current text
            if (view.getText().toString().contentEquals(textView.getText()) && view.selectedItemColor != 0) {
                drawable = new ColorDrawable(view.selectedItemColor);
                // Without ripple colors the row gets the flat, untinted selected color; with them,
                // the tinted color becomes the ripple's content layer, and no mask is given.
                if (this.rippleColors != null) {
                    DrawableCompat.setTintList(drawable, this.backgroundTintList);
                    drawable = new RippleDrawable(this.rippleColors, drawable, null);
                }
            } else {
                drawable = null;
            }
            textView.setBackground(drawable);
        }
        return itemView;
    }
}
