/*
 * Shows a menu of links read from the shared data holder and opens each link according to its
 * action type. Link types that open a screen become a child fragment in the detail pane when the
 * view has one, and a fullscreen dialog otherwise; bookmarks and reset go through UIActionManager,
 * and restore goes through OnBillingEventAction. The index of the item shown in the detail pane is
 * saved and restored across recreation. The fragment is registered on the EventBus from onCreate
 * to onDestroy, but it hands billing events to OnBillingEventAction only while it is resumed.
 */
package com.melvarex.controllers;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.views.plus.PlusLinkView;
import com.melvarex.views.plus.PlusSectionView;
import com.google.android.material.appbar.AppBarLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlusSectionFragment extends Fragment
{
    /**
     * Set in onCreateView and read by every later step, so onActivityCreated and the menu callback
     * depend on the view already being inflated.
     */
    private PlusSectionView plusSectionView;
    /**
     * Read from the shared holder in onActivityCreated; menu adapters are built in the same order,
     * so menu index i always refers to element i here.
     */
    private List<PlusSectionLink> plusSectionLinkList;
    /**
     * Created at the end of onActivityCreated and used both for the restore dialog and for
     * incoming billing events.
     */
    private OnBillingEventAction onBillingEventAction;

    /**
     * True only between onResume and onPause; used to drop billing events that arrive while the
     * fragment is registered but not in front.
     */
    private boolean isVisibleToUser;

    // index of the menu item currently shown, -1 when none was selected yet
    private int currentMenuIndex = -1;

    private PlusSectionView.PlusSectionViewCallback plusSectionViewCallback = new PlusSectionView.PlusSectionViewCallback()
    {
        @Override
        public void onMenuItemClickedAtIndex(int index)
        {
            // Tapping the item already shown in the detail pane returns early, so the same screen
            // is not pushed onto the back stack twice; without a detail pane every tap opens a new
            // dialog.
            if(plusSectionView.isDetailViewVisible() && currentMenuIndex == index)
                return;

            showDetailViewByIndex(index);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stays registered until onDestroy, so events can arrive while paused;
        // onBillingEventReceived filters them.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.plus_section_layout, container, false);

        // On tablets or in portrait the toolbar's scroll flags are cleared so it stays pinned;
        // only a phone in landscape keeps the flags from the layout.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT)
        {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((androidx.appcompat.widget.Toolbar) view.findViewById(R.id.toolbar)).getLayoutParams();
            params.setScrollFlags(0);
        }

        plusSectionView = view.findViewById(R.id.plus_section_layout);
        plusSectionView.setPlusSectionViewCallback(plusSectionViewCallback);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Restores the index written by onSaveInstanceState; on a first creation it stays -1.
        if(savedInstanceState != null)
        {
            currentMenuIndex = savedInstanceState.getInt("currentMenuIndex");
        }

        plusSectionLinkList = GenericMagDataHolder.getSharedInstance().getPlusSectionLinkList();

        List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdapterList = new ArrayList<>();

        // One adapter per link, in list order, so indices reported by the view map straight back
        // into plusSectionLinkList.
        for (PlusSectionLink plusSectionLink : plusSectionLinkList)
        {
            PlusLinkView.PlusLinkViewAdapter plusLinkViewAdapter = new PlusLinkView.PlusLinkViewAdapter();
            plusLinkViewAdapter.title = plusSectionLink.title;
            plusLinkViewAdapter.description = plusSectionLink.description;
            plusLinkViewAdapter.iconURL = plusSectionLink.iconUrl;
            plusLinkViewAdapterList.add(plusLinkViewAdapter);
        }

        plusSectionView.fillViewWithData(plusLinkViewAdapterList);

        // Auto-selects only when a detail pane exists and nothing was chosen yet; with a restored
        // index no child is added here, and the saved selection is kept.
        if(plusSectionView.isDetailViewVisible() && currentMenuIndex == -1)
        {
            // select the first item by default when the detail view is visible and nothing was selected yet
            showDetailViewByIndex(0);
        }

        // Created after any auto-selection above, so the billing action is only there from this
        // point on.
        onBillingEventAction = new OnBillingEventAction(getContext());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Uses the same key that onActivityCreated reads back.
        outState.putInt("currentMenuIndex", currentMenuIndex);
    }

    /**
     * Returns with no effect on an empty list; otherwise index must be in range or get throws.
     * Only fragment-opening types update currentMenuIndex, and only when the detail pane is
     * visible, so dialogs and one-off actions leave the current selection alone. Example: a tap on
     * index 2 of type OPEN_SETTINGS_VIEW in the two-pane layout puts a SettingsFragment in the
     * pane and sets currentMenuIndex to 2.
     */
    private void showDetailViewByIndex(int index)
    {
        if (plusSectionLinkList.isEmpty())
        {
            return;
        }

        PlusSectionLink plusSectionLink = plusSectionLinkList.get(index);

        switch (plusSectionLinkList.get(index).action.getActionType())
        {
            case OPEN_EDITOR_SUBSCRIPTION:
                EditorSubscriptionFragment editorSubscriptionFragment = new EditorSubscriptionFragment();
                addChildFragment(editorSubscriptionFragment, plusSectionLink.title, "editor_subscription_fragment");
                if (plusSectionView.isDetailViewVisible()) currentMenuIndex = index;
                break;
            case OPEN_BOOKMARKS_VIEW:
                UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW);
                UIActionManager.performUIAction(getContext(), uiAction);
                break;
            case OPEN_SETTINGS_VIEW:
                SettingsFragment settingsFragment = new SettingsFragment();
                addChildFragment(settingsFragment, plusSectionLink.title, "settings_fragment");
                if (plusSectionView.isDetailViewVisible()) currentMenuIndex = index;
                break;
            case OPEN_SUPPORT_VIEW:
                SupportFragment supportFragment = new SupportFragment();
                // The support page address comes from the action's "action_url" parameter.
                supportFragment.setURL(plusSectionLinkList.get(index).action.getParameterValue("action_url"));
                addChildFragment(supportFragment, plusSectionLink.title, "support_fragment");
                if (plusSectionView.isDetailViewVisible()) currentMenuIndex = index;
                break;
            case OPEN_WEB_PAGE_INTERNALLY:
                WebFragment webFragment = WebFragment.newInstance(plusSectionLinkList.get(index).action.getParameterValue("action_url"));
                addChildFragment(webFragment, plusSectionLink.title, "web_fragment");
                if (plusSectionView.isDetailViewVisible()) currentMenuIndex = index;
                break;
            case OPEN_CREDITS_VIEW:
                AboutFragment aboutFragment = new AboutFragment();
                addChildFragment(aboutFragment, plusSectionLink.title, "about_fragment");
                if (plusSectionView.isDetailViewVisible()) currentMenuIndex = index;
                break;
            case RESTORE_PURCHASES:
                // The restore dialog is tied to plusSectionView, which is the same view that
                // billing events are handled against.
                onBillingEventAction.showRestoreDialog(R.string.restore_dialog_message, plusSectionView);
                break;
            case RESET_DATA:
                UIAction resetDataAction = new UIAction(UIAction.UIActionType.RESET_DATA);
                UIActionManager.performUIAction(getContext(), resetDataAction);
                break;
            default:
                break;
        }
    }

    /**
     * With a detail pane, the fragment replaces the content of menu_detail_layout in the child
     * manager and is added to the back stack, so Back returns to the previous detail. Otherwise
     * the title is recapitalised, for example "SETTINGS" becomes "Settings", and the fragment is
     * wrapped in a dialog. The title must not be empty, because charAt(0) would throw.
     */
    private void addChildFragment(Fragment fragment, String title, String fragmentTag)
    {
        if (plusSectionView.isDetailViewVisible())
        {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.menu_detail_layout, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else
        {
            title = Character.toUpperCase(title.charAt(0)) + title.substring(1).toLowerCase();
            // without a detail view the fragment is shown in a fullscreen dialog
            FullscreenFragment fullscreenFragment = new FullscreenFragment();
            fullscreenFragment.setChildFragment(fragment, title);
            // The dialog is attached to the activity's fragment manager under the given tag, not
            // to this fragment's child manager.
            fullscreenFragment.show(getActivity().getSupportFragmentManager(), fragmentTag);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        isVisibleToUser = true;
    }

    @Override
    public void onPause()
    {
        isVisibleToUser = false;

        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent)
    {
        // Billing events received while paused are dropped, not queued.
        if (!isVisibleToUser)
        {
            return;
        }

        onBillingEventAction.handleBillingEvent(billingEvent, plusSectionView);
    }

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
