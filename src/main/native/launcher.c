/*
 * The program's own start on Linux (bin/jetbrains-toolbox): starts the JVM inside this process, so that
 * /proc/self/exe is this file and its folder is the installation's bin, and calls main with the arguments.
 * bin/jetbrains-toolbox.cfg, written by the build, holds the libjvm path, then one JVM option a line, then
 * the main class. It first waits for the process that --wait-for-pid names. The environment is left as it is,
 * so that processes started by the program get the user's.
 */
#include <dlfcn.h>
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int argCount;
static char **args;
static int exitCode = 1;

static void *runMain(void *unused) {
  char cfgPath[PATH_MAX + 8], line[1 << 16], *lines[66];
  JavaVMOption options[64];
  int lineCount = 0;
  ssize_t n = readlink("/proc/self/exe", cfgPath, PATH_MAX);
  if (n < 0) { perror("/proc/self/exe"); return NULL; }
  strcpy(cfgPath + n, ".cfg");
  FILE *cfg = fopen(cfgPath, "r");
  if (!cfg) { perror(cfgPath); return NULL; }
  while (lineCount < 66 && fgets(line, sizeof line, cfg)) {
    line[strcspn(line, "\n")] = 0;
    if (*line) lines[lineCount++] = strdup(line);
  }
  fclose(cfg);
  if (lineCount < 2) { fprintf(stderr, "%s: no libjvm path and main class\n", cfgPath); return NULL; }
  char *jvmPath = lines[0], *mainClass = lines[lineCount - 1];
  int optionCount = lineCount - 2;
  for (int i = 0; i < optionCount; i++) options[i].optionString = lines[i + 1];
  for (char *c = mainClass; *c; c++) if (*c == '.') *c = '/';

  void *libjvm = dlopen(jvmPath, RTLD_NOW);
  if (!libjvm) { fprintf(stderr, "%s\n", dlerror()); return NULL; }
  jint (*createJavaVM)(JavaVM **, void **, void *) = (jint (*)(JavaVM **, void **, void *)) dlsym(libjvm, "JNI_CreateJavaVM");
  JavaVMInitArgs initArgs = { JNI_VERSION_10, optionCount, options, JNI_FALSE };
  JavaVM *vm;
  JNIEnv *env;
  if (!createJavaVM || createJavaVM(&vm, (void **) &env, &initArgs) != JNI_OK) { fprintf(stderr, "Could not start the JVM\n"); return NULL; }

  jclass mainType = (*env)->FindClass(env, mainClass);
  jmethodID mainMethod = mainType ? (*env)->GetStaticMethodID(env, mainType, "main", "([Ljava/lang/String;)V") : NULL;
  if (mainMethod) {
    jobjectArray javaArgs = (*env)->NewObjectArray(env, argCount, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < argCount; i++) (*env)->SetObjectArrayElement(env, javaArgs, i, (*env)->NewStringUTF(env, args[i]));
    (*env)->CallStaticVoidMethod(env, mainType, mainMethod, javaArgs);
  }
  exitCode = (*env)->ExceptionCheck(env) ? 1 : 0;
  if (exitCode) (*env)->ExceptionDescribe(env);
  (*vm)->DetachCurrentThread(vm);
  (*vm)->DestroyJavaVM(vm);
  return NULL;
}

int main(int argc, char **argv) {
  argCount = argc - 1;
  args = argv + 1;
  // a relaunch after an install or update waits for the process that started it, which holds the instance lock
  for (int i = 1; i + 1 < argc; i++)
    if (!strcmp(argv[i], "--wait-for-pid"))
      for (int waited = 0; kill(atoi(argv[i + 1]), 0) == 0 && waited < 600; waited++) usleep(100000);
  // the JVM runs on a thread of its own with a large stack, as the JDK's launcher does
  pthread_t thread;
  pthread_attr_t attributes;
  pthread_attr_init(&attributes);
  pthread_attr_setstacksize(&attributes, 8 << 20);
  if (pthread_create(&thread, &attributes, runMain, NULL) != 0) runMain(NULL);
  else pthread_join(thread, NULL);
  return exitCode;
}
