// Working replacement for the Baidu search SDK's suggestion search over the shipped place table:
// places whose city starts with the option's city (any city if it is empty) and whose name contains
// the keyword, answered synchronously on the calling thread; no hit gives RESULT_NOT_FOUND and a null list.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.Places;
import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() {}

    public static SuggestionSearch newInstance() { return new SuggestionSearch(); }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener l) { listener = l; }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        List<SuggestionResult.SuggestionInfo> hits = new ArrayList<>();
        for (Places.Place p : Places.all()) {
            if (option.keyword.isEmpty() || !p.city.startsWith(option.city) || !p.name.contains(option.keyword)) continue;
            SuggestionResult.SuggestionInfo s = new SuggestionResult.SuggestionInfo();
            s.key = p.name;
            s.city = p.city;
            s.district = p.district;
            s.address = p.address;
            s.pt = p.location;
            hits.add(s);
        }
        SuggestionResult r = new SuggestionResult();
        if (hits.isEmpty()) r.error = SuggestionResult.ERRORNO.RESULT_NOT_FOUND;
        else r.suggestions = hits;
        if (listener != null) listener.onGetSuggestionResult(r);
        return true;
    }

    public void destroy() { listener = null; }
}
