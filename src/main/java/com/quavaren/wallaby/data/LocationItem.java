/*
 * Holds one directory place's text fields and map position, plus an optional distance from a
 * reference point. setDistance computes great-circle metres through distanceBetween and stores
 * them. getDistance reports metres or converts them to miles or kilometres, and compareTo orders
 * by the stored value. A list sorts nearest first only after every item has had setDistance called
 * with the same point. Until then the distance stays negative, which hasDistance, both getters and
 * compareTo treat as unknown.
 */
package com.quavaren.wallaby.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * One place of a location directory. Once setDistance has been called it also knows how far it
 * is from the user, and sorts nearest first.
 */
public class LocationItem implements Comparable<LocationItem> {

    /**
     * Mean earth radius in metres.
     */
    private static final double EARTH_RADIUS = 6371008.8;
    /**
     * Exact metres in one international mile; getDistance(true) divides by it, so 5000 m gives
     * about 3.107 miles.
     */
    private static final double METRES_PER_MILE = 1609.344;

    private final String _id;
    private final String _name;
    private final String _link;
    private final String _subtitle;
    private final String _description;
    private final String _address;
    private final String _phone;
    private final LatLng _position;
    private final String _imageLink;
    /**
     * In metres; negative until setDistance is called.
     */
    private double _distance = -1;

    /**
     * Stores every argument as given, with no checks; position must not be null if setDistance
     * will be called, since distanceBetween reads its coordinates.
     */
    public LocationItem(String id, String name, String link, String subtitle, String description, String address,
                        String phone, LatLng position, String image) {
        _id = id;
        _name = name;
        _link = link;
        _subtitle = subtitle;
        _description = description;
        _address = address;
        _phone = phone;
        _position = position;
        _imageLink = image;
    }

    /**
     * Great-circle distance between two points, in metres (haversine formula).
     */
    public static double distanceBetween(LatLng from, LatLng to) {
        // Degrees become radians because Math's trigonometric functions take radians.
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        // a is the haversine of the central angle: for two equator points one degree of longitude
        // apart the latitude terms vanish and a = sin²(0.5°) ≈ 7.6e-5.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping sqrt(a) to 1 keeps asin defined when rounding pushes it just above 1 for nearly
        // opposite points; the one-degree example gives 2 × 6371008.8 × 0.0087266 ≈ 111195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * Overwrites any earlier distance; call it on every item with the same location before
     * sorting, or the order mixes reference points.
     */
    public void setDistance(LatLng location) {
        _distance = distanceBetween(location, _position);
    }

    public boolean hasDistance() {
        // Zero counts as known, so an item exactly at the location still reports a distance.
        return _distance >= 0;
    }

    /**
     * In metres; negative when unknown.
     */
    public double getDistance() {
        return _distance;
    }

    /**
     * In miles or kilometres; negative when unknown.
     */
    public double getDistance(boolean isMiles) {
        // The negative marker is passed through unconverted, so callers can test for a value below
        // 0 in either unit.
        if (_distance < 0) {
            return _distance;
        }
        // For example, 2500 m gives 2.5 km, or about 1.553 miles.
        return isMiles ? _distance / METRES_PER_MILE : _distance / 1000.0;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getLink() {
        return _link;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getDescription() {
        return _description;
    }

    public String getAddress() {
        return _address;
    }

    public String getPhone() {
        return _phone;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getImageLink() {
        return _imageLink;
    }

    /**
     * Nearest first; items whose distance is unknown come last.
     */
    @Override
    public int compareTo(LocationItem another) {
        // Two unknown items compare equal, keeping their order under a stable sort; an unknown
        // item against a known one is greater, so it goes after.
        if (_distance < 0) {
            return another._distance < 0 ? 0 : 1;
        }
        if (another._distance < 0) {
            return -1;
        }
        // Double.compare avoids casting a difference to int, which would make distances under one
        // metre apart equal.
        return Double.compare(_distance, another._distance);
    }

    @Override
    public String toString() {
        // The name is the text form wherever the item is turned into a string.
        return _name;
    }
}
