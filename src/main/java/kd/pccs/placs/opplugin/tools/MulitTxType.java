/*
 * A plain bean with a getter and setter for one multi-select row's task key.
 */
package kd.pccs.placs.opplugin.tools;

/**
 * 任务多选事务类型行（t_placs_multitxtype）.
 */
public class MulitTxType {

    /** 所属任务的主键 */
    private long fEntryId;

    public long getfEntryId() {
        return fEntryId;
    }

    public void setfEntryId(long fEntryId) {
        this.fEntryId = fEntryId;
    }
}
