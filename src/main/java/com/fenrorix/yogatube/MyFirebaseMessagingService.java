/*
 * Gives the library's messaging service this app's small notification icon.
 */
package com.fenrorix.yogatube;

public class MyFirebaseMessagingService extends com.fenrorix.channel_library.MyFirebaseMessagingService {
    public int getSmallIconImage(){
        return R.drawable.ic_stat_name;
    }
}
