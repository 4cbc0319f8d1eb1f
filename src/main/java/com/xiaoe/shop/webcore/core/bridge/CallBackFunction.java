/*
 * Single-method channel through which a bridge handler sends its JSON answer text back to the
 * page.
 */
package com.xiaoe.shop.webcore.core.bridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
