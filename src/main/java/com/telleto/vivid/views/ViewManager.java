/*
 * Keeps a stack of pages in a ViewFlipper, where each child view carries its ViewPage under the
 * R.id.viewTag tag so the current page can be read back from the displayed child. pushPage pauses
 * and detaches the current page, drops any pages ahead of it, appends the new one and caps the
 * flipper at ten children. goBack and goForward first let the page navigate within itself and then
 * flip between children. Search queries from the menu item become URLs opened through loadUrl, and
 * after each change updateActionBar swaps in the page's action view and search provider. Settings,
 * the application context and the image loader are static and shared by all instances.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telleto.Analytics;
import com.telleto.vivid.DefaultViewFactory;
import com.telleto.vivid.ImageLoader;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.Refreshable;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.BrowserActivity;
import com.telleto.vivid.model.HistoryItem;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewManager implements ViewHost {

	private static  final Logger logger = Logger.getLogger(ViewManager.class.getName());
    private Activity activity;
    private Context context;

    /**
     * Set only by the first constructor call; getViewFactory builds the shared image loader from
     * it.
     */
    static Context appContext;
    private static Refreshable settings;
    private TextView titleView;
    private ProgressBar progressBar;
    private ViewFlipper viewFlipper = null;

    private SuggestionView suggestionView;
    private ViewGroup actionContainer;
    private MenuItem searchMenuItem;

    // notified when the shown page changes
    private ViewChangeListener viewChangeListener;

    private boolean loading;

    private View loadingView;

    private static boolean debug = false;

    public ViewManager(Activity activity, Context context, boolean allowTitleBar) {
    	 // With the level at SEVERE, the info message at the end of the constructor is dropped.
    	 logger.setLevel(Level.SEVERE);
        this.activity = activity;
        this.context = context;
        if (appContext==null)
            appContext = context.getApplicationContext();
        activity.requestWindowFeature(Window.FEATURE_PROGRESS);
        // Called after appContext is set, so the first image loader gets a non-null context.
        getViewFactory();
        logger.info("ViewManager created");
    }

    public static void setSettings(Refreshable settings) {
        ViewManager.settings = settings;
    }

    public void setupSearch(final MenuItem item, final SuggestionView suggestionView) {
        this.suggestionView = suggestionView;
        this.searchMenuItem = item;
        // The provider is made once per ViewManager; later calls reuse it and its listener, which
        // keeps collapsing the menu item passed on the first call.
        if (suggestionProvider == null) {
            suggestionProvider = new DefaultSuggestionProvider(activity);
            suggestionProvider.setQueryListener(new QueryListener() {

                @Override
                public void onQuerySubmitted(String query) {
                    String url;
                    // Gotta check to see if this query is actually a URL.
                    if (MediaUtils.isUrl(query)) {
                        // we have a url that needs to be opened, load it
                        url = MediaUtils.normalizeUrl(query);
                    } else {
                        url = suggestionProvider.buildSearchUrl(query);
                    }
                    item.collapseActionView();
                    Analytics.trackEvent("searches", query, url);
                    // If a history entry is selected in the suggestions, its URL is opened instead
                    // of the URL computed above, which is still the one recorded in the tracked
                    // event.
                    HistoryItem entry = suggestionProvider.getCurrentEntry();
                    if (entry == null) {
                        String title = MediaUtils.cleanUrl(url);
                        entry = new HistoryItem();
                        entry.setLabel(title);
                        entry.setUrl(url);
                    }
                    openUrl(entry.getUrl());
                }
            });
        }
        suggestionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focus) {
                // Only the search box itself toggles the soft keyboard.
                if (view == suggestionView) {
                    // show and hide the keyboard based on the focus of the search edit box
                    if (focus) {
                        // show the keyboard
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(suggestionView,
                                InputMethodManager.SHOW_FORCED);
                    } else {
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                suggestionView.getWindowToken(), 0);
                    }
                }
            }

        });
        // Must follow the assignment of suggestionView above, since setSuggestionProvider writes
        // to it.
        setSuggestionProvider(suggestionProvider);
    }

    /**
     * Returns false when there are fewer than two children or the first child is showing.
     * Otherwise the shown page is paused and detached, and the previous one is attached and
     * resumed, each found through its view tag.
     */
    private boolean flipPrevious(ViewFlipper viewFlipper) {
        boolean flipped = true;
        if (viewFlipper.getChildCount() >= 2 ) {
            if(viewFlipper.getDisplayedChild()==0) {
                flipped = false;
            } else {
                final ViewPage previousPage = (ViewPage)viewFlipper.getCurrentView().getTag(R.id.viewTag);
                previousPage.onPause();
                previousPage.setViewManager(null);
                viewFlipper.showPrevious();
                final ViewPage currentPage = (ViewPage)viewFlipper.getCurrentView().getTag(R.id.viewTag);
                currentPage.setViewManager(this);
                currentPage.onResume();
                viewFlipper.requestLayout();
            }
        } else {
            flipped = false;
        }
        return flipped;
    }
    /**
     * Returns false when the last child is showing, for example index 2 of 3 children. Otherwise
     * it does the same page handover as flipPrevious, moving forward.
     */
    private boolean flipNext(ViewFlipper viewFlipper) {
        boolean flipped = true;
        if (viewFlipper.getDisplayedChild() >= viewFlipper.getChildCount()-1) {
            flipped = false;
        } else {
            final ViewPage previousPage = (ViewPage)viewFlipper.getCurrentView().getTag(R.id.viewTag);
            previousPage.onPause();
            previousPage.setViewManager(null);
            viewFlipper.showNext();
            final ViewPage currentPage = (ViewPage)viewFlipper.getCurrentView().getTag(R.id.viewTag);
            currentPage.setViewManager(this);
            currentPage.onResume();
            viewFlipper.requestLayout();
        }
        return flipped;
    }

    public static Refreshable getSettings() {
        return settings;
    }

    public static final boolean isDebug() {
        return debug;
    }

    private static ImageLoader imageLoader;

    /**
     * Created lazily with whatever the static appContext field holds at the first call.
     */
    public static ImageLoader getViewFactory() {
        if (imageLoader == null) {
            imageLoader = new DefaultViewFactory(appContext);
        }
        return imageLoader;
    }

    @Override
    public ViewPage getCurrentPage() {
        // An empty or not yet created flipper means no page.
        if (viewFlipper != null && viewFlipper.getChildCount() > 0) {
            return (ViewPage) viewFlipper.getCurrentView().getTag(R.id.viewTag);
        }
        return null;
    }

    @Override
    public void showMessageResource(int resourceId) {
        showToast(context.getString(resourceId));
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setActionBar(ViewGroup actionContainer, MenuItem forwardButton) {
        this.actionContainer = actionContainer;
        if (forwardButton!=null) {
            forwardButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    return goForward();
                }
            });
        }
        updateActionBar();
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setTitleView(TextView titleBar) {
        this.titleView = titleBar;
    }

    /**
     * Adds a view to the top of the stack.
     */
    private void showPage(ViewPage page, boolean replace) {
            pushPage(page);
    }

    @Override
    public void addPage(ViewPage page) {
        // addPage and openPage both end in pushPage.
        showPage(page, false);
    }

    public void setSuggestionProvider(SuggestionProvider provider) {
        suggestionView.setProvider(provider);
    }

    public void setViewChangeListener(ViewChangeListener listener) {
        this.viewChangeListener = listener;
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void loadUrl(final String url, final boolean selected) {
        if (url == null) {
            // urls should always be not null
            return;
        }
        final VividApp app = (VividApp) activity.getApplicationContext();
        // The current-URL check and the push run inside VividApp.execute, not in the caller, so
        // this method returns before the page is shown.
        app.execute(new Runnable() {
            @Override
            public void run() {

                // first we see if the last page we had loaded matches the new url
                if (getCurrentPage() instanceof MediaSitePage) {
                    MediaSitePage sites = (MediaSitePage) getCurrentPage();
                    // The comparison ignores case, so a URL differing only in letter case counts
                    // as already shown.
                    if (sites.getWebView() != null && sites.getWebView().getUrl() != null
                            && sites.getWebView().getUrl().equalsIgnoreCase(url)) {
                        return; // the current page already shows this url
                    }
                }
                MediaSitePage sites = new MediaSitePage(activity);
                sites.setMediaSite(app.getMediaSite(url), url);
                // selected is passed to the page as its auto-send flag; openUrl always passes
                // false.
                sites.setAutoSend(selected);
                pushPage(sites);
            }
        });
    }
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            // A value of 100 hides the bar; updateActionBar uses this to clear progress after
            // every page change.
            progressBar.setVisibility(progress==100?View.GONE:View.VISIBLE);
        }
    }

    @Override
    public void openPage(final ViewPage page) {
        showPage(page, true);
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public void pushPage(ViewPage page) {
        if (page == null) {
            return;
        }
        try {
            // True only when no page was showing, so the activity resets its display state once
            // the first page appears.
            boolean fResetDisplayState = false;
            ViewPage currentPage = getCurrentPage();
            if (currentPage != null) {
                currentPage.onPause();
                currentPage.setViewManager(null);
            } else {
                fResetDisplayState = true;
            }
            View content = page.getContentView();
            // The tag lets getCurrentPage and the flip methods recover the page from the displayed
            // view.
            content.setTag(R.id.viewTag, page);

            // Pages only go into the flipper once it is attached to a parent: until then the push
            // waits in the flipper's queue, which runs when it is attached.
            if (viewFlipper != null && viewFlipper.getParent() != null) {
                setTitle(null);
                // A page pushed again is moved to the top; adding a view that already has a parent
                // would throw.
                if (content.getParent() == viewFlipper) {
                    viewFlipper.removeView(content);
                }
                page.setViewManager(this);
                page.onResume();
                int pos = viewFlipper.getDisplayedChild();
                // Pushing from the middle drops the forward pages: with 5 children showing index
                // 2, indices 4 and 3 are removed, the new view becomes index 3 and showNext
                // displays it.
                if (pos < viewFlipper.getChildCount() - 1) {
                    // we remove the stack
                    for (int i = viewFlipper.getChildCount() - 1; i > pos; i--) {
                        viewFlipper.removeViewAt(i);
                    }
                }
                viewFlipper.addView(content);
                viewFlipper.showNext();
                // Once an eleventh child is added, the oldest page at index 0 is removed, so at
                // most ten remain.
                if (viewFlipper.getChildCount() > 10) {
                    viewFlipper.removeViewAt(0);
                }
            } else {
                // getViewFlipper creates the flipper if needed. The return leaves the listener
                // call and action bar update to the retried push.
                getViewFlipper().post(() -> pushPage(page));
                return;
            }

            if (viewChangeListener != null) {
                viewChangeListener.onViewChanged(page, null);
            }
            updateActionBar();
            if (fResetDisplayState) {
                ((BrowserActivity) activity).resetDisplayState();
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a failed push leaves the flipper as it was
            // at that point.
            Analytics.logError(this, e);
        }
    }

    public void openUrl(String webUrl) {
        loadUrl(webUrl, false);
    }

    @Override
    public boolean goBack() {
        // The page first gets to handle back itself if its view is visible; a page that can go
        // back is then asked again; only then does handleBack flip to the previous page.
        ViewPage currentPage = getCurrentPage();
        if (currentPage != null && currentPage.getContentView().isShown() && currentPage.goBack()) {
            return true;
        }
        currentPage = getCurrentPage();
        if (currentPage != null && currentPage.canGoBack()) {
            return currentPage.goBack();
        }
        return handleBack();
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread so callers on any thread can use it; the loading flag changes
        // only when a loading view has been set.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    loading = true;
                }
            }
        });
    }

    @Override
    public void hideLoading() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                    loading = false;
                }
            }
        });
    }

    /**
     * Created lazily; every flip slides the incoming page in from the left.
     */
    public ViewGroup getViewFlipper() {
        if (viewFlipper == null) {
            viewFlipper = new ViewFlipper(context);
            viewFlipper.setInAnimation(context, android.R.anim.slide_in_left);
        }
        return viewFlipper;
    }

    /**
     * The page's own forward history takes precedence over flipping to a later page in the stack.
     */
    public boolean goForward() {
        final ViewPage currentPage = getCurrentPage();
        if (currentPage != null && currentPage.canGoForward()) {
            return currentPage.goForward();
        }
        if (flipNext(viewFlipper)) {
            updateActionBar();
            return true;
        }
        return false;
    }

    public boolean handleBack() {
        // With a visible flipper holding two or more pages, its parent is made visible, the
        // previous page is shown and the listener is told. Every path returns true, so back is
        // always reported as handled.
        if (viewFlipper.isShown() && viewFlipper.getChildCount() >= 2) {
            try {
                View v = (View) viewFlipper.getParent();
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                flipPrevious(viewFlipper);
                setTitle(null);
                if (viewChangeListener != null) {
                    viewChangeListener.onViewChanged(getCurrentPage(), null);
                }
            } catch (Exception e) {
                Analytics.logError(this, e);
            }
            updateActionBar();
            return true;
        } else {
            if (flipPrevious(viewFlipper)) {
                updateActionBar();
            }
        }
        return true;
    }

    /**
     * Does nothing until setupSearch has stored the search item and the suggestion view.
     */
    public void hideKeyboard() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
            ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(suggestionView.getWindowToken(), 0);
        }
    }

    public void updateActionBar() {
        if (actionContainer == null) {
            return;
        }
        // The action view is read before the container is emptied and then re-added, so the
        // container holds only the current page's action view.
        View actionView = getActionView();
        actionContainer.removeAllViews();
        if (actionView != null) {
            actionContainer.addView(actionView);
        }

        hideKeyboard();
        if (getCurrentPage() != null) {
            // A page without its own search provider falls back to the default one made in
            // setupSearch.
            SuggestionProvider suggestionProvider = getCurrentPage().getSearchProvider();
            setSuggestionProvider(suggestionProvider == null ? getDefaultProvider() : suggestionProvider);
        }
        setProgress(100);
    }

    /**
     * Set only in setupSearch, so getDefaultProvider returns null before search has been set up.
     */
    BaseSuggestionProvider suggestionProvider;

    public View getActionView() {
        return getCurrentPage() != null ? getCurrentPage().getActionView() : null;
    }

    public SuggestionProvider getDefaultProvider() {
        return suggestionProvider;
    }
}
