/*
 * Turns a JSON description of extra, user-defined fields into working form fields at runtime.
 * getAllField parses that description from a form show parameter into one string map per field,
 * with keys such as fieldkey, fieldtype, showname, ismustinput and fieldvalue. The fieldtype
 * string picks, through the same FieldTypeEnum branches, a layout Field wrapped in a FieldAp, an
 * entity property registered on the main entity type, and an edit control, all keyed by the same
 * fieldkey. Values travel as strings and are converted to typed objects and back by the two
 * convert methods, and embarassDynamicFlexView writes them into the form model.
 */
package kd.pmgt.pmas.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.RefPropType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @category: 动态字段工具类
 */

public class ProjectDynamicFieldHelper {

    private static final String KEY_MYFIELDCONTAINER = "dynamicfieldincontainer";

    /**
     * Appended to a field key to find that field's assistant data group id in the same map, e.g.
     * key "f1" is looked up as "f1_groupId".
     */
    private static final String GROUPID_SUBFIX_KEY = "_groupId";
    /**
     * Entity number used as the base entity for every ASSISTDATATYPE field, both for layout
     * metadata and for the runtime AssistantProp.
     */
    private static final String BOS_ASSISTANT_KEY = "bos_assistantdata_detail";
    /**
     * Serves both as the page cache key and as the custom show parameter name that carries the
     * JSON array of field descriptions.
     */
    private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";


