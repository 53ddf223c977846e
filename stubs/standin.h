/*
 * Stand-in for the native media engine (see README.md). The real engine is 15 shared libraries
 * that cannot be had; this plain C stand-in answers the JNI natives that the Java jobs call,
 * keeping what Java hands it and answering from that. Shared declarations.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WME_S_OK 0L
#define WME_E_FAIL 0x46004001L
#define WME_E_INVALIDARG 0x46004003L

/* Prints one line through System.out, so that it shows beside the examples' own output. */
void si_print(JNIEnv *env, const char *fmt, ...);

/* The MediaConnection kept under a connection handle (stubs/connection.c); NULL for 0 or unknown. */
jobject si_find_connection(jlong handle);

#endif
