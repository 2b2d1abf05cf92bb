package com.velvinex.aap.gui;

/**
 * Marker for AAP GUI menus.
 */
public interface AAPMenu {}
