package com.renrolio.phl.ui;

import java.awt.Component;

/**
 * A base Widget. 
 */
public class Widget extends Component {}
