/*
 * No-argument JNA callback handed to queueOnMainThread for deferred work.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface QueueOnMainThreadCallback extends Callback {
    void callback();
}
