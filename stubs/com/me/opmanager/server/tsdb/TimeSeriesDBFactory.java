// Stand-in for the product server's time-series store: answers from the system properties
// tsdb.enabled and tsdb.type (a TimeSeriesDBType name, RRD when absent).
package com.me.opmanager.server.tsdb;

public class TimeSeriesDBFactory {

    private static final TimeSeriesDBFactory INSTANCE = new TimeSeriesDBFactory();

    public static TimeSeriesDBFactory getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return Boolean.getBoolean("tsdb.enabled");
    }

    public TimeSeriesDBType getType() {
        return TimeSeriesDBType.valueOf(System.getProperty("tsdb.type", "RRD"));
    }
}
