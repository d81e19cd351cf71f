// Stand-in of the host platform, written from how this project calls it: the start. It plays the
// host's part of a user running an operation on bills.
package host;

import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Arguments: an input file, an entity, an operation key and one or more keys. The input is one
 * JSON object: "context" (userId, orgId, userName) and, for each entity, an array of records.
 * Prints one JSON object: success, messages and the records of every entity afterwards.
 */
public final class RunOperation {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private RunOperation() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: RunOperation <input.json> <entity> <operation> <key> [key ...]");
            System.exit(2);
        }
        JsonObject input;
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            input = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Object[] keys = new Object[args.length - 3];
        for (int i = 3; i < args.length; i++) {
            keys[i - 3] = Long.valueOf(args[i]);
        }
        OperationResult result = run(input, args[1], args[2], keys);
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(output(result)));
    }

    /** Saves the input's records, sets its context and runs the operation on the keys. */
    public static OperationResult run(JsonObject input, String entity, String operationKey, Object[] keys) throws ParseException {
        load(input);
        return OperationServiceHelper.executeOperate(operationKey, entity, keys, OperateOption.create());
    }

    /** Empties the store, then saves the input's records and sets its context. */
    public static void load(JsonObject input) throws ParseException {
        Store.clear();
        for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
            if ("context".equals(entry.getKey())) {
                JsonObject context = entry.getValue().getAsJsonObject();
                RequestContext.set(new RequestContext(context.get("userId").getAsString(), context.get("orgId").getAsLong(),
                        context.has("userName") ? context.get("userName").getAsString() : ""));
                continue;
            }
            List<DynamicObject> records = new ArrayList<>();
            for (JsonElement record : entry.getValue().getAsJsonArray()) {
                records.add(toObject(entry.getKey(), record.getAsJsonObject()));
            }
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject toObject(String typeName, JsonObject json) throws ParseException {
        DynamicObject object = new DynamicObject(Metadata.type(typeName));
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            object.set(field.getKey(), toValue(typeName + "." + field.getKey(), field.getValue()));
        }
        return object;
    }

    private static Object toValue(String typeName, JsonElement json) throws ParseException {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Metadata.type(typeName));
            for (JsonElement element : json.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    rows.add(toObject(typeName, element.getAsJsonObject()));
                } else {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", element.getAsLong());
                    row.set("fbasedataid_id", element.getAsLong());
                }
            }
            return rows;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        String text = primitive.getAsString();
        if (primitive.isNumber()) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            return new SimpleDateFormat(DATE_TIME).parse(text);
        }
        return text;
    }

    /** The result and every stored record, in the input's shape, by key. */
    private static JsonObject output(OperationResult result) {
        JsonObject out = new JsonObject();
        out.addProperty("success", result.isSuccess());
        JsonArray messages = new JsonArray();
        result.getMessages().forEach(messages::add);
        out.add("messages", messages);
        JsonObject records = new JsonObject();
        for (String entity : Store.entities()) {
            JsonArray array = new JsonArray();
            for (DynamicObject record : Store.all(entity)) {
                array.add(toJson(record));
            }
            if (array.size() > 0) {
                records.add(entity, array);
            }
        }
        out.add("records", records);
        return out;
    }

    private static JsonElement toJson(DynamicObject object) {
        boolean multiSelect = Metadata.isMultiSelect(object.getDynamicObjectType().getName());
        if (multiSelect) {
            return toJson(object.values().get("fbasedataid"));
        }
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> field : object.values().entrySet()) {
            json.add(field.getKey(), toJson(field.getValue()));
        }
        return json;
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JsonArray array = new JsonArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                array.add(row == null ? null : toJson(row));
            }
            return array;
        }
        if (value instanceof DynamicObject) {
            return toJson(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat(DATE_TIME).format((Date) value));
        }
        return value == null ? com.google.gson.JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
