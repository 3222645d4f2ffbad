/*
 * Shows an editor subscription login form or, when connected, a logout view that summarizes the
 * subscription. The summary is either issue counts per rubric or subscribed rubrics with their
 * date periods, chosen by whether the period list is empty. The subscription is read once in
 * onCreate, views are inflated in onCreateView, and fillViewWithData draws the view in
 * onActivityCreated and again after a successful login. A login click attaches the manager
 * callback, hides the account links while loading and starts the login. The callback shows a toast
 * and either redraws or restores the links. Logout goes through a confirmation dialog, then logs
 * out and shows the login form.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.EditorSubscriptionItemView;
import com.melvarex.views.subscription.EditorSubscriptionLoginView;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView;
import com.melvarex.views.subscription.EditorSubscriptionParentLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment used to display the subscription view used to
 * sign in and sign out of a subscription.
 */
public class EditorSubscriptionFragment extends Fragment
{
	// Views
	private EditorSubscriptionParentLayout editorSubscriptionParentLayout;
	/**
	 * Both views come from the parent layout, and showLoginInterface decides which is visible.
	 */
	private EditorSubscriptionLoginView editorSubscriptionLoginView;
	private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

	// DataHolders
	private GenericMagDataHolder genericMagDataHolder;
	/**
	 * Read once in onCreate and never reassigned in this class; fillViewWithData reads its
	 * connection state and lists.
	 */
	private EditorSubscription editorSubscription;

	// SubscriptionManager
	private EditorSubscriptionManager editorSubscriptionManager;

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public EditorSubscriptionFragment()
	{
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Init Data
		this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
		this.editorSubscription = secureDataHandler.getActiveEditorSubscription();

		// Init subscription manager
		this.editorSubscriptionManager = new EditorSubscriptionManager(this.genericMagDataHolder);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		this.editorSubscriptionParentLayout = (EditorSubscriptionParentLayout) inflater.inflate(R.layout.editor_subscription_layout, container, false);
		// LoginView
		this.editorSubscriptionLoginView = this.editorSubscriptionParentLayout.getEditorSubscriptionLoginView();
		this.editorSubscriptionLoginView.setEditorSubscriptionLoginViewCallback(this.editorSubscriptionLoginViewCallback);
		// LogoutView
		this.editorSubscriptionLogoutView = this.editorSubscriptionParentLayout.getEditorSubscriptionLogoutView();
		this.editorSubscriptionLogoutView.setEditorSubscriptionLogoutViewCallback(this.logoutViewCallback);
		return this.editorSubscriptionParentLayout;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The views from onCreateView exist by now, which fillViewWithData needs.
		this.fillViewWithData();
	}

	private void fillViewWithData()
	{
		if (this.editorSubscription.isConnectedToEditor())
		{
			this.editorSubscriptionParentLayout.showLoginInterface(false);
			EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter = new EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter();
			editorSubscriptionLogoutViewAdapter.accountName = this.editorSubscription.getEditorSubscriptionLogin();
			// An empty period list means a subscription by content; any period switches to the
			// periodic summary.
			if (this.editorSubscription.getAvailablePeriodsList().isEmpty())
			{
				// Issue
				this.configureAdapterForSubByContent(editorSubscriptionLogoutViewAdapter);
			}
			else
			{
				// Periodic
				this.configureAdapterForSubByPeriod(editorSubscriptionLogoutViewAdapter);
			}
			this.editorSubscriptionLogoutView.fillViewWithData(editorSubscriptionLogoutViewAdapter);
		}
		else
		{
			// The user is not logged in, show LoginView
			this.configureLoginInterface();
		}
	}

