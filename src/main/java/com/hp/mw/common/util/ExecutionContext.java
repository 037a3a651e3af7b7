package com.hp.mw.common.util;

/**
 * The context an <code>Executable</code> runs in.
 */
public interface ExecutionContext {
}
