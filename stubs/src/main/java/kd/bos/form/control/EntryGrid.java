/* Stand-in of the platform class, written from its callers in this project: the grid of an entry,
 * with its selected rows and its footer (floating bottom) texts. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid extends Control {
    private final Map<String, String> floatButtomData = new HashMap<>();
    private int[] selectRows = new int[0];

    public void setFloatButtomData(Map<String, String> data) {
        floatButtomData.putAll(data);
    }

    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows;
    }
}
