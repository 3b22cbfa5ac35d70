// Stand-in for the ad service's Ad type: no ad service is reached from this build.
package com.google.ads;

public interface Ad {
}
