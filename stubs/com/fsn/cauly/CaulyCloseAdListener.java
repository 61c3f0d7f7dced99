// Stand-in for the Cauly ad SDK, which no registry serves: what a close ad reports.
package com.fsn.cauly;

public interface CaulyCloseAdListener {
    void onReceiveCloseAd(CaulyCloseAd ad, boolean isChargeableAd);

    void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMessage);

    void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeableAd);

    void onLeftClicked(CaulyCloseAd ad);

    void onRightClicked(CaulyCloseAd ad);

    void onLeaveCloseAd(CaulyCloseAd ad);
}
