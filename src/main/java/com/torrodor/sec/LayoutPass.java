package com.torrodor.sec;

/**
 * One layout pass, handed to each helper's layoutGrid.
 */
public final class LayoutPass {
}
