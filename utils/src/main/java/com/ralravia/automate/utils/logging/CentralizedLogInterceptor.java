/*
 * A logback appender that formats each event with a Dropwizard layout and passes the text to the
 * shared LogHandler as UTF-8 bytes along with the event timestamp. LogHandler then stamps the
 * component, id, job and line number and buffers the event. start builds and starts the layout, so
 * append must not run before start.
 */
package com.ralravia.automate.utils.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import com.ralravia.automate.utils.models.internal.logging.LogEventModel;

import io.dropwizard.logging.DropwizardLayout;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.TimeZone;

public class CentralizedLogInterceptor<E> extends AppenderBase<E> {

    private LogHandler logHandler = LogHandler.getInstance();
    private Layout<E> layout;

    @Override
    public void start() {
        super.start();
        layout = buildLayout();
        layout.start();
    }

    @Override
    public void stop() {
        super.stop();
        layout.stop();
    }

    private Layout<E> buildLayout(){
        // Timestamps in the pattern are rendered in the JVM's default time zone.
        TimeZone zone = TimeZone.getTimeZone(ZoneId.systemDefault());
        DropwizardLayout layout = new DropwizardLayout((LoggerContext) getContext(), zone);

        layout.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger - %msg%n");

        return (Layout) layout;
    }

    @Override
    protected void append(E e) {
        String message = layout.doLayout(e);

        // The cast to ILoggingEvent ties this appender to classic logback events, whatever E is
        // declared as.
        LogEventModel model = new LogEventModel(((ILoggingEvent) e).getTimeStamp(), message.getBytes(StandardCharsets.UTF_8));
        logHandler.fillAndAddLogEvent(model);
    }
}
