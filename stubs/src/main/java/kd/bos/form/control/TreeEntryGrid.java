/* Stand-in of the platform class, written from its callers in this project: the grid of a tree
 * entry; it keeps which rows were expanded and whether it was collapsed. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeEntryGrid extends EntryGrid {
    private final List<Integer> expandedRows = new ArrayList<>();
    private boolean collapse;

    public void expand(int row) {
        expandedRows.add(row);
    }

    public List<Integer> getExpandedRows() {
        return expandedRows;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
