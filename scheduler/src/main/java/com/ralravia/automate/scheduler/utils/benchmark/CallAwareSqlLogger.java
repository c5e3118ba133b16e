/*
 * Tags each Jdbi statement with the application method that issued it and logs that caller next to
 * the DAO method that ran. Before execution, the stack is walked for the nearest frame in the
 * application package that is not this logger's package, library code or a proxy. That result is
 * stored on the statement context as caller.path. After execution it is read back and written at
 * info level. Both hooks swallow every exception, so logging failures do not reach the statement.
 */
package com.ralravia.automate.scheduler.utils.benchmark;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.List;
import java.util.stream.Collectors;

import org.jdbi.v3.core.statement.SqlLogger;
import org.jdbi.v3.core.statement.StatementContext;

public class CallAwareSqlLogger implements SqlLogger {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CallAwareSqlLogger.class);
    /**
     * Prefix that a class name must start with to count as an application frame; it is supplied by
     * the constructor.
     */
    private final String appBasePackage;
    private final String loggerClassName = CallAwareSqlLogger.class.getName();
    private final String loggerPackage = CallAwareSqlLogger.class.getPackage().getName();

    public CallAwareSqlLogger(String appBasePackage) {
        this.appBasePackage = appBasePackage;
    }

    @Override
    public void logBeforeExecution(StatementContext ctx) {
        try {
            String caller = buildCallerPath();

            // Stored as an attribute on the context so that logAfterExecution, which receives the
            // same context, can read it back.
            ctx.define("caller.path", caller);
        } catch (Exception e) {
            // ignore, should not break execution
        }
    }

    @Override
    public void logAfterExecution(StatementContext ctx) {
        try {
            String daoMethod = ctx.getExtensionMethod()
                                 .getMethod()
                                 .toGenericString();
            // Cuts the modifiers and return type off the generic signature, e.g. "public abstract
            // java.util.List com.ralravia.automate.scheduler.A.b()" becomes
            // "com.ralravia.automate.scheduler.A.b()". If the prefix is absent, indexOf gives -1,
            // substring throws and the catch drops the log line.
            daoMethod = daoMethod.substring(daoMethod.indexOf("com.ralravia.automate.scheduler."));
            // String.valueOf turns a missing attribute into the text "null" rather than failing.
            String caller = String.valueOf(ctx.getAttribute("caller.path"));
            LOGGER.info(caller + " -> " + daoMethod);
        } catch (Exception e) {
            // ignore, should not break execution
        }
    }

    private String buildCallerPath() {
        StackWalker sw = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

        // Frames are walked innermost first, so limit(1) keeps only the nearest qualifying caller
        // and the join below never sees more than one entry.
        List<String> frames =
            sw.walk(stream -> stream
                                  .filter(this::isAppFrame)
                                  .limit(1)
                                  .map(f -> f.getClassName() + "#" + f.getMethodName() + "()")
                                  .collect(Collectors.toList()));

        return frames.isEmpty() ? "<unknown-caller>" : String.join(" -> ", frames);
    }

    private boolean isAppFrame(StackWalker.StackFrame f) {
        String cn = f.getClassName();

        // must be from application package
        if (!cn.startsWith(appBasePackage)) return false;

        // exclude logger itself
        if (cn.equals(loggerClassName) || cn.startsWith(loggerPackage + ".")) return false;

        // exclude JDBI / internal classes
        if (cn.startsWith("org.jdbi.")) return false;
        if (cn.startsWith("java.") || cn.startsWith("jdk.") || cn.startsWith("com.sun.")) return false;

        // exclude proxy classes
        if (cn.contains("$$") || cn.contains("$Proxy")) return false;

        return true;
    }
}
