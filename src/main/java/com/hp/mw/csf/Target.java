package com.hp.mw.csf;

/**
 * A service that applications are deployed to.
 */
public interface Target {
}
