// The start of the applet AlsaLin.AlsaLin_2: this example does the part of its host, a browser's Java plug-in,
// and no more. Run it as the README says: java -cp ... example/AppletHost.java [Name=value ...] [call ...]
// Name=value arguments are the applet's parameters (UseLanguage, UseAuthCert); each other argument is called on
// the applet as the page's script would: a public method's name, or name=argument for one that takes a String.

import AlsaLin.AlsaLin_2;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub
{
    private final Map<String, String> parameters;

    private AppletHost(Map<String, String> parameters)
    {
        this.parameters = parameters;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) { }

    // Shows the applet in a window at its size, after init() and start(), as the plug-in does.
    public static AlsaLin_2 start(Map<String, String> parameters)
    {
        AlsaLin_2 applet = new AlsaLin_2();
        applet.setStub(new AppletHost(parameters));
        applet.setPreferredSize(new Dimension(570, 325));
        Frame frame = new Frame("AlsaLin_2");
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        applet.init();
        applet.start();
        frame.pack();
        frame.setVisible(true);
        return applet;
    }

    // Calls a public method of the applet as the page's script does, and answers "name: result".
    public static String call(AlsaLin_2 applet, String call) throws ReflectiveOperationException
    {
        String[] nameAndArgument = call.split("=", 2);
        Object result = nameAndArgument.length == 1
                ? AlsaLin_2.class.getMethod(call).invoke(applet)
                : AlsaLin_2.class.getMethod(nameAndArgument[0], String.class).invoke(applet, nameAndArgument[1]);
        return nameAndArgument[0] + ": " + (result == null ? "" : result);
    }

    public static void main(String[] args) throws ReflectiveOperationException
    {
        Map<String, String> parameters = new HashMap<>();
        List<String> calls = new ArrayList<>();
        for (String arg : args)
        {
            String name = arg.split("=", 2)[0];
            if (arg.contains("=") && Arrays.stream(AlsaLin_2.class.getMethods()).noneMatch(m -> m.getName().equals(name)))
                parameters.put(name, arg.substring(name.length() + 1));
            else
                calls.add(arg);
        }
        AlsaLin_2 applet = start(parameters);
        for (String call : calls)
            System.out.println(call(applet, call));
    }
}
