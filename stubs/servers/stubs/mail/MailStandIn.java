/*
 * Stand-in for a mail provider's IMAP server (test-side code, not part of the app), on 127.0.0.1.
 * It answers only the commands the app's mail library (android-mail) sends when the app checks mail
 * credentials and lists folders: CAPABILITY, LOGIN, AUTHENTICATE PLAIN, LIST, NOOP and LOGOUT.
 * A sign-in is granted when the user and password match an account it holds (addAccount), refused
 * (NO) otherwise. The app sends no SMTP, so none is served.
 */
package stubs.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MailStandIn {

    private static final Pattern ARG = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, List<String>> folders = new ConcurrentHashMap<>();
    /** Users signed in so far, in order. */
    public final List<String> logins = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;

    /** Starts on a free port of 127.0.0.1; returns the port. */
    public synchronized int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "mail-stand-in");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mail-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void addAccount(String user, String password, String... folderNames) {
        passwords.put(user, password);
        List<String> list = new ArrayList<>();
        Collections.addAll(list, folderNames);
        folders.put(user, list);
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            write(out, "* OK [CAPABILITY IMAP4rev1 AUTH=PLAIN] stand-in ready");
            String user = null;
            for (String line; (line = in.readLine()) != null; ) {
                List<String> args = new ArrayList<>();
                Matcher m = ARG.matcher(line);
                while (m.find()) args.add(m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2));
                if (args.size() < 2) continue;
                String tag = args.get(0);
                String command = args.get(1).toUpperCase(java.util.Locale.US);
                if (command.equals("CAPABILITY")) {
                    write(out, "* CAPABILITY IMAP4rev1 AUTH=PLAIN");
                    write(out, tag + " OK CAPABILITY completed");
                } else if (command.equals("LOGIN") && args.size() >= 4) {
                    user = signIn(out, tag, args.get(2), args.get(3));
                } else if (command.equals("AUTHENTICATE") && args.size() >= 3 && args.get(2).equalsIgnoreCase("PLAIN")) {
                    String response = args.size() >= 4 ? args.get(3) : null;
                    if (response == null) {
                        write(out, "+ ");
                        response = in.readLine();
                    }
                    // PLAIN: authzid NUL authcid NUL password
                    String[] parts = new String(Base64.getDecoder().decode(response.trim()), StandardCharsets.UTF_8).split("\u0000", -1);
                    user = parts.length == 3 ? signIn(out, tag, parts[1], parts[2]) : signIn(out, tag, "", null);
                } else if (command.equals("LIST") && args.size() >= 4 && user != null) {
                    if (args.get(3).isEmpty()) {
                        write(out, "* LIST (\\Noselect) \"/\" \"\"");
                    } else {
                        for (String folder : folders.get(user)) write(out, "* LIST () \"/\" \"" + folder + "\"");
                    }
                    write(out, tag + " OK LIST completed");
                } else if (command.equals("NOOP")) {
                    write(out, tag + " OK NOOP completed");
                } else if (command.equals("LOGOUT")) {
                    write(out, "* BYE signing off");
                    write(out, tag + " OK LOGOUT completed");
                    return;
                } else {
                    write(out, tag + " BAD unknown or out of turn: " + command);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // the client went away
        }
    }

    private String signIn(OutputStream out, String tag, String user, String password) throws IOException {
        if (password != null && password.equals(passwords.get(user))) {
            logins.add(user);
            write(out, tag + " OK [CAPABILITY IMAP4rev1 AUTH=PLAIN] signed in");
            return user;
        }
        write(out, tag + " NO [AUTHENTICATIONFAILED] Invalid credentials");
        return null;
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
