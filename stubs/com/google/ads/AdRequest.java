// Stand-in for the ad service's request: no ad service is reached from this build.
package com.google.ads;

public class AdRequest {
    /**
     * Empty here, unlike the ad SDK's ErrorCode with its failure reasons.
     */
    public enum ErrorCode {
    }
}
