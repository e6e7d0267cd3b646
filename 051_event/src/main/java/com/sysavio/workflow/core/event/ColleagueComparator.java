package com.sysavio.workflow.core.event;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Comparator;

/**
 * Orders the mediator's colleagues by priority, highest first, so that HIGH colleagues receive an
 * event before NORMAL ones and NORMAL before LOW. A reference whose colleague has been collected
 * sorts after all others.
 */
public class ColleagueComparator implements Comparator<WeakReference<IColleague>>, Serializable {

    private static final long serialVersionUID = 4318034185931760225L;

    @Override
    public int compare(WeakReference<IColleague> first, WeakReference<IColleague> second) {
        return rank(second) - rank(first);
    }

    private static int rank(WeakReference<IColleague> reference) {
        IColleague colleague = reference == null ? null : reference.get();
        if (colleague == null || colleague.getColleaguePriority() == null) {
            return -1;
        }
        return colleague.getColleaguePriority().ordinal();
    }
}
