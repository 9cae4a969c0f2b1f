/*
 * Declares an empty class with no fields, constructor parameters or methods.
 */
package com.evrelio.amap.navi

class UnifiedAmapNaviPaths {

}
