package dordania;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's start. It reads the settings file (the first argument, or dordania.properties in
 * the working directory) into the fields the workers read, then starts the Worker threads.
 */
public class DordaNia
{

    public static String host;
    public static int port;
    public static String user;
    public static String password;
    public static String virtualHost;
    public static String sQueue;
    public static String tempServer;
    public static boolean debug;

    public static void main(String[] args) throws IOException
    {
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(args.length > 0 ? args[0] : "dordania.properties"))
        {
            settings.load(input);
        }
        host = settings.getProperty("host");
        port = Integer.parseInt(settings.getProperty("port"));
        user = settings.getProperty("user");
        password = settings.getProperty("password");
        virtualHost = settings.getProperty("virtualHost");
        sQueue = settings.getProperty("sQueue");
        tempServer = settings.getProperty("tempServer");
        debug = Boolean.parseBoolean(settings.getProperty("debug"));
        int workers = Integer.parseInt(settings.getProperty("workers", "1"));
        for (int i = 0; i < workers; i++)
        {
            new Worker().start();
        }
    }

}
