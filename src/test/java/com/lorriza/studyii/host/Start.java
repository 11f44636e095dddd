package com.lorriza.studyii.host;

import android.app.Activity;
import android.content.Intent;

import com.lorriza.studyii.FCMMessagingService;
import com.lorriza.studyii.activity.Intro;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import studyii.backend.Backend;

/**
 * The start: runs the backend stand-in and the app in Robolectric at its launcher, Intro, shows the
 * screen, then does what the phone would for each command read from standard input ("help" lists them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)      // the JDK's TLS reaches the S3 stand-in; with Conscrypt first the handshake hangs
public class Start {

    /**
     * Printed whenever command does not know the first word.
     */
    private static final String HELP = String.join("\n",
            "click ID [N] | type ID TEXT | item ID POS | touch ID POS | group ID G | child ID G C | tab N",
            "yes | no | neutral | dialogitem N | menu ID | back | home | launcher | recents | rotate | pick FILE | cancel | photo FILE",
            "date Y-M-D | time H:M | open ACTIVITY key=value ... (an activity of the app by its class name, with its extras)",
            "web survey TITLE|OPTION;OPTION[|TEXT] | web pay SID|DDAY|TUITION",
            "share TEXT | share FILE [FILE...] (another app shares a text, a file or pictures to the app)",
            "push key=value key=value ... | notification N | screen | png FILE | quit");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit code is 0 only when run finished without failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Path docroot = Files.createTempDirectory("studyii-backend");
        // The seed file can be chosen with the studyii.seed system property.
        Backend backend = new Backend(Paths.get(System.getProperty("studyii.seed", "stubs/server/seed.properties")), docroot);
        // The phone is given the value that start returns and the backend's HTTPS proxy port.
        Phone phone = new Phone(backend.start(0), backend.httpsProxyPort());
        try {
            phone.open(Intro.class, null);
            System.out.print(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            System.out.println("> ready (help lists the commands)");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // A line splits into at most three parts, the last kept whole: "type keyinput
                // hello world" gives type, keyinput and "hello world".
                String[] w = line.trim().split("\\s+", 3);
                // A blank line leaves an empty first word and is skipped.
                if (w[0].isEmpty()) {
                    continue;
                }
                if (w[0].equals("quit")) {
                    break;
                }
                // Checked exceptions, such as ClassNotFoundException from open, are not caught
                // here; they end run, and finally still stops the backend.
                try {
                    if (command(phone, backend, w, line.trim())) {
                        System.out.print(phone.screen());
                    } else {
                        System.out.println(HELP);
                    }
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                // A lone ">" marks the end of each command's output.
                System.out.println(">");
            }
        } finally {
            backend.stop();
        }
    }

    private static boolean command(Phone phone, Backend backend, String[] w, String line) throws Exception {
        switch (w[0]) {
            case "web": {                          // what the institute's web site sets: the app has no screen for it
                // Survey arguments are TITLE|OPTIONS|TEXT with OPTIONS split on ";" and TEXT ""
                // when absent, sent for institute 1's students; any other second word is read as
                // pay, with three integers.
                String[] a = w[2].split("\\|");
                if (w[1].equals("survey")) {
                    backend.webSurvey(1, a[0], a.length > 2 ? a[2] : "", Arrays.asList(a[1].split(";")), backend.studentIds(1));
                } else {
                    backend.webPay(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                }
                return true;
            }
            // Without an index the first match, 0, is clicked.
            case "click": phone.click(w[1], w.length > 2 ? Integer.parseInt(w[2].trim()) : 0); return true;
            // With no text the field is typed empty; the text may hold spaces.
            case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); return true;
            case "item": phone.item(w[1], Integer.parseInt(w[2])); return true;
            case "touch": phone.touch(w[1], Integer.parseInt(w[2])); return true;
            case "group": phone.group(w[1], Integer.parseInt(w[2])); return true;
            case "child": {
                // The third part holds both group and child, as in "child list 2 0".
                String[] gc = w[2].split("\\s+");
                phone.child(w[1], Integer.parseInt(gc[0]), Integer.parseInt(gc[1]));
                return true;
            }
            case "tab": phone.tab(Integer.parseInt(w[1])); return true;
            // -1, -2 and -3 are Android's positive, negative and neutral dialog button codes.
            case "yes": phone.button(-1); return true;
            case "no": phone.button(-2); return true;
            case "neutral": phone.button(-3); return true;
            case "dialogitem": phone.dialogItem(Integer.parseInt(w[1])); return true;
            case "menu": phone.menuItem(w[1]); return true;
            case "back": phone.back(); return true;
            // The file name is taken from the whole trimmed line after "pick ", so names with
            // spaces work; photo does the same after "photo ".
            case "pick": phone.pick(new File(line.substring(5).trim())); return true;
            case "photo": System.out.println("on the device: " + phone.photo(new File(line.substring(6).trim()))); return true;
            case "cancel": phone.answer(Activity.RESULT_CANCELED, null); return true;
            case "date": {
                String[] d = w[1].split("-");
                phone.date(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
                return true;
            }
            case "time": {
                String[] t = w[1].split(":");
                phone.time(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
                return true;
            }
            case "open": {
                // The name is a simple class name in the app's activity package.
                Class<? extends Activity> type = Class.forName("com.lorriza.studyii.activity." + w[1]).asSubclass(Activity.class);
                Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
                // A value of digits, with an optional minus, becomes an int extra, any other value
                // a string, with "+" standing for a space: id=7 name=Ann+Lee gives 7 and "Ann
                // Lee". A pair without "=" throws an index exception, reported with "!".
                for (String pair : w.length > 2 ? w[2].split("\\s+") : new String[0]) {
                    int eq = pair.indexOf('=');
                    String value = pair.substring(eq + 1).replace('+', ' ');
                    if (value.matches("-?\\d+")) intent.putExtra(pair.substring(0, eq), Integer.parseInt(value));
                    else intent.putExtra(pair.substring(0, eq), value);
                }
                phone.open(type, intent);
                return true;
            }
            case "share": {                         // another app's share: a text (a YouTube link), a file, or pictures
                String what = line.substring(5).trim();
                String[] args = what.split("\\s+");
                Intent share = new Intent(Intent.ACTION_SEND).setClass(org.robolectric.RuntimeEnvironment.getApplication(), Intro.class);
                // A first argument that is not an existing file sends the whole rest as text; one
                // file is sent as a single stream typed by its suffix; several files go as a
                // multiple send typed as images.
                if (!new File(args[0]).isFile()) {
                    share.setType("text/plain").putExtra(Intent.EXTRA_TEXT, what);
                } else if (args.length == 1) {
                    share.setType(args[0].matches("(?i).*\\.(jpg|png)") ? "image/*" : "application/octet-stream")
                            .putExtra(Intent.EXTRA_STREAM, phone.document(new File(args[0])));
                } else {
                    java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
                    for (String a : args) uris.add(phone.document(new File(a)));
                    share.setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                // The share reaches the app by opening Intro with this intent.
                phone.open(Intro.class, share);
                return true;
            }
            case "screen": phone.settle(); return true;     // what is still running finishes first
            case "home": phone.home(); return true;
            case "launcher": phone.open(Intro.class, null); return true;
            case "recents": phone.reopen(); return true;
            case "rotate": phone.rotate(); return true;
            case "notification": phone.notification(Integer.parseInt(w[1])); return true;
            case "png": phone.png(new File(w[1])); System.out.println("saved " + w[1]); return true;
            case "push": {
                Intent message = new Intent();
                // Every value is put as a string, with "+" read as a space; the service is then
                // created and started with flags 0 and start id 1.
                for (String pair : line.substring(4).trim().split("\\s+")) {
                    int eq = pair.indexOf('=');
                    message.putExtra(pair.substring(0, eq), pair.substring(eq + 1).replace('+', ' '));
                }
                Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);
                // Settling lets the work the message started finish before the screen is printed.
                phone.settle();
                return true;
            }
            // An unknown command word returns false, so run prints the help.
            default: return false;
        }
    }
}
