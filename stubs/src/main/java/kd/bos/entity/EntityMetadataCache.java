/* Stand-in of the platform class, written from its callers in this project. An entity's type is
 * read from its schema, src/main/resources/schema/<entity>.json: "_table", "_app", "_name",
 * "_basedata" (a base-data entity), "_pk": "text" (a text primary key), "_base" (take the fields
 * and table of another schema), "_entryof": "entity.entry" (an entity whose records are the rows of
 * another entity's entry, read only), then one key per field. A field's value is its type: text, decimal,
 * int, long, bool, date, datetime, "mul:<entity>" (multi-select base data), any other word the
 * entity it refers to; an object is an entry with its own fields ("_table" optional), nested
 * entries allowed. Every type gets the primary key "id", every entry row also "seq". */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final String DIR = "schema/";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            JSONObject schema = schema(entityNumber);
            type = schema.getBooleanValue("_basedata") ? new BasedataEntityType(entityNumber) : new MainEntityType(entityNumber);
            type.setAppId(schema.getString("_app"));
            type.setDisplayName(new LocaleString(schema.getString("_name")));
            type.setAlias(schema.getString("_table"));
            type.setEntryOf(schema.getString("_entryof"));
            type.addProperty(prop("id", "text".equals(schema.getString("_pk")) ? "text" : "long"));
            fill(type, schema);
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    /** The schema with the fields and table of its "_base" schemas merged in. */
    private static JSONObject schema(String entityNumber) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(DIR + entityNumber + ".json")) {
            if (in == null) {
                throw new KDBizException("Entity " + entityNumber + " has no metadata.");
            }
            JSONObject own = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String base = own.getString("_base");
            if (base == null) {
                return own;
            }
            JSONObject merged = schema(base);
            merged.remove("_basedata");
            merged.putAll(own);
            return merged;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (name.startsWith("_")) {
                continue;
            }
            if (field.getValue() instanceof JSONObject) {
                JSONObject entry = (JSONObject) field.getValue();
                DynamicObjectType itemType = new DynamicObjectType(name);
                itemType.setAlias(entry.getString("_table"));
                itemType.addProperty(prop("id", "long"));
                itemType.addProperty(prop("seq", "int"));
                fill(itemType, entry);
                type.addProperty(new EntryProp(name, itemType));
            } else {
                type.addProperty(prop(name, field.getValue().toString()));
            }
        }
    }

    private static DynamicProperty prop(String name, String kind) {
        DynamicProperty p;
        switch (kind) {
            case "text": p = new TextProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "int": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "bool": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            default:
                if (kind.startsWith("mul:")) {
                    return new MulBasedataProp(name, kind.substring(4));
                }
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(kind);
                p = ref;
        }
        p.setName(name);
        return p;
    }

    /** The application with its cloud, from the resource apps.properties (application = cloud). */
    public static AppInfo getAppInfo(String appId) {
        Properties clouds = new Properties();
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("apps.properties")) {
            clouds.load(in);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        if (!clouds.containsKey(appId)) {
            throw new KDBizException("App " + appId + " has no metadata.");
        }
        return new AppInfo(clouds.getProperty(appId));
    }

    /** The numbers of every entity that has a schema. */
    public static List<String> getAllEntityNumbers() {
        List<String> numbers = new ArrayList<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources(DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    for (String file : new File(url.toURI()).list()) {
                        numbers.add(file.replace(".json", ""));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    String path = url.getPath();
                    try (JarFile jar = new JarFile(new File(new URL(path.substring(0, path.indexOf("!/"))).toURI()))) {
                        jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(DIR) && n.endsWith(".json"))
                                .forEach(n -> numbers.add(n.substring(DIR.length(), n.length() - 5)));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDBizException(e.getMessage());
        }
        return numbers;
    }
}
