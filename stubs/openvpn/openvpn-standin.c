/*
 * Stand-in for the OpenVPN executable the app runs (libovpnexec.so in its native library directory),
 * which cannot be had here. It takes the options the app gives (command line and --config file),
 * connects to the app's management port (--management <host> <port> with --management-client) and
 * speaks OpenVPN's management protocol there:
 *   >INFO greeting; >HOLD with --management-hold, then waits for "hold release";
 *   >PASSWORD:Need 'Auth' username/password with --management-query-passwords;
 *   >NEED-OK for IFCONFIG, ROUTE, DNSSERVER and OPENTUN ("needok '<what>' ok|cancel");
 *   >STATE lines after "state on"; >BYTECOUNT:<in>,<out> every n seconds after "bytecount n".
 * "signal SIGUSR1", "signal SIGHUP" or "network-change" restart the connection (held again with
 * --management-hold); "signal SIGINT", "signal SIGTERM", a real SIGINT/SIGTERM, or the management
 * connection closing make it exit, as OpenVPN does.
 * There is no VPN server: the "server" side (the address and routes it pushes) is this program's.
 * The remote is resolved for real. The tunnel the app opens cannot reach this process over a TCP
 * management connection (on a device the descriptor is passed over a unix socket), so no packets
 * flow and the byte counts stay at what was moved: nothing.
 * Build: cc -O2 -o libovpnexec.so openvpn-standin.c
 */
#define _GNU_SOURCE
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

enum { OK, RESTART, EXIT };

/* What the "server" pushes */
static const char *PUSHED_IFCONFIG = "10.8.0.2 255.255.255.0 1500 subnet";
static const char *PUSHED_ROUTE = "0.0.0.0 0.0.0.0";
static const char *PUSHED_DNS = "10.8.0.1";

static char remote_host[256] = "", remote_port[16] = "1194", remote_ip[64] = "";
static char mgmt_host[256] = "", mgmt_port[16] = "";
static int mgmt_client, mgmt_hold, query_passwords;

static int mgmt = -1;
static char inbuf[8192];
static size_t inlen;
static int state_on, bytecount_interval;
static time_t next_bytecount;
static long long bytes_in, bytes_out;
static int held, got_username, got_password;
static char needok_what[32], needok_answer[16];
static int pending = OK;
static const char *pending_reason = "";
static volatile sig_atomic_t os_signal;

static void say(const char *fmt, ...) {
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line - 2, fmt, ap);
    va_end(ap);
    if (n < 0 || n > (int) sizeof line - 3) n = sizeof line - 3;
    memcpy(line + n, "\r\n", 2);
    if (mgmt >= 0 && write(mgmt, line, n + 2) < 0) { close(mgmt); mgmt = -1; }
}

static void state(const char *name, const char *desc, const char *local, const char *remote) {
    fprintf(stderr, "state %s %s\n", name, desc);
    if (state_on)
        say(">STATE:%ld,%s,%s,%s,%s,%s,,", (long) time(NULL), name, desc, local, remote, *remote ? remote_port : "");
}

static void command(char *line) {
    char a[64], b[64];
    if (strcmp(line, "hold release") == 0) {
        held = 0;
        say("SUCCESS: hold release succeeded");
    } else if (strcmp(line, "state on") == 0) {
        state_on = 1;
        say("SUCCESS: real-time state notification set to ON");
    } else if (strcmp(line, "state off") == 0) {
        state_on = 0;
        say("SUCCESS: real-time state notification set to OFF");
    } else if (sscanf(line, "bytecount %d", &bytecount_interval) == 1) {
        next_bytecount = time(NULL) + bytecount_interval;
        say("SUCCESS: bytecount interval changed");
    } else if (sscanf(line, "username %63s", a) == 1) {
        got_username = 1;
        say("SUCCESS: 'Auth' username entered, but not yet verified");
    } else if (sscanf(line, "password %63s", a) == 1) {
        got_password = 1;
        say("SUCCESS: 'Auth' password entered, but not yet verified");
    } else if (sscanf(line, "needok '%31[^']' %15s", a, b) == 2) {
        strcpy(needok_what, a);
        strcpy(needok_answer, b);
        say("SUCCESS: needok command succeeded");
    } else if (sscanf(line, "signal %63s", a) == 1) {
        if (strcmp(a, "SIGUSR1") == 0 || strcmp(a, "SIGHUP") == 0) {
            pending = RESTART;
            pending_reason = strcmp(a, "SIGUSR1") == 0 ? "SIGUSR1" : "SIGHUP";
        } else if (strcmp(a, "SIGINT") == 0 || strcmp(a, "SIGTERM") == 0) {
            pending = EXIT;
            pending_reason = strcmp(a, "SIGINT") == 0 ? "SIGINT" : "SIGTERM";
        } else {
            say("ERROR: signal '%s' is not a known signal type", a);
            return;
        }
        say("SUCCESS: signal %s thrown", a);
    } else if (strncmp(line, "network-change", 14) == 0) {
        if (strstr(line, "samenetwork") == NULL && pending == OK) {
            pending = RESTART;
            pending_reason = "network-change";
        }
        say("SUCCESS: network-change command succeeded");
    } else {
        say("ERROR: unknown command, enter 'help' for more options");
    }
}

