/*
 * Turns the submitted history filter form into a ListFilter and installs it on the alert-history
 * list pager held in the session. Dates are parsed strictly as yyyy-MM-dd. The identifier, pattern
 * and action-taken criteria are added only when they are non-empty, and the request then forwards
 * to "success".
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.AbstractAction;
import com.sysavio.workflow.web.util.ListFilter;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class FilterAlertHistoryAction extends AbstractAction {
    public FilterAlertHistoryAction() {
    }

    public ActionForward executeAction(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response) {
        FilterAlertHistoryForm filterForm = (FilterAlertHistoryForm)form;
        ListFilter filter = new ListFilter();
        // Strict parsing rejects impossible dates such as day 31 of a 30-day month instead of
        // rolling them into the next month. A failed parse returns null, and that null is what
        // goes into the filter.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        filter.put("startDate",format.parse(filterForm.getStartDate(),pos));
        // parse moves the position past the text it consumed (10 characters for a full date).
        // Without this reset, the end date would be parsed starting at index 10 and would fail.
        pos.setIndex(0);
        filter.put("endDate",format.parse(filterForm.getEndDate(),pos));
        // The form getters turn null into "", so these checks do not throw; blank criteria are
        // left out of the filter.
        if (!filterForm.getIdentifier().equals("")) {
            filter.put("identifier", filterForm.getIdentifier());
        }
        if (!filterForm.getPattern().equals("")) {
            filter.put("pattern", filterForm.getPattern());
        }
        if (!filterForm.getActionTaken().equals("")) {
            filter.put("actionTaken", filterForm.getActionTaken());
        }
        // Uses the same session pager that the history list action creates, so the filter stays in
        // effect on later list requests in this session.
        ListAlertHistoryAction.getAlertHistoryListPager(request).setFilter(
                filter);

        return mapping.findForward("success");
    }
}
