// Stand-in for the Baidu search SDK's indoor route result (not served; never produced here).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class IndoorRouteResult extends SearchResult {}
