// Stand-in for the outside library lazysodium-android (com.goterl.lazycode.lazysodium), which no
// registry serves under this name: hands on to com.goterl:lazysodium-java's SodiumJava.
package com.goterl.lazycode.lazysodium;

import com.goterl.lazysodium.SodiumJava;

/**
 * The native libsodium binding. SodiumJava's default mode loads the system "sodium" library first
 * (on Android the libsodium.so packed in the app's jniLibs) and falls back to the copy bundled in
 * the lazysodium-java jar.
 */
public class SodiumAndroid extends SodiumJava {
    public SodiumAndroid() {
        super();
    }
}
