/*
 * Shows two single-choice groups, issue availability and issue format, seeded from TMGSHelper;
 * each choice is written into filterState. The format group is visible only when the arguments ask
 * for it. In that case the dialog stays open after an availability choice so that both can be set;
 * otherwise it dismisses right away. The arguments can also hide the second availability option.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.uilib.OptionGroup;

import app.resources.R;

public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements OptionGroup.OnOptionCheckedListener {
    protected OptionGroup statusOptionsList;
    protected OptionGroup issueTypeOptionsList;
    protected View boughtIssuesView;
    protected View issuesTypeContainer;

    /**
     * Defaults to false and is overwritten from the arguments in onCreateView. onOptionChecked
     * reads it to decide whether to dismiss.
     */
    protected boolean showModeIssuesOption;

    public TMGSFilterOptionsFragment() {
        this.showModeIssuesOption = false;
    }

    @Override public boolean onOptionChecked(OptionGroup list, int checkedIndex, int checkedState) {
        if(list == this.statusOptionsList) {
            // Indexes follow the view order passed in onCreateView: all, accessible, downloaded.
            // Any other index stores nothing but can still dismiss the dialog.
            switch(checkedIndex) {
                default:
                    break;
                case 0:
                    this.filterState.setFilterMode(TMGSFilter.IssueAvailability.ALL_ISSUES);
                    break;
                case 1:
                    this.filterState.setFilterMode(TMGSFilter.IssueAvailability.ACCESSIBLE_ISSUES);
                    break;
                case 2:
                    this.filterState.setFilterMode(TMGSFilter.IssueAvailability.DOWNLOADED_ISSUES);
                    break;
            }
            if(!this.showModeIssuesOption) {
                this.dismiss();
            }
        } else if(list == this.issueTypeOptionsList) {
            // Format choices never dismiss the dialog, and every path through this switch returns
            // true.
            switch(checkedIndex) {
                default:
                    return true;
                case 0:
                    this.filterState.setFilterType(TMGSFilter.IssueFormat.ALL_ISSUES);
                    return true;
                case 1:
                    this.filterState.setFilterType(TMGSFilter.IssueFormat.PDF_ISSUES);
                    return true;
                case 2:
                    this.filterState.setFilterType(TMGSFilter.IssueFormat.HTML_ISSUES);
            }
        }

        return true;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);
        this.boughtIssuesView = view.findViewById(R.id.tmgs_filter_opt_bought_issues);
        this.issuesTypeContainer = view.findViewById(R.id.tmgs_filter_opt_issues_type_container);

        // The initial index is the enum ordinal, so the enum constants must stay in the same order
        // as the three views passed here.
        this.statusOptionsList = new OptionGroup(TMGSHelper.getFilterMode().ordinal(),
                view.findViewById(R.id.tmgs_filter_opt_all_issues),
                this.boughtIssuesView,
                view.findViewById(R.id.tmgs_filter_opt_downloaded_issues));
        this.statusOptionsList.setListener(this);
        this.issueTypeOptionsList = new OptionGroup(TMGSHelper.getFilterType().ordinal(),
                view.findViewById(R.id.tmgs_filter_opt_issues_type_all_issues),
                view.findViewById(R.id.tmgs_filter_opt_issues_type_pdf_issues),
                view.findViewById(R.id.tmgs_filter_opt_issues_type_html_issues));
        this.issueTypeOptionsList.setListener(this);

        if(this.getArguments() != null) {
            Bundle bundle = this.getArguments();
            // The option is hidden rather than removed, so the index positions in the group stay
            // the same.
            if(bundle.getBoolean("HIDE_BOUGHT_ISSUES_OPTTION", false)) {
                this.boughtIssuesView.setVisibility(View.GONE);
            }

            this.showModeIssuesOption = bundle.getBoolean("SHOW_MODE_ISSUES_OPTTION", false);
        }

        if(this.showModeIssuesOption) {
            this.issuesTypeContainer.setVisibility(View.VISIBLE);
        } else {
            this.issuesTypeContainer.setVisibility(View.GONE);
        }


        return view;
    }
}
