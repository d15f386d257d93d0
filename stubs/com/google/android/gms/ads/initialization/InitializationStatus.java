package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ad SDK's initialization status; no member of it is read.
 */
public interface InitializationStatus {
}
