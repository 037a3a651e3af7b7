package com.hp.mw.common.util;

/**
 * An empty <code>ExecutionContext</code>.
 */
public class BasicExecutionContext implements ExecutionContext {
}
