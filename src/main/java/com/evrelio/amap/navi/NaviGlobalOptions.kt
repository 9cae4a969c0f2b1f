/*
 * Process-wide navigation type, default 1, overwritten each time initOptionsAndStartNavi runs.
 */
package com.evrelio.amap.navi

class NaviGlobalOptions {
    companion object {
        var naviType: Int = 1;
    }

}
