/*
 * Carries the error state of one write-off type's log entry. The type id is fixed at construction,
 * while the error type and message are set later.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import kd.bos.util.ExceptionUtils;

/**
 * 一个核销类别的核销日志
 */
public class WriteOffNLogInfo {

    private final Long typeId;
    /**
     * 错误类型：B 无核销记录，C 反写超额
     */
    private String errorType;
    private String errorMessage;

    public WriteOffNLogInfo(Long typeId) {
        this.typeId = typeId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(Exception e) {
        // An exception without a message is stored as its stack trace text instead.
        this.errorMessage = e.getMessage() == null ? ExceptionUtils.getExceptionStackTraceMessage(e) : e.getMessage();
    }
}
