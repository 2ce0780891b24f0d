// Stand-in for the legacy AdMob SDK's AdRequest (an ad service, not rebuilt here): a request for an ad.
package com.google.ads;

public class AdRequest {
}
