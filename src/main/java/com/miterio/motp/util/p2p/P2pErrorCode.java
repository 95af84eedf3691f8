package com.miterio.motp.util.p2p;

/**
 * 自定義錯誤代碼
 */

public enum P2pErrorCode {

    /**
     * Codes are negative and distinct, running -1 to -13 in declaration order.
     */
    SEND_TEST_JSON_FAILED(-1),
    SEND_DELETE_ALL_JSON_FAILED(-2),
    SEND_DELETE_COMPLETE_JSON_FAILED(-3),
    SEND_PROFILE_JSON_FAILED(-4),
    RECEIVED_PROFILE_IS_EMPTY(-5),
    DUPLICATE_PROFILE(-6),         // profile 重複
    ENCRYPT_FAILED(-7),            // 加密發生錯誤
    DECRYPT_FAILED(-8),            // 解密發生錯誤
    /**
     * Codes -5 to -13 cover received or decoded data; -1 to -4 cover building outgoing JSON.
     */
    MULTI_DEVICE_CONNECT(-9),      // 多個裝置同時連接
    DECODE_MESSAGE_JSON_FAILED(-10), // 解讀對方傳來的訊息格式發生錯誤
    RECEIVED_DATA_NO_PUSH_ID(-11), // 收到的資料沒有 push id
    RECEIVED_DATA_NO_DEVICE_ID(-12), // 收到的資料沒有 device id
    RECEIVED_DATA_NO_PROFILES(-13); // 收到的資料沒有 profiles

    private int code;

    P2pErrorCode(int aCode) {
        code = aCode;
    }

    public int getCode() {
        return code;
    }
}
