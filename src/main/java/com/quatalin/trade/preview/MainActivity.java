/*
 * Builds the launcher screen in code: a row of language buttons, a video button and an admin-panel
 * button, stacked vertically. The language is read once in onCreate, so a language tap saves the
 * code and calls recreate() to rebuild the labels and the extra handed to the video screen. A
 * RESULT_OK from the video screen opens an external enquiry page through a view intent.
 */
package com.quatalin.trade.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the video screen's reply.
     */
    private static final int VIDEO = 1708;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        String language = AppLanguage.get(this);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout languages = new LinearLayout(this); content.addView(languages);
        for (String code : new String[]{"en", "bg", "tk", "zh"}) { Button choose = new Button(this); choose.setText(code); choose.setOnClickListener(v -> { AppLanguage.save(this, code); recreate(); }); languages.addView(choose); }
        Button video = new Button(this); video.setText("▶ ABEX"); content.addView(video);
        // language is the value read when this activity was created, so after a language tap it is
        // only current once recreate() has run.
        video.setOnClickListener(v -> startActivityForResult(new Intent(this, VideoActivity.class).putExtra("lang", language), VIDEO));
        Button admin = new Button(this); admin.setText(NativeText.translate("Admin panel", language)); content.addView(admin);
        admin.setOnClickListener(v -> startActivity(new Intent(this, AdminActivity.class)));
        setContentView(content);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any other request code or a cancelled result does nothing; an exception from
        // startActivity, such as no app for the intent, is caught and the launcher stays as it is.
        if (request == VIDEO && result == RESULT_OK) try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://abex.bg/industrial-construction/#video-enquiry"))); } catch (Exception ignored) {}
    }
}
