/*
 * Shows a corporate sign-in form or, when an account is signed in, a sign-out screen that lists
 * document counts per rubric. onCreate caches the signed-in account, attaches the login manager
 * callback and registers on EventBus. onCreateView wires the view callbacks, and onActivityCreated
 * picks which interface to draw. Sign-in starts either from the form's credentials or from a web
 * page whose URL matches the intercepted login URL. Both paths end in the login manager callback,
 * which refreshes the cached account and redraws. When session protection is on and downloads are
 * pending, sign-in and sign-out first ask for confirmation and cancel all downloads.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.net.Uri;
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

import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.helpers.CorporateLoginManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.IssueRubric;
import com.melvarex.views.corporate.CorporateAccountItemView;
import com.melvarex.views.corporate.CorporateAccountParentLayout;
import com.melvarex.views.corporate.CorporateSignInView;
import com.melvarex.views.corporate.CorporateSignOutView;
import com.melvarex.views.widget.WebWidgetLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used to display the corporate account view used to
 * sign in and sign out of a corporate account.
 */
public class CorporateAccountFragment extends Fragment
{
	// Views
	private CorporateAccountParentLayout corporateAccountParentLayout;
	/**
	 * Both views come from the parent layout, and showLoginInterface decides which one is visible.
	 */
	private CorporateSignInView corporateSignInView;
	private CorporateSignOutView corporateSignOutView;

	// DataHolders
	private GenericMagDataHolder genericMagDataHolder;
	/**
	 * Used only to check for pending downloads and to cancel them before a sign-in or sign-out
	 * under session protection.
	 */
	private DownloadManager downloadManager;
	private CorporateData corporateData;
	/**
	 * Cached signed-in account that fillViewWithData reads; connectedToCorporateWithMessage
	 * replaces it after a successful login.
	 */
	private CorporateData.CorporateAccount corporateAccount;

	// Corporate login
	private CorporateLoginManager corporateLoginManager;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Init Data
		this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		this.downloadManager = DownloadManager.getDownloadManager();
		SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
		// corporateData must be loaded before the signed-in account can be taken from it.
		this.corporateData = secureDataHandler.getCorporateData();
		this.corporateAccount = this.corporateData.getSignedInCorporateAccount();

		// Init corporate login manager
		this.corporateLoginManager = new CorporateLoginManager(this.genericMagDataHolder);
		// The callback is attached once, here, so every connect result from this manager, form or
		// web profile, reaches this fragment.
		this.corporateLoginManager.setCorporateLoginManagerCallback(this.corporateLoginManagerCallback);

		// EventBus
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		this.corporateAccountParentLayout = (CorporateAccountParentLayout) inflater.inflate(R.layout.corporate_account_layout, container, false);
		// SignInView
		this.corporateSignInView = this.corporateAccountParentLayout.getCorporateSignInView();
		// The sign-in view gets both the credential form callback and the web view delegate, so it
		// has two ways to start a login.
		this.corporateSignInView.setCorporateSignInViewCallback(this.corporateSignInViewCallback);
		this.corporateSignInView.setWebViewDelegate(this.webViewDelegate);
		// SignOutView
		this.corporateSignOutView = this.corporateAccountParentLayout.getCorporateSignOutView();
		this.corporateSignOutView.setEditorSubscriptionLogoutViewCallback(this.corporateSignOutViewCallback);
		return this.corporateAccountParentLayout;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The views inflated in onCreateView exist by now, which fillViewWithData needs.
		this.fillViewWithData();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onContentIdListLoaded(ContentIdListLoadedEvent event)
	{
		// The sign-out loader turned on by performSignIn is hidden here, and the view is redrawn
		// with the freshly loaded counts.
		this.corporateSignOutView.setLoaderVisible(false);
		this.fillViewWithData();
	}

	@Override
	public void onDestroy()
	{
		// EventBus
		EventBus.getDefault().unregister(this);
		// Unregisters on destroy, balancing the registration in onCreate, so the bus stops
		// delivering events to this fragment.
		super.onDestroy();
	}

	private void fillViewWithData()
	{
		// A signed-in account gets the sign-out view with its summary; otherwise the login form is
		// shown.
		if (this.corporateAccount.isAccountSignedIn())
		{
			this.corporateAccountParentLayout.showLoginInterface(false);
			CorporateSignOutView.CorporateSignOutViewAdapter corporateSignOutViewAdapter = new CorporateSignOutView.CorporateSignOutViewAdapter();
			corporateSignOutViewAdapter.accountName = this.corporateAccount.getCorporateLogin();
			// The adapter must be configured before the view is filled; if the fragment is not
			// attached, configure returns early and only the account name is set.
			this.configureCorporateSignOutAdapter(corporateSignOutViewAdapter);
			this.corporateSignOutView.fillViewWithData(corporateSignOutViewAdapter);
		}
		else
		{
			this.configureLoginInterface();
		}
	}

