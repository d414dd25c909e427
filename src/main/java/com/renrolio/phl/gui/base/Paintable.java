/*
 * Marker interface that declares no methods for implementers to provide.
 */
package com.renrolio.phl.gui.base;

public interface Paintable {

}
