package com.lorvirex;

/**
 * Callback for refreshToday. success is true when the reply parsed into a new series.
 */
public interface OnRefreshListener {

    public void onRefresh(boolean success);
}
