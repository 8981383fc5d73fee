package im.sum.viewer.calls;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;

import im.sum.Start;
import im.sum.Ui;
import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.SUMApplication;

import standin.Server;

/**
 * The other account's phone: the app allows one call per device and refuses a call between two
 * accounts of the same device, so the other side runs as the same app in a JVM of its own, with a
 * test class of this package, against this JVM's stand-in server. Each side shows it is ready by
 * a file in target/.
 */
final class Peer {

    static final String PASSWORD = "secret123";
    private static final String SERVER = "calls.peer.server";

    private final Process process;
    private final File log;

    private Peer(Process process, File log) {
        this.process = process;
        this.log = log;
    }

    /** Starts the test class in a JVM of its own (its output goes to target/peer-<class>.log). */
    static Peer start(Class<?> side) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-D" + SERVER + "=" + System.getProperty(Server.PROPERTY));
        cmd.add("-Drobolectric.usePreinstrumentedJars=false");
        // Robolectric closes an asset file descriptor through java.io.FileDescriptor's fields.
        cmd.add("--add-opens=java.base/java.io=ALL-UNNAMED");
        cmd.add("-Drobolectric.logging=stdout");
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(side.getName());
        File log = new File("target/peer-" + side.getSimpleName() + ".log");
        return new Peer(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start(), log);
    }

    /** Waits for the other side's JUnit run to pass, running this side's main thread meanwhile. */
    void passes() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (!process.waitFor(10, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > end) {
                process.destroy();
                throw new AssertionError("other side did not finish; see " + log);
            }
            Ui.idle();
        }
        if (process.exitValue() != 0) {
            throw new AssertionError("other side failed; see " + log);
        }
    }

    /** Marks a step of this side as done. */
    static void mark(String step) throws Exception {
        new File("target/peer-" + step).createNewFile();
    }

    /** Whether the other side marked the step. */
    static boolean marked(String step) {
        return new File("target/peer-" + step).exists();
    }

    /** Waits for the other side to mark the step, running this side's main thread meanwhile. */
    static void await(String step) throws Exception {
        long end = System.currentTimeMillis() + 150000;
        while (!marked(step)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("other side did not reach " + step);
            }
            Ui.idle();
            Thread.sleep(10);
        }
    }

    /** Registers both, starts the callee's phone and waits until the callee is online. */
    static Peer callee(String caller, String callee, Class<?> side) throws Exception {
        Server.start().register(caller, Peer.PASSWORD);
        Server.start().register(callee, Peer.PASSWORD);
        Peer.clear(callee + "-ready", callee + "-calling", callee + "-ringing", callee + "-in-call");
        Peer peer = Peer.start(side);
        Peer.await(callee + "-ready");
        return peer;
    }

    static AudioCallActivity call(String caller, String callee) throws Exception {
        MainActivity main = Peer.logIn(caller);
        mark(callee + "-calling");
        main.startActivity(AudioCallActivity.getOutIntent(callee, MainActivity.class));
        return Ui.next(AudioCallActivity.class);
    }

    /** Logs in through the login screen, as the user does, and returns the main screen. */
    static MainActivity logIn(String login) {
        // The host plays the app's ring tones as a device does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity screen = Start.launch();
        // As a user waits for the app to go online before signing in.
        Ui.waitFor("connection", () -> SUMApplication.app().getAccountManager().getAccount(1)
                .getConnections().getAuthClient().isConnected());
        Ui.type(screen, R.id.auth_login, login);
        Ui.type(screen, R.id.auth_password, PASSWORD);
        Ui.click(screen, R.id.btnSignIn);
        return Ui.next(MainActivity.class);
    }

    /** A phone number calls the login, once its phone socket is online; returns the ringing screen. */
    static AudioCallActivity phoneRings(String number, String login) {
        Ui.waitFor("phone call delivered", () -> Server.start().phoneCall(number, login) > 0);
        return Ui.next(AudioCallActivity.class);
    }

    /** Logs in and opens the calls tab of the main screen. */
    static MainActivity callsTab(String login) {
        MainActivity main = logIn(login);
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        // The list gets its empty view back once the history has come.
        Ui.waitFor("the call history", () -> {
            ListView history = (ListView) main.findViewById(R.id.lvCalls);
            return history != null && history.getEmptyView() != null;
        });
        return main;
    }

    /** On the callee's side: logs in, answers the call and talks until the caller hangs up. */
    static void answerUntilHungUp(String login) throws Exception {
        logIn(login);
        mark(login + "-ready");
        AudioCallActivity call = answer(login);
        Ui.waitFor("hang-up by the caller", call::isFinishing);
    }

    /** On the callee's side: the call rings once the caller marks it; the user accepts and talks. */
    static AudioCallActivity answer(String login) throws Exception {
        await(login + "-calling");
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        Ui.click(call, R.id.btn_accept);
        AudioCallTest.inCall(call);
        mark(login + "-in-call");
        return call;
    }

    static void clear(String... steps) {
        for (String step : steps) {
            new File("target/peer-" + step).delete();
        }
    }

    /** Robolectric pointed at the stand-in server of the JVM that started this one. */
    public static final class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            System.setProperty(Server.PROPERTY, System.getProperty(SERVER));
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }
}
