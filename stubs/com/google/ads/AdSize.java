// Stand-in for the ad service's banner sizes: no ad service is reached from this build.
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
