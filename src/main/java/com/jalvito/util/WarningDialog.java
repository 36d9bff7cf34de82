/*
 * A themed dialog showing an info text with up to three buttons (ok, cancel, settings) whose
 * visibility is chosen in the constructor. The constructors only store flags and text. Views are
 * looked up and configured in onCreate, which runs when the dialog is first shown or created, so
 * the setters that touch views work only after that. Ok and cancel dismiss the dialog by default
 * until a caller installs its own listener.
 */
package com.jalvito.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnomex.conferencepef.R;

public class WarningDialog extends Dialog {

    Button settingsButton;
    Button okButton;
    Button cancelButton;
    Context con;
    boolean okButtonVisible = true;
    boolean cancelButtonVisible = true;
    boolean settingsButtonVisible = true;
    String infoText;
    TextView infoTextView;
    TextView titleTextView;

    /**
     * This constructor always hides the settings button; the five-argument constructor lets the
     * caller show it.
     */
    public WarningDialog(Context context, String infoText, boolean okButtonVisible, boolean cancelButtonVisible) {
        super(context, R.style.CustomDialogTheme);

        con = context;
        this.okButtonVisible = okButtonVisible;
        this.cancelButtonVisible = cancelButtonVisible;
        this.settingsButtonVisible = false;

        this.infoText = infoText;
    }

    public WarningDialog(Context context, String infoText, boolean okButtonVisible, boolean cancelButtonVisible, boolean settingsButtonVisible) {
        super(context, R.style.CustomDialogTheme);

        this.okButtonVisible = okButtonVisible;
        this.cancelButtonVisible = cancelButtonVisible;
        this.settingsButtonVisible = settingsButtonVisible;
        this.infoText = infoText;
    }

    @Override
    public void show() {
        // Any exception from Dialog.show is caught and dropped, so a failed show returns normally
        // with nothing on screen.
        try {
            super.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warning_dialog_layout);

        titleTextView = (TextView) findViewById(R.id.warning_dialog_title);
        infoTextView = (TextView) findViewById(R.id.warning_dialog_text);
        okButton = (Button) findViewById(R.id.warning_dialog_ok_btn);
        cancelButton = (Button) findViewById(R.id.warning_dialog_cancel_btn);
        settingsButton = (Button) findViewById(R.id.warning_dialog_settings_btn);
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        if(okButtonVisible) okButton.setVisibility(View.VISIBLE); else okButton.setVisibility(View.GONE);
        if(cancelButtonVisible) cancelButton.setVisibility(View.VISIBLE); else cancelButton.setVisibility(View.GONE);
        if(settingsButtonVisible) settingsButton.setVisibility(View.VISIBLE); else settingsButton.setVisibility(View.GONE);
        infoTextView.setText(infoText);
        // The default handlers only dismiss. The ok and cancel listener setters replace them, so a
        // replacement must call dismiss itself if the dialog should close. The settings button
        // gets no default handler.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The view fields are null until onCreate has run, so calling this or the other setters below
     * before the dialog is shown or created throws NullPointerException.
     */
    public void setInfoText(String text) {
        infoTextView.setText(text);
    }

    /**
     * This overload takes a String and writes to the layout's own title view, apart from
     * Dialog.setTitle(CharSequence), which it does not override.
     */
    public void setTitle(String text) {
        titleTextView.setText(text);
    }

    public void setOkButtonText(String text) {
        okButton.setText(text);
    }

    public void setCancelButtonText(String text) {
        cancelButton.setText(text);
    }

    public void setSettingsButtonText(String text) {
        settingsButton.setText(text);
    }

    /**
     * Passing true shows the button and false hides it. The same holds for the two setters below.
     */
    public void setOkButtonVisibility(boolean visibility) {
        if (visibility) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }
    }

    public void setCancelButtonVisibility(boolean visibility) {
        if (visibility) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void setSettingsButtonVisibility(boolean visibility) {
        if (visibility) {
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
        }
    }

    public void setOkButtonOnClickListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setCancelButtonOnClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setSettingsButtonOnClickListener(View.OnClickListener listener) {
        settingsButton.setOnClickListener(listener);
    }
}
