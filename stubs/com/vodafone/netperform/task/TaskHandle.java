/*
 * Stand-in for the measurement SDK's public task handle (the SDK's public face is not in this
 * tree): the type a running usage load is handed out as.
 */
package com.vodafone.netperform.task;

public interface TaskHandle {
}
