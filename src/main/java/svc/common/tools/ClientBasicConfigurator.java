/*
 * Builds a log4j property set that sends the named loggers at DEBUG to a console appender with a
 * timestamped pattern, and sends the root logger to a NullAppender so every other logger's output
 * is dropped. Each configure overload turns its arguments into class names and ends in
 * configure(String[]). The Properties object is static, so loggers named in earlier calls keep
 * their console entry when configure is called again.
 */
package svc.common.tools;

import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class ClientBasicConfigurator extends BasicConfigurator{

    private static Properties prop = new Properties();

    protected ClientBasicConfigurator()
    {
        super();
    }

    public static void configure(Class[] classes) {
        String[] strtmp = new String[classes.length];
        for (int i=0; i<classes.length; i++) {
            strtmp[i] = classes[i].getName();
        }
        configure(strtmp);
    }

    public static void configure(Class classe) {
        String[] strtmp = new String[1];
        strtmp[0] = classe.getName();
        configure(strtmp);
    }

    public static void configure(String classname) {
        String[] strtmp = new String[1];
        strtmp[0] = classname;
        configure(strtmp);
    }

    public static void configure(String[] classnames) {
        prop.setProperty("log4j.appender.STDOUT", "org.apache.log4j.ConsoleAppender");
        prop.setProperty("log4j.appender.TRASH", "org.apache.log4j.varia.NullAppender");
        prop.setProperty("log4j.appender.STDOUT.layout", "org.apache.log4j.PatternLayout");
        prop.setProperty("log4j.appender.STDOUT.layout.ConversionPattern", "%d [%t] %-5p %c %x - %m%n");

        for (int i=0; i<classnames.length; i++) {
            String loggerName = classnames[i];
            addLogger(loggerName);
        }

        // The root goes to TRASH, so only loggers added through addLogger reach the console.
        prop.setProperty("log4j.rootLogger", "DEBUG, TRASH");

        PropertyConfigurator.configure(prop);
    }

    private static void addLogger(Class classname) {
        ClientBasicConfigurator.addLogger(classname.getName());
    }

    private static void addLogger(String classname) {
        prop.setProperty("log4j.logger."+classname, "DEBUG, STDOUT");
    }

}
