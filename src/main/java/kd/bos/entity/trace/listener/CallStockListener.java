/*
 * Holds SpanNode, one node of a call tree: a span's type, name and cost, its parent link and the
 * child nodes attached to it. print writes the node and its children, one line each, indented by
 * the node's count of parent links; a node marked overtime also prints its tags.
 */
package kd.bos.entity.trace.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 代码调用消耗监听
 */
public class CallStockListener {

    /**
     * 调用树节点
     */
    public static class SpanNode {
        private final String type;
        private final String name;
        private SpanNode parent;
        private long cost;
        private boolean overtime;
        private Map<String, String> tags;
        private final List<SpanNode> childs = new ArrayList<>();

        public SpanNode(String type, String name, SpanNode parent) {
            this.type = type;
            this.name = name;
            this.parent = parent;
        }

        public void setCost(long cost) {
            this.cost = cost;
        }

        public void setOvertime(boolean overtime) {
            this.overtime = overtime;
        }

        public void setTags(Map<String, String> tags) {
            this.tags = tags;
        }

        public SpanNode getParent() {
            return parent;
        }

        public void setParent(SpanNode parent) {
            this.parent = parent;
        }

        public void addSpanNode(SpanNode child) {
            childs.add(child);
        }

        public List<SpanNode> getChilds() {
            return childs;
        }

        public void print(StringBuilder sb) {
            // 缩进层数为父节点链长度
            for (SpanNode p = parent; p != null; p = p.parent) {
                sb.append("  ");
            }
            sb.append(type).append(' ').append(name).append(' ').append(cost).append("ms");
            if (overtime) {
                sb.append(' ').append(tags);
            }
            sb.append('\n');
            for (SpanNode child : childs) {
                child.print(sb);
            }
        }
    }
}
