/*
 * Empty class with no fields or methods; it carries no state.
 */
package com.torrodor.sec;

public class FilterItem {
}
