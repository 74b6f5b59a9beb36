/*
 * Callback that receives a single string result.
 */
package com.quadera.smartview.donga;

interface StringCallback {
    void onResult(String response);
}
