/*
 * Gives the tests one way into the host store. read parses a JSON resource from the classpath
 * root, and load hands it to RunOperation. run executes an operation by name through
 * OperationServiceHelper with fresh default options, and record and records read entities back by
 * key or by filters.
 */
package kd.pccs.placs.opplugin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.RunOperation;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Loads a test input (src/test/resources) into the store and runs operations on it. */
final class TestData {

	private TestData() {
	}

	static JsonObject read(String name) throws Exception {
		// The leading "/" resolves the name from the classpath root, such as "plan-master" to
		// /plan-master.json, and the file is read as UTF-8.
		try (Reader reader = new InputStreamReader(TestData.class.getResourceAsStream("/" + name + ".json"), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	static void load(JsonObject input) throws Exception {
		RunOperation.load(input);
	}

	static OperationResult run(String operation, String entity, Object... keys) {
		return OperationServiceHelper.executeOperate(operation, entity, keys, OperateOption.create());
	}

	static DynamicObject record(String entity, Object key) {
		return Store.load(entity, key);
	}

	static java.util.List<DynamicObject> records(String entity, QFilter... filters) {
		return Store.query(entity, filters, "id");
	}
}
