package kd.pccs.placs.business.model;

/**
 * 任务（placs_task）常量.
 */
public class TaskConstant {

    /**
     * 任务的全部字段，逗号分隔.
     */
    public static final String AllProperty = "id,number,name,status,islatest,isleaf,planid,planstatus,"
            + "parent,project,belongplantype,majortype,tasksource,tasktype,relationtask,sourcetask,prechangetask,"
            + "pretask,logical,meettask,meetassigncount,responsibleperson,responsibledept,cooperationperson,"
            + "cooperationdept,multicooperationperson,multicooperationdept,sharer,assigner,planstarttime,"
            + "planendtime,expecttime,realendtime,percent,completionstatus,completedescription,realtimedeviation,"
            + "controllevel,riskcolor,achievementnode,transactiontype,resultdoc,taskresultdocentry";
}
