/* Stand-in of the platform class, written from its callers in this project: builds the parameter
 * of a list form. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(isLookUp);
        return parameter;
    }
}
