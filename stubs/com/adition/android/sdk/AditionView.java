/*
 * Stand-in for the ad SDK's banner view: it keeps its targeting keys, and a request tells its
 * observers "no_banner", as there are no ads here.
 */
package com.adition.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AditionView extends View {
    private final Map<String, String> mTargeting = new HashMap<>();
    private final Observable mConnection = new Observable() {
        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    };

    public AditionView(Context context, String networkId, String contentUnitId, boolean useLocation) {
        super(context);
    }

    public void addProfileTargetingKey(String key, String value) {
        mTargeting.put(key, value);
    }

    public void setViewable(boolean viewable) {
    }

    public void addConnectionObserver(Observer observer) {
        mConnection.addObserver(observer);
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle event = new Bundle();
                event.putString("eventName", "no_banner");
                mConnection.notifyObservers(event);
            }
        });
    }
}
