// Stand-in for the AdMob SDK's AdRequest, written for this build: the real SDK is not served by
// any registry here. A generic request that carries nothing.
package com.google.ads;

public class AdRequest {
}
