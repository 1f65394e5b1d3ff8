/*
 * Base for forum form screens. A subclass calls setUp after super.onCreate to label up to three
 * text fields and the button, and implements submit to send them through the forum service.
 * Tapping the button reads the field texts, runs submit in a BackgroundTask, then in onPostExecute
 * either calls onAccepted or shows a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.world.football.news.latest.R;

import app.common.service.ForumService;
import app.helper.BackgroundTask;
import app.util.ErrorLogger;

/** A forum form (sign-in, new topic, new conversation): fields, a button, and the server's answer. */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    /**
     * These are assigned in onCreate, so setUp and subclass code may use them only after
     * super.onCreate has run.
     */
    protected EditText field1, field2, field3;

    /** Sends the fields' texts; runs off the main thread. */
    protected abstract ForumService.ActionResult submit(String text1, String text2, String text3) throws Exception;

    /** The server accepted the form: result 1, and the screen closes. */
    protected void onAccepted() {
        setResult(1);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0, which is passed to the forum service unchanged.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_form);
        field1 = findViewById(R.id.forum_field1);
        field2 = findViewById(R.id.forum_field2);
        field3 = findViewById(R.id.forum_field3);
        findViewById(R.id.forum_submit).setOnClickListener(v -> send());
    }

    /** Title, hints and button; a hint of 0 hides its field. */
    protected void setUp(int title, int hint1, int hint2, int hint3, int button) {
        ((TextView) findViewById(R.id.forum_form_title)).setText(title);
        ((Button) findViewById(R.id.forum_submit)).setText(button);
        // A hidden field is still read by send and passed to submit. The subclasses ignore that
        // argument.
        EditText[] fields = {field1, field2, field3};
        int[] hints = {hint1, hint2, hint3};
        for (int i = 0; i < 3; i++) {
            // A hint id of 0 hides that field: hints (subject, 0, message) leave field2 hidden.
            if (hints[i] == 0) {
                fields[i].setVisibility(View.GONE);
            } else {
                fields[i].setHint(hints[i]);
            }
        }
    }

    private void send() {
        // The texts are read here, before the task starts, so the background work never touches
        // the EditText views.
        final String text1 = field1.getText().toString(), text2 = field2.getText().toString(), text3 = field3.getText().toString();
        new BackgroundTask<Void, Void, ForumService.ActionResult>() {
            @Override
            public ForumService.ActionResult doInBackground(Void... params) {
                try {
                    return submit(text1, text2, text3);
                } catch (Exception ex) {
                    // Any exception from submit is logged and becomes a null result, which
                    // onPostExecute reports as a failure.
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ForumService.ActionResult result) {
                // Only a non-null result with success set counts as accepted.
                if (result != null && result.success) {
                    onAccepted();
                } else {
                    // The server's message is shown when it is non-empty, else the generic error
                    // text. A null result always gets the generic text.
                    Toast.makeText(ForumFormActivity.this, result != null && !TextUtils.isEmpty(result.message)
                            ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
