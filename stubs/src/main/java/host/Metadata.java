// Stand-in of the host platform, written from how this project calls it: reads the app's
// metadata (src/main/resources/metadata.properties) that the real host keeps in its designer.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keys are {@code type.field}, where a type is an entity ({@code placs_task}) or an entry of it
 * ({@code placs_deptplan.taskentity}). A value is the referenced entity, {@code *entity [table]}
 * for a multi-select, or, under {@code entity.plugins}, the entity's plug-in classes.
 */
public final class Metadata {

    private static final Properties PROPS = read();

    private Metadata() {
    }

    private static Properties read() {
        Properties props = new Properties();
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return props;
    }

    public static DynamicObjectType type(String name) {
        return new DynamicObjectType(name, isMultiSelect(name) ? "pkid" : "id");
    }

    /** The entity that a reference field refers to, or null when the field is no reference. */
    public static String refEntity(String typeName, String field) {
        if ("fbasedataid".equals(field) && isMultiSelect(typeName)) {
            return multiSelectPart(typeName, 0);
        }
        String value = "plugins".equals(field) ? null : PROPS.getProperty(typeName + "." + field);
        return value == null || value.trim().isEmpty() || value.trim().startsWith("*") ? null : value.trim();
    }

    public static boolean isMultiSelect(String typeName) {
        String value = PROPS.getProperty(typeName);
        return value != null && value.trim().startsWith("*");
    }

    /** Part 0 of a multi-select's value is its entity, part 1 its SQL table (or null). */
    public static String multiSelectPart(String typeName, int part) {
        String[] parts = PROPS.getProperty(typeName).trim().substring(1).trim().split("\\s+");
        return part < parts.length ? parts[part] : null;
    }

    /** True for a multi-select or an entry: a field whose value is a collection of rows. */
    public static boolean isCollection(String typeName, String field) {
        String prefix = typeName + "." + field;
        if (isMultiSelect(prefix)) {
            return true;
        }
        for (String key : PROPS.stringPropertyNames()) {
            if (key.startsWith(prefix + ".")) {
                return true;
            }
        }
        return false;
    }

    public static List<String> multiSelectTypes() {
        List<String> names = new ArrayList<>();
        for (String key : PROPS.stringPropertyNames()) {
            if (isMultiSelect(key)) {
                names.add(key);
            }
        }
        return names;
    }

    public static List<String> plugins(String entity) {
        List<String> names = new ArrayList<>();
        String value = PROPS.getProperty(entity + ".plugins");
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }
}