/*
 * Serves the management connection (commands, byte counts, signals) until done() holds, a restart
 * or exit is pending, or timeout seconds pass (timeout < 0: no limit).
 */
static int serve(int (*done)(void), int timeout) {
    time_t until = timeout < 0 ? 0 : time(NULL) + timeout;
    for (;;) {
        if (os_signal) {
            pending = os_signal == SIGUSR1 || os_signal == SIGHUP ? RESTART : EXIT;
            pending_reason = os_signal == SIGUSR1 ? "SIGUSR1" : os_signal == SIGHUP ? "SIGHUP" : os_signal == SIGINT ? "SIGINT" : "SIGTERM";
            os_signal = 0;
        }
        if (pending != OK) {
            int p = pending;
            pending = OK;
            return p;
        }
        if (done != NULL && done()) return OK;
        time_t now = time(NULL);
        if (timeout >= 0 && now >= until) return OK;
        if (bytecount_interval > 0 && now >= next_bytecount) {
            say(">BYTECOUNT:%lld,%lld", bytes_in, bytes_out);
            next_bytecount = now + bytecount_interval;
        }
        struct pollfd p = { mgmt, POLLIN, 0 };
        int r = poll(&p, 1, 250);
        if (r < 0 && errno != EINTR) return EXIT;
        if (r <= 0) continue;
        ssize_t n = read(mgmt, inbuf + inlen, sizeof inbuf - 1 - inlen);
        if (n <= 0) {   /* --management-client: losing the connection means SIGTERM */
            pending_reason = "management-disconnect";
            return EXIT;
        }
        inlen += n;
        char *nl;
        while ((nl = memchr(inbuf, '\n', inlen)) != NULL) {
            *nl = 0;
            if (nl > inbuf && nl[-1] == '\r') nl[-1] = 0;
            command(inbuf);
            inlen -= nl + 1 - inbuf;
            memmove(inbuf, nl + 1, inlen);
        }
    }
}

static int released(void) { return !held; }
static int credentials(void) { return got_username && got_password; }
static int answered(void) { return needok_answer[0] != 0; }

/* Asks the app to confirm a step; 1 when it answered ok. */
static int need_ok(const char *what, const char *message, int *result) {
    needok_answer[0] = 0;
    say(">NEED-OK:Need '%s' confirmation MSG:%s", what, message);
    *result = serve(answered, -1);
    return *result == OK && strcmp(needok_what, what) == 0 && strcmp(needok_answer, "ok") == 0;
}

static int connect_to_server(void) {
    int r;
    state("RESOLVE", "", "", "");
    struct addrinfo hints = { 0 }, *ai;
    hints.ai_socktype = SOCK_DGRAM;
    int err = getaddrinfo(remote_host, remote_port, &hints, &ai);
    if (err != 0) {
        say(">LOG:%ld,W,RESOLVE: Cannot resolve host address: %s:%s (%s)", (long) time(NULL), remote_host, remote_port, gai_strerror(err));
        pending_reason = "init_instance";
        r = serve(NULL, 5);   /* resolv-retry: try again in 5 s */
        return r == OK ? RESTART : r;
    }
    void *addr = ai->ai_family == AF_INET6 ? (void *) &((struct sockaddr_in6 *) ai->ai_addr)->sin6_addr
                                           : (void *) &((struct sockaddr_in *) ai->ai_addr)->sin_addr;
    inet_ntop(ai->ai_family, addr, remote_ip, sizeof remote_ip);
    freeaddrinfo(ai);
    state("WAIT", "", "", "");
    if (query_passwords) {
        got_username = got_password = 0;
        say(">PASSWORD:Need 'Auth' username/password");
        if ((r = serve(credentials, -1)) != OK) return r;
    }
    state("AUTH", "", "", "");
    state("GET_CONFIG", "", "", "");
    char local_ip[32];
    sscanf(PUSHED_IFCONFIG, "%31s", local_ip);
    state("ASSIGN_IP", "", local_ip, "");
    if (!need_ok("IFCONFIG", PUSHED_IFCONFIG, &r) || !need_ok("ROUTE", PUSHED_ROUTE, &r)
            || !need_ok("DNSSERVER", PUSHED_DNS, &r))
        return r != OK ? r : RESTART;
    if (!need_ok("OPENTUN", "tun", &r)) {
        if (r != OK) return r;
        say(">FATAL:ERROR: Cannot open TUN");
        pending_reason = "tun-open-failed";
        return EXIT;
    }
    state("ADD_ROUTES", "", "", "");
    state("CONNECTED", "SUCCESS", local_ip, remote_ip);
    return OK;
}

