/*
 * Stand-in for the host platform's EntityTraceSpanInfo: one traced span, built by the host's part.
 */
package kd.bos.dataentity.trace;

import java.util.HashMap;
import java.util.Map;

public class EntityTraceSpanInfo {

    private final String type;
    private final String name;
    private final EntityTraceSpanInfo parent;
    private final Map<String, String> tags = new HashMap<>();
    private long cost;

    public EntityTraceSpanInfo(String type, String name, EntityTraceSpanInfo parent) {
        this.type = type;
        this.name = name;
        this.parent = parent;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * 耗时（毫秒）
     */
    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * 外层span，没有时为null
     */
    public EntityTraceSpanInfo getParent() {
        return parent;
    }
}
