/*
 * Declares Callback as an interface with no members to implement.
 */
package com.renrolio.phl.ui;

public interface Callback {}
