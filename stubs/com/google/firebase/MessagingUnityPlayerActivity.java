package com.google.firebase;

import android.app.Activity;

/**
 * Stand-in for Firebase's Unity messaging activity, which is not served here: a plain Activity.
 */
public class MessagingUnityPlayerActivity extends Activity {
}
