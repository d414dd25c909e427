/*
 * Declares an empty marker interface; implementers take on no methods.
 */
package com.renrolio;

public interface ManagedWindow {

}
