package com.lorvirex;

/**
 * Marker posted after each HTTP reply; MainActivity redraws on receipt.
 */
public class DataRetrievedEvent {
    //only used for event changes
}
