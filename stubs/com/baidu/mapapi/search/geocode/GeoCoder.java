// Working replacement for the Baidu search SDK's geocoder over the shipped place table: reverseGeoCode
// answers the listener synchronously, on the calling thread, with the nearest place's address and the
// places within 1 km as POIs (nearest first; none when no place is that close); no location, or one
// outside China, gives RESULT_NOT_FOUND with no address, components or POI list.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import java.util.ArrayList;
import java.util.Comparator;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {}

    public static GeoCoder newInstance() { return new GeoCoder(); }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener l) { listener = l; }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        ReverseGeoCodeResult r = new ReverseGeoCodeResult();
        Places.Place p = Places.covers(option.location) ? Places.nearest(option.location) : null;
        if (p == null) {
            r.error = ReverseGeoCodeResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            r.address = p.address;
            r.adcode = p.adcode;
            r.cityCode = p.cityCode;
            r.addressDetail = new ReverseGeoCodeResult.AddressComponent();
            r.addressDetail.province = p.province;
            r.addressDetail.city = p.city;
            r.addressDetail.district = p.district;
            r.addressDetail.town = p.town;
            r.poiList = new ArrayList<>();
            Places.all().stream()
                    .filter(c -> Places.distance(option.location, c.location) <= 1000)
                    .sorted(Comparator.comparingDouble(c -> Places.distance(option.location, c.location)))
                    .forEach(c -> {
                        PoiInfo poi = new PoiInfo();
                        poi.name = c.name;
                        poi.address = c.address;
                        poi.location = c.location;
                        r.poiList.add(poi);
                    });
        }
        if (listener != null) listener.onGetReverseGeoCodeResult(r);
        return true;
    }

    public void destroy() { listener = null; }
}
