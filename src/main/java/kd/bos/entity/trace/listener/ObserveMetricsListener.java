/*
 * Reports span durations to ObserveReporter when they exceed per-type thresholds, and adds a call
 * tree of slow nested spans when an entry span is reported. create pushes a SpanNode whose parent
 * link points at the current node and raises entryDepth; doClose reads the depth, pops back to the
 * parent, attaches slow children to it and then applies the threshold test. entryDepth and
 * currentNode are mutable instance state, so the bookkeeping relies on spans of configured types
 * closing in the reverse order of their creation. A tenant property is checked on every create and
 * close and can switch the listener off.
 */
package kd.bos.entity.trace.listener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

/**
 * ObserveMetricsListener
 *
 * 按类型配置阈值，耗时超过阈值时上报可观测数据
 */
public class ObserveMetricsListener extends AbstractEntityTraceListener {

    private static final Log log = LogFactory.getLog(ObserveMetricsListener.class);

    /**
     * Tenant property read by isDisabled; only the value "false", in any letter case, turns the
     * listener off, and a missing value leaves it on.
     */
    private static final String MC_PARAM_ENABLED = "observe_metrics_listener_enabled";

    /**
     * 子节点耗时超过这个值才会挂载到父节点
     */
    private static final long MIN_SPAN_COST_FOR_NODE = 50;

    /**
     * 最大remark长度
     */
    private static final int MAX_REMARK_LENGTH = 4000;

    /**
     * 入口节点深度计数器
     */
    private int entryDepth = 0;

    /**
     * 当前节点
     */
    private CallStockListener.SpanNode currentNode;

    /**
     * Entity Type 类型配置
     * TypeConfig： number, defaultThreshold, methodThreshold，默认阈值，前者是入口span的阈值，后者是内部子操作阈值
     * 注意：如果某个内部子操作的阈值需要变化，可以在这里加上 .addThreshold(span.name, 阈值)
     */
    private static final Map<String, TypeConfig> TYPE_CONFIGS = new HashMap<>();

    static {
        // opservice, operate
        TypeConfig operateConfig = new TypeConfig("bos_operate_execute", 3000, 1000);
        // Both keys share one TypeConfig, so opservice and operate spans report under the same
        // number: entry spans over 3000 ms and nested spans over 1000 ms.
        TYPE_CONFIGS.put("opservice", operateConfig);
        TYPE_CONFIGS.put("operate", operateConfig);

        // ReportService
        TypeConfig queryConfig = new TypeConfig("bos_report_query", 30000, 3000);
        // Report queries report entry spans over 30000 ms and nested spans over 3000 ms; exports
        // below use 180000 and 60000.
        TYPE_CONFIGS.put("ReportService", queryConfig);

        // ReportExport
        TypeConfig exportConfig = new TypeConfig("bos_report_export", 180000, 60000);
        TYPE_CONFIGS.put("ReportExport", exportConfig);

        // datawriter
        TypeConfig saveconfig = new TypeConfig("bos_datawriter", 3000, 3000);
        // datawriter and datareader use the same value for entry and nested spans, so depth does
        // not change their threshold.
        TYPE_CONFIGS.put("datawriter", saveconfig);

        // datareader
        TypeConfig datareadConfig = new TypeConfig("bos_datareader", 5000, 5000);
        TYPE_CONFIGS.put("datareader", datareadConfig);
    }

    @Override
    public Set<String> getListenTypes() {
        // Returns the key set of the shared static map itself rather than a copy.
        return TYPE_CONFIGS.keySet();
    }

    /* ========================== 生命周期 ========================== */
    @Override
    public void create(EntityTraceSpanInfo span) {
        // 禁用检查
        if (isDisabled()) return;

        // 检查 type 是否在配置中
        if (!TYPE_CONFIGS.containsKey(span.getType())) return;

        // 入口节点检测：深度为 0 时创建入口节点
        if (entryDepth == 0) {
            // A configured span that arrives at depth 0 becomes the root of a new tree, with a
            // null parent.
            entryDepth = 1;
            currentNode = new CallStockListener.SpanNode(span.getType(), span.getName(), null);
        }
        else {
            // 挂载节点
            entryDepth++;
            // With no current node, no node is built, but the depth is still raised so later
            // closes stay paired.
            if (currentNode != null) {
                currentNode = new CallStockListener.SpanNode(span.getType(), span.getName(), currentNode);
            }
        }
    }

