/*
 * Dialog for choosing a page number. It shows now in a text field, lets the -/+ buttons step that
 * value between 1 and max, and on OK passes the parsed number to the ReadyListener and dismisses
 * itself. Every button is coloured from Settings, and each listener looks up the same EditText
 * again rather than sharing a field.
 */
package ru.daltatro.jedi.client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class pickdialog extends Dialog {
    private int max;
    private int now;
    private ReadyListener readyListener;

    /**
     * max caps the plus button, now is the starting text and readyListener receives the chosen
     * page; none of them are checked, so now may lie outside 1..max.
     */
    public pickdialog(Context context, int max, int now, ReadyListener readyListener) {
        super(context);
        this.max = max;
        this.now = now;
        this.readyListener = readyListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gotopage);
        setTitle("Перейти на страницу ");

        final Button buttonOK = (Button) findViewById(R.id.go);
        final Button minus = (Button) findViewById(R.id.decrement);
        final Button plus = (Button) findViewById(R.id.increment);

        buttonOK.setTextColor(Settings.textheadColor);
        buttonOK.setBackgroundColor(Settings.headColor);
        buttonOK.setText("Поехали!");

        minus.setTextColor(Settings.textheadColor);
        minus.setBackgroundColor(Settings.headColor);
        minus.setText("-");

        plus.setTextColor(Settings.textheadColor);
        plus.setBackgroundColor(Settings.headColor);
        plus.setText("+");

        final EditText page = (EditText) findViewById(R.id.timepicker_input);
        page.setTextColor(Settings.headColor);
        page.setText(String.valueOf(now));

        buttonOK.setOnClickListener(new OKListener());

        minus.setOnClickListener(new minuslistner());
        plus.setOnClickListener(new pluslistner());
    }


    private class OKListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
			final EditText page = (EditText) findViewById(R.id.timepicker_input);
            // Only the -/+ buttons keep the value within 1..max. A typed number is passed on
            // exactly as parsed; an empty field is no page, and the picker stays open.
            try {
                // Text too large for an int also throws NumberFormatException, so it likewise
                // keeps the dialog open without calling the listener.
                pickdialog.this.readyListener.ready(Integer.parseInt(page.getText().toString()));
                pickdialog.this.dismiss();
            } catch (NumberFormatException e) {
            }
        }
    }

    private class minuslistner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final EditText page = (EditText) findViewById(R.id.timepicker_input);
            // The lower bound is 1; pressing minus while 1 is shown, or with no number, leaves it unchanged.
            try {
                // A typed value at or below 1, such as -3, is left as it is; only plus moves it
                // upward.
                if (Integer.parseInt(page.getText().toString()) > 1) {
                    page.setText(String.valueOf(Integer.parseInt(page.getText().toString()) - 1));
                }
            } catch (NumberFormatException e) {
            }

        }
    }

    private class pluslistner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final EditText page = (EditText) findViewById(R.id.timepicker_input);
            // The upper bound is max; with max 5 and 5 shown, or with no number, pressing plus leaves it.
            try {
                // A typed value above max, such as 9 when max is 5, is left as it is; minus then
                // steps it down by one each press.
                if (Integer.parseInt(page.getText().toString()) < max) {
                    page.setText(String.valueOf(Integer.parseInt(page.getText().toString()) + 1));
                }
            } catch (NumberFormatException e) {
            }

        }
    }

    /**
     * Callback for the chosen page; ready runs before the dialog is dismissed, inside the OK
     * click.
     */
    public interface ReadyListener
    {
        public void ready(int page);
    }
}