static void option(char **words, int n) {
    if (n >= 2 && strcmp(words[0], "remote") == 0) {
        snprintf(remote_host, sizeof remote_host, "%s", words[1]);
        if (n >= 3) snprintf(remote_port, sizeof remote_port, "%s", words[2]);
    } else if (n >= 2 && strcmp(words[0], "port") == 0) {
        snprintf(remote_port, sizeof remote_port, "%s", words[1]);
    } else if (n >= 3 && strcmp(words[0], "management") == 0) {
        snprintf(mgmt_host, sizeof mgmt_host, "%s", words[1]);
        snprintf(mgmt_port, sizeof mgmt_port, "%s", words[2]);
    } else if (strcmp(words[0], "management-client") == 0) {
        mgmt_client = 1;
    } else if (strcmp(words[0], "management-hold") == 0) {
        mgmt_hold = 1;
    } else if (strcmp(words[0], "management-query-passwords") == 0) {
        query_passwords = 1;
    }
}

static void read_config(const char *path) {
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        fprintf(stderr, "Options error: In [CMD-LINE]:1: Error opening configuration file: %s\n", path);
        exit(1);
    }
    char line[1024];
    while (fgets(line, sizeof line, f) != NULL) {
        char *words[8];
        int n = 0;
        for (char *w = strtok(line, " \t\r\n"); w != NULL && n < 8; w = strtok(NULL, " \t\r\n")) words[n++] = w;
        if (n > 0 && words[0][0] != '#' && words[0][0] != ';') option(words, n);
    }
    fclose(f);
}

static void on_signal(int sig) { os_signal = sig; }

int main(int argc, char **argv) {
    for (int i = 1; i < argc; i++) {
        if (strncmp(argv[i], "--", 2) != 0) continue;
        if (strcmp(argv[i], "--config") == 0 && i + 1 < argc) {
            read_config(argv[++i]);
            continue;
        }
        char *words[8] = { argv[i] + 2 };
        int n = 1;
        while (i + 1 < argc && strncmp(argv[i + 1], "--", 2) != 0 && n < 8) words[n++] = argv[++i];
        option(words, n);
    }
    if (!mgmt_client || !*mgmt_host || !*remote_host) {
        fprintf(stderr, "Options error: this stand-in needs --management <host> <port>, --management-client and a remote\n");
        return 1;
    }
    struct sigaction sa = { 0 };
    sa.sa_handler = on_signal;
    sigaction(SIGTERM, &sa, NULL);
    sigaction(SIGINT, &sa, NULL);
    sigaction(SIGUSR1, &sa, NULL);
    sigaction(SIGHUP, &sa, NULL);
    signal(SIGPIPE, SIG_IGN);

    struct addrinfo hints = { 0 }, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(mgmt_host, mgmt_port, &hints, &ai) != 0
            || (mgmt = socket(ai->ai_family, SOCK_STREAM, 0)) < 0
            || connect(mgmt, ai->ai_addr, ai->ai_addrlen) < 0) {
        fprintf(stderr, "MANAGEMENT: Client connect to %s:%s failed: %s\n", mgmt_host, mgmt_port, strerror(errno));
        return 1;
    }
    freeaddrinfo(ai);
    say(">INFO:OpenVPN Management Interface Version 5 -- type 'help' for more info");

    int r = OK, hold_seconds = 0;
    for (;;) {
        if (mgmt_hold) {
            held = 1;
            say(">HOLD:Waiting for hold release:%d", hold_seconds);
            r = serve(released, -1);
        }
        if (r == OK) r = connect_to_server();
        if (r == OK) r = serve(NULL, -1);   /* connected until a signal */
        if (r == EXIT) break;
        state("RECONNECTING", pending_reason, "", "");
        hold_seconds = 5;
        r = OK;
    }
    state("EXITING", pending_reason, "", "");
    if (mgmt >= 0) close(mgmt);
    return 0;
}
