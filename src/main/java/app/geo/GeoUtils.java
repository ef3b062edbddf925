package app.geo;

/**
 * Rectangular fences around a centre, given as a radius in degrees per axis.
 */
public class GeoUtils {

    /**
     * Centre of a fence and its radius in degrees of latitude and of longitude.
     */
    public static class GeoFix {
        public final double lat;
        public final double lon;
        public final double radiusLat;
        public final double radiusLon;

        public GeoFix(double lat, double lon, double radiusLat, double radiusLon) {
            this.lat = lat;
            this.lon = lon;
            this.radiusLat = radiusLat;
            this.radiusLon = radiusLon;
        }
    }

    /**
     * Inside when both the latitude and the longitude lie within their radius of the centre; the
     * border counts as inside.
     */
    public static boolean isWithinFence(double lat, double lon, GeoFix fix) {
        return Math.abs(lat - fix.lat) <= fix.radiusLat && Math.abs(lon - fix.lon) <= fix.radiusLon;
    }
}
