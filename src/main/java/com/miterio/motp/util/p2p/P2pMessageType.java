/*
 * Defines the fixed set of P2P message kinds, each holding a string identical to its constant
 * name, read through getMessage.
 */
package com.miterio.motp.util.p2p;

/**
 * P2P 訊息自訂種類
 */

public enum P2pMessageType {
    CONNECTED("CONNECTED"),
    SEND_TEST("SEND_TEST"),
    SEND_PROFILE("SEND_PROFILE"),
    DELETE_ALL("DELETE_ALL"),
    DELETE_ALL_COMPLETED("DELETE_ALL_COMPLETED");

    private String message;

    P2pMessageType(String aMessage) {
        message = aMessage;
    }

    public String getMessage() {
        return message;
    }
}
