// Replaces the room messaging SDK's error: a code and a message.
package com.baijiayun.brtm.context;

public class BRTMError {
    private final int code;
    private final String message;

    public BRTMError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static BRTMError getNewError(int code, String message) {
        return new BRTMError(code, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BRTMError{" + code + ", " + message + "}";
    }
}
