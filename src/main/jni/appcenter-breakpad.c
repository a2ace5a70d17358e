/*
 * Stand-in for Breakpad, which no registry here serves. On a fatal signal it writes one small dump
 * of its own into the minidump folder that App Center Crashes hands over: the signal's name and
 * the fault address as text, not Breakpad's minidump format. The previous handlers are then put
 * back and the signal raised again, so the process ends as it would have.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define SIGNAL_COUNT 5
static const int signals[SIGNAL_COUNT] = {SIGSEGV, SIGABRT, SIGFPE, SIGILL, SIGBUS};
static const char *const names[SIGNAL_COUNT] = {"SIGSEGV", "SIGABRT", "SIGFPE", "SIGILL", "SIGBUS"};
static struct sigaction previous[SIGNAL_COUNT];
static int installed;
static char dump_path[4096];
static volatile sig_atomic_t dumped;

static void write_dump(const char *name, void *address)
{
    char hex[2 * sizeof(void *) + 1];
    unsigned long value = (unsigned long) address;
    int i;
    for (i = (int) sizeof hex - 2; i >= 0; i--, value >>= 4)
        hex[i] = "0123456789abcdef"[value & 15];
    hex[sizeof hex - 1] = '\n';

    int fd = open(dump_path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd < 0)
        return;
    write(fd, "signal ", 7);
    write(fd, name, strlen(name));
    write(fd, " at address 0x", 14);
    write(fd, hex, sizeof hex);
    close(fd);
}

static void handle_signal(int sig, siginfo_t *info, void *context)
{
    int i;
    // A signal raised again while this crash is handled (an abort, say) leaves the dump as it is.
    if (!dumped) {
        dumped = 1;
        for (i = 0; i < SIGNAL_COUNT; i++)
            if (signals[i] == sig)
                write_dump(names[i], info->si_addr);
    }
    for (i = 0; i < SIGNAL_COUNT; i++)
        sigaction(signals[i], &previous[i], NULL);
    raise(sig);
}

JNIEXPORT void JNICALL
Java_dk_jaltator_appcentercrashes_AppCenterCrashesPlugin_setUpBreakpad(JNIEnv *env, jobject self, jstring minidumpPath)
{
    const char *path = (*env)->GetStringUTFChars(env, minidumpPath, NULL);
    snprintf(dump_path, sizeof dump_path, "%s/%ld-%d.dmp", path, (long) time(NULL), (int) getpid());
    (*env)->ReleaseStringUTFChars(env, minidumpPath, path);

    // Called on every resume: the handlers are installed once, so the saved ones stay the
    // process's own.
    if (installed)
        return;
    installed = 1;
    struct sigaction action;
    memset(&action, 0, sizeof action);
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = handle_signal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    int i;
    for (i = 0; i < SIGNAL_COUNT; i++)
        sigaction(signals[i], &action, &previous[i]);
}

JNIEXPORT void JNICALL
Java_dk_jaltator_appcentercrashes_AppCenterCrashesPlugin_nativeCrash(JNIEnv *env, jobject self)
{
    volatile int *address = NULL;
    *address = 1;
}
