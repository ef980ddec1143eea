/*
 * Orders apps by label with the default locale's Collator, so the order follows locale rules
 * rather than raw character codes.
 */
package com.renmeno.mdc.Launcher;

import java.text.Collator;
import java.util.Comparator;

final class AppLabelComparator implements Comparator<AppInfo>
{
	private final Collator collator = Collator.getInstance();

	public final int compare(AppInfo first, AppInfo second)
	{
		return this.collator.compare(first.getLabel(), second.getLabel());
	}
}
