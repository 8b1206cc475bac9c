package com.priralio.tanshu.bean.response;

import java.io.Serializable;
import java.util.ArrayList;

public class StayPointRes implements Serializable {
    private ArrayList<PositionsBean> positions;

    public ArrayList<PositionsBean> getPositions() {
        return positions;
    }

    public static class PositionsBean implements Serializable {
        private double latitude;
        private double longitude;
        private long startTime;
        private long endTime;
        private String address;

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

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }
}
