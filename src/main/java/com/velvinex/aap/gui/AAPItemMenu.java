package com.velvinex.aap.gui;

/**
 * Marker sub-interface of {@link AAPMenu} for AAP item menus.
 */
public interface AAPItemMenu extends AAPMenu {}
