package com.torrodor.sec;

/**
 * DepthEngine looks up an IS_DEMO field here by reflection; it declares none.
 */
public abstract class SecUtils {
}
