package com.example.ffzz;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.example.mi.AdUnite;
import com.example.mi.UnitAdResult;
import com.example.mi.UniteCallBack;
import com.example.mylibrary.EnterCallback;
import com.example.mylibrary.Privacy;

/** The launcher: asks for consent, then starts the ads as a game does. */
public class MainActivity extends Activity {
    private boolean entered;

    private final UniteCallBack callBack = new UniteCallBack() {
        @Override
        public void callResult(UnitAdResult result) {
            Log.i("MainActivity", "ad: " + result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Privacy.getInstance().showDialog(this, true, new EnterCallback() {
            @Override
            public void enter() {
                entered = true;
                AdUnite.getInstance(MainActivity.this).showSplash(callBack);
                AdUnite.getInstance(MainActivity.this).showAdByLoop(callBack);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (entered) {
            AdUnite.getInstance(this).showAdForBackGame(callBack);
        }
    }
}
