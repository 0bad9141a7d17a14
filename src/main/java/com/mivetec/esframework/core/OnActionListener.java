/*
 * Action codes 1 to 5, delivered through the single onAction callback as an Integer.
 */
package com.mivetec.esframework.core;

public interface OnActionListener {

    int ACTION_HEART_BEAT = 1;
    int ACTION_RECONNECTION = 2;
    int ACTION_DISCONNECTION = 3;
    int ACTION_RECONNECT_SUCCESS = 4;
    int ACTION_RECONNECT_COMPLETED = 5;
     
    void onAction(Integer action);

}
