package com.fenvitra.yidu;

/**
 * 按下返回按钮事件监听器。
 */
public interface BackPressListener {
    /**
     * 按下返回按钮事件
     */
    void onBackPress();
}
