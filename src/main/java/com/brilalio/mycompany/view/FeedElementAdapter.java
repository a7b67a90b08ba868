/*
 * Picks one of three row views for each feed element and builds or reuses it. Elements whose HTML
 * summary matches the simple cell markup get the native simple view, RSS elements get the native
 * RSS view, and all others get a web item view. The two native kinds are recycled through
 * convertView and reconfigured on every getView call. Web views are built, styled with the
 * company's common CSS and configured once per position, then served from a position-keyed cache
 * until freeMemory empties it.
 */
package com.brilalio.mycompany.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.brilalio.content.ui.ContentAdapter;
import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.mycompany.model.FeedElement;
import com.brilalio.mycompany.model.FeedManager;

public class FeedElementAdapter<ElementClass extends FeedElement, ManagerClass extends FeedManager<ElementClass>>
        extends ContentAdapter<ElementClass, ManagerClass, IContentViewItem<ElementClass>> {
    
    /**
     * Web item views keyed by adapter position. An entry is configured only when it is created, so
     * later getView calls for that position return it unchanged.
     */
    protected final SparseArray<FeedElementListItemView<ElementClass>> webViewsCache = new SparseArray<FeedElementListItemView<ElementClass>>();
    
    /**
     * Values returned by getItemViewType and compared in getView to choose which view class to
     * build or cast.
     */
    protected static final int LISTITEM_TYPE_NATIVE_SIMPLE = 0;
    protected static final int LISTITEM_TYPE_WEB = 1;
    protected static final int LISTITEM_TYPE_NATIVE_RSS = 2;
    
    public FeedElementAdapter(Context context, ManagerClass data) {
        super(context, data);
    }
    
    @Override
    public int getItemViewType(int position) {
        ElementClass item = (ElementClass) getItem(position);
        // The simple check runs first, so an RSS element whose summary also matches the simple
        // markup gets the simple view. Anything matching neither check falls through to the web
        // type.
        return (NativeSimpleElementListItemView.CanDisplayElement(item) ? LISTITEM_TYPE_NATIVE_SIMPLE :
                (NativeRSSElementListItemView.CanDisplayElement(item) ? LISTITEM_TYPE_NATIVE_RSS :
                 LISTITEM_TYPE_WEB));
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ElementClass item = (ElementClass) getItem(position);
        
        View retView;
        int type = getItemViewType(position);
        if(type == LISTITEM_TYPE_NATIVE_SIMPLE) {
            // The cast relies on convertView having come from a row of the same type. A null
            // convertView means a new view has to be built.
            NativeSimpleElementListItemView<ElementClass> view = (NativeSimpleElementListItemView) convertView;
            if(view == null) {
                view = new NativeSimpleElementListItemView<ElementClass>(context, null);
            }
            configureElementView(view, position, item);
            retView = view;
        } else if(type == LISTITEM_TYPE_NATIVE_RSS) {
            NativeRSSElementListItemView<ElementClass> view = (NativeRSSElementListItemView) convertView;
            if(view == null) {
                view = new NativeRSSElementListItemView<ElementClass>(context, null);
            }
            configureElementView(view, position, item);
            retView = view;
        } else {
            // convertView is not reused here; web views are cached per position
            FeedElementListItemView<ElementClass> view = webViewsCache.get(position);
            if(view == null) {
                view = initializeElementView(position);
                configureElementView(view, position, item);
                webViewsCache.put(position, view);
            }
            retView = view;
        }
        return retView;
    }
    
    @Override
    protected FeedElementListItemView<ElementClass> initializeElementView(int position) {
        FeedElementListItemView<ElementClass> view = new FeedElementListItemView<ElementClass>(context, null);
        // The CSS comes from the manager's company and is set once when the view is created,
        // before it is configured.
        view.setCss(manager.getCompany().getCommonCSS());
        return view;
    }
    
    @Override
    public void freeMemory() {
        // Clearing the cache makes the next getView for a web row build and configure a fresh
        // view.
        webViewsCache.clear();
        super.freeMemory();
    }
    
}
