/*
 * Plays the host's part: lists and looks up the built-in listen schemes, and replays a span file
 * through the listener of the ObserveMetrics scheme.
 *
 *   list                  every scheme, one line each
 *   get ID                the scheme of that id
 *   trace FILE [TENANT]   replays FILE: "open TYPE NAME [key=value ...]" opens a span inside the
 *                         one still open, "close COST" closes the innermost one after COST ms
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.entity.trace.listener.AbstractEntityTraceListener;
import kd.bos.entity.trace.scheme.ListenScheme;
import kd.bos.entity.trace.scheme.ListenSchemeLoader;

/**
 * Drives the listener the way the host does: create when a span opens and close when it closes,
 * each only when the span's type is in getListenTypes, the same pattern ObserveMetricsListenerTest
 * follows.
 */
public class TraceExample {

    public static void main(String[] args) throws Exception {
        // With no arguments the command is empty, which matches no branch and falls through to the
        // usage message.
        String command = args.length > 0 ? args[0] : "";
        if ("list".equals(command)) {
            for (ListenScheme scheme : ListenSchemeLoader.load()) {
                System.out.println(describe(scheme));
            }
        }
        else if ("get".equals(command) && args.length > 1) {
            // get gives null for an unknown id, as ListenSchemeLoaderTest checks, so that case is
            // printed rather than described.
            ListenScheme scheme = ListenSchemeLoader.get(args[1]);
            System.out.println(scheme == null ? "no scheme with id " + args[1] : describe(scheme));
        }
        else if ("trace".equals(command) && args.length > 1) {
            trace(Path.of(args[1]), args.length > 2 ? args[2] : null);
        }
        else {
            System.err.println("usage: TraceExample list | get ID | trace FILE [TENANT]");
            // Exit status 2 marks a usage error.
            System.exit(2);
        }
    }

    private static String describe(ListenScheme s) {
        // String concatenation prints a null field as null, while an empty settingFormId prints as
        // nothing after the equals sign.
        return s.getId() + " name=" + s.getName() + " (" + s.getName_LangResId() + ") desc=" + s.getDesc()
                + " (" + s.getDesc_LangResId() + ") listenerClass=" + s.getListenerClass() + " settingFormId="
                + s.getSettingFormId() + " realtime=" + s.isRealtime() + " defSelected=" + s.isDefSelected()
                + " seq=" + s.getSeq() + " listenerParamMcName=" + s.getListenerParamMcName();
    }

    private static void trace(Path file, String tenantId) throws Exception {
        // The named class needs a no-argument constructor and must extend
        // AbstractEntityTraceListener, or newInstance or the cast throws.
        String listenerClass = ListenSchemeLoader.get("ObserveMetrics").getListenerClass();
        AbstractEntityTraceListener listener = (AbstractEntityTraceListener) Class.forName(listenerClass)
                .getDeclaredConstructor().newInstance();
        // Without a tenant no RequestContext is set, and ObserveMetricsListenerTest expects the
        // listener to report nothing in that case.
        if (tenantId != null) {
            RequestContext.set(new RequestContext(tenantId));
        }
        // Stack of spans still open. peek gives the innermost one, or null at top level, so each
        // new span takes it as its parent.
        Deque<EntityTraceSpanInfo> open = new ArrayDeque<>();
        for (String line : Files.readAllLines(file)) {
            // A blank line splits to one empty word and matches neither command, so it is skipped.
            // An open line needs both TYPE and NAME, or the indexing throws.
            String[] words = line.trim().split("\\s+");
            if ("open".equals(words[0])) {
                EntityTraceSpanInfo span = new EntityTraceSpanInfo(words[1], words[2], open.peek());
                for (int i = 3; i < words.length; i++) {
                    // Limit 2 keeps any later equals signs in the value: sql=a=b gives key sql and
                    // value a=b. A word with no equals sign gets an empty value.
                    String[] tag = words[i].split("=", 2);
                    span.getTags().put(tag[0], tag.length > 1 ? tag[1] : "");
                }
                // The span is pushed whether or not its type is listened to, so an unlistened span
                // still parents the spans opened inside it.
                open.push(span);
                if (listener.getListenTypes().contains(span.getType())) {
                    listener.create(span);
                }
            }
            else if ("close".equals(words[0])) {
                // A close with nothing open throws NoSuchElementException. Spans still open at the
                // end of the file are never closed.
                EntityTraceSpanInfo span = open.pop();
                // The cost is set before close so that the listener can read it.
                span.setCost(Long.parseLong(words[1]));
                if (listener.getListenTypes().contains(span.getType())) {
                    listener.close(span);
                }
            }
        }
    }
}
