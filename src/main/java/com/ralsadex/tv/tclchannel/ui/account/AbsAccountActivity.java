/*
 * Base for account screens. After normal creation it runs the shared IRestart check, which opens
 * PolicyActivity and finishes this screen when no user or access token is stored.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.tv.tclchannel.ui.IRestart;

public class AbsAccountActivity extends AppCompatActivity implements IRestart {

    public void checkRestart(Activity activity) {
        IRestart.DefaultImpls.checkRestart(this, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkRestart(this);
    }
}
