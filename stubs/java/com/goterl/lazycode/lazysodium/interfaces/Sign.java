// Stand-in for the outside library lazysodium-android (com.goterl.lazycode.lazysodium), which no
// registry serves under this name: the Ed25519 calls that Signer makes, served by
// com.goterl:lazysodium-java through LazySodiumAndroid.
package com.goterl.lazycode.lazysodium.interfaces;

public interface Sign {
    interface Native {
        /**
         * Fills publicKey (32 bytes) and secretKey (64 bytes) with a new key pair.
         */
        boolean cryptoSignKeypair(byte[] publicKey, byte[] secretKey);

        /**
         * Writes the 64-byte signature of the first messageLen bytes of message into signature.
         */
        boolean cryptoSignDetached(byte[] signature, byte[] message, long messageLen, byte[] secretKey);

        /**
         * True only if signature is a valid signature of the first messageLen bytes of message.
         */
        boolean cryptoSignVerifyDetached(byte[] signature, byte[] message, int messageLen, byte[] publicKey);
    }
}
