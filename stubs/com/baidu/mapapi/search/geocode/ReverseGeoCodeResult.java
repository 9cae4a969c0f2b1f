// Working replacement for the Baidu search SDK's reverse-geocode result, filled from the place table.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import java.util.List;

/**
 * Fields stay null or 0 unless GeoCoder filled them from a nearest place.
 */
public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String province, city, district, town;
    }

    String address;
    int adcode, cityCode;
    AddressComponent addressDetail;
    List<PoiInfo> poiList;

    public String getAddress() { return address; }

    public int getAdcode() { return adcode; }

    public int getCityCode() { return cityCode; }

    public AddressComponent getAddressDetail() { return addressDetail; }

    public List<PoiInfo> getPoiList() { return poiList; }
}
