package com.atlassian.jira.web.bean;

/** Stand-in for the issue tracker's result pager. */
public final class PagerFilter {
    private final int start;
    private final int max;

    private PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, Integer.MAX_VALUE);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
