/*
 * Exposes one static array of twelve int identifiers, shared by reference.
 */
package com.torrodor.sec;

public abstract class ThemeAttrs {
    public static final int[] ATTRS = new int[]{16842948, 16842987, 16842993, 2130903481, 2130903482, 2130903483, 2130903484, 2130903485, 2130903629, 2130903907, 2130903961, 2130903967};
}
