/*
 * Track points from friends/{refid}/positions or positions, each with a latitude, a longitude and
 * a time. Both paths are also declared with StayPointRes, so the caller's query map must ask for
 * this shape.
 */
package com.priralio.tanshu.bean.response;

import java.util.List;

public class LocationInfoRes {
    private List<PositionsBean> positions;

    public List<PositionsBean> getPositions() {
        return positions;
    }

    public static class PositionsBean {
        private double latitude;
        private double longitude;
        private long time;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public long getTime() {
            return time;
        }
    }
}
