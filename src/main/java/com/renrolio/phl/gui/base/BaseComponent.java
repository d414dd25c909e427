/*
 * Empty subclass of the AWT Component that adds no fields or methods.
 */
package com.renrolio.phl.gui.base;

import java.awt.Component;

public class BaseComponent extends Component
{
}