	private void configureLoginInterface()
	{
		this.corporateAccountParentLayout.showLoginInterface(true);
		CorporateSignInView.CorporateSignInViewAdapter corporateSignInViewAdapter = new CorporateSignInView.CorporateSignInViewAdapter();
		corporateSignInViewAdapter.title = AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE;
		corporateSignInViewAdapter.description = AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
		// Pre-fills the form with the last signed-in login.
		corporateSignInViewAdapter.corporateLogin = this.corporateData.getLastSignedInCorporateLogin();
		// The checkbox is shown only for the USER_DEFINED auto-connect strategy; performSignIn
		// stores its checked state as the auto-connect flag.
		corporateSignInViewAdapter.isCheckboxVisible = AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.USER_DEFINED;
		corporateSignInViewAdapter.webLoginURL = AppParameters.CORPORATE_WEB_LOGIN_URL;
		this.corporateSignInView.fillViewWithData(corporateSignInViewAdapter);
	}

	private void configureCorporateSignOutAdapter(CorporateSignOutView.CorporateSignOutViewAdapter corporateSignOutViewAdapter)
	{
		// getResources and getString below need an attached fragment.
		if (!this.isAdded())
		{
			return;
		}

		// LinkedHashMap keeps the rubric order of getIssueRubrics; a repeated rubric name keeps
		// only the last count put. For example, rubrics A with 3 and B with 1 give the items "3 …"
		// and "1 …", each with the plural form for its count, and a total of 4.
		Map<String, Integer> percentageMap = new LinkedHashMap<>();
		for (IssueRubric issueRubric: this.genericMagDataHolder.getIssueRubrics())
		{
			percentageMap.put(issueRubric.getRubricName(), issueRubric.getIssueCount());
		}

		int totalIssueCount = 0;
		for (String rubricName: percentageMap.keySet())
		{
			CorporateAccountItemView.CorporateAccountItemViewAdapter corporateAccountItemViewAdapter = new CorporateAccountItemView.CorporateAccountItemViewAdapter();
			corporateAccountItemViewAdapter.rubricName = rubricName;
			int documentCount = percentageMap.get(rubricName);
			corporateAccountItemViewAdapter.documentCount = String.format(Locale.getDefault(), "%d %s", documentCount, this.getResources().getQuantityString(R.plurals.documents, documentCount));
			corporateSignOutViewAdapter.corporateAccountItemViewAdapterList.add(corporateAccountItemViewAdapter);
			totalIssueCount += documentCount;
		}

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		spannableStringBuilder.append(this.getString(R.string.you_have_access));
		spannableStringBuilder.append(" ");
		// Marks where the count text starts, so only the "N documents" part is colored and bold.
		// If the lead-in plus its space is 16 characters long, the spans run from 16 to the end.
		int startPosition = spannableStringBuilder.length();
		spannableStringBuilder.append(String.format(Locale.getDefault(), "%d %s", totalIssueCount, this.getResources().getQuantityString(R.plurals.documents, totalIssueCount)));
		spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.corporateAccountParentLayout.getContext(), R.color.colorPrimary)), startPosition, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startPosition, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		corporateSignOutViewAdapter.description = spannableStringBuilder;
	}

	//region Anonymous callbacks
	private CorporateSignInView.CorporateSignInViewCallback corporateSignInViewCallback = new CorporateSignInView.CorporateSignInViewCallback()
	{
		@Override
		public void onLoginButtonClicked(final String login, final String password)
		{
			// The warning appears only when session protection is enabled and the download list is
			// not empty. "Yes" cancels every download and then signs in; "Cancel" does nothing.
			if (CorporateAccountFragment.this.corporateData.isSessionProtectionEnabled() && !CorporateAccountFragment.this.downloadManager.getDownloadsList().isEmpty())
			{
				MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(CorporateAccountFragment.this.getContext())
						.withTitle(CorporateAccountFragment.this.getString(com.melvarex.fcad.R.string.app_name))
						.withMessage(CorporateAccountFragment.this.getString(R.string.corporate_sign_in_warning_message));
				materialDialogBuilder.setPositiveButton(R.string.yes, new Runnable()
				{
					@Override
					public void run()
					{
						CorporateAccountFragment.this.downloadManager.cancelAllDownloads();
						performSignIn(login, password);
					}
				});

				materialDialogBuilder.setNegativeButton(R.string.cancel);
				MaterialDialog materialDialog = materialDialogBuilder.build();
				materialDialog.showDialog();
			}
			else
			{
				this.performSignIn(login, password);
			}
		}

		//region Private methods
		private void performSignIn(String login, String password)
		{
			// Both loaders are shown: the login manager callbacks hide the sign-in loader, and a
			// ContentIdListLoadedEvent hides the sign-out loader.
			CorporateAccountFragment.this.corporateSignInView.setLoaderVisible(true);
			CorporateAccountFragment.this.corporateSignOutView.setLoaderVisible(true);
			// The auto-connect choice is stored before the connection attempt starts.
			CorporateAccountFragment.this.corporateData.setAutoConnectEnabled(CorporateAccountFragment.this.corporateSignInView.isCheckboxChecked());
			CorporateAccountFragment.this.corporateLoginManager.connectToCorporate(login, password);
		}
		//endregion
	};

	private WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate()
	{
		@Override
		public void onPageStarted(String url)
		{
			// Any page whose URL contains the intercepted login URL triggers a profile login.
			// Uri.getQueryParameter returns null when "profile" is absent, and that value is
			// passed on as is.
			if (url.contains(AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL))
			{
				String profileParameter = Uri.parse(url).getQueryParameter("profile");
				CorporateAccountFragment.this.corporateLoginManager.connectToCorporateByProfile(profileParameter);
			}
		}

		// Returns false for every URL; only onPageStarted takes part in the login flow.
		@Override
		public boolean urlLoadingHandled(String url) { return false; }
	};

	private CorporateSignOutView.CorporateSignOutViewCallback corporateSignOutViewCallback = new CorporateSignOutView.CorporateSignOutViewCallback()
	{
		@Override
		public void onLogoutButtonClicked()
		{
			// Create dialog
			MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(CorporateAccountFragment.this.getContext())
					.withTitle(CorporateAccountFragment.this.getString(com.melvarex.fcad.R.string.app_name))
					.withMessage(CorporateAccountFragment.this.getString(R.string.logout_message));
			// Sign-out is confirmed first; under session protection with pending downloads, a
			// second dialog asks before cancelling them.
			materialDialogBuilder.setPositiveButton(R.string.logout_confirm, new Runnable()
			{
				@Override
				public void run()
				{
					if (CorporateAccountFragment.this.corporateData.isSessionProtectionEnabled() && !CorporateAccountFragment.this.downloadManager.getDownloadsList().isEmpty())
					{
						MaterialDialog.MaterialDialogBuilder materialDialogBuilder3 = new MaterialDialog.MaterialDialogBuilder(CorporateAccountFragment.this.getContext())
								.withTitle(CorporateAccountFragment.this.getString(com.melvarex.fcad.R.string.app_name))
								.withMessage(CorporateAccountFragment.this.getString(R.string.corporate_sign_out_warning_message));
						materialDialogBuilder3.setPositiveButton(R.string.yes, new Runnable()
						{
							@Override
							public void run()
							{
								CorporateAccountFragment.this.downloadManager.cancelAllDownloads();
								performSignOut();
							}
						});
						materialDialogBuilder3.setNegativeButton(R.string.cancel);
						MaterialDialog materialDialog3 = materialDialogBuilder3.build();
						materialDialog3.showDialog();
					}
					else
					{
						this.performSignOut();
					}
				}

				//region Private methods
				private void performSignOut()
				{
					// Signs out every corporate account, shows the login form, and posts
					// CorporateLoginEvent so other subscribers can react.
					CorporateAccountFragment.this.corporateData.signOutAllCorporateAccounts();
					CorporateAccountFragment.this.configureLoginInterface();
					EventBus.getDefault().post(new CorporateLoginEvent());
				}
				//endregion
			});
			materialDialogBuilder.setNegativeButton(R.string.cancel);
			MaterialDialog materialDialog = materialDialogBuilder.build();
			materialDialog.showDialog();
		}
	};

	private CorporateLoginManager.CorporateLoginManagerCallback corporateLoginManagerCallback = new CorporateLoginManager.CorporateLoginManagerCallback()
	{
		@Override
		public void connectedToCorporateWithMessage(String message)
		{
			// The toast needs a context, so it is skipped when the fragment is detached, but the
			// view updates below still run.
			if (CorporateAccountFragment.this.isAdded())
			{
				// Display Toast
				Toast.makeText(CorporateAccountFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
			}
			// Cache new corporate account
			CorporateAccountFragment.this.corporateAccount = CorporateAccountFragment.this.corporateData.getSignedInCorporateAccount();
			CorporateAccountFragment.this.corporateSignInView.setLoaderVisible(false);
			CorporateAccountFragment.this.fillViewWithData();
		}

		@Override
		public void failedToConnectWithMessage(String message)
		{
			if (CorporateAccountFragment.this.isAdded())
			{
				// Display Toast
				Toast.makeText(CorporateAccountFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
			}
			// On failure the login form stays, and only its loader is hidden.
			CorporateAccountFragment.this.corporateSignInView.setLoaderVisible(false);
		}
	};
	//endregion
}
