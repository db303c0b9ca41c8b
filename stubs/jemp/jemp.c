/*
 * Stand-in for the native host program that embeds the applet runtime, and for its library jemp,
 * which implements the runtime's native methods. It reads the host's calls from standard input,
 * one a line, each named after the AppletGroup static method it calls, and prints the answers and
 * the runtime's requests (status lines, questions, windows) on standard output. Its embedded
 * windows are plain java.awt.Frames; its document database is the folder named by JEMP_DATA,
 * holding SERVER/DB/UNID/ATTACHMENT.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define GROUP "COM/ibm/JEmpower/applet/AppletGroup"

static JavaVM *jvm;
static jclass groupClass;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return JNI_VERSION_1_8;
}

/* Prints one line and flushes it: the output is usually a pipe. */
static void say(const char *fmt, ...)
{
    va_list ap;
    pthread_mutex_lock(&lock);
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    putchar('\n');
    fflush(stdout);
    pthread_mutex_unlock(&lock);
}

/* A copy of a Java string, "null" for null; free it. */
static char *text(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;
    if (s == NULL)
        return strdup("null");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* A copy of o.toString(), "null" for null; free it. */
static char *describe(JNIEnv *env, jobject o)
{
    jmethodID m;
    jstring s;
    if (o == NULL)
        return strdup("null");
    m = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString",
                            "()Ljava/lang/String;");
    s = (jstring)(*env)->CallObjectMethod(env, o, m);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return strdup("?");
    }
    return text(env, s);
}

static void throw(JNIEnv *env, const char *cls, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* ---- The host's calls ---- */

/* Argument kinds: i an int, s a string, v the remaining words (one or more) as a String[]. */
static const struct call {
    const char *name, *sig, *args;
    char ret;
} calls[] = {
    { "initApplet", "(II[Ljava/lang/String;)I", "iiv", 'I' },
    { "startApplet", "(II)I", "ii", 'I' },
    { "stopApplet", "(II)I", "ii", 'I' },
    { "resizeApplet", "(IIII)I", "iiii", 'I' },
    { "destroyApplet", "(II)I", "ii", 'I' },
    { "iconifyApplets", "(I)I", "i", 'I' },
    { "uniconifyApplets", "(I)I", "i", 'I' },
    { "destroyApplets", "(I)I", "i", 'I' },
    { "appletFailed", "(II)I", "ii", 'I' },
    { "getApplet", "(II)Ljava/lang/Object;", "ii", 'L' },
    { "getAppletEmbedder", "(II)Ljava/awt/Window;", "ii", 'L' },
    { "serializeApplet", "(IILjava/lang/String;)I", "iis", 'I' },
    { "externalizeApplet", "(IILjava/lang/String;)I", "iis", 'I' },
    { "setSecurityResponse", "(III)I", "iii", 'I' },
    { "setAuthResponse", "(ILjava/lang/String;Ljava/lang/String;)I", "iss", 'I' },
    { "showConsole", "()V", "", 'V' },
    { "hideConsole", "()V", "", 'V' },
    { "flushCachedProperties", "()V", "", 'V' },
    { "MacInitLoadLibrary", "()V", "", 'V' },
    { "MacSecurityManager", "()V", "", 'V' },
    { "MacInitConsole", "()V", "", 'V' },
    { "MacSyncConsole", "()V", "", 'V' },
    { "jeQuit", "()V", "", 'V' },
};

/* Calls c with the words, and prints "NAME -> RESULT". */
static void invoke(JNIEnv *env, const struct call *c, char **words, int n)
{
    jvalue v[8];
    int i, k = 0;
    jthrowable t;
    char *r = NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, groupClass, c->name, c->sig);
    jint rc = 0;

    (*env)->PushLocalFrame(env, 64);
    for (i = 0; c->args[i]; i++) {
        if (c->args[i] == 'i') {
            v[i].i = atoi(words[k++]);
        } else if (c->args[i] == 's') {
            v[i].l = (*env)->NewStringUTF(env, words[k++]);
        } else {
            jobjectArray a = (*env)->NewObjectArray(env, n - k,
                                 (*env)->FindClass(env, "java/lang/String"), NULL);
            for (; k < n; k++)
                (*env)->SetObjectArrayElement(env, a, k - i, (*env)->NewStringUTF(env, words[k]));
            v[i].l = a;
        }
    }
    if (c->ret == 'I')
        rc = (*env)->CallStaticIntMethodA(env, groupClass, m, v);
    else if (c->ret == 'L')
        r = describe(env, (*env)->CallStaticObjectMethodA(env, groupClass, m, v));
    else
        (*env)->CallStaticVoidMethodA(env, groupClass, m, v);

    if ((t = (*env)->ExceptionOccurred(env)) != NULL) {
        char *d;
        (*env)->ExceptionClear(env);
        d = describe(env, t);
        say("%s -> exception: %s", c->name, d);
        free(d);
    } else if (c->ret == 'I') {
        say("%s -> %d", c->name, rc);
    } else if (c->ret == 'L') {
        say("%s -> %s", c->name, r);
    } else {
        say("%s -> done", c->name);
    }
    free(r);
    (*env)->PopLocalFrame(env, NULL);
}

