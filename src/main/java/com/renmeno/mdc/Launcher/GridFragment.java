package com.renmeno.mdc.Launcher;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A fragment showing a grid of items, with an empty text and a progress spinner shown until
 * setGridShown(true): the grid form of the support ListFragment. Taps go to onGridItemClick.
 */
public class GridFragment extends Fragment implements AdapterView.OnItemClickListener
{
	protected ListAdapter gridAdapter;
	private GridView grid;
	private TextView emptyView;
	private View progressContainer;
	private View gridContainer;
	private boolean gridShown = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context context = getActivity();
		FrameLayout root = new FrameLayout(context);
		FrameLayout progress = new FrameLayout(context);
		progress.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleLarge),
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		progress.setVisibility(View.GONE);
		FrameLayout gridFrame = new FrameLayout(context);
		emptyView = new TextView(context);
		emptyView.setGravity(Gravity.CENTER);
		gridFrame.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		grid = new GridView(context);
		grid.setId(android.R.id.list);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth((int)(90 * context.getResources().getDisplayMetrics().density));
		grid.setEmptyView(emptyView);
		grid.setOnItemClickListener(this);
		if (gridAdapter != null) {
			grid.setAdapter(gridAdapter);
		}
		gridFrame.addView(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.addView(progress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.addView(gridFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		progressContainer = progress;
		gridContainer = gridFrame;
		gridShown = true;
		return root;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		onGridItemClick(position);
	}

	/**
	 * Called when an item of the grid is tapped.
	 */
	public void onGridItemClick(int position) {}

	public void setGridAdapter(ListAdapter adapter)
	{
		gridAdapter = adapter;
		if (grid != null) {
			grid.setAdapter(adapter);
		}
	}

	public void setEmptyText(CharSequence text)
	{
		emptyView.setText(text);
	}

	/**
	 * Shows the grid (or its empty text) when shown is true, otherwise the progress spinner,
	 * fading from one to the other; setGridShownNoAnimation shows the grid at once.
	 */
	public void setGridShown(boolean shown)
	{
		setGridShown(shown, true);
	}

	public void setGridShownNoAnimation()
	{
		setGridShown(true, false);
	}

	private void setGridShown(boolean shown, boolean animate)
	{
		if (gridShown == shown || progressContainer == null) {
			return;
		}
		gridShown = shown;
		View in = shown ? gridContainer : progressContainer;
		View out = shown ? progressContainer : gridContainer;
		if (animate)
		{
			out.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			in.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		}
		else
		{
			out.clearAnimation();
			in.clearAnimation();
		}
		out.setVisibility(View.GONE);
		in.setVisibility(View.VISIBLE);
	}
}
