/*
 * Holds the write-off information obtained from a write-off record header through
 * WriteOffRecordHelper.getWfInfo: a list of bills the write-off created automatically, each with
 * its id, number, type, a delete flag and a filter string. AbstractBackWfStrategy reads this list
 * both to pick the generated bills to delete on reverse write-off and to find the records that
 * generated a given bill.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.List;

/**
 * 核销记录表头记录的核销信息（headwfinfo_tag）
 */
public class BackWriteOffDetail {

    /**
     * 核销时自动生成的单据
     */
    private List<AutoGeneration> autoList;

    /**
     * May return null when no list was set; the callers in AbstractBackWfStrategy check for null
     * before iterating.
     */
    public List<AutoGeneration> getAutoList() {
        return autoList;
    }

    public void setAutoList(List<AutoGeneration> autoList) {
        this.autoList = autoList;
    }

    /**
     * 一张自动生成的单据
     */
    public static class AutoGeneration {
        private Long billId;
        private String billNo;
        private String billType;
        /**
         * 反核销时是否删除
         */
        private boolean delete;
        private String filterString;

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public boolean isDelete() {
            return delete;
        }

        public void setDelete(boolean delete) {
            this.delete = delete;
        }

        public String getFilterString() {
            return filterString;
        }

        public void setFilterString(String filterString) {
            this.filterString = filterString;
        }
    }
}
