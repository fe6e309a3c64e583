/*
 * Shows an RSS feed list by supplying RSSActivityBase with its settings through overrides: the
 * feed URL from a string resource, grid item views, media thumbnails, RSS content on item click,
 * and the detail activity class. Pull-to-refresh calls loadFeed(true), and showProgress and
 * onRefreshComplete turn the swipe spinner on and off. Up navigation restarts this same activity
 * with CLEAR_TOP.
 */
package com.mivorio.dev137436.app344417;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

public class Rss83263 extends RSSActivityBase
{
	/**
	 * This one flag drives both supportsMedia and the adapter's thumbnails from saved files.
	 */
	private boolean mediaSupport = true;
	    
    RSSActivityBase.ItemClickAction contentMode = RSSActivityBase.ItemClickAction.SHOW_RSS_CONTENT;
    	
    @Override
    protected final ItemClickAction getItemClickAction() 
    {
    	return contentMode;
    }
    
    @Override
    protected final String getFeedUrl()
    {
    	return getString(R.string.Rss83263_rss_feed_url);
    }
    
    @Override
    protected final boolean supportsMedia()
    {
    	return mediaSupport;
    }
    
    @Override
    protected final ContentAdapter createAdapter()
    {
    	return new ContentAdapter(this, this, this, mediaSupport, "16:9");
    }
    
    @Override
    protected final String getAnalyticsType()
    {
    	return "RSS";
    }
    
	@Override
	protected final String getAnalyticsTitle()
	{
	    return getString(R.string.Rss83263_activity_title);
	}
	
	@Override
	protected final void onRefreshComplete() 
	{
	    // The null guard lets a layout without swipe_container work; the spinner is simply
	    // skipped.
	    if (swipeRefreshLayout != null)
	        swipeRefreshLayout.setRefreshing(false);
	}
		
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    public ViewProvider getItemViewProvider()
    {
    	// The provider is static and created lazily once, so every instance of this activity
    	// shares the same GridItemViewProvider.
    	if (itemViewProvider == null)
    		itemViewProvider = new GridItemViewProvider();
    	return itemViewProvider;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void showProgress()
	{
	    if (swipeRefreshLayout != null)
	        swipeRefreshLayout.setRefreshing(true);
	}

	@Override
	protected final Class<?> getDetailActivityClass()
    {
		return RSSClassicContentActivity.class; 
    }
    
	/**
	 * This one static helper is shared by all instances and answers isParentReachable with the
	 * "material" argument.
	 */
	private static MivorioActivity.ThemeHelper parentReachabilityChecker = new MivorioActivity.ThemeHelper();
	@Override
	protected boolean isParentReachable() 
	{
		return parentReachabilityChecker.isReachable(this, "material");
	}
	

    @Override
    protected final Intent getUpIntent()
    {
    	// The up intent points back at this class. CLEAR_TOP reuses an existing instance, and the
    	// "HomeAsUp" extra marks how it was launched.
    	Intent upIntent = new Intent(this, Rss83263.class);
    	upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	upIntent.putExtra("HomeAsUp", true);
    	return upIntent;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss83263_activity_title);

	    // The view is looked up after super.onCreate, which is assumed to have set the layout
	    // through the setContentView() override with rss_main.
	    swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
	    if (swipeRefreshLayout != null)
	    {
	        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
	        {
	            @Override
	            public final void onRefresh() 
	            {
	            	// Passing true to loadFeed is what a user swipe triggers. onRefreshComplete
	            	// stops the spinner afterwards.
	            	loadFeed(true);
	            }
	        });
	    }

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
	}
	
	@Override
	protected void setContentView()
	{
	    // The rss_main layout is expected to contain swipe_container; without it, pull-to-refresh
	    // is not wired.
	    setContentView(R.layout.rss_main);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	}

	private static GridItemViewProvider itemViewProvider;
	private SwipeRefreshLayout swipeRefreshLayout;
}
