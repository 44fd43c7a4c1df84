package com.lorvirex;

/**
 * Marker event; LorviRexApp refetches prices when it receives one.
 */
public class DataRefreshEvent {
    //only used for event changes
}
