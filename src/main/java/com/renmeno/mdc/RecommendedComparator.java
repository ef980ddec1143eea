/*
 * Orders PendingAction entries case-insensitively by sort mode. Mode 1 sorts by name, then by
 * title when both titles exist. Mode 2 sorts by title when both exist, then by name. Any other
 * mode returns 0 for every pair.
 */
package com.renmeno.mdc;

import com.renmeno.sync.PendingAction;

import java.util.Comparator;

final class RecommendedComparator implements Comparator
{
	final RecommendedActivity activity;
	private int sortMode;

	@Override
	public final int compare(Object first, Object second)
	{
		PendingAction item1 = (PendingAction) first;
		PendingAction item2 = (PendingAction) second;
		int ret = 0;
		if (this.sortMode == 1)
		{
			ret = item1.getName().compareToIgnoreCase(item2.getName());
			if ((ret == 0)
					&& (item1.getTitle() != null)
					&& (item2.getTitle() != null)) {
				ret = item1.getTitle().compareToIgnoreCase(item2.getTitle());
			}
		}
		else
		{
			if (this.sortMode == 2)
			{
				// A missing title leaves ret at 0, so a null title against "Tools" falls through
				// to the name comparison.
				if ((item1.getTitle() != null) && (item2.getTitle() != null)) {
					ret = item1.getTitle().compareToIgnoreCase(item2.getTitle());
				}
				if (ret == 0) {
					ret = item1.getName().compareToIgnoreCase(item2.getName());
				}
			}
		}
		return ret;
	}

	public RecommendedComparator(RecommendedActivity activity, int sortMode)
	{
		this.activity = activity;
		this.sortMode = sortMode;
	}

}
