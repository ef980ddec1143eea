/*
 * Runs the clicked item's execute on its own thread so the UI thread does not wait for it.
 */
package com.renmeno.mdc;

final class RecommendedInstallThread extends Thread
{
	final RecommendedInstallClickListener listener;
	
	RecommendedInstallThread(RecommendedInstallClickListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void run()
	{
		listener.item.execute();
	}
}