    /**
     * 创建表单的动态字段
     * @param fieldObj
     */
    public static FieldAp createDynamicField(HashMap<String, String> fieldObj) {
        // Only fieldkey, showname, fieldtype and ismustinput are read here; any other entries in
        // the map are ignored.
        String fieldkey = fieldObj.get("fieldkey");
        String showName = fieldObj.get("showname");
        String type = fieldObj.get("fieldtype");
        // Stays null for a type string matching no branch, in which case no FieldAp is built and
        // the method returns null.
        Object o = null;
        if (FieldTypeEnum.DATETYPE.getValue().equals(type)) {
            o = new DateField();
        } else if (FieldTypeEnum.NUMBERTYPE.getValue().equals(type)) {
            // Numeric fields are fixed at two decimal places.
            o = new DecimalField();
            ((DecimalField) o).setScale(2);
        } else if (FieldTypeEnum.TEXTTYPE.getValue().equals(type)) {
            // Short text is capped at 255 characters, while the long text branch below allows 800.
            o = new TextField();
            ((TextField) o).setMaxLength(255);
        } else if (FieldTypeEnum.BOOLEANTYPE.getValue().equals(type)) {
            o = new CheckBoxField();
        } else if (FieldTypeEnum.TIMETYPE.getValue().equals(type)) {
            o = new DateTimeField();
        } else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(type)) {
            o = new TextAreaField();
            ((TextAreaField) o).setMaxLength(800);
        } else if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(type)) {
            // Assistant data is modelled as a business basedata field pointing at the assistant
            // data entity, with detail viewing turned off.
            o = new BasedataField();
            ((Field) o).setId(fieldkey);
            ((Field) o).setKey(fieldkey);
            ((BasedataField) o).setViewDetail(false);
            // The entity id is resolved from its number first, because both the runtime metadata
            // read and setBaseEntityId take the id, not the number.
            String entityId = MetadataDao.getIdByNumber(BOS_ASSISTANT_KEY, MetaCategory.Entity);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
                    MetaCategory.Entity);
            ((Field) o).setEntityMetadata(entityMetadata);
            ((BasedataField) o).setBaseEntityId(entityId);
            ((BasedataField) o).setBizBasedata(true);
        }
        FieldAp fieldAp = null;
        // Key, id and the must-input flag are applied here in common to every recognised type.
        if (o != null) {
            fieldAp = createFieldAp(fieldkey, showName, type);
            ((Field) o).setKey(fieldkey);
            ((Field) o).setId(fieldkey);
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
            // other value makes the field optional.
            String mustInput = fieldObj.get("ismustinput");
            ((Field) o).setMustInput(Boolean.parseBoolean(mustInput));
            fieldAp.setField((Field) o);
        }
        return fieldAp;
    }

    /**
     * 创建一个字段容器ap
     * @param key 字段key
     * @param name 字段名称
     * @param type 字段类型
     * @return fieldAp
     */
    public static FieldAp createFieldAp(String key, String name, String type) {
        // Id and key are both the field key, so the layout item and its Field share one
        // identifier.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setFireUpdEvt(true);
        // Fields take half a row by default; only long text spans the full line.
        fieldAp.setFullLine(false);
        if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(type)) {
            fieldAp.setFullLine(true);
        }
        return fieldAp;
    }

    /**
     * 注册实体动态字段
     *
     * @param newMainType
     */
    public static void registDynamicProps(MainEntityType newMainType, IFormView view) {
        // A null source makes getAllField read the description from this view's own show
        // parameter.
        List<HashMap<String, String>> allField = getAllField(null, view);
        if (allField.size() > 0) {
            for (int i = 0; i <= allField.size() - 1; i++) {
                Object o = null;
                // Kept apart from o because assistant data is registered as a complex property,
                // while every other type is a simple property.
                AssistantProp prop = null;
                HashMap<String, String> fieldObj = allField.get(i);
                String fieldkey = fieldObj.get("fieldkey");
                String type = fieldObj.get("fieldtype");
                String showName = fieldObj.get("showname");
                if (FieldTypeEnum.DATETYPE.getValue().equals(type)) {
                    o = createDateProp(fieldkey, showName);
                } else if (FieldTypeEnum.NUMBERTYPE.getValue().equals(type)) {
                    o = createDecimalProp(fieldkey, showName);
                } else if (FieldTypeEnum.TEXTTYPE.getValue().equals(type)) {
                    o = createTextProp(fieldkey, showName);
                } else if (FieldTypeEnum.BOOLEANTYPE.getValue().equals(type)) {
                    o = createBooleanProp(fieldkey, showName);
                } else if (FieldTypeEnum.TIMETYPE.getValue().equals(type)) {
                    o = createDateTimeProp(fieldkey, showName);
                } else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(type)) {
                    o = createTextAreaProp(fieldkey, showName);
                } else if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(type)) {
                    // The group id, if present, sits in the same map under the field key plus the
                    // group suffix; when absent, null is passed on as the group.
                    Object groupId = fieldObj.get(fieldkey+GROUPID_SUBFIX_KEY);
                    prop = createAssProp(fieldkey, showName, BOS_ASSISTANT_KEY, groupId ==null? null: groupId.toString());
                }
                if (o != null) {
                    // 表单自定义元数据字段必录信息
                    boolean isMust = Boolean.parseBoolean(fieldObj.get("ismustinput"));
                    ((FieldProp) o).setMustInput(isMust);
                    // The cast holds because every create*Prop method used above returns a simple
                    // property type.
                    newMainType.registerSimpleProperty((DynamicSimpleProperty) o);
                }
                if (prop != null) {
                    newMainType.registerComplexProperty(prop);
                }
            }
        }
    }

    /**
     * 创建辅助资料属性
     * @param fieldkey
     * @param showName
     * @param bosAssistantKey
     * @param groupId
     * @return
     */
    public static AssistantProp createAssProp(String fieldkey, String showName, String bosAssistantKey, String groupId) {
        // Like the other properties built here, it is flagged with setDbIgnore(true) and gets an
        // empty alias.
        AssistantProp assistantProp = new AssistantProp();
        assistantProp.setName(fieldkey);
        assistantProp.setDisplayName(new LocaleString(showName));
        assistantProp.setDbIgnore(true);
        assistantProp.setAlias("");
        assistantProp.setBaseEntityId(bosAssistantKey);
        // Describes a master reference to the base entity that loads its entryid and name
        // properties.
        RefPropType refProp = new RefPropType();
        refProp.setId(bosAssistantKey);
        refProp.setMaster(true);
        refProp.setProps("entryid,name");
        List<RefPropType> refPropTypes = new ArrayList();
        refPropTypes.add(refProp);
        // The reference entity type is fetched from RefEntityTypeCache by the base entity id, the
        // same value given to refProp.setId.
        RefEntityType refMasterType = RefEntityTypeCache.getRefTypes(refPropTypes, true)
                .get(refProp.getId());

        // Reference id property with alias Fentryid, named after the field, e.g. "f1_entryid" for
        // key "f1".
        LongProp idProp = new LongProp();
        idProp.setAlias("Fentryid");
        idProp.setName(assistantProp.getName() + "_entryid");
        refMasterType.addProperty(idProp);

        assistantProp.setComplexType(refMasterType);
        // The group id limits which assistant data group the property refers to and may be null.
        assistantProp.setAsstTypeId(groupId);
        assistantProp.setRefIdProp(idProp);
        return assistantProp;
    }

    /**
     * 文本型
     * @param key 字段key
     * @param displayName 字段名称
     * @return
     */
    public static TextProp createTextProp(String key, String displayName) {
        // Plain text property with only name, display name, the dbIgnore flag and an empty alias
        // set; the other simple creators below follow the same pattern.
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(displayName));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    /**
     * 长文本型
     * @param key
     * @param displayName
     * @return
     */
    public static TextProp createTextAreaProp(String key, String displayName) {
        // Declared to return TextProp, but the object is a TextAreaProp.
        TextAreaProp textAreaProp = new TextAreaProp();
        textAreaProp.setName(key);
        textAreaProp.setDisplayName(new LocaleString(displayName));
        textAreaProp.setDbIgnore(true);
        textAreaProp.setAlias("");
        return textAreaProp;
    }

    /**
     * 时间类型
     * @param key
     * @param displayName
     * @return
     */
    public static DateTimeProp createDateTimeProp(String key, String displayName) {
        DateTimeProp dateTimeProp = new DateTimeProp();
        dateTimeProp.setName(key);
        dateTimeProp.setDisplayName(new LocaleString(displayName));
        dateTimeProp.setDbIgnore(true);
        dateTimeProp.setAlias("");
        return dateTimeProp;
    }

    /**
     * 日期类型
     * @param key
     * @param displayName
     * @return
     */
    public static DateProp createDateProp(String key, String displayName) {
        DateProp dateProp = new DateProp();
        dateProp.setName(key);
        dateProp.setDisplayName(new LocaleString(displayName));
        dateProp.setDbIgnore(true);
        dateProp.setAlias("");
        return dateProp;
    }

    /**
     * 布尔类型属性
     * @param key
     * @param displayName
     * @return
     */
    public static BooleanProp createBooleanProp(String key, String displayName) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(key);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(true);
        booleanProp.setAlias("");
        return booleanProp;
    }

    /**
     * 数值类型属性
     * @param key
     * @param displayName
     * @return
     */
    public static DecimalProp createDecimalProp(String key, String displayName) {
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(key);
        decimalProp.setDisplayName(new LocaleString(displayName));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        return decimalProp;
    }

    /**
     * 按字段类型创建字段控件，辅助资料控件按分组过滤F7列表
     * @param fieldkey 字段key
     * @param type 字段类型
     * @param groupId 辅助资料分组id
     * @param view 表单视图
     * @return 字段控件，类型未知时为null
     */
    public static Control getFieldControl(String fieldkey, String type, String groupId, IFormView view) {
        // Returns null for a type string that matches no branch.
        Object o = null;
        if (FieldTypeEnum.DATETYPE.getValue().equals(type)) {
            o = new DateEdit();
        } else if (FieldTypeEnum.NUMBERTYPE.getValue().equals(type)) {
            o = new DecimalEdit();
        } else if (FieldTypeEnum.TEXTTYPE.getValue().equals(type)) {
            o = new TextEdit();
        } else if (FieldTypeEnum.BOOLEANTYPE.getValue().equals(type)) {
            // Booleans use the generic FieldEdit, as no checkbox-specific edit class is used here.
            o = new FieldEdit();
        } else if (FieldTypeEnum.TIMETYPE.getValue().equals(type)) {
            o = new DateTimeEdit();
        } else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(type)) {
            // Long text reuses TextEdit, the same control as short text.
            o = new TextEdit();
        } else if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(type)) {
            o = new BasedataEdit();
            ((BasedataEdit) o).setFieldKey(fieldkey);
            ((BasedataEdit) o).setDisplayProp("name");
            ((BasedataEdit) o).addBeforeF7SelectListener(event -> {
                QFilter filter = new QFilter("group", "=", groupId);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(filter);
            });
        }
        // Key and view are set only for a recognised type, so a null result carries no setup.
        if (o != null) {
            ((Control) o).setKey(fieldkey);
            ((Control) o).setView(view);
        }
        return  (Control) o;
    }

    /**
     * 给表单的动态字段填入数据
     * @param view
     */
    public static void embarassDynamicFlexView(IFormView view) {
        IDataModel model = view.getModel();
        // Reads the field list from the view's show parameter, not from the page cache.
        List<HashMap<String, String>> allField = ProjectDynamicFieldHelper.getAllField(null, view);
        for (int i = 0; i < allField.size(); i++) {
            HashMap<String, String> object = allField.get(i);
            // 获取动态字段key和值
            String fieldkey = object.get("fieldkey");
            String fieldvalue = object.get("fieldvalue");
            String fieldType = object.get("fieldtype");
            // The stored string is turned into the typed value the model field expects, e.g.
            // "true" becomes Boolean.TRUE for a boolean field.
            Object o =  ProjectDynamicFieldHelper.convertStringToDynamicField(fieldvalue, fieldType);
            // 给动态字段的实体赋值
            model.beginInit();
            model.setValue(fieldkey, o);
            model.endInit();
            // Each field's control is refreshed right after its value is set.
            view.updateView(fieldkey);
        }
    }

    /**
     *  转化字符串值到动态字段字段值类型
     * @param fieldValue  字段值
     * @param fieldType  字段属性
     * @return obj 动态字段值对象
     */
    public static Object convertStringToDynamicField(String fieldValue, String fieldType) {
        // Returned as null for an unknown type; fieldType itself must not be null, since equals is
        // called on it.
        Object object = null;
        if (fieldType.equals(FieldTypeEnum.DATETYPE.getValue())) {
            // An empty or null date string leaves the value null rather than failing to parse.
            if (StringUtils.isNotEmpty(fieldValue)) {
                object = DateUtil.parseShortDate(fieldValue);
            }
        } else if (fieldType.equals(FieldTypeEnum.NUMBERTYPE.getValue())) {
            if (StringUtils.isNotEmpty(fieldValue)) {
                // Double.valueOf throws NumberFormatException on non-numeric text, e.g. "12.5"
                // gives 12.5 but "abc" fails.
                object = Double.valueOf(fieldValue);
            }
        } else if (fieldType.equals(FieldTypeEnum.TEXTTYPE.getValue())) {
            object = fieldValue;
        } else if (fieldType.equals(FieldTypeEnum.BOOLEANTYPE.getValue())) {
            // Empty input becomes FALSE, not null, and any text other than "true" in any letter
            // case also gives false.
            if (StringUtils.isNotEmpty(fieldValue)) {
                object =  Boolean.valueOf(fieldValue);
            } else {
                object = Boolean.FALSE;
            }
        } else if (fieldType.equals(FieldTypeEnum.TIMETYPE.getValue())) {
            if (StringUtils.isNotEmpty(fieldValue)) {
                object = DateUtil.parseDate(fieldValue);
            }
        } else if (fieldType.equals(FieldTypeEnum.LONGTEXTTYPE.getValue())) {
            object = fieldValue;
        } else if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
            // Assistant data comes back as the raw stored id string, not as a loaded object.
            object = fieldValue;
        }
        return object;
    }


    /**
     * 转化动态字段值对象到字符串
     * @param fieldValue  字段值
     * @param fieldType  字段属性
     * @return 字段值字符串
     */
    public static String convertDynamicFieldToString(Object fieldValue, String fieldType) {
        String result = null;
        // Null or empty input returns null before any type check, so fieldType may be null only in
        // that case.
        if (fieldValue == null || "".equals(fieldValue)) {
            return result;
        }
        if (fieldType.equals(FieldTypeEnum.DATETYPE.getValue())) {
            // The value must be a Date here, otherwise the cast throws ClassCastException.
            result = DateUtil.formatShortDate((Date)fieldValue);
        } else if (fieldType.equals(FieldTypeEnum.NUMBERTYPE.getValue())) {
            // Whatever numeric object the model holds is rendered with its own toString.
            result = fieldValue.toString();
        } else if (fieldType.equals(FieldTypeEnum.TEXTTYPE.getValue())) {
            result = (String)fieldValue;
        } else if (fieldType.equals(FieldTypeEnum.BOOLEANTYPE.getValue())) {
            result = fieldValue.toString();
        } else if (fieldType.equals(FieldTypeEnum.TIMETYPE.getValue())) {
            result = DateUtil.formatDate((Date)fieldValue);
        } else if (fieldType.equals(FieldTypeEnum.LONGTEXTTYPE.getValue())) {
            result = (String)fieldValue;
        } else if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
            // Assistant data is saved as its primary key text, e.g. a key of 100 becomes "100",
            // which convertStringToDynamicField hands back unchanged.
            result = ((DynamicObject) fieldValue).getPkValue()+ "";
        }
        return result;
    }

    /**
     * 获取字段缓存信息
     * @return
     */
    public static String getFieldInfoCache(IFormView view, IPageCache pageCache) {
        // The page cache is checked first; on a miss the value is taken from the custom show
        // parameter and cached, so later calls on this page skip the parameter.
        String s = pageCache.get(CACHE_DYNAMIC_FIELD_INFO);
        if (StringUtils.isEmpty(s)) {
            s = (String) view.getFormShowParameter().getCustomParam(CACHE_DYNAMIC_FIELD_INFO);
            pageCache.put(CACHE_DYNAMIC_FIELD_INFO, s);
        }
        return s;
    }

    /**
     * 获取所有的动态字段信息
     * @return
     */
    public static List<HashMap<String, String>> getAllField(FormShowParameter source, IFormView view) {
        List<HashMap<String, String>> result = new ArrayList<>();
        String info = null;
        // An explicit show parameter takes priority, which lets callers read field definitions
        // from a parameter other than the current view's.
        if (source != null) {
            info = (String)source.getCustomParams().get(CACHE_DYNAMIC_FIELD_INFO);
        } else {
            info = (String)view.getFormShowParameter().getCustomParams().get(CACHE_DYNAMIC_FIELD_INFO);
        }
        // A missing or empty description yields an empty list, never null.
        if (StringUtils.isNotEmpty(info)) {
            // The text must be a JSON array of objects; any other shape makes one of the casts
            // fail.
            JSONArray parse = (JSONArray)JSONArray.parse(info);
            result = new ArrayList(10);
            for (int i = 0; i <= parse.size() - 1; i++) {
                JSONObject o = (JSONObject)parse.get(i);
                HashMap<String, String> temp = new HashMap<>();
                // Every value is stored through getString, so numbers and booleans arrive as text,
                // e.g. true becomes "true", the form that Boolean.parseBoolean later reads.
                for (String str: o.keySet()) {
                    temp.put(str, o.getString(str));
                }
                result.add(temp);
            }
        }
        return result;
    }
}
