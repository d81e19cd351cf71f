/*
 * Tests the task progress report bill through submit, unsubmit, audit and unaudit, plus a direct
 * call to ProgressReportOp.updateTaskCompleteStatus. Each test loads "report-submit" or
 * "report-audit", sometimes after adding JSON records, and runs the operation. It then reads back
 * the stored report rows, tasks and project stage entries. auditAll audits reports 1101 to 1107 in
 * one operation under a chosen context org id, so the calendar tests can compare orgs. stageStatus
 * returns "none" when a project has no row for the stage, which is not the same as a row whose
 * status is null.
 */
package kd.pccs.placs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.pccs.placs.common.utils.DateUtil;

class ProgressReportOpTest {

	@Test
	void submitMarksTheRowsAndSetsTheFeasibilityStage() throws Exception {
		TestData.load(TestData.read("report-submit"));

		// Reports 1001 and 1002 are submitted together, but only 1001's rows are checked below.
		assertOk(TestData.run("submit", "placs_taskreport", 1001L, 1002L));

		assertEquals("B", TestData.record("placs_taskreport", 1001L).getString("billstatus"));
		for (DynamicObject row : rows(1001L)) {
			assertEquals("B", row.getString("status"));
			assertEquals("1", row.getString("isleaf"));
		}
		// Stage P00 keeps its own status X, and only P01 takes S01.
		assertEquals("X", stageStatus(500L, "P00"));
		assertEquals("S01", stageStatus(500L, "P01"));
		// Project 501 gets no stage rows from this submit.
		assertTrue(TestData.record("bd_project", 501L).getDynamicObjectCollection("stageentry").isEmpty());
	}

	@Test
	void unsubmitReturnsTheRowsAndClearsTheFeasibilityStage() throws Exception {
		JsonObject input = TestData.read("report-submit");
		// another project's version 1.0 budget does not keep this project's stage
		input.getAsJsonArray("pmas_budget").add(json("{id: 4, project: 501, budgetstage: 2, version: 1.0, billstatus: 'B'}"));
		TestData.load(input);
		// The submit only sets up the state to undo, and its result is not checked.
		TestData.run("submit", "placs_taskreport", 1001L);

		assertOk(TestData.run("unsubmit", "placs_taskreport", 1001L));

		rows(1001L).forEach(row -> assertEquals("A", row.getString("status")));
		// Null rather than "none": the P01 row stays on the project and only its status is
		// cleared.
		assertNull(stageStatus(500L, "P01"));
	}

	@Test
	void aSubmittedVersionOneFeasibilityBudgetKeepsTheStage() throws Exception {
		JsonObject input = TestData.read("report-submit");
		// The same budget as in the previous test, now on project 500 itself, which keeps S01
		// through the unsubmit.
		input.getAsJsonArray("pmas_budget").add(json("{id: 4, project: 500, budgetstage: 2, version: 1.0, billstatus: 'B'}"));
		TestData.load(input);
		TestData.run("submit", "placs_taskreport", 1001L);

		assertOk(TestData.run("unsubmit", "placs_taskreport", 1001L));

		assertEquals("S01", stageStatus(500L, "P01"));
	}

	@Test
	void aReportUnchangedSinceTheLastManualFullReportIsRefused() throws Exception {
		// the same text and panel; field rows hold no name the last report lacks
		OperationResult same = submit1011(in -> { });
		// Report 1011 is refused and its billstatus stays null, since nothing was saved.
		assertFalse(same.isSuccess());
		assertEquals("本次汇报未做修改，提交失败。", same.getMessages().get(0));
		assertNull(TestData.record("placs_taskreport", 1011L).getString("billstatus"));

		// Each following submit loads a fresh input with one change, and each single change is
		// enough to pass. The changes are the text, an attachment name on the panel, an extra file
		// in a field row, a new resolution row, and marking report index 4 as automatic so no
		// manual full report is left to compare with.
		assertOk(submit1011(in -> report(in, 5).addProperty("reportdesc", "完成。")));
		assertOk(submit1011(in -> in.getAsJsonArray("bos_attachment").get(1).getAsJsonObject().addProperty("fattachmentname", "p2")));
		assertOk(submit1011(in -> report(in, 5).getAsJsonArray("achieveentity").get(0).getAsJsonObject()
				.getAsJsonArray("attachmentfield").add(2)));
		assertOk(submit1011(in -> report(in, 5).add("resolutionentity", JsonParser.parseString("[{id: 9, planstarttime1: '2000-01-01', planendtime1: '2099-01-01'}]"))));
		assertOk(submit1011(in -> report(in, 4).addProperty("autocomplete", "1")));
	}

