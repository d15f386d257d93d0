package com.google.ads.mediation.admob;

/**
 * Stand-in for the ad SDK's AdMob adapter class, which names the network that request extras
 * (such as npa=1) are meant for.
 */
public final class AdMobAdapter {
}
