package kd.pccs.placs.business.model;

/**
 * 任务汇报（placs_taskreport）常量.
 */
public class ProgressReportConstant {

    /**
     * 汇报单的字段，逗号分隔；以逗号结尾，调用方在其后追加分录字段.
     */
    public static final String AllProperty = "id,billno,billstatus,creator,modifier,auditor,createtime,modifytime,"
            + "auditdate,task,percent,completetime,iscomplete,huibaoperson,reportdesc,autocomplete,latest,"
            + "resolutionentity,";
}