    @Override
    protected void doEvent(EntityTraceSpanInfo span, String event) {
        // 不处理事件
    }

    @Override
    protected void doClose(EntityTraceSpanInfo span) {
        // 禁用检查
        if (isDisabled()) return;

        // Must be read before the decrement: depth 1 means the closing span is the entry span.
        boolean isEntryNode = (entryDepth == 1);

        // 减少深度
        if (entryDepth > 0) {
            // Keeps the depth from going below zero when a close arrives with no counted create.
            entryDepth--;
        }

        // Taken to be the node of this span, which holds only while closes come in reverse order
        // of creates.
        CallStockListener.SpanNode closingNode = currentNode;
        // 挂载节点处理
        if (closingNode != null) {
            closingNode.setCost(span.getCost());

            if (isEntryNode) {
                // 入口节点：设置标记并恢复到 null
                closingNode.setOvertime(true);
                closingNode.setTags(span.getTags());
                // Clearing the node lets the next configured span start a fresh tree.
                currentNode = null;
            }
            else {
                // 非入口节点：恢复到父节点
                CallStockListener.SpanNode parent = closingNode.getParent();
                // The current node moves back to the parent whether or not this node gets attached
                // below.
                currentNode = parent;

                // 超过 X ms 的节点 添加 到父节点
                if (parent != null && (span.getCost() > MIN_SPAN_COST_FOR_NODE)) {
                    closingNode.setOvertime(true);
                    closingNode.setTags(span.getTags());
                    // Only children slower than 50 ms join the tree: a 60 ms child is attached, a
                    // 50 ms one is dropped. A grandchild is attached before its own parent closes,
                    // so a slow subtree under a fast child is lost with it.
                    parent.addSpanNode(closingNode);
                }
            }
        }

        try {
            // Types outside the map report nothing; the node bookkeeping above has already run.
            TypeConfig config = TYPE_CONFIGS.get(span.getType());
            if (config == null) {
                return;
            }

            // 检查是否是需要无条件录集的特殊 Span
            if (config.isAlwaysReportSpan(span.getName())) {
                // 直接录集，跳过阈值判断
                report(span, config, isEntryNode ? closingNode : null);
            }
            else {
                // 使用阈值判断
                long threshold = isEntryNode ? config.getDefaultThreshold() : config.getThreshold(span.getName());
                // Example for operate: an entry span of 3500 ms exceeds 3000 and is reported with
                // its tree; a nested span of 1200 ms exceeds 1000 and is reported without a tree;
                // exactly 1000 ms is not reported because the test is strict.
                if (span.getCost() > threshold) {
                    report(span, config, isEntryNode ? closingNode : null);
                }
            }
        }
        catch (Exception e) {
            // Failures while reporting are logged and swallowed, so they never reach the traced
            // operation.
            log.warn("ObserveMetricsListener doClose error", e);
        }
    }

    /**
     * 检查监听器是否被禁用
     */
    private boolean isDisabled() {
        try {
            RequestContext ctx = RequestContext.get();
            // Without a request context or tenant id the listener treats itself as disabled.
            if (ctx == null || ctx.getTenantId() == null) {
                return true;
            }

            String enabled = SystemPropertyUtils.getProptyByTenant(MC_PARAM_ENABLED, ctx.getTenantId());
            // 默认启用，只有明确设置为 "false" 时才禁用
            return "false".equalsIgnoreCase(enabled);
        } catch (Exception e) {
            log.warn("ObserveMetricsListener check enabled error", e);
            // If the property lookup fails, the listener stays off for this call.
            return true;
        }
    }

    /* ========================== 录集 ========================== */
    private void report(EntityTraceSpanInfo span, TypeConfig config, CallStockListener.SpanNode entryNode) {
        Map<String, String> tags = span.getTags();
        // The tags are copied so that adding phase and remark does not change the span's own tag
        // map.
        Map<String, String> labels = tags != null ? new HashMap<>(tags) : new HashMap<>(4);
        labels.put("phase", span.getName());

        // 录集时，如果是入口节点，添加函数调用链信息
        if (entryNode != null && !entryNode.getChilds().isEmpty()) {
            // Only entry spans that have at least one child attached get a remark.
            String callStackReport = buildCallStackReport(entryNode);
            if (StringUtils.isNotEmpty(callStackReport)) {
                labels.put("remark", callStackReport);
            }
        }

        // 向上查找 appId / entityNumber
        String appId = getTagOrInherit(span, tags, "appId", "bos");
        String entityNumber = getTagOrInherit(span, tags, "entityNumber", "");

        // A missing dataCount counts as "0"; a value that does not parse also yields 0.
        int dataCount = tags == null ? 0 : parseDataCount(tags.getOrDefault("dataCount", "0"));

        ObserveReporter.record(appId, entityNumber, config.getNumber(), null, labels, dataCount, span.getCost());
    }

