/*
 * Gives the library's main screen this app's AdMob app ID resource.
 */
package com.fenrorix.yogatube;

public class MainActivity extends com.fenrorix.channel_library.MainActivity {
    public int getAdmobAppID(){
        return R.string.admob_app_id;
    }
}
