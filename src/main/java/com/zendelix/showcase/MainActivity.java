package com.zendelix.showcase;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.showcase.settings.AppVersionInfo;
import com.zendelix.showcase.splash.SplashScreenDialog;
import com.zendelix.showcase.viewmodel.MainViewModel;

/**
 * The launcher activity. It hosts the module containers that the screens lay themselves out in.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // the start-up housekeeping (offline downloads, language, version upgrade), made for this
        // activity's application
        MainViewModel viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(MainViewModel.class);
        viewModel.onVersionChanged(new AppVersionInfo(this).recordVersion());

        if (savedInstanceState == null && getResources().getBoolean(R.bool.splash__enabled)) {
            // Each start shows the splash over the first screen; a recreated screen keeps its own.
            SplashScreenDialog.newInstance().show(getSupportFragmentManager(), "splash_screen");
        }
    }
}
