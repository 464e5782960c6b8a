/*
 * Unity player activity with messaging support that runs the screen notch detection once, right
 * after the base onCreate setup.
 */
package com.velvitix.match3.free.games.android;

import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;

public class FirebaseUnityPlayerActivity extends MessagingUnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.init(this);
    }
}
