// Stand-in for QQ's SDK (not served by any registry): the error a login or share answers with.
package com.tencent.tauth;

public class UiError {
    public final int errorCode;
    public final String errorDetail;

    public UiError(int errorCode, String errorDetail) {
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }
}
