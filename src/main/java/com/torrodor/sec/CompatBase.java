/*
 * Abstract subclass of CompatImpl that adds no members of its own.
 */
package com.torrodor.sec;

public abstract class CompatBase extends CompatImpl {
}
