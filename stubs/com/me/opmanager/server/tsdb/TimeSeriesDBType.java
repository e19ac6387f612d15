// Stand-in for the product server's kinds of time-series store.
package com.me.opmanager.server.tsdb;

public enum TimeSeriesDBType {
    RRD,
    POSTGRESQL
}
