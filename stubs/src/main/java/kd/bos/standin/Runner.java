// Stand-in for the host platform's part: reads a scenario, one command a line, from a file or standard input, drives the
// project's plug-ins through the stand-in's views, operations, scheduler and message queue, and prints what each step produced.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Commands: user ID [ORG] | load FILE | open FORM [PK] [k=v ...] | list FORM | set FIELD [VALUE] |
 * entry ENTRY ROW FIELD [VALUE] | f7 FIELD ROW [PK ...] | click KEY | item TOOLBAR ITEM | link ENTRY ROW FIELD |
 * upload KEY URL... | custom KEY EVENT [ARGS] | rate KEY SCORE | row ENTRY ROW | op KEY | select [PK ...] | filter FIELD | openbill PK | confirm yes|no | child [FORM] | parent |
 * close [JSON] | task CLASS | mq CLASS JSON | call CLASS METHOD [ARG ...] | query ENTITY [SELECT] [FIELD=VALUE ...] |
 * show. Lines starting with # are comments.
 */
public class Runner {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final PrintStream out;
    private FormView view;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Runner runner = new Runner(new PrintStream(System.out, true, "UTF-8"));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                args.length > 0 ? new FileInputStream(args[0]) : System.in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                try {
                    runner.run(line);
                } catch (Exception e) {
                    runner.out.println("  failed: " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
    }

    /** Runs one command line and prints what it produced. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(w[1]));
                if (w.length > 2) {
                    RequestContext.get().setOrgId(Long.parseLong(w[2]));
                }
                break;
            case "load":
                Store.loadJson(new File(w[1]));
                break;
            case "open":
                Map<String, Object> params = new HashMap<>();
                Object pk = null;
                for (int i = 2; i < w.length; i++) {
                    if (w[i].contains("=")) {
                        params.put(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
                    } else {
                        pk = Long.parseLong(w[i]);
                    }
                }
                view = FormView.open(w[1], pk, params);
                break;
            case "list":
                view = ListView.openList(w[1]);
                break;
            case "set":
                view.setText(w[1], -1, w.length > 2 ? rest.substring(w[1].length()).trim() : "");
                break;
            case "entry":
                view.setText(w[3], Integer.parseInt(w[2]), w.length > 4 ? String.join(" ", Arrays.copyOfRange(w, 4, w.length)) : "");
                break;
            case "f7":
                view.f7(w[1], Integer.parseInt(w[2]), Arrays.copyOfRange(w, 3, w.length));
                break;
            case "click":
                view.click(w[1]);
                break;
            case "item":
                view.itemClick(w[1], w[2]);
                break;
            case "link":
                view.hyperLink(w[1], Integer.parseInt(w[2]), w[3]);
                break;
            case "upload":
                view.upload(w[1], Arrays.copyOfRange(w, 2, w.length));
                break;
            case "rate":
                view.rate(w[1], w[2]);
                break;
            case "row":
                view.selectEntryRow(w[1], Integer.parseInt(w[2]));
                break;
            case "op":
                view.invokeOperation(w[1]);
                break;
            case "select":
                ((ListView) view).select(Arrays.copyOfRange(w, 1, w.length));
                break;
            case "filter":
                ((ListView) view).filter(w[1]);
                break;
            case "openbill":
                ((ListView) view).openBill(Long.parseLong(w[1]));
                break;
            case "confirm":
                view.confirm("yes".equals(w[1]));
                break;
            case "child":
                FormView child = w.length > 1 ? view.child(w[1]) : view.lastChild();
                if (child == null) {
                    out.println("  no such open child");
                } else {
                    view = child;
                }
                break;
            case "parent":
                view = view.getParent();
                break;
            case "close":
                FormView closing = view;
                view = closing.getParent() != null ? closing.getParent() : closing;
                closing.closeWith(rest.isEmpty() ? null : JSON.readValue(rest, LinkedHashMap.class));
                break;
            case "task":
                ((AbstractTask) Class.forName(w[1]).newInstance()).execute(RequestContext.get(), new HashMap<>());
                break;
            case "mq":
                ((MessageConsumer) Class.forName(w[1]).newInstance()).onMessage(rest.substring(w[1].length()).trim(),
                        "msg-" + System.nanoTime(), false, new MessageAcker() {
                            public void ack(String messageId) {
                                out.println("  acked");
                            }

                            public void deny(String messageId) {
                                out.println("  denied");
                            }
                        });
                break;
            case "call":
                out.println("  returned " + call(w[1], w[2], Arrays.copyOfRange(w, 3, w.length)));
                break;
            case "query":
                List<QFilter> filters = new ArrayList<>();
                String select = "";
                for (int i = 2; i < w.length; i++) {
                    if (w[i].contains("=")) {
                        filters.add(new QFilter(w[i].substring(0, w[i].indexOf('=')), "=", w[i].substring(w[i].indexOf('=') + 1)));
                    } else {
                        select = w[i];
                    }
                }
                List<DynamicObject> rows = select.isEmpty() ? Arrays.asList(Store.query(w[1], null, filters.toArray(new QFilter[0]), null))
                        : Store.queryFlat(w[1], select, filters.toArray(new QFilter[0]), null);
                for (DynamicObject row : rows) {
                    out.println("  " + row);
                }
                break;
            case "custom":
                String[] c = line.split("\\s+", 4);
                view.customEvent(c[1], c[2], c.length > 3 ? c[3] : null);
                break;
            case "show":
                out.println("  " + (view == null ? "no form open" : view.describe()));
                break;
            default:
                out.println("  unknown command");
        }
        // a form that closed itself (a dialog's OK button) hands the user back to the form that showed it
        while (view != null && view.closed && view.getParent() != null) {
            view = view.getParent();
        }
        for (String record : FormView.takeRecords()) {
            out.println("  " + record);
        }
    }

    /** Calls a public method (static, or on the class's singleton) the way another app does; numbers are taken as Long. */
    private static Object call(String className, String methodName, String[] args) throws Exception {
        Class<?> type = Class.forName(className);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> p = method.getParameterTypes()[i];
                    values[i] = p == Long.class || p == long.class ? (Object) Long.parseLong(args[i]) : args[i];
                }
                Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
                        : TypesContainer.getOrRegisterSingletonInstance(className);
                return method.invoke(target, values);
            }
        }
        throw new IllegalArgumentException(className + " has no public method " + methodName + " with " + args.length + " arguments");
    }
}