    /**
     * 构建函数调用链字符串
     */
    private String buildCallStackReport(CallStockListener.SpanNode entryNode) {
        try {
            StringBuilder callStack = new StringBuilder();
            // 打印前清空父节点
            entryNode.setParent(null);
            // The parent link is set to null before printing; an entry node already has a null
            // parent from create.
            entryNode.print(callStack);
            // remark 最多4000
            if (callStack.length() > MAX_REMARK_LENGTH) {
                // A tree text of 5200 characters keeps only its first 4000.
                return callStack.substring(0, MAX_REMARK_LENGTH);
            }
            return callStack.toString();
        } catch (Exception e) {
            log.warn("buildCallStackReport error", e);
            // Returning null makes report leave out the remark label.
            return null;
        }
    }

    /**
     * 获取 tag，如果当前 span 没有则从父 span 链继承
     */
    private String getTagOrInherit(EntityTraceSpanInfo span, Map<String, String> tags, String key, String defaultValue) {
        if (tags != null) {
            String value = tags.get(key);
            // An empty value counts as missing, so the lookup continues up the parent chain.
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        // 从 span 的继承链上查找
        return getInheritedTag(span, key, defaultValue);
    }

    /**
     * 从 span 继承链获取 tag 值，最多向上查找 50 层
     */
    private String getInheritedTag(EntityTraceSpanInfo span, String key, String defaultValue) {
        int deep = 0;
        EntityTraceSpanInfo current = span.getParent();
        // The walk stops at the root or after 50 parents, so a value that appears only 60 levels
        // up yields the default.
        while (current != null && deep < 50) {
            Map<String, String> parentTags = current.getTags();
            if (parentTags != null) {
                String value = parentTags.get(key);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
            current = current.getParent();
            deep++;
        }
        return defaultValue;
    }

    private int parseDataCount(String dataCountStr) {
        try {
            // Non-numeric text and values beyond int range, such as "3000000000", both throw
            // NumberFormatException and give 0.
            return Integer.parseInt(dataCountStr);
        } catch (NumberFormatException e) {
            // 解析失败返回 0
            return 0;
        }
    }

    /* ========================== 类型配置 ========================== */
    /**
     * Entity Type 配置类
     */
    static class TypeConfig {
        private final String number;
        private final long defaultThreshold;   // 入口span阈值
        private final long methodThreshold;    // 内部子操作阈值
        /**
         * Overrides by span name for nested spans; getThreshold falls back to methodThreshold when
         * a name has no entry.
         */
        private final Map<String, Long> thresholdMap;
        /**
         * Span names here bypass the threshold test in doClose and are always reported.
         */
        private final Set<String> alwaysReportSpans;   // 无条件录集的 Span 名称集合

        TypeConfig(String number, long defaultThreshold) {
            // With one threshold, entry spans and nested spans share the same limit.
            this(number, defaultThreshold, defaultThreshold);
        }

        TypeConfig(String number, long defaultThreshold, long methodThreshold) {
            this.number = number;
            this.defaultThreshold = defaultThreshold;
            this.methodThreshold = methodThreshold;
            this.thresholdMap = new HashMap<>();
            this.alwaysReportSpans = new HashSet<>();
        }

        void addThreshold(String spanName, long threshold) {
            thresholdMap.put(spanName, threshold);
        }

        /**
         * 添加无条件录集的 Span
         */
        void addAlwaysReportSpan(String spanName) {
            alwaysReportSpans.add(spanName);
        }

        boolean isAlwaysReportSpan(String spanName) {
            return alwaysReportSpans.contains(spanName);
        }

        String getNumber() {
            return number;
        }

        long getDefaultThreshold() {
            return defaultThreshold;
        }

        long getThreshold(String name) {
            // A null or empty name skips the override map and gets methodThreshold.
            if (StringUtils.isNotEmpty(name)) {
                Long specific = thresholdMap.get(name);
                if (specific != null) return specific;
            }
            return methodThreshold;
        }
    }
}
