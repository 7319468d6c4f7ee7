// Stand-in for the SDK's LPError: an error code and message from a refused request.
package com.baijiayun.livebase.context;

public class LPError {
    public static final int CODE_ERROR_PERMISSION_DENY = -1;
    public static final int CODE_ERROR_USER_NOT_FOUND = -2;

    private final long code;
    private final String message;

    public LPError(long code, String message) {
        this.code = code;
        this.message = message;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