/* MacSyncConsole waits until MacInitConsole runs, so it gets a thread of its own. */
static void *syncConsole(void *arg)
{
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    invoke(env, (const struct call *)arg, NULL, 0);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void dispatch(JNIEnv *env, char *line)
{
    char *words[64];
    int n = 0, i, need;
    char *w = strtok(line, " \t\r\n");
    const struct call *c = NULL;

    while (w != NULL && n < 64) {
        words[n++] = w;
        w = strtok(NULL, " \t\r\n");
    }
    if (n == 0)
        return;
    for (i = 0; i < (int)(sizeof calls / sizeof calls[0]); i++)
        if (strcmp(calls[i].name, words[0]) == 0)
            c = &calls[i];
    if (c == NULL) {
        say("%s: unknown call", words[0]);
        return;
    }
    need = strlen(c->args);
    if (n - 1 != need && !(strchr(c->args, 'v') != NULL && n - 1 >= need)) {
        say("%s: wrong number of words, expects %s", c->name, c->args);
        return;
    }
    if (strcmp(c->name, "MacSyncConsole") == 0) {
        pthread_t thread;
        pthread_create(&thread, NULL, syncConsole, (void *)c);
        pthread_detach(thread);
        return;
    }
    invoke(env, c, words + 1, n - 1);
}

JNIEXPORT jboolean JNICALL
Java_COM_ibm_JEmpower_applet_JEmpower_pRunServerLoopInPrimordial(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_JEmpower_dispatchMessage(JNIEnv *env, jclass cls, jint key)
{
    char line[8192];
    const struct call *quit = &calls[sizeof calls / sizeof calls[0] - 1];

    groupClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, GROUP));
    say("host ready, key %d", key);
    while (fgets(line, sizeof line, stdin) != NULL)
        dispatch(env, line);
    /* End of input: the host is gone. */
    invoke(env, quit, NULL, 0);
}

/* ---- Requests of the runtime ---- */

