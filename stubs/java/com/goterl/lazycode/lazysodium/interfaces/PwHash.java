// Stand-in for the outside library lazysodium-android (com.goterl.lazycode.lazysodium), which no
// registry serves under this name: the password hashing call that PwHasher makes, served by
// com.goterl:lazysodium-java through LazySodiumAndroid.
package com.goterl.lazycode.lazysodium.interfaces;

import com.sun.jna.NativeLong;

public interface PwHash {
    NativeLong MEMLIMIT_INTERACTIVE = com.goterl.lazysodium.interfaces.PwHash.MEMLIMIT_INTERACTIVE;

    interface Native {
        /**
         * Writes the zero-terminated encoded hash string of the first passwordLen bytes of
         * password into outputStr (at least 128 bytes).
         */
        boolean cryptoPwHashStr(byte[] outputStr, byte[] password, int passwordLen, long opsLimit, NativeLong memLimit);
    }
}
