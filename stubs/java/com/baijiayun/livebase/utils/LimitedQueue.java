// Stand-in for the SDK's LimitedQueue: keeps the last `limit` elements (oldest dropped first).
package com.baijiayun.livebase.utils;

import java.util.LinkedList;

public class LimitedQueue<E> extends LinkedList<E> {
    private final int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E e) {
        boolean added = super.add(e);
        while (size() > limit) {
            removeFirst();
        }
        return added;
    }

    /** Mean of the numeric elements held; 0 when there are none. */
    public double getAverage() {
        double sum = 0;
        int count = 0;
        for (E e : this) {
            if (e instanceof Number) {
                sum += ((Number) e).doubleValue();
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }
}
