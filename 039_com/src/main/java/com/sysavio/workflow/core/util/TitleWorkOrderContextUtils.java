/*
 * Copies identifiers from a workflow token into the context held by TitleWorkOrderContextHolder,
 * and unloads that context through clean. fill sets every field, while fillTitleId refreshes only
 * the title id.
 */
package com.sysavio.workflow.core.util;

import com.mediakind.neptune.common.http.TitleWorkOrderContextHolder;
import com.sysavio.workflow.core.CustomToken;

import org.springframework.util.ObjectUtils;

public class TitleWorkOrderContextUtils {
    
    private TitleWorkOrderContextUtils() {
        
    }
    
    public static void fill(CustomToken token) {
        // A title id of -1 is stored as null; any other value is stored as its decimal string, so
        // 42 becomes "42".
        TitleWorkOrderContextHolder.getTitleWorkOrderContext().setTitleId(token.getTitleId().intValue() == -1 ? null : String.valueOf(token.getTitleId()));
        TitleWorkOrderContextHolder.getTitleWorkOrderContext().setProviderId(token.getProviderId());
        TitleWorkOrderContextHolder.getTitleWorkOrderContext().setWorkOrderId(String.valueOf(token.getProcessInstance().getId()));
        
        if (token.getProcessInstance().getSuperProcessToken() != null) {
            TitleWorkOrderContextHolder.getTitleWorkOrderContext().setParentWorkOrderId(String.valueOf(token.getProcessInstance().getSuperProcessToken().getProcessInstance().getId()));
        } else {
            TitleWorkOrderContextHolder.getTitleWorkOrderContext().setParentWorkOrderId(null);
        }
    }
    
    public static void clean() {
        TitleWorkOrderContextHolder.unload();
    }
    
    public static void fillTitleId(CustomToken token) {
        String titleIdInToken = token.getTitleId().intValue() == -1 ? null : String.valueOf(token.getTitleId());
        // nullSafeEquals treats two nulls as equal, so the setter runs only when the value
        // actually changes.
        if (!ObjectUtils.nullSafeEquals(titleIdInToken, TitleWorkOrderContextHolder.getTitleWorkOrderContext().getTitleId())) {
            TitleWorkOrderContextHolder.getTitleWorkOrderContext().setTitleId(titleIdInToken);
        }
    }
}
