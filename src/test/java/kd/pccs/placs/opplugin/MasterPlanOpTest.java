/*
 * Tests the master plan's submit, unsubmit and audit operations and its risk colouring against the
 * "plan-master" input. The run helper reads the input, lets a test edit the JSON and loads it into
 * the store. It then executes the operation on plans 1001 and 1002, and get and rows read the
 * stored fields back. The rejection tests share assertRejected, which also checks that a refused
 * submit leaves plan 1001 and the tasks it checks in status A. The special plan tests reuse the
 * static helpers run, get and plan, so a change to their signatures reaches those tests too.
 */
package kd.pccs.placs.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.pccs.placs.business.utils.task.RiskColorUtil;

class MasterPlanOpTest {

	/**
	 * Entity keys of the plan bill and of the task records the operations write to.
	 */
	private static final String PLAN = "placs_masterplan";
	private static final String TASK = "placs_task";

	@Test
	void submitRatesEachRowByDatesAndPercentAndMarksTheTasksUnchecked() throws Exception {
		// An empty change runs the input as stored.
		OperationResult result = run("plan-master", in -> { }, "submit", PLAN, 1001L, 1002L);

		assertTrue(result.isSuccess(), result.getMessages().toString());
		assertEquals("B", get(PLAN, 1001, "planstatus"));
		// Only tasks whose planid is above 1000 are checked, as assertTaskStatus filters them.
		assertTaskStatus("B");
		// progressing, unstart, estimated delay, overdue; 100% and related rows keep theirs
		assertEquals("1,0,3,2,4,0", rows(PLAN, 1001, "completionstatus"));
		assertEquals("1", rows(PLAN, 1002, "completionstatus"));
	}

	@Test
	void unsubmitReturnsThePlanAndItsTasksToCreating() throws Exception {
		// The plan at index 1 and every task are first put in status B, so unsubmit has a
		// submitted state to undo.
		assertTrue(run("plan-master", in -> {
			plan(in, PLAN, 1).addProperty("planstatus", "B");
			in.getAsJsonArray(TASK).forEach(t -> t.getAsJsonObject().addProperty("status", "B"));
		}, "unsubmit", PLAN, 1001L, 1002L).isSuccess());
		assertEquals("A", get(PLAN, 1001, "planstatus"));
		assertTaskStatus("A");
	}

	@Test
	void auditPublishesTheRowsRetiresAChangePlansPredecessorMovesWorkHoursAndMeetingTasksAndHandsOnTheAssigner() throws Exception {
		// Each assertion below reads the store after the single audit of both plans.
		assertTrue(run("plan-master", in -> { }, "audit", PLAN, 1001L, 1002L).isSuccess());

		assertEquals("C", get(PLAN, 1001, "planstatus"));
		assertEquals("C,C,C,C,C,C", rows(PLAN, 1001, "status"));
		assertEquals("1,1,1,1,1,1", rows(PLAN, 1001, "islatest"));
		// Plan 1002 has one row, so each joined value here is a single field.
		assertEquals("500", rows(PLAN, 1002, "taskproject"));
		assertEquals("10,10,10,10,10,10", rows(PLAN, 1001, "belongplantype"));
		assertEquals("11", rows(PLAN, 1002, "belongplantype"));
		assertEquals("2001,3002,3003,3004,3005,3006", rows(PLAN, 1001, "sourcetask"));
		// no assigner: the auditor's; a set one stays; the tasks take the plan's
		assertEquals("1 1 2 2", get(PLAN, 1001, "assigner") + " " + get(TASK, 3006, "assigner") + " "
				+ get(PLAN, 1002, "assigner") + " " + get(TASK, 4001, "assigner"));
		// The predecessor plan 1000 is retired: status D, and both of its rows stop being latest.
		assertEquals("D", get(PLAN, 1000, "planstatus"));
		assertEquals("0,0", rows(PLAN, 1000, "islatest"));
		assertEquals("yellow red", get(TASK, 3001, "riskcolor") + " " + get(TASK, 4001, "riskcolor"));
		// Work hours record 601 moves onto task 3001, while 602 keeps task 2500.
		assertEquals("3001 2500", get("placs_workhours", 601, "task") + " " + get("placs_workhours", 602, "task"));
		assertEquals("3001 3001", get(TASK, 2600, "meettask") + " " + get(TASK, 2601, "meettask"));
		// Only the first row of plan 1001 gets a meeting count; the other five stay null.
		assertEquals("2,null,null,null,null,null", rows(PLAN, 1001, "meetassigncount"));
	}

	@Test
	void submitChecksStopWithTheCodesMessage() throws Exception {
		// Each call reloads the input with one change, so the cases do not build on each other.
		assertRejected("单据B的分录中缺少任务行，请要执行的任务行。", in -> plan(in, PLAN, 2).add("taskentity", new JsonArray()));
		// The row at zero-based index 3 takes the name "c" of index 2, and the message reports
		// them as one-based rows 3 and 4.
		assertRejected("第3行与第4行的任务名称重复，请修改。", in -> plan(in, PLAN, 1, 3).addProperty("name", "c"));
		assertRejected("请录入当前计划第1行：“成果明细”。", in -> plan(in, PLAN, 1, 0).remove("taskresultdocentry"));
		// Both faulty rows, indexes 1 and 3, are reported in one message as rows 2 and 4.
		assertRejected("第2,4行已填写前置任务，需填写“逻辑关系”。", in -> {
			plan(in, PLAN, 1, 1).remove("logical");
			plan(in, PLAN, 1, 3).addProperty("pretask", 3001);
		});
	}

