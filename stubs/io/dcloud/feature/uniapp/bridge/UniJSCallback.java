/*
 * Stand-in for the uni-app runtime's UniJSCallback: the handle through which a native module
 * hands data back to the JavaScript function that called it. Only invoke is used.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
