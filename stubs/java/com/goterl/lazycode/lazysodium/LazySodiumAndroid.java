// Stand-in for the outside library lazysodium-android (com.goterl.lazycode.lazysodium), which no
// registry serves under this name: hands on to com.goterl:lazysodium-java's LazySodiumJava.
package com.goterl.lazycode.lazysodium;

import com.goterl.lazysodium.LazySodiumJava;

/**
 * LazySodiumJava already has the methods of Sign.Native and PwHash.Native with the same
 * signatures, so this class only declares that it serves them.
 */
public class LazySodiumAndroid extends LazySodiumJava
        implements com.goterl.lazycode.lazysodium.interfaces.Sign.Native,
        com.goterl.lazycode.lazysodium.interfaces.PwHash.Native {
    public LazySodiumAndroid(final SodiumAndroid sodium) {
        super(sodium);
    }
}
