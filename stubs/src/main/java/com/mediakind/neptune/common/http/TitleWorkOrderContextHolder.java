// Stand-in for com.mediakind.neptune.common.http.TitleWorkOrderContextHolder (MediaKind Neptune common library, not on
// any registry): keeps one TitleWorkOrderContext per thread.
package com.mediakind.neptune.common.http;

public final class TitleWorkOrderContextHolder {

    private static final ThreadLocal<TitleWorkOrderContext> CONTEXT = new ThreadLocal<>();

    private TitleWorkOrderContextHolder() {
    }

    /** The current thread's context, made on first use; never null. */
    public static TitleWorkOrderContext getTitleWorkOrderContext() {
        TitleWorkOrderContext context = CONTEXT.get();
        if (context == null) {
            context = new TitleWorkOrderContext();
            CONTEXT.set(context);
        }
        return context;
    }

    /** Drops the current thread's context, so the next read starts empty. */
    public static void unload() {
        CONTEXT.remove();
    }
}
