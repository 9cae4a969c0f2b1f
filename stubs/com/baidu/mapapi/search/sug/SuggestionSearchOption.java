// Stand-in for the Baidu search SDK's suggestion request (not served).
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {
    String city = "", keyword = "";

    public SuggestionSearchOption city(String c) { city = c == null ? "" : c; return this; }

    public SuggestionSearchOption keyword(String k) { keyword = k == null ? "" : k; return this; }
}
