/*
 * Base class of the trace listeners that the host calls: create when a span of a listened type
 * opens, event for an event inside it and close when it ends; event and close hand on to the
 * subclass's doEvent and doClose.
 */
package kd.bos.entity.trace.listener;

import java.util.Set;

import kd.bos.dataentity.trace.EntityTraceSpanInfo;

/**
 * 实体跟踪监听基类
 */
public abstract class AbstractEntityTraceListener {

    /**
     * 监听的span类型
     */
    public abstract Set<String> getListenTypes();

    public abstract void create(EntityTraceSpanInfo span);

    public void event(EntityTraceSpanInfo span, String event) {
        doEvent(span, event);
    }

    public void close(EntityTraceSpanInfo span) {
        doClose(span);
    }

    protected abstract void doEvent(EntityTraceSpanInfo span, String event);

    protected abstract void doClose(EntityTraceSpanInfo span);
}
