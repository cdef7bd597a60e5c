package game.core;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Job 15: uploading the score to the score server stand-in, and the replies it gets. */
public class UploadTest extends MidletTest {

    public UploadTest() throws Exception {
    }

    @Test
    public void parseResponseBranches() {
        canvas.parseResponse(" -ERR -10\n");
        assertEquals(1005, canvas.state);
        canvas.parseResponse(" -ERR -1\n");
        assertEquals(1006, canvas.state);
        canvas.parseResponse("java.net.ConnectException: Connection refused");
        assertEquals(1006, canvas.state);
        canvas.parseResponse(" +OK\n");
        assertEquals(1004, canvas.state);
    }

    @Test
    public void uploadAsksForNumberThenSucceedsOnce() throws Exception {
        Process server = startServer();
        try {
            upload();
            // An empty number is asked for again.
            answerForm("", Command.OK);
            answerForm("88886666", Command.OK);
            waitFor(1004);
            press(RIGHT_SOFT);
            assertEquals(4, canvas.state);
            choose(1);
            choose(11);
            assertEquals(1007, canvas.state);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void backFromTheFormReturnsToTheStoryMenu() throws Exception {
        Process server = startServer();
        try {
            upload();
            answerForm("", Command.BACK);
            assertEquals(4, canvas.state);
            assertEquals(1, canvas.menuPage);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void noServerShowsTheFailureScreen() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        upload();
        waitFor(1006);
    }

    /** 故事模式, then 上传得分. */
    static void upload() {
        toMenu();
        choose(1);
        choose(11);
    }

    /**
     * Waits up to 10 s for the reply, painting once it is in: 1005, then 1002 shows a new form.
     * The emulator may paint too, when finishGame shows the canvas again.
     */
    static void answerForm(String number, int commandType) throws InterruptedException {
        for (int i = 0; i < 500 && midlet.display.getCurrent() != midlet.phoneForm; i++) {
            if (canvas.state != 1000) {
                frames(1);
            }
            Thread.sleep(20);
        }
        assertSame(midlet.phoneForm, midlet.display.getCurrent());
        midlet.phoneForm.phoneField.setString(number);
        midlet.phoneForm.commandAction(new Command("", commandType, 1), midlet.phoneForm);
    }

    /** Waits up to 10 s for the upload's reply to set the state. */
    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 500 && canvas.state != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, canvas.state);
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Starts stubs/scoreserver on a free port and points the emulator's HTTP at it. */
    static Process startServer() throws Exception {
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(new String[] {java, "stubs/scoreserver/ScoreServer.java",
            String.valueOf(port)}).redirectErrorStream(true).start();
        server.getInputStream().read();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }
}
