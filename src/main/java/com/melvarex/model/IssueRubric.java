/*
 * Groups issues under a rubric identified by rubricId, holding content ids rather than Issue
 * objects. The offered list is replaced as a whole, while the related list only grows and never
 * holds the same id twice. getIssueIndexByContentId maps an id back to a position in a caller's
 * Issue list. Equality and isNil both rest on rubricId.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class IssueRubric implements NullObject
{
    private String rubricId;
    private String rubricName;

    private List<String> offeredContentIdsList; // issues offered in this rubric
    private List<String> relatedContentIdsList; // all the issues linked to this rubric
    /**
     * Stays 0 until setOverviewIssueDisplayRange is called.
     */
    private int overviewIssueDisplayRange;

    public IssueRubric(String rubricId)
    {
        this.rubricId = rubricId;
        this.rubricName = "";
        this.relatedContentIdsList = new ArrayList<String>();
        this.offeredContentIdsList = new ArrayList<String>();
    }

    public String getRubricId()
    {
        return this.rubricId;
    }

    public String getRubricName()
    {
        return this.rubricName;
    }

    public void setRubricName(String name)
    {
        this.rubricName = name;
    }

    public List<String> getOfferedContentIdsList()
    {
        return this.offeredContentIdsList;
    }

    /**
     * Replaces rather than extends: the old offered ids are dropped before the new ones are added,
     * so [a, b] followed by [c] leaves [c].
     */
    public void addOfferedContentIds(List<String> ids)
    {
        if (!this.offeredContentIdsList.isEmpty())
        {
            this.offeredContentIdsList.clear();
        }
        this.offeredContentIdsList.addAll(ids);
    }

    public int getIssueIndexByContentId(List<Issue> issuesList, String contentId)
    {
        // Indexes issuesList, not relatedContentIdsList.
        for (int i = 0; i < issuesList.size(); ++i)
        {
            // The first match wins. A null contentId matches an issue whose contentId is null,
            // because TextUtils.equals treats two nulls as equal.
            if (TextUtils.equals(issuesList.get(i).contentId, contentId))
            {
                return i;
            }
        }
        // -1 means not found.
        return -1;
    }

    /**
     * Counts the related ids, not the offered ones.
     */
    public int getIssueCount()
    {
        return this.relatedContentIdsList.size();
    }

    public int getOverviewIssueDisplayRange()
    {
        return this.overviewIssueDisplayRange;
    }

    public void setOverviewIssueDisplayRange(int overviewIssueDisplayRange)
    {
        this.overviewIssueDisplayRange = overviewIssueDisplayRange;
        // 0 means unset and is replaced by ISSUES_COUNT_ON_RUBRIC_PREVIEW; negative values are
        // kept as given.
        if (this.overviewIssueDisplayRange == 0)
        {
            this.overviewIssueDisplayRange = GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW;
        }
    }

    public void addRelatedContentId(String id)
    {
        if (!this.relatedContentIdsList.contains(id))
        {
            this.relatedContentIdsList.add(id);
        }
    }

    /**
     * Keeps first-seen order and skips repeats: [a, b] then [b, c] gives [a, b, c].
     */
    public void addRelatedContentIdsList(List<String> ids)
    {
        for (String id : ids)
        {
            this.addRelatedContentId(id);
        }
    }

    public List<String> getRelatedContentIdsList()
    {
        return this.relatedContentIdsList;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this.getClass() == o.getClass())
        {
            IssueRubric parsedObject = (IssueRubric) o;
            return TextUtils.equals(parsedObject.rubricId, this.rubricId);
        }
        return false;
    }

    @Override
    public boolean isNil()
    {
        return Utils.isEmptyString(this.rubricId);
    }
}
