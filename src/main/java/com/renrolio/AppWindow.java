package com.renrolio;

/**
 * Marker interface for application windows.
 */
public interface AppWindow {
}
