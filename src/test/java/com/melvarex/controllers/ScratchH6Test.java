package com.melvarex.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.backend.BackendServer;
import com.pelrilin.kabibi.phone.Phone;
import com.melvarex.model.AppParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Scratch (h6): to be deleted. */
@RunWith(RobolectricTestRunner.class)
public class ScratchH6Test {
    @Test
    public void scratch() throws Exception {
        BackendServer backend = Phone.startBackend();
        try { Phone.launch(); } catch (Throwable t) { System.out.println("LAUNCH FAILED " + t); }
        Phone.waitFor(() -> AppParameters.CONTENT_SEARCH_ENGINE_URL != null, 20000);
        System.out.println("URL " + AppParameters.CONTENT_SEARCH_ENGINE_URL);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText editText = activity.findViewById(R.id.search_edit_text);
        editText.setText("ocean");
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = activity.findViewById(R.id.content_search_view);
        for (int i = 0; i < 30; i++) {
            Phone.waitFor(() -> true, 1000);
        }
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("TEXTS " + texts);
        System.out.println("CALLS " + backend.calls("fetchSearchContent") + backend.calls("fetchContent"));
        backend.stop();
    }
}
