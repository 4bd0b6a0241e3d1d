// Plain stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here).
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
