/*
 * Reuse test that a pooled connection's Uri must pass for a new Uri.
 */
package com.vivo.speechsdk.module.api.net;

import android.net.Uri;

/**
 * Decides whether a pooled connection opened for oldUri may serve newUri.
 */
public interface IConnectionPolicy {

    boolean isAvailable(Uri newUri, Uri oldUri);
}
