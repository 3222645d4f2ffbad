/*
 * Coordinator layout behavior that ties an IssueDetailsButtonsView to any NestedScrollView
 * sibling, moving it each time that sibling changes so the buttons sit half above its top edge.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

public class DetailsViewButtonsBehaviour extends CoordinatorLayout.Behavior<IssueDetailsButtonsView> {
    public DetailsViewButtonsBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, IssueDetailsButtonsView child, View dependency) {
        return dependency instanceof NestedScrollView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, IssueDetailsButtonsView child, View dependency) {
        // Example: a scroll view at y = 600 and a 120 px tall child put the child at y = 540,
        // centering it on that edge.
        child.setY(dependency.getY() - child.getMeasuredHeight()/2);
        return false;
    }
}