	@Test
	void aResultRowWithoutResultDocumentsIsRefusedInAnyBill() throws Exception {
		TestData.load(TestData.read("report-submit"));

		// Reports 1003 and 1004 go in one batch, and the refusal covers both.
		OperationResult result = TestData.run("submit", "placs_taskreport", 1003L, 1004L);

		assertFalse(result.isSuccess());
		assertEquals("请录入会议决议第2行：“成果明细”。", result.getMessages().get(0));
		// Report 1003 is not submitted either, even though the whole batch was refused over one
		// resolution row.
		assertNull(TestData.record("placs_taskreport", 1003L).getString("billstatus"));
	}

	@Test
	void eachRowAfterAFullRowAndInEveryBillGetsItsCompletionStatus() throws Exception {
		TestData.load(TestData.read("report-submit"));
		// The bills are loaded objects passed straight to the method, and the results are read
		// from these same objects, not from the store.
		DynamicObject[] bills = {TestData.record("placs_taskreport", 1001L), TestData.record("placs_taskreport", 1002L)};

		new ProgressReportOp().updateTaskCompleteStatus(bills);

		// not started, 100% kept, expected delay, overdue, in progress; overdue in the second bill
		String[] expected = {"0", "4", "3", "2", "1"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], bills[0].getDynamicObjectCollection("resolutionentity").get(i).getString("completionstatus"));
		}
		// In the second bill only the row at index 1 is checked.
		assertEquals("2", bills[1].getDynamicObjectCollection("resolutionentity").get(1).getString("completionstatus"));
	}

	@Test
	void auditGivesTheTaskTheReportAndChecksTheRows() throws Exception {
		JsonObject input = TestData.read("report-audit");
		// more older audited reports: one more with a file in the second row, one without rows
		input.getAsJsonArray("placs_taskreport").add(json("{id: 1152, billstatus: 'C', task: 301, achieveentity: [{id: 4103}, {id: 4104, attachmentfield: [1]}]}"));
		input.getAsJsonArray("placs_taskreport").add(json("{id: 1153, billstatus: 'C', task: 301}"));
		TestData.load(input);

		assertOk(TestData.run("audit", "placs_taskreport", 1101L));

		DynamicObject task = task(301L);
		assertEquals(100, task.getInt("percent"));
		assertEquals("4", task.getString("completionstatus"));
		assertEquals("2099-06-20", DateUtil.formatShortDate(task.getDate("realendtime")));
		assertEquals("完成", task.getString("completedescription"));
		assertEquals("(2/2)", task.getString("resultdoc"));
		List<DynamicObject> rows = rows(1101L);
		for (DynamicObject row : rows) {
			assertEquals("C", row.getString("status"));
			assertEquals("1", row.getString("islatest"));
		}
		// Each audited row is linked to its own source task: row 0 to 2301 and row 1 to 2303.
		assertEquals(2301L, rows.get(0).getDynamicObject("sourcetask").getPkValue());
		assertEquals(2303L, rows.get(1).getDynamicObject("sourcetask").getPkValue());
	}

	@Test
	void unauditReturnsTheRowsAndTheMeetingCount() throws Exception {
		TestData.load(TestData.read("report-audit"));
		// The audit raises task 301's meeting count to 4, so the unaudit has a change to undo.
		TestData.run("audit", "placs_taskreport", 1101L);
		assertEquals(4, task(301L).getInt("meetassigncount"));

		assertOk(TestData.run("unaudit", "placs_taskreport", 1101L));

		// The unaudit brings the count back down to 1.
		assertEquals(1, task(301L).getInt("meetassigncount"));
		rows(1101L).forEach(row -> assertEquals("A", row.getString("status")));
	}

	@Test
	void aFullReportCompletesParentsWhoseChildrenAreAllDone() throws Exception {
		auditAll(300);

		// the parent, with an automatic report; older reports are no longer latest
		assertEquals(100, task(300L).getInt("percent"));
		// Exactly one automatic report exists for parent task 300, and it is already audited.
		List<DynamicObject> auto = TestData.records("placs_taskreport", new QFilter("task", "=", 300L), new QFilter("autocomplete", "=", "1"));
		assertEquals(1, auto.size());
		assertEquals("C", auto.get(0).getString("billstatus"));
		// Both older reports of task 300 are marked "0" once the automatic report exists.
		assertEquals("0", TestData.record("placs_taskreport", 1150L).getString("latest"));
		assertEquals("0", TestData.record("placs_taskreport", 1151L).getString("latest"));
		assertEquals("S01", stageStatus(500L, "P01"));
		// a sibling at 50%
		assertEquals(0, task(310L).getInt("percent"));
		// the parent's relation task, latest; not latest: its latest checked version
		assertEquals(100, task(330L).getInt("percent"));
		assertEquals(100, task(356L).getInt("percent"));
		assertEquals(0, task(350L).getInt("percent"));
		assertEquals(1, TestData.records("placs_taskreport", new QFilter("task", "=", 356L)).size());
		// each report's progress stays with its own tasks
		assertEquals(100, task(301L).getInt("percent"));
		// Task 360's 40% is kept and not overwritten by another report of the same batch.
		assertEquals(40, task(360L).getInt("percent"));
	}

	@Test
	void relatedTasksTakeTheProgress() throws Exception {
		auditAll(300);

		assertEquals("4", task(390L).getString("completionstatus"));
		assertEquals("2099-06-20", DateUtil.formatShortDate(task(390L).getDate("realendtime")));
		assertEquals(100, task(391L).getInt("percent"));
		assertEquals("5", task(320L).getString("completionstatus"));
		assertEquals(100, task(340L).getInt("percent"));
		DynamicObject partial = task(392L);
		assertEquals(40, partial.getInt("percent"));
		assertNull(partial.getDate("realendtime"));
		// Task 392 only reaches 40%, so it gets an expected date but no real end date.
		assertEquals("2099-06-01", DateUtil.formatShortDate(partial.getDate("expecttime")));
	}

	@Test
	void deviationCountsWorkingDaysByProjectThenOrgCalendar() throws Exception {
		auditAll(300);
		// All four values come from the audit under org 300.
		assertEquals(8, task(301L).getInt("realtimedeviation"));
		assertEquals(9, task(311L).getInt("realtimedeviation"));
		assertEquals(-5, task(321L).getInt("realtimedeviation"));
		assertEquals(0, task(360L).getInt("realtimedeviation"));

		// Reloading under org 301 changes task 311 from 9 to 10 working days, so its count comes
		// from the org's calendar.
		auditAll(301);
		assertEquals(10, task(311L).getInt("realtimedeviation"));
	}

	@Test
	void riskColoursComeFromTheSmallestBandHoldingTheDays() throws Exception {
		auditAll(300);

		// resolution tasks: in a band, past their end, without a task type
		assertEquals("red", task(2301L).getString("riskcolor"));
		assertNull(task(2302L).getString("riskcolor"));
		assertEquals("red", task(2303L).getString("riskcolor"));
		// reported tasks: late, late assign task by the user's org, on time, complete
		assertEquals("red", task(360L).getString("riskcolor"));
		assertEquals("blue", task(370L).getString("riskcolor"));
		assertNull(task(373L).getString("riskcolor"));
		assertNull(task(301L).getString("riskcolor"));
	}

	private static void auditAll(long orgId) throws Exception {
		JsonObject input = TestData.read("report-audit");
		// The org id is written into the input's context, so loading it sets the org the audit
		// runs under.
		input.getAsJsonObject("context").addProperty("orgId", orgId);
		TestData.load(input);
		// All seven reports are audited in one operation, so tasks touched by several reports are
		// handled together.
		assertOk(TestData.run("audit", "placs_taskreport", 1101L, 1102L, 1103L, 1104L, 1105L, 1106L, 1107L));
	}

	private static OperationResult submit1011(Consumer<JsonObject> change) throws Exception {
		// The input is re-read on each call, so changes from earlier calls never carry over.
		JsonObject input = TestData.read("report-submit");
		change.accept(input);
		TestData.load(input);
		return TestData.run("submit", "placs_taskreport", 1011L);
	}

	private static JsonObject report(JsonObject input, int index) {
		return input.getAsJsonArray("placs_taskreport").get(index).getAsJsonObject();
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	private static void assertOk(OperationResult result) {
		assertTrue(result.isSuccess(), result.getMessages().toString());
	}

	private static DynamicObject task(long id) {
		return TestData.record("placs_task", id);
	}

	private static List<DynamicObject> rows(long reportId) {
		return TestData.record("placs_taskreport", reportId).getDynamicObjectCollection("resolutionentity");
	}

	private static String stageStatus(long projectId, String stage) {
		for (DynamicObject row : TestData.record("bd_project", projectId).getDynamicObjectCollection("stageentry")) {
			if (stage.equals(row.getString("stage"))) {
				return row.getString("stagestatus");
			}
		}
		// "none" means the project has no row for that stage at all.
		return "none";
	}
}
