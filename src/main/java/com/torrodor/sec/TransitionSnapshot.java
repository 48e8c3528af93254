/*
 * Declares no fields or methods of its own.
 */
package com.torrodor.sec;

public class TransitionSnapshot {
}
