// Stand-in for the Facebook SDK's LoginButton: a plain Button, labelled "Log in with Facebook"
// when the layout gives it no text; a click signs in through
// login.LoginManager with the read permissions set, and the result reaches the callback registered
// with registerCallback (by way of the fragment set with setFragment, as an activity result).
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();
    private Fragment fragment;
    private CallbackManager callbackManager;

    public LoginButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Every click signs in, even when already signed in, where the SDK's button offers
                // to log out.
                LoginManager.getInstance().logInWithReadPermissions(fragment, callbackManager, readPermissions);
            }
        });
    }

    public void setReadPermissions(final List<String> permissions) {
        this.readPermissions = new ArrayList<String>(permissions);
    }

    public void setFragment(final Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(final CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
