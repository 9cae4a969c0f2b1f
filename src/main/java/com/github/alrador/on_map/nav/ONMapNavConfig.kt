package com.github.alrador.on_map.nav

/**
 * Creation options of the navigation view: realNav true guides along the device's real position.
 */
class ONMapNavConfig(val realNav: Boolean)
