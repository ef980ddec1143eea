/*
 * Lists recommended apps from the running MDService's manager, sorted by a chosen mode and
 * narrowed by category or search text through the list adapter's filter. sortBy rebuilds the
 * adapter from a freshly sorted vector on every resume and whenever a different sort is picked. A
 * package receiver registered in onCreate and unregistered in onDestroy hears package add and
 * remove broadcasts. The options menu is rebuilt each time it is prepared and holds a collapsible
 * search view, a category submenu and a sort submenu.
 */
package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.sync.SWPolicy;

import java.util.Collections;
import java.util.Vector;

public class RecommendedActivity extends SherlockListActivity implements MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener {
    /**
     * Kept so onResume can collapse the search view; it stays null until the menu is first
     * prepared.
     */
    private MenuItem searchMenuItem;
    private BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);
    /**
     * Sort mode handed to RecommendedComparator; the values 1 and 2 match the item ids of the sort
     * submenu.
     */
    int sortMode = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook);
        startService(new Intent(this, MDService.class));
        setTitle(AppConfig.getInstance().recommendedTitle);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        registerReceiver(this.packageReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.searchMenuItem != null) {
            // Collapsing triggers onMenuItemActionCollapse, which clears any search filter before
            // the list is rebuilt.
            this.searchMenuItem.collapseActionView();
        }

        // Re-reads and re-sorts the list on each resume with the last chosen mode.
        sortBy(this.sortMode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.packageReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // This runs before every display of the menu, so the menu is cleared first or the items
        // would be added again each time.
        menu.clear();

        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);
        this.searchMenuItem = menu.add(AppConfig.getInstance().searchLabel).setIcon(R.drawable.search)
                .setActionView(searchView).setOnActionExpandListener(this);
        this.searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Group 1 holds the categories: item id 0 means all, and ids 1 to 16 map through
        // SWPolicy.getCategoryName; onMenuItemSelected relies on these ids.
        SubMenu sub = menu.addSubMenu(1, 1, 0, AppConfig.getInstance().categoriesLabel);
        sub.add(1, 0, 0, AppConfig.getInstance().allCategoriesLabel);
        sub.add(1, 1, 1, SWPolicy.getCategoryName(1));
        sub.add(1, 2, 2, SWPolicy.getCategoryName(2));
        sub.add(1, 3, 3, SWPolicy.getCategoryName(3));
        sub.add(1, 4, 4, SWPolicy.getCategoryName(4));
        sub.add(1, 5, 5, SWPolicy.getCategoryName(5));
        sub.add(1, 6, 6, SWPolicy.getCategoryName(6));
        sub.add(1, 7, 7, SWPolicy.getCategoryName(7));
        sub.add(1, 8, 8, SWPolicy.getCategoryName(8));
        sub.add(1, 9, 9, SWPolicy.getCategoryName(9));
        sub.add(1, 10, 10, SWPolicy.getCategoryName(10));
        sub.add(1, 11, 11, SWPolicy.getCategoryName(11));
        sub.add(1, 12, 12, SWPolicy.getCategoryName(12));
        sub.add(1, 13, 13, SWPolicy.getCategoryName(13));
        sub.add(1, 14, 14, SWPolicy.getCategoryName(14));
        sub.add(1, 15, 15, SWPolicy.getCategoryName(15));
        sub.add(1, 16, 16, SWPolicy.getCategoryName(16));

        // add sort options
        sub = menu.addSubMenu(2, 2, 0, AppConfig.getInstance().sortLabel);
        // Group 2 item ids are the sort modes passed to sortBy.
        sub.add(2, 1, 1, AppConfig.getInstance().firstSortLabel);
        sub.add(2, 2, 2, AppConfig.getInstance().secondSortLabel);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        RecommendedAdapter adapter;
        // Submenu headers go to the superclass.
        if (!item.hasSubMenu()) {
            if (item.getGroupId() == 1) {
                // filter categories
                if (item.getItemId() == 0) {
                    adapter = (RecommendedAdapter) getListAdapter();
                    if (adapter != null && adapter.getFilter() != null) {
                        // The all-categories item filters with empty text, the same call used to
                        // clear a search.
                        adapter.getFilter().filter("");
                        return true;
                    }
                } else if (item.getItemId() > 0 && item.getItemId() <= 16) {
                    adapter = (RecommendedAdapter) getListAdapter();
                    if (adapter != null && adapter.getFilter() != null) {
                        // Category filtering reuses the adapter's text filter with the category
                        // name, so each call replaces the previous constraint, including a search
                        // query.
                        adapter.getFilter().filter(SWPolicy.getCategoryName(item.getItemId()));
                        return true;
                    }
                }
            } else if (item.getGroupId() == 2) {
                // sort the list
                final int sort = item.getItemId();
                // Picking the current sort again rebuilds nothing but still counts as handled.
                if (sort != this.sortMode) {
                    sortBy(sort);
                }
                return true;
            }
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Records the mode even when the service or its manager is missing, so the next resume sorts
     * with it. The vector from getRecommendedApps is sorted in place and wrapped in a new adapter,
     * which starts without the old adapter's filter.
     */
    final void sortBy(final int sort) {
        this.sortMode = sort;

        // get the current list
        final MDService service = MDService.getInstance();
        if (service != null && service.getManager() != null) {

            final Vector items = service.getManager().getRecommendedApps();
            Collections.sort(items, new RecommendedComparator(this, sort));

            // update the view
            setListAdapter(new RecommendedAdapter(this, this, items));
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.actionbarsherlock.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang.String)
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit to the search view; the filtering already happens as the
        // text changes.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.actionbarsherlock.widget.SearchView.OnQueryTextListener#onQueryTextChange(java.lang.String)
     */
    @Override
    public boolean onQueryTextChange(final String query) {
        // A null query becomes empty text before it reaches the filter.
        final String queryText = (query == null ? "" : query);
        final RecommendedAdapter adapter = (RecommendedAdapter) getListAdapter();
        if (adapter != null && adapter.getFilter() != null) {
            adapter.getFilter().filter(queryText);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.actionbarsherlock.view.MenuItem.OnActionExpandListener#onMenuItemActionExpand(com.
     * actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        // Returning true lets the search view expand.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.actionbarsherlock.view.MenuItem.OnActionExpandListener#onMenuItemActionCollapse(com.
     * actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Closing the search clears the text filter, and with it any category chosen through the
        // same filter.
        final RecommendedAdapter adapter = (RecommendedAdapter) getListAdapter();
        if (adapter != null) {
            adapter.getFilter().filter("");
        }
        return true;
    }
}
