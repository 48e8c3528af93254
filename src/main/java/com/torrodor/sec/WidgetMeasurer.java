package com.torrodor.sec;

/**
 * Measures a widget for the request in params and writes the result into params.
 */
public interface WidgetMeasurer {
    void measure(ConstraintWidget widget, MeasureParams params);
}
