/*
 * Stay points from the positions endpoints: each point has a start time, an end time and an
 * address. The outer class and its nested class are both Serializable, so the whole list can
 * travel in an Intent or Bundle.
 */
package com.priralio.tanshu.bean.response;

import java.io.Serializable;
import java.util.ArrayList;

public class StayPointRes implements Serializable {
    private ArrayList<PositionsBean> positions;

    public ArrayList<PositionsBean> getPositions() {
        return positions;
    }

    public static class PositionsBean implements Serializable {
        private long startTime;
        private long endTime;
        private String address;

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public String getAddress() {
            return address;
        }
    }
}
