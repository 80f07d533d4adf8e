package io.solnenor.music;

import android.app.Application;
import android.content.Context;

import com.orm.SugarContext;

public class UAMPApplication extends Application {

    private static UAMPApplication sInstance;

    public static UAMPApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SugarContext.init(this);
    }

    public Context getContext() {
        return getApplicationContext();
    }
}
