/*
 * Marks a Runnable as a worker task; it declares no extra methods.
 */
package com.si.mng.framework.ui;

public interface Worker extends java.lang.Runnable {}
