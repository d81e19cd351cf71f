/*
 * Tests submit, audit, cancel and delete of work hours bills from the "workhours-bills" input.
 * Submit splits a source bill into one bill per project and department group. Each split points
 * back to its source through oribillid and is tied to work hours records through
 * placs_workhours_billmap rows. Audit and cancel move the records' status along with the bills,
 * and the source follows only once all of its splits have. split finds a split by the task of its
 * first row. assertGroup checks project, department and row tasks in order.
 */
package kd.pccs.placs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Source bill 701 has five rows: 201 project without department plan, 202 department without
 * project, 203 project with a department plan (org 310), 204 a department-decomposition child of
 * 203's department-plan task (on its own a department-only row of 320), 205 personal. Bill 702 has
 * one department-only row.
 */
class WorkHoursStatusOpTest {

	private static final String BILL = "placs_workhours_bill";

	@Test
	void submitSplitsASourceIntoOneBillPerGroupAndMergesChildTasksIntoTheirParentsGroup() throws Exception {
		// Each test starts from both bills submitted together.
		submitted();

		DynamicObject source = TestData.record(BILL, 701L);
		assertEquals("B", source.getString("billstatus"));
		// The source keeps a null origin, while each split points to 701.
		assertNull(source.getString("oribillid"));
		List<DynamicObject> splits = splits();
		// The bill numbers are sorted, so the check does not depend on stored order.
		assertEquals(Arrays.asList("WH701-1", "WH701-2", "WH701-3", "WH701-4"),
				splits.stream().map(b -> b.getString("billno")).sorted().collect(Collectors.toList()));
		splits.forEach(b -> assertEquals("B", b.getString("billstatus")));
		assertGroup(split(201L), "500", null, 201L);
		assertGroup(split(202L), null, "300", 202L);
		// Task 204's row joins its parent 203's group instead of forming a fifth split.
		assertGroup(split(203L), "500", "310", 203L, 204L);
		assertGroup(split(205L), null, null, 205L);
		assertEquals(2, maps(split(203L)).size());
		// Record 402 is missing from this list and stays in status A.
		for (long day : new long[] {401, 403, 404, 405, 406}) {
			assertEquals("B", status(day));
		}
	}

	@Test
	void oneGroupIsNotSplitButBecomesItsOwnOrigin() throws Exception {
		submitted();
		DynamicObject single = TestData.record(BILL, 702L);
		// A bill that forms a single group is not split and records its own id, "702", as its
		// origin.
		assertEquals("702", single.getString("oribillid"));
		assertGroup(single, null, "300", 202L);
		assertEquals(1, maps(single).size());
		assertEquals("B", status(407L));

		// Two groups until the child row joins its parent's: then one group, no split.
		JsonObject input = TestData.read("workhours-bills");
		JsonArray rows = input.getAsJsonArray(BILL).get(0).getAsJsonObject().getAsJsonArray("taskworkhours");
		// Rows are removed from the highest index down, so indexes 4, 1 and 0 still point at the
		// intended rows. That leaves only the rows of tasks 203 and 204.
		for (int row : new int[] {4, 1, 0}) {
			rows.remove(row);
		}
		TestData.load(input);
		assertTrue(TestData.run("submit", BILL, 701L).isSuccess());
		// Only bills 701 and 702 exist, so no split was created.
		assertEquals(2, TestData.records(BILL).size());
		DynamicObject merged = TestData.record(BILL, 701L);
		assertEquals("701", merged.getString("oribillid"));
		assertGroup(merged, "500", "310", 203L, 204L);
		assertEquals(2, maps(merged).size());
	}

	@Test
	void auditOfASourceAuditsEverySplitAndDaysWithoutHoursStayTempSaved() throws Exception {
		submitted();
		// Split 201 has two map rows, one of them for record 402, which was never submitted.
		assertEquals(2, maps(split(201L)).size());
		assertEquals("A", status(402L));

		OperationResult result = TestData.run("audit", BILL, 701L);

		assertTrue(result.isSuccess(), result.getMessages().toString());
		splits().forEach(b -> assertEquals("C", b.getString("billstatus")));
		assertEquals("C", TestData.record(BILL, 701L).getString("billstatus"));
		// No actual and no effective hours: back to TEMPSAVE; either one is enough to go on.
		assertEquals("A", status(402L));
		assertEquals("C", status(405L));
		assertEquals("C", status(406L));
	}

