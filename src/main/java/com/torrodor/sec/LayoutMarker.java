/*
 * Declares an empty marker interface with no members.
 */
package com.torrodor.sec;

public interface LayoutMarker {
}
