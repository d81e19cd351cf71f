package kd.pccs.placs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

class WorkHoursListOPTest {

	@Test
	void generatesAndSubmitsABillFromTheListRowsWithHours() throws Exception {
		TestData.load(TestData.read("workhours"));

		OperationResult result = TestData.run("generateworkhoursbill", "placs_workhours_list", 101L);

		assertTrue(result.isSuccess(), result.getMessages().toString());
		List<DynamicObject> sources = TestData.records("placs_workhours_bill", new QFilter("oribillid", "=", null));
		assertEquals(1, sources.size());
		DynamicObject bill = sources.get(0);
		assertEquals("GSTJ-2026-1", bill.getString("billno"));
		assertEquals("B", bill.getString("billstatus"));
		assertEquals(1L, bill.getDynamicObject("owner").getPkValue());
		assertEquals(2, bill.getDynamicObjectCollection("taskworkhours").size());
		assertEquals("B", TestData.record("placs_workhours", 401L).getString("status"));
		assertEquals("B", TestData.record("placs_workhours", 403L).getString("status"));
		assertEquals("A", TestData.record("placs_workhours", 402L).getString("status"));
	}

	@Test
	void listChecksComeInOrderAndSaveNothing() throws Exception {
		JsonObject input = TestData.read("workhours");
		input.remove("perm_grant");
		TestData.load(input);
		assertMessage("提交失败。您没有“工时提交审批单”的“提交”操作权限。");

		input.getAsJsonArray("placs_workhours").forEach(day -> day.getAsJsonObject().addProperty("status", "B"));
		TestData.load(input);
		assertMessage("提交失败。请先录入工时。");

		input.getAsJsonArray("placs_workhours_list").get(0).getAsJsonObject().remove("entryentity");
		TestData.load(input);
		assertMessage("提交失败。当前没有可提交的任务工时。");
	}

	private static void assertMessage(String message) {
		OperationResult result = TestData.run("generateworkhoursbill", "placs_workhours_list", 101L);
		assertFalse(result.isSuccess());
		assertEquals(message, result.getMessages().get(0));
		assertTrue(TestData.records("placs_workhours_bill").isEmpty());
	}
}
