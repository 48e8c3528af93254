/*
 * Abstract horizontal scroll view that also listens for adapter item selection; subclasses must
 * supply the listener methods.
 */
package com.torrodor.sec;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

public abstract class SpinnerScrollView extends HorizontalScrollView implements AdapterView.OnItemSelectedListener {
    protected SpinnerScrollView(Context context) {
        super(context);
    }
}
