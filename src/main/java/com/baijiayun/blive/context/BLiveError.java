package com.baijiayun.blive.context;

import retrofit2.HttpException;

/**
 * An SDK error: a negative code and a message. Codes without a message of their own take the
 * one listed in messageOf.
 */
public class BLiveError {

    private final int code;
    private final String message;

    public BLiveError(int code, String message) {
        this.code = code;
        this.message = message == null ? "" : message;
    }

    public static BLiveError getNewError(int code) {
        return new BLiveError(code, messageOf(code));
    }

    public static BLiveError getNewError(int code, String message) {
        return new BLiveError(code, message);
    }

    /**
     * An HTTP error status gives its negated status as the code; any other throwable is a
     * network failure (-1). Either way the throwable's message is kept.
     */
    public static BLiveError getNewError(Throwable throwable) {
        String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        if (throwable instanceof HttpException) {
            return new BLiveError(-((HttpException) throwable).code(), message);
        }
        return new BLiveError(-1, message);
    }

    private static String messageOf(int code) {
        switch (code) {
            case -1:
                return "network failure";
            case -5:
                return "token reply lacks the token or the services";
            case -6:
                return "no room server address";
            case -7:
                return "room server login failed";
            case -11:
                return "room server disconnected";
            case -12:
                return "login conflict";
            case -15:
                return "token request failed";
            case -48:
                return "room server host unknown";
            case -70:
                return "rtc connection lost";
            case -71:
                return "mix stream address error";
            case -72:
                return "only an anchor can do this";
            default:
                return "error " + code;
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BLiveError{" + code + ", " + message + '}';
    }
}
