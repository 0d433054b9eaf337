package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad SDK's core, an ad service that is not rebuilt. No ad network is reachable
 * here, so no ad is ever loaded: couldShow answers false and show logs what it was asked to show.
 */
public final class TGSDKAD {
    private static final TGSDKAD INSTANCE = new TGSDKAD();

    public static TGSDKAD getInstance() {
        return INSTANCE;
    }

    public boolean couldShow(String placementId, String name) {
        return false;
    }

    public void show(Activity activity, String placementId, String name) {
        Log.i("TGSDKAD", "show " + placementId + " " + name);
    }
}
