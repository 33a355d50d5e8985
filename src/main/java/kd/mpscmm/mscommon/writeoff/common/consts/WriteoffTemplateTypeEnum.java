/*
 * Lists the record template types, each with a one-letter code, and maps a code back to its
 * constant.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销记录模板类型
 */
public enum WriteoffTemplateTypeEnum {
    /** 左右（父子）模板 */
    TEMPLATE_LEFT_RIGHT("A"),
    /** 上下游模板 */
    TEMPLATE_UP_DOWN("B"),
    /** 主辅模板 */
    TEMPLATE_MAIN_ASSIST("C");

    private final String value;

    WriteoffTemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 未知取值时为空
     */
    public static WriteoffTemplateTypeEnum fromValue(String value) {
        for (WriteoffTemplateTypeEnum type : values()) {
            // Because the stored value is the receiver of equals, a null argument matches nothing
            // and yields null.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