	@Test
	void auditChecksTheOriginOnlyOnceEverySplitIs() throws Exception {
		submitted();

		// Auditing two splits audits their records, such as 401, while record 404 of another split
		// stays B. The source stays B as well.
		assertTrue(TestData.run("audit", BILL, split(201L).getPkValue(), split(202L).getPkValue()).isSuccess());
		assertEquals("C", split(201L).getString("billstatus"));
		assertEquals("C", status(401L));
		assertEquals("B", status(404L));
		assertEquals("B", TestData.record(BILL, 701L).getString("billstatus"));

		// The source turns C only after the last splits, 203 and 205, are audited.
		assertTrue(TestData.run("audit", BILL, split(203L).getPkValue(), split(205L).getPkValue()).isSuccess());
		assertEquals("C", TestData.record(BILL, 701L).getString("billstatus"));
		assertEquals("C", status(404L));

		assertTrue(TestData.run("audit", BILL, 702L).isSuccess());
		assertEquals("C", TestData.record(BILL, 702L).getString("billstatus"));
		assertEquals("C", status(407L));
	}

	@Test
	void cancelReturnsTheRecordsAndCancelsTheOriginOnlyOnceEverySplitIs() throws Exception {
		submitted();

		// Cancelling one split returns its record 401 to A and removes its map rows, while the
		// source stays B.
		assertTrue(TestData.run("cancel", BILL, split(201L).getPkValue()).isSuccess());
		assertEquals("F", split(201L).getString("billstatus"));
		assertEquals("A", status(401L));
		assertTrue(maps(split(201L)).isEmpty());
		assertEquals("B", status(403L));
		assertEquals("B", TestData.record(BILL, 701L).getString("billstatus"));

		// Cancelling the source cancels every remaining split and returns their records to A.
		assertTrue(TestData.run("cancel", BILL, 701L).isSuccess());
		splits().forEach(b -> assertEquals("F", b.getString("billstatus")));
		assertEquals("F", TestData.record(BILL, 701L).getString("billstatus"));
		assertEquals("A", status(403L));
		assertEquals("A", status(405L));
		// The one map row left belongs to bill 702.
		assertEquals(1, TestData.records("placs_workhours_billmap").size());

		assertTrue(TestData.run("cancel", BILL, 702L).isSuccess());
		assertEquals("F", TestData.record(BILL, 702L).getString("billstatus"));
		assertEquals("A", status(407L));
		assertTrue(TestData.records("placs_workhours_billmap").isEmpty());
	}

	@Test
	void aSplitThatCannotBeCancelledFailsTheCancelOfItsSource() throws Exception {
		submitted();
		// After split 205 is unsubmitted it can no longer be cancelled, so cancelling the source
		// fails as a whole.
		assertTrue(TestData.run("unsubmit", BILL, split(205L).getPkValue()).isSuccess());

		assertMessages(TestData.run("cancel", BILL, 701L), "拆分单[" + split(205L).getString("billno") + "]取消失败，原始单不能取消。");
		assertEquals("B", TestData.record(BILL, 701L).getString("billstatus"));
		assertEquals("B", split(201L).getString("billstatus"));
		// Record 406 keeps status B, so the refused cancel changed nothing.
		assertEquals("B", status(406L));
	}

	@Test
	void deleteRemovesTheBillAndItsMapRows() throws Exception {
		submitted();
		Object split = split(203L).getPkValue();

		assertTrue(TestData.run("delete", BILL, split, 702L).isSuccess());

		assertNull(TestData.record(BILL, split));
		assertNull(TestData.record(BILL, 702L));
		// Six bills before the delete (701, four splits, 702) leave four after it.
		assertEquals(4, TestData.records(BILL).size());
		assertEquals(4, TestData.records("placs_workhours_billmap").size());
	}

