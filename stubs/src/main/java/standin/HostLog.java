// Stand-in host (BraleLor test host): log4j configured in code; every event of every logger prints as
// "[HH:mm:ss] [LEVEL] [logger]: message" (plus its stack trace) to the host's output and nowhere else.
package standin;

import java.io.PrintStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Property;

final class HostLog extends AbstractConfiguration {
    private static volatile PrintStream out = System.out;

    static {
        if (System.getProperty("log4j2.contextSelector") == null)
            System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        ConfigurationFactory.setConfigurationFactory(new ConfigurationFactory() {
            protected String[] getSupportedTypes() { return new String[] {"*"}; }

            public Configuration getConfiguration(LoggerContext context, ConfigurationSource source) { return new HostLog(context); }

            public Configuration getConfiguration(LoggerContext context, String name, URI location) { return new HostLog(context); }
        });
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        if (!(context.getConfiguration() instanceof HostLog)) context.reconfigure();
    }

    private HostLog(LoggerContext context) { super(context, ConfigurationSource.NULL_SOURCE); }

    /** Sends all logging to the target from now on. */
    static void install(PrintStream target) { out = target; }

    /** A logger, once logging is set up. */
    static Logger logger(String name) { return LogManager.getLogger(name); }

    @Override
    protected void doConfigure() {
        Appender appender = new AbstractAppender("host", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent event) {
                String line = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date(event.getTimeMillis())) + "] ["
                        + event.getLevel() + "] [" + event.getLoggerName() + "]: " + event.getMessage().getFormattedMessage();
                PrintStream target = out;
                synchronized (target) {
                    target.println(line);
                    if (event.getThrown() != null) event.getThrown().printStackTrace(target);
                }
            }
        };
        appender.start();
        addAppender(appender);
        getRootLogger().addAppender(appender, null, null);
        getRootLogger().setLevel(Level.INFO);
    }
}
