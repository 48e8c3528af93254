/*
 * Single-method test that accepts or rejects one FilterItem.
 */
package com.torrodor.sec;

public interface ItemFilter {
    boolean accept(FilterItem item);
}
