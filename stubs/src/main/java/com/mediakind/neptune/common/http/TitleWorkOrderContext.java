// Stand-in for com.mediakind.neptune.common.http.TitleWorkOrderContext (MediaKind Neptune common library, not on
// any registry): the title / work-order ids that the current thread works for, read by TitleWoContextLogger and sent
// by CommonHttpClient as request headers.
package com.mediakind.neptune.common.http;

public class TitleWorkOrderContext {

    private String titleId;
    private String workOrderId;
    private String parentWorkOrderId;
    private String providerId;

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(String workOrderId) {
        this.workOrderId = workOrderId;
    }

    public String getParentWorkOrderId() {
        return parentWorkOrderId;
    }

    public void setParentWorkOrderId(String parentWorkOrderId) {
        this.parentWorkOrderId = parentWorkOrderId;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /** True when no id is set. */
    public boolean isEmpty() {
        return titleId == null && workOrderId == null && parentWorkOrderId == null && providerId == null;
    }

    /** For example "[title=12 wo=345 parentWo=300 provider=hbo] "; empty when no id is set. */
    public String toLogPrefix() {
        if (isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("[");
        append(sb, "title", titleId);
        append(sb, "wo", workOrderId);
        append(sb, "parentWo", parentWorkOrderId);
        append(sb, "provider", providerId);
        return sb.append("] ").toString();
    }

    private static void append(StringBuilder sb, String name, String value) {
        if (value != null) {
            if (sb.length() > 1) {
                sb.append(' ');
            }
            sb.append(name).append('=').append(value);
        }
    }

    @Override
    public String toString() {
        return "TitleWorkOrderContext" + toLogPrefix().trim();
    }
}
