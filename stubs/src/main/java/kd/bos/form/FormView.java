/* Part of the platform stand-in (not a platform class): a form opened on an entity, for callers
 * that drive the helpers as a form plug-in would. It records what it is told (visibility, enabled
 * state, forms shown, tips, confirms, opened URLs, client calls, refreshed keys) so the caller can
 * read what the form would show. Controls are made on first use, by the kind of field or entry. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class FormView implements IFormView, IClientViewProxy {
    private final FormDataModel model;
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();

    /** A new, empty form of the entity. */
    public FormView(String formId) {
        this(formId, new DynamicObject(EntityMetadataCache.getDataEntityType(formId)));
    }

    /** The form of the entity showing the given object. */
    public FormView(String formId, DynamicObject dataEntity) {
        showParameter.setFormId(formId);
        model = new FormDataModel(dataEntity);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            DynamicProperty p = ((MainEntityType) model.getDataEntity().getDataEntityType()).findProperty(k);
            Control c = p instanceof EntryProp ? new TreeEntryGrid() : p instanceof BasedataProp ? new BasedataEdit()
                    : p instanceof DecimalProp ? new DecimalEdit() : p instanceof DateTimeProp ? new DateTimeEdit()
                    : p instanceof DateProp ? new DateEdit() : p instanceof TextProp ? new TextEdit()
                    : p != null ? new FieldEdit() : new Control();
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    /** The client proxy (IClientViewProxy) is the view itself. */
    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(this);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        clientCalls.add(new Object[]{key, methodName, args});
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        setEnable(value, -1, keys);
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(row < 0 ? key : key + "#" + row, value);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{message, options, listener});
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    /** What setVisible last said of the key, or null. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** What setEnable last said of the key (of the row when row >= 0), or null. */
    public Boolean getEnable(String key, int row) {
        return enabled.get(row < 0 ? key : key + "#" + row);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTips() {
        return tips;
    }

    /** Each confirm as {message, options, listener}. */
    public List<Object[]> getConfirms() {
        return confirms;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    /** Each client call as {control key, method, arguments}. */
    public List<Object[]> getClientCalls() {
        return clientCalls;
    }

    /** The keys refreshed through updateView, "" for the whole form. */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