	@Test
	void childDatesMustLieWithinTheParentsAndEndNotBeforeTheStart() throws Exception {
		// Each case moves a single date of one row. The row at index 2 is the task named "c", and
		// plan index 2's row 0 is "s".
		assertRejected("任务名称为“c”的计划开始日期应晚于上级任务的计划开始日期，请修改后再提交。", in -> plan(in, PLAN, 1, 2).addProperty("planstarttime", "1999-12-31"));
		assertRejected("任务名称为c的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", in -> plan(in, PLAN, 1, 2).addProperty("planendtime", "2100-01-01"));
		assertRejected("任务名称为s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", in -> plan(in, PLAN, 2, 0).addProperty("planendtime", "1999-01-01"));
	}

	@Test
	void aResponsiblePersonAmongTheCoHelpersUndoesTheSavedTasks() throws Exception {
		// Row index 2 gets person 3 as responsible person while 3 is also among its co-helpers [2,
		// 3].
		assertRejected("“任务名称”第3行 ：c的协办人与责任人不能为同一人，请修改后再提交。", in -> {
			plan(in, PLAN, 1, 2).addProperty("responsibleperson", 3);
			plan(in, PLAN, 1, 2).add("multicooperationperson", JsonParser.parseString("[2, 3]"));
		});
	}

	@Test
	void riskColourIsTheSmallestBandHoldingTheWorkingDaysLeft() throws Exception {
		// All end dates are built from today, so the working days left do not depend on when the
		// test runs.
		LocalDate day = LocalDate.now();
		// the project's calendar: today is off (not counted), tomorrow is off (counted)
		TestData.load(JsonParser.parseString("{placs_tasktype: [{id: 41}], bd_project: [{id: 500}],"
				+ "placs_riskwarningset: [{id: 1, tasktype: 41, risktime: 20, riskcolor: 'yellow'}, {id: 2, tasktype: 41, risktime: 10, riskcolor: 'red'}, {id: 6, tasktype: 41, risktime: 9, riskcolor: 'o'}],"
				+ "placs_workcalendar: [{id: 3, project: 500, entryentity: [{id: 4, date: '" + day.plusDays(1) + "'}, {id: 5, date: '" + day + "'}]}],"
				+ "placs_task: [{id: 11, tasktype: 41, planendtime: '" + day.plusDays(10) + "'},"
				+ "{id: 12, tasktype: 41, project: 500, planendtime: '" + day.plusDays(10) + "'},"
				+ "{id: 13, tasktype: 41, planendtime: '" + day.plusDays(30) + "', riskcolor: 'x'},"
				+ "{id: 14, tasktype: 41, planendtime: '2000-01-01', riskcolor: 'x'}, {id: 15, riskcolor: 'x'}]}").getAsJsonObject());
		// The list follows tasks 11 to 15, in the order the joined colours below use.
		List<DynamicObject> tasks = TestData.records(TASK);

		// With the flag false, only tasks 11 and 12 get a colour. Task 13 is 30 days out, beyond
		// the widest band of 20, task 14 is past its end and task 15 has no task type, so all
		// three keep 'x'. Task 12 differs from 11 only by project 500, whose calendar moves it
		// from yellow into red.
		RiskColorUtil.setColor("placs", tasks.toArray(new DynamicObject[0]), false);
		assertEquals("yellow,red,x,x,x", tasks.stream().map(t -> t.getString("riskcolor")).collect(Collectors.joining(",")));
		// With the flag true, tasks 13 and 14, which fall in no band, are cleared to null, while
		// task 15 without a task type still keeps 'x'.
		RiskColorUtil.setColor("placs", tasks.toArray(new DynamicObject[0]), true);
		assertEquals("yellow,red,null,null,x", tasks.stream().map(t -> t.getString("riskcolor")).collect(Collectors.joining(",")));
	}

	private static void assertRejected(String message, Consumer<JsonObject> change) throws Exception {
		// Every rejection case submits the same two plans after its own change.
		OperationResult result = run("plan-master", change, "submit", PLAN, 1001L, 1002L);
		assertFalse(result.isSuccess());
		// Only the first message is compared; later ones are ignored.
		assertEquals(message, result.getMessages().get(0));
		// A refused submit must leave the plan and its tasks exactly as loaded.
		assertEquals("A", get(PLAN, 1001, "planstatus"));
		assertTaskStatus("A");
	}

	private static void assertTaskStatus(String status) {
		// Tasks of plans numbered 1000 or below are skipped, so the predecessor plan's tasks are
		// never checked.
		TestData.records(TASK).stream().filter(t -> t.getLong("planid") > 1000)
				.forEach(t -> assertEquals(status, t.getString("status"), t.toString()));
	}

	/** Loads a test input after a change to it and runs the operation. */
	static OperationResult run(String input, Consumer<JsonObject> change, String operation, String entity, Object... keys) throws Exception {
		JsonObject json = TestData.read(input);
		// The change edits the parsed JSON before it is loaded, so the store holds only the edited
		// input.
		change.accept(json);
		TestData.load(json);
		return TestData.run(operation, entity, keys);
	}

	static String get(String entity, long id, String field) {
		return TestData.record(entity, id).getString(field);
	}

	/** A field of every task row of a stored plan, joined with commas. */
	static String rows(String entity, long plan, String field) {
		// The values follow the stored order of the plan's task rows.
		return TestData.record(entity, plan).getDynamicObjectCollection("taskentity").stream()
				.map(r -> r.getString(field)).collect(Collectors.joining(","));
	}

	/** Plan {@code index} of the input's {@code entity}, or its task row {@code row}. */
	static JsonObject plan(JsonObject input, String entity, int index, int... row) {
		JsonObject plan = input.getAsJsonArray(entity).get(index).getAsJsonObject();
		// Only the first value of row is used; any extra values are ignored.
		return row.length == 0 ? plan : plan.getAsJsonArray("taskentity").get(row[0]).getAsJsonObject();
	}
}