	private void configureLoginInterface()
	{
		this.editorSubscriptionParentLayout.showLoginInterface(true);
		EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter subscriptionLoginViewAdapter = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter();
		subscriptionLoginViewAdapter.title = AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE;
		subscriptionLoginViewAdapter.description = AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
		// The link and the button are shown only when their URL is not empty according to
		// Utils.isEmptyString.
		subscriptionLoginViewAdapter.isForgottenPasswordLinkVisible = !Utils.isEmptyString(AppParameters.PASSWORD_CHANGE_URL);
		subscriptionLoginViewAdapter.isCreateAccountButtonVisible = !Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL);
		this.editorSubscriptionLoginView.fillViewWithData(subscriptionLoginViewAdapter);
	}

	private void configureAdapterForSubByContent(EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter)
	{
		// getString and getResources below need an attached fragment; otherwise the adapter keeps
		// only the account name.
		if (!this.isAdded())
		{
			return;
		}

		editorSubscriptionLogoutViewAdapter.title = this.getString(R.string.your_subscription);

		// Counts content ids per rubric name in first-seen order, skipping ids whose rubric is
		// nil. For example, ids mapping to rubrics A, A and B give A 2 and B 1, for a total of 3.
		Map<String, Integer> percentageMap = new LinkedHashMap<>();
		for (String contentId: this.editorSubscription.getAvailableContentIdList())
		{
			IssueRubric issueRubric = this.genericMagDataHolder.getRubricForContentId(contentId);
			if (issueRubric.isNil())
			{
				continue;
			}
			Integer integer = percentageMap.get(issueRubric.getRubricName());
			if (integer == null)
			{
				integer = 0;
			}
			// The first hit of a rubric starts from 0, so the stored value becomes 1.
			percentageMap.put(issueRubric.getRubricName(), integer+1);
		}

		int totalIssueCount = 0;
		for (String rubricName: percentageMap.keySet())
		{
			EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter = new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();
			editorSubscriptionItemViewAdapter.viewType = EditorSubscriptionItemView.ViewType.ISSUE_COUNT;
			editorSubscriptionItemViewAdapter.rubricName = rubricName;
			int issueCount = percentageMap.get(rubricName);
			editorSubscriptionItemViewAdapter.issueCount = String.format(Locale.getDefault(), "%d %s", issueCount, this.getResources().getQuantityString(R.plurals.issues, issueCount));
			editorSubscriptionLogoutViewAdapter.editorSubscriptionItemViewAdapterList.add(editorSubscriptionItemViewAdapter);
			totalIssueCount += issueCount;
		}

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		spannableStringBuilder.append(this.getString(R.string.you_have));
		spannableStringBuilder.append(" ");
		// The span start sits after the lead-in and its space, so only "N issues" is styled.
		int startPosition = spannableStringBuilder.length();
		spannableStringBuilder.append(String.format(Locale.getDefault(), "%d %s", totalIssueCount, this.getResources().getQuantityString(R.plurals.issues, totalIssueCount)));
		spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)), startPosition, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startPosition, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The spans are set before this append and are EXCLUSIVE_EXCLUSIVE, so the trailing word
		// stays unstyled; its plural form follows the total count.
		spannableStringBuilder.append(" ");
		spannableStringBuilder.append(this.getResources().getQuantityString(R.plurals.available, totalIssueCount));
		editorSubscriptionLogoutViewAdapter.description = spannableStringBuilder;
	}

	private void configureAdapterForSubByPeriod(EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter)
	{
		// Title
		editorSubscriptionLogoutViewAdapter.title = this.getString(R.string.periodic_subscription);
		// Description
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		spannableStringBuilder.append(this.getString(R.string.you_are_subscribed_to_offer));
		int startPosition = spannableStringBuilder.length();
		// Only the first period's related rubrics are named; the caller's non-empty check
		// guarantees index 0 exists.
		EditorSubscription.SubscriptionPeriod subscriptionPeriod = this.editorSubscription.getAvailablePeriodsList().get(0);
		for (String rubricId: subscriptionPeriod.getRelatedRubricsList())
		{
			// Each rubric adds a space, its name formatted through rubric_name_in_quotes, and a
			// comma, including after the last one. Two rubrics add two such groups.
			spannableStringBuilder.append(" ");
			// Each rubric id is resolved through genericMagDataHolder; the result's name is used
			// without a nil check.
			String rubricName = this.genericMagDataHolder.getRubricById(rubricId).getRubricName();
			spannableStringBuilder.append(this.getString(R.string.rubric_name_in_quotes, rubricName));
			spannableStringBuilder.append(",");
		}
		// The styling covers every rubric name appended after the lead-in text.
		spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)), startPosition, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startPosition, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.append(" ");
		// The plural form follows the number of periods, not the number of rubrics.
		spannableStringBuilder.append(this.getResources().getQuantityString(R.plurals.subscribed_on_following_periods, this.editorSubscription.getAvailablePeriodsList().size()));
		editorSubscriptionLogoutViewAdapter.description = spannableStringBuilder;
		// List
		for (EditorSubscription.SubscriptionPeriod period: this.editorSubscription.getAvailablePeriodsList())
		{
			EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter = new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();
			editorSubscriptionItemViewAdapter.viewType = EditorSubscriptionItemView.ViewType.PERIOD;
			editorSubscriptionItemViewAdapter.period = this.getString(R.string.editor_subscription_from_to, period.getStartDate(), period.getEndDate());
			editorSubscriptionLogoutViewAdapter.editorSubscriptionItemViewAdapterList.add(editorSubscriptionItemViewAdapter);
		}
	}

	/**
	 * Called after a failed login to restore the link and button that onLoginButtonClicked hid; it
	 * only turns them on, and only when their URL is not empty.
	 */
	private void configureAccountActions()
	{
		if (!Utils.isEmptyString(AppParameters.PASSWORD_CHANGE_URL))
		{
			// Show Forgotten password link
			this.editorSubscriptionLoginView.setForgottenPasswordLinkVisible(true);
		}

		if (!Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL))
		{
			// Show create account button
			this.editorSubscriptionLoginView.setCreateAnAccountButtonVisible(true);
		}
	}

	//region Anonymous callbacks
	private EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback()
	{
		@Override
		public void onLoginButtonClicked(final String login, final String password)
		{
			// The manager callback is attached on every click, before the login starts, so the
			// result is delivered here.
			EditorSubscriptionFragment.this.editorSubscriptionManager.setEditorSubscriptionManagerCallback(EditorSubscriptionFragment.this.editorSubscriptionManagerCallback);
			EditorSubscriptionFragment.this.editorSubscriptionLoginView.setLoaderVisible(true);
			// The account links stay hidden while the request runs; a failed login restores them
			// through configureAccountActions.
			EditorSubscriptionFragment.this.editorSubscriptionLoginView.setForgottenPasswordLinkVisible(false);
			EditorSubscriptionFragment.this.editorSubscriptionLoginView.setCreateAnAccountButtonVisible(false);
			EditorSubscriptionFragment.this.editorSubscriptionManager.loginToEditorSubscription(login, password);
		}

		@Override
		public void onForgottenPasswordLinkClicked()
		{
			Utils.openWebPageInBrowser(EditorSubscriptionFragment.this.getContext(), AppParameters.PASSWORD_CHANGE_URL);
		}

		@Override
		public void onCreateAccountButtonClicked()
		{
			Utils.openWebPageInBrowser(EditorSubscriptionFragment.this.getContext(), AppParameters.EDITOR_SUBSCRIPTION_URL);
		}
	};

	private EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback logoutViewCallback = new EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback()
	{
		@Override
		public void onLogoutButtonClicked()
		{
			MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(EditorSubscriptionFragment.this.getContext())
					.withTitle(EditorSubscriptionFragment.this.getString(com.melvarex.fcad.R.string.app_name))
					.withMessage(EditorSubscriptionFragment.this.getString(R.string.logout_message));
			materialDialogBuilder.setPositiveButton(R.string.logout_confirm, new Runnable()
			{
				@Override
				public void run()
				{
					// After logout the login form is drawn directly instead of through
					// fillViewWithData.
					EditorSubscriptionFragment.this.editorSubscriptionManager.logoutEditorSubscription();
					EditorSubscriptionFragment.this.configureLoginInterface();
				}
			});
			materialDialogBuilder.setNegativeButton(R.string.cancel);
			MaterialDialog materialDialog = materialDialogBuilder.build();
			materialDialog.showDialog();
		}
	};

	private EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback()
	{
		@Override
		public void connectedToEditorSubscriptionWithMessage(String message)
		{
			// The toast needs a context, so it is skipped when the fragment is detached; the
			// loader and the redraw still run.
			if (EditorSubscriptionFragment.this.isAdded())
			{
				// Display Toast
				Toast.makeText(EditorSubscriptionFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
			}
			EditorSubscriptionFragment.this.editorSubscriptionLoginView.setLoaderVisible(false);
			// The redraw reads editorSubscription again to decide which interface to show.
			EditorSubscriptionFragment.this.fillViewWithData();
		}

		@Override
		public void failedToConnectWithMessage(String message)
		{
			if (EditorSubscriptionFragment.this.isAdded())
			{
				// Display Toast
				Toast.makeText(EditorSubscriptionFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
			}
			EditorSubscriptionFragment.this.editorSubscriptionLoginView.setLoaderVisible(false);
			// The form stays up, with its loader hidden and its links restored.
			EditorSubscriptionFragment.this.configureAccountActions();
		}
	};
	//endregion
}
