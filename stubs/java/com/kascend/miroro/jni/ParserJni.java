// Stand-in for the maker's JNI wrapper over libcsfun.so (stubs/native/csfun.c), which FuncSoManager loads.
package com.kascend.miroro.jni;

public class ParserJni {

    public static native int getVersion();

    public static native String getKey(String seed);
}
