/*
 * Checks how a JSON-like info text of field definitions, set on the approval form's show parameter
 * under a fixed key, becomes field metadata, controls, entity properties and model values. Each
 * test builds a view that carries the text and then drives one stage. The stages are building
 * fields and picker controls, registering properties, writing values into the model with string
 * round trips and page caching, and the tables and conversions chosen by type code.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.ProjectDynamicFieldHelper.*;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.QueryServiceHelper;

/** The approval form's dynamic fields, from an info text under cache_dynamic_field_info. */
class ProjectDynamicFieldHelperTest {
    /**
     * The key under which the info text is set as a custom parameter and, in the caching test,
     * stored in the page cache.
     */
    private static final String KEY = "cache_dynamic_field_info";

    /** A saved assistant data item of a new group, and an info text with one field of each type. */
    private static Object[] info() {
        // A fresh group on each call keeps items saved by other tests out of the group filter
        // checked below.
        Object group = save("bos_assistantdatagroup").getPkValue();
        DynamicObject item = save("bos_assistantdata_detail", "name", "Red", "group", group);
        // This item sits in a second, separate group, so the picker filter must leave it out and
        // only Red is expected.
        save("bos_assistantdata_detail", "name", "Other", "group", save("bos_assistantdatagroup").getPkValue());
        // There is one entry for each type code from 01 to 07, in that order, so getAllField index
        // 6 is jass. ismustinput appears as a boolean, as the string 'TRUE' and not at all. jass
        // carries the group id under jass_groupId and the saved item's key as its value.
        String text = "[{fieldkey:'jdate',fieldtype:'01',ismustinput:true,fieldvalue:'2024-03-05'},"
                + "{fieldkey:'jnum',fieldtype:'02',fieldvalue:'12.5'},{fieldkey:'jtext',fieldtype:'03',fieldvalue:'abc'},"
                + "{fieldkey:'jbool',fieldtype:'04',fieldvalue:'true'},"
                + "{fieldkey:'jtime',fieldtype:'05',fieldvalue:'2024-03-05 10:20:30'},"
                + "{fieldkey:'jlong',fieldtype:'06',ismustinput:'TRUE',fieldvalue:'long'},"
                + "{fieldkey:'jass',showname:'Colour',fieldtype:'07',ismustinput:true,jass_groupId:'" + group
                + "',fieldvalue:'" + item.getPkValue() + "'}]";
        return new Object[]{group, item, text};
    }

    /**
     * The view is bound to the given data only when there is some.
     */
    private static FormView view(String text, DynamicObject data) {
        FormView view = data == null ? new FormView("pmas_pro_approval") : new FormView("pmas_pro_approval", data);
        view.getFormShowParameter().setCustomParam(KEY, text);
        return view;
    }

    @Test
    void assistantFieldAndItsControlFilterTheGroup() {
        Object[] info = info();
        FormView view = view((String) info[2], null);
        // With a null show parameter the fields are read from the view's own parameter.
        HashMap<String, String> ass = getAllField(null, view).get(6);
        FieldAp ap = createDynamicField(ass);
        assertEquals(List.of("jass", "jass", "Colour", false), List.of(ap.getId(), ap.getKey(), ap.getName().toString(), ap.isFullLine()));
        BasedataField field = (BasedataField) ap.getField();
        // The boolean true in the text makes the field mandatory, and detail view stays off.
        assertEquals(List.of("jass", "jass", true, "bos_assistantdata_detail", "bos_assistantdata_detail", true, false),
                List.of(field.getKey(), field.getId(), field.isMustInput(), field.getBaseEntityId(),
                        field.getEntityMetadata().getKey(), field.isBizBasedata(), field.isViewDetail()));

        // The third argument is the group id that the picker filter uses.
        BasedataEdit edit = (BasedataEdit) getFieldControl("jass", "07", info[0].toString(), view);
        assertEquals(List.of("jass", "jass", "name", view), List.of(edit.getKey(), edit.getFieldKey(), edit.getDisplayProp(), edit.getView()));
        ListShowParameter list = new ListShowParameter();
        // Firing every before-F7 listener on an empty list parameter collects the filter the
        // control adds. Querying with that filter returns Red but not Other, so only items of the
        // given group are listed.
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(new BeforeF7SelectEvent(list)));
        List<DynamicObject> rows = QueryServiceHelper.query("bos_assistantdata_detail", "name",
                list.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        assertEquals(List.of("Red"), rows.stream().map(r -> r.getString("name")).toList());
    }

    @Test
    void registeredPropsHoldTheValues() {
        Object[] info = info();
        MainEntityType type = new MainEntityType("pmas_pro_approval");
        // One property is registered per entry in the view's text, which gives seven.
        registDynamicProps(type, view((String) info[2], null));
        assertEquals(7, type.getProperties().size());
        // jdate has boolean true, jnum has no ismustinput and jlong has the string 'TRUE', so the
        // upper-case text also counts as mandatory.
        assertEquals(List.of(true, false, true), List.of(((FieldProp) type.getProperty("jdate")).isMustInput(),
                ((FieldProp) type.getProperty("jnum")).isMustInput(), ((FieldProp) type.getProperty("jlong")).isMustInput()));
        assertInstanceOf(TextAreaProp.class, type.getProperty("jlong"));
        AssistantProp ass = (AssistantProp) type.getProperty("jass");
        assertEquals(List.of(info[0].toString(), "jass_entryid", "Colour"),
                List.of(ass.getAsstTypeId(), ass.getRefIdProp().getName(), ass.getDisplayName().toString()));
        DynamicObject obj = new DynamicObject(type);
        // The string 3.25 reads back as BigDecimal 3.25, and the stored item key reads back as the
        // loaded Red item.
        obj.set("jnum", "3.25");
        obj.set("jass", ((DynamicObject) info[1]).getPkValue());
        assertEquals(new BigDecimal("3.25"), obj.getBigDecimal("jnum"));
        assertEquals("Red", obj.getDynamicObject("jass").getString("name"));
    }

