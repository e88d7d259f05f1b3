// Stand-in for QQ's SDK (not served by any registry): what a login or share answers.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
