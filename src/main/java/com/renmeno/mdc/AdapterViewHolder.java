/*
 * Caches the name, category, progress and button views of one row, tied to the adapter that
 * created it.
 */
package com.renmeno.mdc;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

final class AdapterViewHolder {
	final RecommendedAdapter owner;
	TextView nameView;
	TextView categoryView;
	ProgressBar progressBar;
	Button actionButton;
	AdapterViewHolder(RecommendedAdapter owner) {
		this.owner = owner;
	}
}
