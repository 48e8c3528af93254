package com.torrodor.sec;

/**
 * One row or column of a flow: ties its widgets together when laid out.
 */
public interface HelperWidget {
    void applyConstraints(int index, boolean isRtl, boolean isLast);
}
