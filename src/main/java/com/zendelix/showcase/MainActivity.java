package com.zendelix.showcase;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zendelix.showcase.splash.SplashScreenDialog;

/**
 * The launcher activity. It hosts the module containers that the screens lay themselves out in.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (savedInstanceState == null && getResources().getBoolean(R.bool.splash__enabled)) {
            // Each start shows the splash over the first screen; a recreated screen keeps its own.
            SplashScreenDialog.newInstance().show(getSupportFragmentManager(), "splash_screen");
        }
    }
}
