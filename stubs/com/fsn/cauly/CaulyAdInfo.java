// Stand-in for the Cauly ad SDK, which no registry serves: the settings of an ad request.
package com.fsn.cauly;

public class CaulyAdInfo {
    final String appCode;

    CaulyAdInfo(String appCode) {
        this.appCode = appCode;
    }
}
