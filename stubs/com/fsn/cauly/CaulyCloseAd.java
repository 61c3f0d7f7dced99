// Stand-in for the Cauly ad SDK, which no registry serves. The Cauly network has no ad here:
// request reports that none was received, and the module never counts as loaded.
package com.fsn.cauly;

import android.app.Activity;

public class CaulyCloseAd {
    private CaulyAdInfo adInfo;
    private CaulyCloseAdListener listener;

    /** No ad is shown here, so its texts are not kept. */
    public void setButtonText(String left, String right) {
    }

    public void setDescriptionText(String text) {
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setCloseAdListener(CaulyCloseAdListener listener) {
        this.listener = listener;
    }

    public void request(Activity activity) {
        if (listener != null) {
            listener.onFailedToReceiveCloseAd(this, 0, "no ad for " + adInfo.appCode);
        }
    }

    public boolean isModuleLoaded() {
        return false;
    }

    /** Never loaded, so there is nothing to show. */
    public void show(Activity activity) {
    }
}
