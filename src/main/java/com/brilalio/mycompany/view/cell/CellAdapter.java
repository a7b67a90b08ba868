/*
 * Supplies grid cells from the cell descriptors of the given feed managers. Only managers whose
 * descriptor is ready at construction are taken, and the list is not updated afterwards. Cells
 * come in two view kinds, 2x2 multi-image and single-image. Each newly built cell view is
 * registered with the shared periodic animator when the cell animation option is enabled.
 */
package com.brilalio.mycompany.view.cell;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brilalio.animation.PeriodicAnimator;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.model.CellDescriptor;
import com.brilalio.mycompany.model.FeedManager;

import java.util.ArrayList;
import java.util.List;

public class CellAdapter extends BaseAdapter {
    
    private final Context context;
    private final PeriodicAnimator periodicAnimator;
    private final List<CellDescriptor> cellDescriptors;
    
    public CellAdapter(final Context context, List<FeedManager<?>> data, PeriodicAnimator periodicAnimator) {
        this.context            = context;
        // Sized for every manager, but managers without a ready descriptor are skipped. Positions
        // therefore do not have to line up with indices in data.
        this.cellDescriptors    = new ArrayList<CellDescriptor>(data.size());
        
        for(FeedManager<?> f : data) {
            if(f.isCellDescriptorReady()) {
                this.cellDescriptors.add(f.getCellDescriptor());
            }
        }
        
        this.periodicAnimator   = periodicAnimator;
    }
    
    public int getCount() {
        return cellDescriptors.size();
    }
    
    public Object getItem(int location) {
        return cellDescriptors.get(location);
    }
    
    public long getItemId(int position) {
        final CellDescriptor d = cellDescriptors.get(position);
        // The id is the cell type's ordinal, so all cells of one type share the same id.
        return d.getCellType().ordinal();
    }
    
    /**
     * Multiple2x2 cells (1) and single-image cells (0) have views of their own kind, so the grid
     * hands a recycled view back only for a cell of the same kind.
     */
    public int getViewTypeCount() {
        return 2;
    }
    
    public int getItemViewType(int position) {
        return cellDescriptors.get(position).getCellType() == CellDescriptor.CellType.Multiple2x2 ? 1 : 0;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because both cell classes are assigned to MainCellView below, and a
        // recycled view comes from a cell of the same kind.
        MainCellView view   = (MainCellView)convertView;
        CellDescriptor d    = cellDescriptors.get(position);
        
        if(view == null) {
            if(d.getCellType() == CellDescriptor.CellType.Multiple2x2)  view = new MainCellViewMultiple(context, null);
            else                                                        view = new MainCellViewSingle(context, null);
            
            // Registration happens only when a view is created, so a recycled view is not added to
            // the animator a second time.
            if(context.getResources().getBoolean(R.bool.option_cell_animation)) {
                periodicAnimator.addTask(view);
            }
        }
        // Configured on every call because a recycled view may have shown a different descriptor.
        view.configure(d);
        
        return view;
    }
    
}
