/*
 * Checks that MyWebView's selection script reports back through the bridge registered as
 * JSInterface. Robolectric records the evaluated script but does not run it, so the test calls the
 * bridge's getText itself, as the page would, and expects the listener to receive the same text.
 */
package com.galvino.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the web view's script hands the selected text to the listener through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebTextTest {
	String selected;

	@Test
	public void selectedTextReachesTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyWebView view = new MyWebView(activity);
		activity.setContentView(view);
		// The listener only stores the text it is given, for the assert below.
		view.SetWebViewTextSelection(text -> selected = text);

		view.getSelectedText();
		assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("JSInterface.getText(txt)"));
		((MyWebView.WebAppInterface) shadowOf(view).getJavascriptInterface("JSInterface")).getText("chosen words");
		assertEquals("chosen words", selected);
	}
}
