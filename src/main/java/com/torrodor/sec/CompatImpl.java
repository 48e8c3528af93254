/*
 * Empty abstract base with no members; a subclass gains only the type from it.
 */
package com.torrodor.sec;

public abstract class CompatImpl {
}
