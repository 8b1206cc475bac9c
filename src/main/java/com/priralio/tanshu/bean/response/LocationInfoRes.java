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

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
