package com.belsavex.life365.diary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

/**
 * The start command (README), not a test: launches HealthActivity in Robolectric through the
 * manifest's launcher intent and prints the app's log and the native stand-in's record.
 * Arguments: name=value sets a stand-in setting; a file path is shared as a PDF; "exit" ends the
 * run through the app's exit(); anything else is the launch's data URI.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    public static void main(String[] args)
    {
        // the test runs in Robolectric's class loader, which has its own statics
        System.setProperty("start.args", String.join("\n", args));
        for (String arg : args)
            if (arg.matches("[\\w.]+=.*"))
                System.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when the run passed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start()
    {
        ShadowLog.stream = new PrintStream(System.out, true)
        {
            @Override
            public void println(String line)
            {
                // Only lines of the form "level/tag: message" with tag health or libhealth get
                // through; other log output is dropped.
                if (line.matches("./(health|libhealth): .*"))
                    super.println(line);
            }
        };
        Intent intent = Host.launcher();
        boolean exit = false;
        // With no arguments the joined string is empty, and splitting it gives one empty argument,
        // which the isEmpty check skips.
        for (String arg : System.getProperty("start.args").split("\n"))
        {
            if (arg.equals("exit"))
                exit = true;
            else if (new File(arg).isFile())
                intent = new Intent(Intent.ACTION_SEND).setClass(Host.app(), HealthActivity.class).setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg).getAbsoluteFile()));
            else if (!arg.isEmpty() && !arg.matches("[\\w.]+=.*"))
                intent.setData(Uri.parse(arg));
        }
        HealthActivity activity = Host.launch(intent).get();
        // Runs work posted in the first second of the looper's clock before the run ends or exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        if (exit)
        {
            // Registered before exit() so that the service it stops is printed when main calls
            // System.exit.
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
                    System.out.println("host: process ends after stopService(" + shadowOf(Host.app()).getNextStoppedService() + ")")));
            activity.exit();
        }
    }
}