	@Test
	void validatorsGiveTheirMessagesInOrderAndChangeNothing() throws Exception {
		submitted();
		// User 2 is in charge of neither the bills' departments nor the project's: one message a
		// bill, the source's from its first split; a split with neither project nor department passes.
		RequestContext.set(new RequestContext("2", 330L, "李四"));
		assertMessages(TestData.run("audit", BILL, 701L, 702L), "您没有“一号项目”的工时审批权限。", "您没有“设计部”的工时审批权限。");
		assertEquals("B", split(201L).getString("billstatus"));
		assertMessages(TestData.run("audit", BILL, split(203L).getPkValue()), "您没有“一号项目”的工时审批权限。");
		assertTrue(TestData.run("audit", BILL, split(205L).getPkValue()).isSuccess());

		// A process record whose businesskey is split 203's id marks that split, WH701-4, as in a
		// workflow.
		DynamicObject process = BusinessDataServiceHelper.newDynamicObject("wf_process");
		process.set("businesskey", String.valueOf(split(203L).getPkValue()));
		SaveServiceHelper.save(new DynamicObject[] {process});
		assertMessages(TestData.run("cancel", BILL, 701L), "拆分单[WH701-4]已经在流程中流转，不能取消。");
		assertEquals("B", split(201L).getString("billstatus"));
		// A bill that fails its check does not stop the check of the next one.
		DynamicObject single = TestData.record(BILL, 702L);
		// Bill 702 is set to status A directly in the store, bypassing any operation, to reach the
		// status check.
		single.set("billstatus", "A");
		SaveServiceHelper.update(single);
		assertMessages(TestData.run("cancel", BILL, 702L, 701L), "已提交或已审核状态的工时提交单才允许取消，单据：[WH702]",
				"拆分单[WH701-4]已经在流程中流转，不能取消。");
		// A bill neither submitted nor audited: the status is checked before the splits' workflows.
		DynamicObject source = TestData.record(BILL, 701L);
		// The source also becomes status A, so its status message comes before the workflow check
		// of its splits.
		source.set("billstatus", "A");
		SaveServiceHelper.update(source);
		assertMessages(TestData.run("cancel", BILL, 701L), "已提交或已审核状态的工时提交单才允许取消，单据：[WH701]");
	}

	private static void submitted() throws Exception {
		TestData.load(TestData.read("workhours-bills"));
		// Bills 701 and 702 are submitted in one operation, and any failure message is shown in
		// the assertion.
		OperationResult result = TestData.run("submit", BILL, 701L, 702L);
		assertTrue(result.isSuccess(), result.getMessages().toString());
	}

	private static List<DynamicObject> splits() {
		// The splits of 701 are the bills whose origin is 701; the source itself has a null
		// origin.
		return TestData.records(BILL, new QFilter("oribillid", "=", 701L));
	}

	/** The split of bill 701 whose first row is the task's. */
	private static DynamicObject split(long task) {
		// Only the first row's task is compared, and get throws if no split starts with that task.
		return splits().stream().filter(b -> b.getDynamicObjectCollection("taskworkhours").get(0)
				.getDynamicObject("task").getPkValue().equals(task)).findFirst().get();
	}

	private static void assertGroup(DynamicObject bill, String project, String depart, Long... tasks) {
		assertEquals(project, bill.getString("project"));
		assertEquals(depart, bill.getString("depart"));
		assertEquals(Arrays.asList(tasks), bill.getDynamicObjectCollection("taskworkhours").stream()
				.map(r -> r.getDynamicObject("task").getPkValue()).collect(Collectors.toList()));
	}

	private static List<DynamicObject> maps(DynamicObject bill) {
		// The map rows found are those whose workhoursbillid equals the bill's key.
		return TestData.records("placs_workhours_billmap", new QFilter("workhoursbillid", "=", bill.getPkValue()));
	}

	private static String status(long workhours) {
		return TestData.record("placs_workhours", workhours).getString("status");
	}

	private static void assertMessages(OperationResult result, String... messages) {
		assertFalse(result.isSuccess());
		assertEquals(Arrays.asList(messages), result.getMessages());
	}
}
