// Place table behind the Baidu search stand-in (not part of the SDK): loads
// /com/baidu/mapapi/search/places.tsv from the classpath and measures distances (haversine, metres);
// the search covers China only (the box the map SDK's coordinate converter uses).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * all() parses the table once under the class lock and caches it; nearest scans it linearly, keeps
 * the first of equal distances, and returns null when the table is empty.
 */
public final class Places {
    public static final class Place {
        public final String name, address, province, city, district, town;
        public final int adcode, cityCode;
        public final LatLng location;

        /**
         * Tab-separated columns: name to town, then adcode, city code, latitude, longitude.
         */
        Place(String[] f) {
            name = f[0]; address = f[1]; province = f[2]; city = f[3]; district = f[4]; town = f[5];
            adcode = Integer.parseInt(f[6]);
            cityCode = Integer.parseInt(f[7]);
            location = new LatLng(Double.parseDouble(f[8]), Double.parseDouble(f[9]));
        }
    }

    private static List<Place> all;

    private Places() {}

    public static synchronized List<Place> all() {
        if (all == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("/com/baidu/mapapi/search/places.tsv")) {
                if (in == null) throw new IllegalStateException("places.tsv not on the classpath");
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = r.readLine()) != null; ) {
                    if (!line.isBlank() && !line.startsWith("#")) list.add(new Place(line.split("\t")));
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            all = Collections.unmodifiableList(list);
        }
        return all;
    }

    public static Place nearest(LatLng p) {
        Place best = null;
        for (Place c : all()) {
            if (best == null || distance(p, c.location) < distance(p, best.location)) best = c;
        }
        return best;
    }

    public static boolean covers(LatLng p) {
        return p != null && p.longitude >= 72.004 && p.longitude <= 137.8347 && p.latitude >= 0.8293 && p.latitude <= 55.8271;
    }

    public static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }
}
