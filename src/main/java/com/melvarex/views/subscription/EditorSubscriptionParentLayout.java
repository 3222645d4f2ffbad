/*
 * Hosts a login panel and a logout panel, each inside its own wrapper view, and shows exactly one
 * wrapper at a time through showLoginInterface. Before each measure pass it copies the offered
 * height into both panels' minimum height, so the visible panel is at least as tall as the space
 * this layout gets.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrilin.kabibi.R;

public class EditorSubscriptionParentLayout extends FrameLayout {
	public EditorSubscriptionParentLayout(Context context) {
		super(context);
	}

	public EditorSubscriptionParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditorSubscriptionParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private View loginViewParent;
	private EditorSubscriptionLoginView editorSubscriptionLoginView;
	private View logoutViewParent;
	private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		loginViewParent = findViewById(R.id.login_parent_layout);
		// Each panel is looked up inside its wrapper, so the layout must nest each panel under its
		// wrapper id.
		editorSubscriptionLoginView = (EditorSubscriptionLoginView) loginViewParent.findViewById(R.id.login_layout);
		logoutViewParent = findViewById(R.id.logout_parent_layout);
		editorSubscriptionLogoutView = (EditorSubscriptionLogoutView) logoutViewParent.findViewById(R.id.logout_layout);
	}

	public EditorSubscriptionLoginView getEditorSubscriptionLoginView() {
		return editorSubscriptionLoginView;
	}

	public EditorSubscriptionLogoutView getEditorSubscriptionLogoutView() {
		return editorSubscriptionLogoutView;
	}


	public void showLoginInterface(boolean show) {
		if (show) {
			loginViewParent.setVisibility(View.VISIBLE);
			// GONE rather than INVISIBLE, so the hidden wrapper takes no space in the frame.
			logoutViewParent.setVisibility(View.GONE);
		} else {
			loginViewParent.setVisibility(View.GONE);
			logoutViewParent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Must run before super.onMeasure so the panels measure with the new minimum. With an
		// UNSPECIFIED height spec the size can be 0, which leaves no minimum.
		editorSubscriptionLoginView.setMinimumHeight(height);
		editorSubscriptionLogoutView.setMinimumHeight(height);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
