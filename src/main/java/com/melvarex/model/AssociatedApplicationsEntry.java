/*
 * An OverviewEntry that collects AssociatedApplication items in a list that starts empty and grows
 * through addAssociatedApplication.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class AssociatedApplicationsEntry extends OverviewEntry {

    private List<AssociatedApplication> associatedApplicationList = new ArrayList<>();
    public String description;

    public AssociatedApplicationsEntry() {
    }

    public void addAssociatedApplication(AssociatedApplication application) {
        associatedApplicationList.add(application);
    }

    /**
     * Returns the backing list itself, so a caller's changes alter this entry.
     */
    public List<AssociatedApplication> getAssociatedApplicationList() {
        return associatedApplicationList;
    }
}
