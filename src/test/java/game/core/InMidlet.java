package game.core;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test method on a freshly started GameMIDlet in MicroEmulator, in-process and headless.
 * The test class is loaded again through the MIDlet's own class loader, the one that rewrites the
 * game's resource reads to the MIDlet's class path, so the test sees the running game's classes.
 */
public class InMidlet extends BlockJUnit4ClassRunner {

    public InMidlet(Class testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Object midlet = start();
                Class copy = Class.forName(method.getDeclaringClass().getName(), true,
                        midlet.getClass().getClassLoader());
                copy.getField("midlet").set(null, midlet);
                try {
                    copy.getMethod(method.getName()).invoke(copy.newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }

    /** Starts a new GameMIDlet and returns it. */
    static Object start() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("GAME_ID: 1\nGAME_PROCESS: 1\n");
        out.close();
        Headless.main(new String[] {"--appclasspath", "target/classes", "--appclasspath",
            "target/test-classes", "--appclassloader", "delegating", "game.core.GameMIDlet",
            "--propertiesjad", jad.getPath()});
        return MIDletBridge.getCurrentMIDlet();
    }
}
