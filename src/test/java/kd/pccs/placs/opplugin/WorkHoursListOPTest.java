/*
 * Tests the generateworkhoursbill operation on work hours list 101 from the "workhours" input. On
 * success it creates one source bill from the list's rows with hours and submits it. On any
 * failure no bill is left in the store. assertMessage reruns the operation on list 101, checks
 * only the first message, and confirms that no bill exists.
 */
package kd.pccs.placs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

class WorkHoursListOPTest {

	@Test
	void generatesAndSubmitsABillFromTheListRowsWithHours() throws Exception {
		TestData.load(TestData.read("workhours"));

		OperationResult result = TestData.run("generateworkhoursbill", "placs_workhours_list", 101L);

		assertTrue(result.isSuccess(), result.getMessages().toString());
		// A null oribillid selects the source bill and leaves out any split bills.
		List<DynamicObject> sources = TestData.records("placs_workhours_bill", new QFilter("oribillid", "=", null));
		assertEquals(1, sources.size());
		DynamicObject bill = sources.get(0);
		assertEquals("GSTJ-2026-1", bill.getString("billno"));
		assertEquals("B", bill.getString("billstatus"));
		assertEquals(1L, bill.getDynamicObject("owner").getPkValue());
		assertEquals(2, bill.getDynamicObjectCollection("taskworkhours").size());
		assertEquals("B", TestData.record("placs_workhours", 401L).getString("status"));
		assertEquals("B", TestData.record("placs_workhours", 403L).getString("status"));
		// Record 402 is not carried into the bill and keeps status A; the bill's two rows belong
		// to records 401 and 403.
		assertEquals("A", TestData.record("placs_workhours", 402L).getString("status"));
	}

	@Test
	void listChecksComeInOrderAndSaveNothing() throws Exception {
		JsonObject input = TestData.read("workhours");
		// Without the permission grants, the submit right check fails.
		input.remove("perm_grant");
		// A list without rows does not stop the check of the next list.
		input.getAsJsonArray("placs_workhours_list").add(JsonParser.parseString("{id: 102}"));
		TestData.load(input);
		// List 102, which has no rows, is checked first, and its message comes before list 101's
		// permission message.
		OperationResult both = TestData.run("generateworkhoursbill", "placs_workhours_list", 102L, 101L);
		assertEquals(Arrays.asList("提交失败。当前没有可提交的任务工时。", "提交失败。您没有“工时提交审批单”的“提交”操作权限。"), both.getMessages());
		assertMessage("提交失败。您没有“工时提交审批单”的“提交”操作权限。");

		// With every work hours record already in status B, the next check in the order is
		// reached.
		input.getAsJsonArray("placs_workhours").forEach(day -> day.getAsJsonObject().addProperty("status", "B"));
		TestData.load(input);
		assertMessage("提交失败。请先录入工时。");

		// Removing list 101's rows reaches the same message an empty list gives.
		input.getAsJsonArray("placs_workhours_list").get(0).getAsJsonObject().remove("entryentity");
		TestData.load(input);
		assertMessage("提交失败。当前没有可提交的任务工时。");
	}

	@Test
	void aBillWhoseSubmitFailsFailsTheGeneration() throws Exception {
		JsonObject input = TestData.read("workhours");
		// a department-decomposition task whose parent has no relation task cannot be grouped
		input.add("placs_plantype", JsonParser.parseString("[{id: 5, plantype: '5'}]"));
		// Task index 1 gets plan type 5 and parent 201, so its bill cannot be grouped and the
		// submit fails.
		input.getAsJsonArray("placs_task").get(1).getAsJsonObject().addProperty("belongplantype", 5);
		input.getAsJsonArray("placs_task").get(1).getAsJsonObject().addProperty("parent", 201);
		TestData.load(input);

		assertMessage("工时提交单生成并提交操作失败,单据为:GSTJ-2026-1");
		// Record 401 stays in status A because the failed submit saved nothing.
		assertEquals("A", TestData.record("placs_workhours", 401L).getString("status"));
	}

	private static void assertMessage(String message) {
		OperationResult result = TestData.run("generateworkhoursbill", "placs_workhours_list", 101L);
		assertFalse(result.isSuccess());
		assertEquals(message, result.getMessages().get(0));
		assertTrue(TestData.records("placs_workhours_bill").isEmpty());
	}
}
