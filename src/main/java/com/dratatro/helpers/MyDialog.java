/*
 * Builds a non-cancelable dialog with a title, a message and a row of buttons. Callers queue
 * buttons through addDismissButton and addButton, and each one is inflated and added to a list
 * right away. When the dialog is created, onCreate inflates the layout and appends the queued
 * buttons to the button row in order, with a separator between neighbours. Buttons must therefore
 * be added before the dialog is first created, because later additions only reach the list.
 */
package com.dratatro.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratatro.R;

import java.util.ArrayList;
import java.util.List;

public class MyDialog extends Dialog {

    /**
     * Both texts are fixed at construction and only applied to the views in onCreate.
     */
    private final String message, title;
    /**
     * Pending buttons in insertion order, which becomes their left-to-right order in the row.
     */
    private final List<Button> buttons;

    /**
     * The two ints are string resource ids, resolved at once through the context.
     */
    public MyDialog(Context ctxt, int ttl, int msg) {
        super(ctxt, R.style.CustomDialogTheme);
        message = ctxt.getString(msg);
        title = ctxt.getString(ttl);
        buttons = new ArrayList<>();
    }

    public MyDialog(Context ctxt, String ttl, String msg) {
        super(ctxt, R.style.CustomDialogTheme);
        message = msg;
        title = ttl;
        buttons = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        // Back and outside touches no longer close the dialog, so at least one button should lead
        // to dismiss().
        setCancelable(false);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        setTitle(title);

        LinearLayout buttonRow = (LinearLayout) findViewById(R.id.button_row);
        for (Button button : buttons) {
            // A separator goes in only when the row already has a child, so three buttons give
            // button, separator, button, separator, button.
            if (buttonRow.getChildCount() > 0) {
                View separator = LayoutInflater.from(getContext()).inflate(R.layout.dialog_separator, null);
                separator.setId(IdGenerator.getUniqueId());
                buttonRow.addView(separator);
            }
            buttonRow.addView(button);
        }
    }

    /**
     * The text is a string resource id, and clicking only closes the dialog.
     */
    public void addDismissButton(int text) {
        Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.dialog_button, null);
        button.setId(IdGenerator.getUniqueId());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.add(button);
    }

    /**
     * The given listener replaces dismissal, so the dialog stays open unless the listener closes
     * it.
     */
    public void addButton(int text, View.OnClickListener clickBehaviour) {
        Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.dialog_button, null);
        button.setId(IdGenerator.getUniqueId());
        button.setText(text);
        button.setOnClickListener(clickBehaviour);
        buttons.add(button);
    }
}