JNIEXPORT jobject JNICALL
Java_COM_ibm_JEmpower_applet_AppletFrame_pCreateEmbeddingWindow(JNIEnv *env, jclass cls,
                                                                jint parent)
{
    char title[16];
    jclass frame = (*env)->FindClass(env, "java/awt/Frame");
    jmethodID m = (*env)->GetMethodID(env, frame, "<init>", "(Ljava/lang/String;)V");
    snprintf(title, sizeof title, "%d", parent);
    return (*env)->NewObject(env, frame, m, (*env)->NewStringUTF(env, title));
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletFrame_pHideEmbeddingWindow(JNIEnv *env, jclass cls, jint id)
{
    say("pHideEmbeddingWindow %d", id);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletFrame_pUpdateFrame(JNIEnv *env, jobject frame)
{
    say("pUpdateFrame");
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletFrame_pResize(JNIEnv *env, jobject frame, jint w, jint h)
{
    say("pResize %d %d", w, h);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletGroup_pDestroyApplet(JNIEnv *env, jobject group,
                                                        jobject frame, jint id)
{
    say("pDestroyApplet %d", id);
}

JNIEXPORT jboolean JNICALL
Java_COM_ibm_JEmpower_applet_AppletGroup_pShowStatus(JNIEnv *env, jobject group, jstring status)
{
    char *s = text(env, status);
    say("status: %s", s);
    free(s);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletGroup_pShowDocument(JNIEnv *env, jobject group, jstring url,
                                                       jstring target)
{
    char *u = text(env, url), *t = text(env, target);
    say("showDocument: %s %s", u, t);
    free(u);
    free(t);
}

JNIEXPORT jboolean JNICALL
Java_COM_ibm_JEmpower_applet_AppletGroup_pCallStartupMain(JNIEnv *env, jclass cls, jstring name,
                                                          jobjectArray argv)
{
    char *s = text(env, name), *p;
    jclass c;
    jmethodID m = NULL;

    for (p = s; *p; p++)
        if (*p == '.')
            *p = '/';
    c = (*env)->FindClass(env, s);
    free(s);
    if (c != NULL)
        m = (*env)->GetStaticMethodID(env, c, "main", "([Ljava/lang/String;)V");
    if (m == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    if (argv == NULL)
        argv = (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->CallStaticVoidMethod(env, c, m, argv);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_COM_ibm_JEmpower_applet_AppletAuth_pCheckAuth(JNIEnv *env, jobject auth, jstring host,
                                                   jstring realm, jint authType, jint schemeType,
                                                   jboolean isProxy)
{
    char *h = text(env, host), *r = text(env, realm);
    say("authenticate: host %s realm %s%s", h, r, isProxy ? " (proxy)" : "");
    free(h);
    free(r);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_COM_ibm_JEmpower_applet_AppletSecurityContext_pCheckSecurity(JNIEnv *env, jobject context,
                                                                  jint groupId, jint appletId,
                                                                  jstring permission)
{
    char *p = text(env, permission);
    say("security: group %d applet %d asks %s", groupId, appletId, p);
    free(p);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_COM_ibm_JEmpower_applet_HostDomain_getHostByAddr(JNIEnv *env, jclass cls, jbyteArray addr)
{
    struct sockaddr_storage sa;
    socklen_t len;
    char host[NI_MAXHOST];
    jsize n = (*env)->GetArrayLength(env, addr);

    memset(&sa, 0, sizeof sa);
    if (n == 4) {
        struct sockaddr_in *in = (struct sockaddr_in *)&sa;
        in->sin_family = AF_INET;
        (*env)->GetByteArrayRegion(env, addr, 0, 4, (jbyte *)&in->sin_addr);
        len = sizeof *in;
    } else {
        struct sockaddr_in6 *in6 = (struct sockaddr_in6 *)&sa;
        in6->sin6_family = AF_INET6;
        (*env)->GetByteArrayRegion(env, addr, 0, n < 16 ? n : 16, (jbyte *)&in6->sin6_addr);
        len = sizeof *in6;
    }
    if (getnameinfo((struct sockaddr *)&sa, len, host, sizeof host, NULL, 0, NI_NAMEREQD) != 0) {
        throw(env, "java/net/UnknownHostException", "no name for the address");
        return NULL;
    }
    return (*env)->NewStringUTF(env, host);
}

/* ---- The document database: the folder JEMP_DATA ---- */

#define MAX_DOCS 256
#define MAX_OBJECTS 1024

static char *docs[MAX_DOCS];                /* a document's folder, by slot (hDB - 1) */
static struct { int doc, fd; } objects[MAX_OBJECTS];

/* JEMP_DATA/SERVER/DB/UNID, the backslashes of DB being folder separators; free it. */
static char *docFolder(JNIEnv *env, jstring server, jstring db, jstring unid)
{
    const char *data = getenv("JEMP_DATA");
    char *s = text(env, server), *d = text(env, db), *u = text(env, unid), *p, *f;
    for (p = d; *p; p++)
        if (*p == '\\')
            *p = '/';
    f = malloc(strlen(data ? data : ".") + strlen(s) + strlen(d) + strlen(u) + 4);
    sprintf(f, "%s/%s/%s/%s", data ? data : ".", s, d, u);
    free(s);
    free(d);
    free(u);
    return f;
}

static jint intField(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o,
               (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void setIntField(JNIEnv *env, jobject o, const char *name, jint value)
{
    (*env)->SetIntField(env, o,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), value);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_open(JNIEnv *env, jobject thread,
                                                            jstring server, jstring db,
                                                            jstring unid)
{
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_DOCS && docs[i] != NULL; i++)
        ;
    if (i < MAX_DOCS)
        docs[i] = docFolder(env, server, db, unid);
    pthread_mutex_unlock(&lock);
    if (i == MAX_DOCS)
        throw(env, "java/io/IOException", "too many open documents");
    else
        setIntField(env, thread, "hDB", i + 1);
}

JNIEXPORT jint JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_openObject(JNIEnv *env, jobject thread,
                                                                  jstring name)
{
    int doc = intField(env, thread, "hDB"), fd, i;
    char *n = text(env, name), *path;

    pthread_mutex_lock(&lock);
    path = malloc(strlen(docs[doc - 1]) + strlen(n) + 2);
    sprintf(path, "%s/%s", docs[doc - 1], n);
    fd = open(path, O_RDONLY);
    for (i = 0; fd >= 0 && i < MAX_OBJECTS && objects[i].doc != 0; i++)
        ;
    if (fd >= 0 && i < MAX_OBJECTS) {
        objects[i].doc = doc;
        objects[i].fd = fd;
    }
    pthread_mutex_unlock(&lock);
    if (fd < 0)
        throw(env, "java/io/FileNotFoundException", path);
    free(n);
    free(path);
    return fd < 0 ? 0 : fd;
}

JNIEXPORT jlong JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_getObjectLength(JNIEnv *env,
                                                                       jobject thread, jint id)
{
    struct stat st;
    return fstat(id, &st) == 0 ? (jlong)st.st_size : 0;
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_fillBuffer(JNIEnv *env, jobject thread,
                                                                  jint id, jlong start,
                                                                  jlong length, jbyteArray buf)
{
    char *bytes;
    ssize_t got;
    jsize size = (*env)->GetArrayLength(env, buf);

    if (length <= 0)
        return;
    if (length > size)
        length = size;
    bytes = malloc(length);
    got = pread(id, bytes, length, start);
    if (got > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, got, (jbyte *)bytes);
    free(bytes);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_close(JNIEnv *env, jobject thread)
{
    int doc = intField(env, thread, "hDB"), i;
    if (doc == 0)
        return;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_OBJECTS; i++) {
        if (objects[i].doc == doc) {
            close(objects[i].fd);
            objects[i].doc = 0;
        }
    }
    free(docs[doc - 1]);
    docs[doc - 1] = NULL;
    pthread_mutex_unlock(&lock);
    setIntField(env, thread, "hDB", 0);
}

/* Creates the folders above path. */
static void makeFolders(char *path)
{
    char *p;
    for (p = strchr(path + 1, '/'); p != NULL; p = strchr(p + 1, '/')) {
        *p = '\0';
        mkdir(path, 0777);
        *p = '/';
    }
}

JNIEXPORT jint JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesAttOutputStream_openStream(JNIEnv *env, jobject stream,
                                                                   jstring server, jstring db,
                                                                   jstring name, jstring unid)
{
    char *folder = docFolder(env, server, db, unid), *n = text(env, name), *path;
    int fd;

    path = malloc(strlen(folder) + strlen(n) + 2);
    sprintf(path, "%s/%s", folder, n);
    makeFolders(path);
    fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0666);
    if (fd < 0)
        throw(env, "java/io/IOException", path);
    else
        setIntField(env, stream, "objectID", fd);
    free(folder);
    free(n);
    free(path);
    return fd < 0 ? 0 : fd;
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesAttOutputStream_writeBuffer(JNIEnv *env, jobject stream,
                                                                    jbyteArray b, jlong off,
                                                                    jlong len)
{
    int fd = intField(env, stream, "hStream");
    char *bytes;

    if (fd == 0 || len <= 0)
        return;
    bytes = malloc(len);
    (*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)bytes);
    if (write(fd, bytes, len) != len)
        throw(env, "java/io/IOException", strerror(errno));
    free(bytes);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesAttOutputStream_closeStream(JNIEnv *env, jobject stream)
{
    int fd = intField(env, stream, "hStream");
    if (fd != 0)
        close(fd);
}
