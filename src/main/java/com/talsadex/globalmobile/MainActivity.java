package com.talsadex.globalmobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: Cordova reads res/xml/config.xml, creates the plugins it names and loads the
 * content page into the web view.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
