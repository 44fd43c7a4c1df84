package com.lorvirex;

/**
 * Callback used to request a data refresh. force is passed to the implementer.
 */
public interface OnRefreshListener {

    public void onRefresh(boolean force);
}
