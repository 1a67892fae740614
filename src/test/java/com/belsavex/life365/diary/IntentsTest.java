/*
 * Checks how HealthActivity handles the intents it starts with or receives later. A sent or viewed
 * file is copied into the app's external files directory and handed to the native side. A
 * notification action clears its tray entry and passes its action id and JSON on. A
 * remote-notification click becomes action 4. A file inside the app's own data is logged as
 * ignored instead of copied.
 */
package com.belsavex.life365.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.swissmedmobile.logger.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest
{
    /**
     * Prefix of the notification action name and of its extra keys.
     */
    private static final String EXTRA = "com.swissmedmobile.health.extra.healthservice.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Intent share(String action, String type, Uri uri)
    {
        return new Intent(action).setClass(Host.app(), HealthActivity.class).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    @Test
    public void sharedFilesAreCopiedAndHandedToNativeSide() throws Exception
    {
        // Fixed-seed random bytes, 5000 and 3000 of them, so a byte-for-byte compare shows each
        // whole file was copied.
        byte[] pdf = new byte[5000], json = new byte[3000];
        new Random(1).nextBytes(pdf);
        new Random(2).nextBytes(json);
        File pdfFile = folder.newFile("report.pdf"), jsonFile = folder.newFile("values.json");
        Files.write(pdfFile.toPath(), pdf);
        Files.write(jsonFile.toPath(), json);

        ActivityController<HealthActivity> controller = Host.launch(share(Intent.ACTION_SEND, "application/pdf", Uri.fromFile(pdfFile)));
        // The second file arrives later as ACTION_VIEW with a data uri instead of ACTION_SEND with
        // EXTRA_STREAM, covering both ways in.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(jsonFile), "application/json"));

        File dir = Utils.getExternalStorageDir(Host.app());
        assertArrayEquals(pdf, Files.readAllBytes(new File(dir, "report.pdf").toPath()));
        assertArrayEquals(json, Files.readAllBytes(new File(dir, "values.json").toPath()));
        assertTrue(Host.record().contains("onFileShared(" + new File(dir, "report.pdf") + ", report.pdf)"));
        assertTrue(Host.record().contains("onFileShared(" + new File(dir, "values.json") + ", values.json)"));
    }

    @Test
    public void notificationActionRemovesTrayEntryAndReachesNativeSide()
    {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted first so that its removal by the action intent can be seen.
        manager.notify(3, new Notification());
        ActivityController<HealthActivity> controller = Host.launch(Host.launcher());

        controller.newIntent(new Intent(EXTRA + "NOTIFACTION_ACTION").putExtra(EXTRA + "ACTION_ID", 7)
                .putExtra(EXTRA + "NOTIFICATION_JSON", "{\"id\":3}").putExtra(EXTRA + "NOTIFICATION_ID", 3));

        assertNull(shadowOf(manager).getNotification(3));
        assertTrue(Host.record().contains("onNotificationAction(7, {\"id\":3})"));
    }

    @Test
    public void remoteNotificationClickIsPassedOnAsAction4()
    {
        // The "tag" extra marks the launch as a remote-notification click, and medical_record is
        // the JSON passed on with action 4.
        Host.launch(Host.launcher().putExtra("tag", "record").putExtra("medical_record", "{\"bp\":120}"));

        assertTrue(Host.record().contains("onNotificationAction(4, {\"bp\":120})"));
    }

    @Test
    public void filesOfTheAppsOwnDataAreNotCopied()
    {
        String dataDir = Host.app().getApplicationInfo().dataDir;
        // Three routes into the app's own data, all to be refused: files to shared_prefs by "..",
        // the app's own provider, and a path that leaves the data dir and re-enters it.
        ActivityController<HealthActivity> controller = Host.launch(share(Intent.ACTION_SEND, "application/pdf",
                Uri.fromFile(new File(Host.app().getFilesDir(), "../shared_prefs/secret.pdf"))));
        controller.newIntent(share(Intent.ACTION_SEND, "application/pdf",
                Uri.parse("content://com.belsavex.life365.diary.provider/temp/AvatarCropped1.pdf")));
        controller.newIntent(share(Intent.ACTION_SEND, "application/pdf", Uri.parse("file://" + dataDir + "/../x/../" + new File(dataDir).getName() + "/a.pdf")));

        assertFalse(Host.record().stream().anyMatch(line -> line.startsWith("onFileShared")));
        // Each refusal logs a "Shared file ignored" line under "health", so the count of three
        // shows every one was caught.
        assertEquals(3, ShadowLog.getLogsForTag("health").stream().filter(item -> item.msg.startsWith("Shared file ignored")).count());
    }
}
