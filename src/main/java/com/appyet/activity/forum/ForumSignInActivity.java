/*
 * Sign-in form. The name and password fields (the third field is hidden) go to the forum service's
 * signIn. On success the credentials are saved for the module before the screen closes.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.world.football.news.latest.R;

import app.common.service.ForumService;

/** Signs in to a forum module with name and password and keeps them for the next start. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.string.sign_in, R.string.user_name, R.string.password, 0, R.string.sign_in);
        // Masks the typed password.
        field2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected ForumService.ActionResult submit(String name, String password, String unused) throws Exception {
        return appContext.forumService.signIn(moduleId, name, password);
    }

    @Override
    protected void onAccepted() {
        // Credentials are saved only after the server accepted them. They are read again from the
        // fields, before super.onAccepted finishes the activity.
        appContext.credentials.save(appContext.forumService.getForumModule(moduleId), field1.getText().toString(), field2.getText().toString());
        super.onAccepted();
    }
}
