// Stand-in for authlib's PropertyMap: a profile's signed properties (skins); the stand-in keeps none.
package com.mojang.authlib.properties;

/**
 * Empty, unlike authlib's, which holds properties.
 */
public class PropertyMap {
}