    @Test
    void valuesGoIntoTheModelAndTheInfoIsCached() {
        Object[] info = info();
        String text = (String) info[2];
        MainEntityType type = new MainEntityType("pmas_pro_approval");
        registDynamicProps(type, view(text, null));
        FormView form = view(text, new DynamicObject(type));
        // Each entry's fieldvalue is written into the model. The updated keys follow the text's
        // order, and the model is no longer initializing afterwards.
        embarassDynamicFlexView(form);
        assertEquals(List.of("jdate", "jnum", "jtext", "jbool", "jtime", "jlong", "jass"), form.getUpdatedKeys());
        assertFalse(((kd.bos.entity.datamodel.FormDataModel) form.getModel()).isInitializing());
        assertEquals("Red", ((DynamicObject) form.getModel().getValue("jass")).getString("name"));
        assertEquals(Boolean.TRUE, form.getModel().getValue("jbool"));
        // Round trip: each model value turned back into text by its type code must equal the
        // original fieldvalue, for example 2024-03-05 10:20:30 for jtime and the item key for
        // jass.
        for (Map<String, String> f : getAllField(null, form)) {
            String back = convertDynamicFieldToString(form.getModel().getValue(f.get("fieldkey")), f.get("fieldtype"));
            assertEquals(f.get("fieldvalue"), back);
        }

        FormShowParameter other = new FormShowParameter();
        // A show parameter that is passed in is read instead of the view's. Each entry comes back
        // as a map of its own keys with string values, so boolean false becomes "false".
        other.setCustomParam(KEY, "[{fieldkey:'x',fieldtype:'03',ismustinput:false}]");
        assertEquals(List.of(Map.of("fieldkey", "x", "fieldtype", "03", "ismustinput", "false")),
                getAllField(other, form));
        assertEquals(List.of(), getAllField(null, new FormView("pmas_pro_approval")));
        PageCache cache = new PageCache();
        // The first call copies the view's text into the cache under KEY. The second call, on a
        // view whose text is [], still returns the cached text, so the cache wins over the view.
        assertEquals(text, getFieldInfoCache(form, cache));
        assertEquals(text, cache.get(KEY));
        assertEquals(text, getFieldInfoCache(view("[]", null), cache));
    }

    @Test
    void typeCodesPickFieldsControlsAndConversions() {
        FormView view = new FormView("pmas_pro_approval");
        // 99 is not a known code and must give neither a field nor a control.
        String[] codes = {"01", "02", "03", "04", "05", "06", "99"};
        List<Class<?>> fields = java.util.Arrays.asList(DateField.class, DecimalField.class, TextField.class,
                CheckBoxField.class, DateTimeField.class, TextAreaField.class, null);
        List<Class<?>> edits = java.util.Arrays.asList(DateEdit.class, DecimalEdit.class, TextEdit.class,
                FieldEdit.class, DateTimeEdit.class, TextEdit.class, null);
        for (int i = 0; i < codes.length; i++) {
            HashMap<String, String> f = new HashMap<>(Map.of("fieldkey", "k" + i, "showname", "N", "fieldtype", codes[i]));
            FieldAp ap = createDynamicField(f);
            Object edit = getFieldControl("k" + i, codes[i], null, view);
            assertEquals(fields.get(i), ap == null ? null : ap.getField().getClass());
            assertEquals(edits.get(i), edit == null ? null : edit.getClass());
            if (ap != null) {
                // A field without ismustinput is optional, and only the long text type 06 spans
                // the full line.
                assertEquals(List.of("k" + i, false, "06".equals(codes[i])), List.of(ap.getField().getKey(), ap.getField().isMustInput(), ap.isFullLine()));
            }
        }
        HashMap<String, String> f = new HashMap<>(Map.of("fieldkey", "d", "fieldtype", "02", "ismustinput", "yes"));
        // Decimal scale is fixed at 2, text length at 255 and text area length at 800.
        assertEquals(2, ((DecimalField) createDynamicField(f).getField()).getScale());
        f.put("fieldtype", "03");
        assertEquals(255, ((TextField) createDynamicField(f).getField()).getMaxLength());
        f.put("fieldtype", "06");
        assertEquals(800, ((TextAreaField) createDynamicField(f).getField()).getMaxLength());

        // Decimal text becomes the number 12.5 and null stays null. For a checkbox only the text
        // true gives true, so both empty and 1 give false.
        assertEquals(12.5, convertStringToDynamicField("12.5", "02"));
        assertNull(convertStringToDynamicField(null, "02"));
        assertEquals(Boolean.FALSE, convertStringToDynamicField("", "04"));
        assertEquals(Boolean.FALSE, convertStringToDynamicField("1", "04"));
        // An unknown type converts to null, while bad decimal text surfaces as
        // NumberFormatException.
        assertNull(convertStringToDynamicField("x", "99"));
        assertThrows(NumberFormatException.class, () -> convertStringToDynamicField("abc", "02"));
        assertNull(convertDynamicFieldToString(null, null));
        // The value keeps its decimal scale, so 12.50 stays 12.50.
        assertEquals("12.50", convertDynamicFieldToString(new BigDecimal("12.50"), "02"));
        assertNull(convertDynamicFieldToString("x", "99"));
    }
}
