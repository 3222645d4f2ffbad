/*
 * A white toolbar that switches between two modes. Normal mode shows the stored title and,
 * optionally, a delete action. Deletion mode is dark, with a back arrow and delete-all, select-all
 * and deselect-all items. setUpInitialMenu attaches the menu and navigation listeners, and both
 * callbacks are held weakly and start empty. The delete action opens deletion mode and tells the
 * delegate; a navigation tap closes it when isDeleteButtonVisible is set, and otherwise reports a
 * back press.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class ToolbarWidget extends MaterialToolbar
{
    private WeakReference<BackPressedCallback> backPressedCallbackWeakReference;
    private WeakReference<ToolbarWidgetDelegate> toolbarWidgetDelegateWeakReference;
    private String toolbarTitle;

    /**
     * Decides both whether showDeletionMenuButton inflates the delete menu and whether a
     * navigation tap closes deletion mode or reports a back press.
     */
    private boolean isDeleteButtonVisible;

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // With no live delegate every item, even delete, returns false and does nothing.
            if(toolbarWidgetDelegateWeakReference.get() == null)
            {
                return false;
            }

            int id = item.getItemId();
            if(id ==  R.id.action_delete)
            {
                showDeletionMenu();
                return true;
            }
            if(id ==  R.id.action_delete_all)
            {
                toolbarWidgetDelegateWeakReference.get().onDeleteAllButtonClicked();
                return true;
            }
            if(id ==  R.id.action_select_all)
            {
                toolbarWidgetDelegateWeakReference.get().onSelectAllButtonClicked();
                return true;
            }
            if(id ==  R.id.action_deselect_all)
            {
                toolbarWidgetDelegateWeakReference.get().onDeselectAllButtonClicked();
                return true;
            }
            return false;
        }
    };

    /**
     * When deletion is enabled, restores normal mode with the delete menu inflated and tells the
     * delegate deletion mode closed; otherwise it forwards to the back callback if one is alive.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(isDeleteButtonVisible)
            {
                getMenu().clear();
                setNavigationIcon(null);
                setTitle(toolbarTitle);
                inflateMenu(R.menu.toolbar_delete_menu);
                setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.white));

                if(toolbarWidgetDelegateWeakReference.get() != null)
                {
                    toolbarWidgetDelegateWeakReference.get().onDeleteMenuVisible(false);
                }
            }
            else
            {
                if(backPressedCallbackWeakReference.get() == null)
                {
                    return;
                }

                backPressedCallbackWeakReference.get().onBackButtonPressed();
            }
        }
    };

    public ToolbarWidget(Context context)
    {
        super(context);

        initView();
    }

    public ToolbarWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }

    public ToolbarWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initView();
    }

    /**
     * Empty weak references let the listeners call get() before any callback is set.
     */
    private void initView()
    {
        backPressedCallbackWeakReference = new WeakReference<>(null);
        toolbarWidgetDelegateWeakReference = new WeakReference<>(null);
    }

    /**
     * Attaches both listeners; until it runs, menu and navigation taps are not handled. It leaves
     * the menu empty, and showDeletionMenuButton adds the delete item.
     */
    public void setUpInitialMenu()
    {
        getMenu().clear();
        // Uses the stored title, so setToolbarTitle has to be called first for it to show.
        setTitle(toolbarTitle);
        setOnMenuItemClickListener(onMenuItemClickListener);
        setNavigationOnClickListener(onClickListener);
        setNavigationIcon(null);
        setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.white));
    }

    public void setToolbarTitle(String toolbarTitle)
    {
        this.toolbarTitle = toolbarTitle;
    }

    public void setDeleteButtonVisible(boolean  deleteButtonVisible)
    {
        isDeleteButtonVisible = deleteButtonVisible;
    }

    /**
     * Clears first, so with deletion disabled the menu ends up empty.
     */
    public void showDeletionMenuButton()
    {
        getMenu().clear();
        if(isDeleteButtonVisible)
        {
            inflateMenu(R.menu.toolbar_delete_menu);
        }
    }

    public void hideDeletionMenu()
    {
        getMenu().clear();
        setTitle(toolbarTitle);
        setNavigationIcon(null);
        setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.white));
    }

    /**
     * Finds the item only while the deletion menu is inflated; in normal mode it is missing and
     * the call does nothing.
     */
    public void setDeleteMenuTitle(int elementCout)
    {
        MenuItem menuItem = getMenu().findItem(R.id.action_delete_all);
        if(menuItem == null)
        {
            return;
        }
        menuItem.setTitle(getResources().getString(R.string.menu_delete_all, elementCout));
    }

    public void setBackPressedCallback(BackPressedCallback backPressedCallback)
    {
        backPressedCallbackWeakReference = new WeakReference<>(backPressedCallback);
    }

    public void setToolbarWidgetDelegate(ToolbarWidgetDelegate toolbarWidgetDelegate)
    {
        toolbarWidgetDelegateWeakReference = new WeakReference<>(toolbarWidgetDelegate);
    }

    /**
     * Reached from the delete action: starts the count at 0 and then tells the delegate that
     * deletion mode is visible.
     */
    private void showDeletionMenu()
    {
        configureDeletionMenu(0);

        if(toolbarWidgetDelegateWeakReference.get() != null)
        {
            toolbarWidgetDelegateWeakReference.get().onDeleteMenuVisible(true);
        }
    }
    /**
     * Sets up the same deletion mode with a given count but does not call onDeleteMenuVisible.
     */
    public void showDeletionMenu(int elementCount)
    {
        configureDeletionMenu(elementCount);
    }
    /**
     * Clears the title so only the menu items show. It expects toolbar_delete_activated_menu to
     * contain action_delete_all, whose title is the menu_delete_all string formatted with the
     * count, such as 3.
     */
    private void configureDeletionMenu(int initialCount)
    {
        setTitle(null);
        getMenu().clear();
        inflateMenu(R.menu.toolbar_delete_activated_menu);
        setNavigationIcon(R.drawable.ic_arrow_back_white);
        setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.background_dark));
        MenuItem deleteAllItem = getMenu().findItem(R.id.action_delete_all);
        deleteAllItem.setTitle(getResources().getString(R.string.menu_delete_all, initialCount));
    }

    public interface ToolbarWidgetDelegate
    {
        /**
         * true when the delete action opens deletion mode, false when a navigation tap closes it.
         */
        void onDeleteMenuVisible(boolean state);
        void onDeleteAllButtonClicked();
        void onSelectAllButtonClicked();
        void onDeselectAllButtonClicked();
    }
}
