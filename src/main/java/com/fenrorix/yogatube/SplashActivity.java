package com.fenrorix.yogatube;

import android.content.Intent;
import android.util.Log;

public class SplashActivity extends com.fenrorix.channel_library.SplashActivity {
    /**
     * Proceeds only once adLoaded and pageLoaded are both true. A call with either one false does
     * nothing.
     */
    public void moveToMain(){
        Log.d("APP","moveToMain adloaded is "+adLoaded+" pageloaded is "+ pageLoaded);
        if(adLoaded&&pageLoaded){
            startActivity(new Intent(this, com.fenrorix.yogatube.MainActivity.class));
            Log.d("SUAH","moveToMain done");
        }
    }
    public int getAdmobAppID(){
        return R.string.admob_app_id;
    }
    public int getIntroImage(){
        return R.mipmap.intro;
    }
}
