/*
 * Lets the user describe a problem and send it as an issue report through the shared LogSender
 * instance. onCreate shows when the configuration was last updated, keeps the send button disabled
 * until the ButtonEnabler attached to the log field changes it, and 200 ms later focuses that
 * field and asks for the soft keyboard. Clicking send passes any typed text to LogSender, requests
 * a log titled "Issue Report", shows a toast and closes the screen.
 */
package com.norrazo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrazo.R;
import com.norrazo.utils.ButtonEnabler;
import com.norrazo.utils.LogSender;

public class BugReportActivity extends Activity {

    private Handler handler;
    String logText="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        handler=new Handler();

        // "Never" is used both when the preferences object is null and when the ConfigTimeStamp
        // key is absent, so the label always gets a value.
        String configDate= "Never";
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
        if( prefs != null ) {
            configDate = prefs.getString("ConfigTimeStamp", "Never");
        }

        TextView tv=(TextView) this.findViewById(R.id.txtLastUpdate);
        if( tv != null )
            tv.setText(getString(R.string.last_configuration_update_s, configDate));

        final EditText logEditText=(EditText) this.findViewById(R.id.txtLog);
        final Button sendButton=(Button) this.findViewById(R.id.buttonCopy);

        // Starts disabled, so a report cannot be sent before the text watcher attached below
        // reacts to typing.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new Button.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              // Disabled again at once so a second tap before
                                              // finish() takes effect cannot send the report
                                              // twice.
                                              sendButton.setEnabled(false);
                                              String userMessage = logEditText.getText().toString();
                                              // An empty field leaves LogSender's user message as
                                              // it was instead of setting it to an empty string.
                                              if( !userMessage.isEmpty() )
                                                  LogSender.getInstance().setUserMessage(userMessage);
                                              LogSender.getInstance().sendLog(null,"Issue Report", true);
                                              // Inform the user and close the report screen
                                              Toast.makeText(BugReportActivity.this,"Feedback sent. Thank you !",Toast.LENGTH_SHORT).show();
                                              finish();
                                          }
                                      });

        logEditText.addTextChangedListener(new ButtonEnabler(sendButton));

        // Deferred by 200 ms on the handler created above rather than done inline in onCreate; it
        // then focuses the log field and asks the input method manager to show the keyboard.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logEditText.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if( mgr!=null )
                    mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        // Clears the listener on the shared LogSender instance when this screen is destroyed.
        LogSender.getInstance().setListener(null);
        super.onDestroy();
    }
}
