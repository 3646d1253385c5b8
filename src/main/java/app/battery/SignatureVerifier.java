/*
 * Checks that text carries a valid SHA1withRSA signature against a Base64-encoded X.509 RSA public
 * key. verifyPurchase rejects empty input, parses the key with parsePublicKey and passes it to
 * verifySignature. buildKey separately produces a string from Base64 pieces combined by a
 * repeating XOR in xorDecode and xorBytes. A bad signature or signature encoding gives false, an
 * unparsable key spec gives IOException, and a missing RSA or SHA1withRSA provider gives
 * RuntimeException.
 */
package app.battery;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    /**
     * Base64-decodes encoded with flags 0, XORs the result with the bytes of key, and builds a
     * String in the platform default charset.
     */
    private static String xorDecode(String encoded, String key) {
        return new String(xorBytes(Base64.decode(encoded.getBytes(), 0), key.getBytes()));
    }

    // Assembles the encoded key in pieces and XOR-decodes it with a key that is itself decoded first.
    public static String buildKey() {
        String rsa = new StringBuilder().append("").append("HH0eCnE/ITggJhBXCQMMeQFDcXUQZRIOeRQvNSMQQ2").toString();
        String divider = new StringBuilder().append("").append("cRR3aBh").toString();
        rsa += "csISx8e1MKdBBlEglfBAhZBAsUT1IKVXJadgMcegw";
        divider += "1QFZCYVs";
        rsa += "YKXRjAxkrCRMeKglUU29OMHUydhZnfA0TLyAqTVQ5Ry9tXXE5D2EAA3p0ODUATRUyQyY4B2wXQih";
        divider += "GQUhFHhgUYRc=";
        rsa += "lKVgGARcSUBBXB0lWBAwgVkFaDF4oWjoAcTA2XRoLMWI0JB1xQE0RHGVzYioMGVAnERdNTAQHL012bTIBIl";
        // divider must be decoded before the final line because it is the XOR key for the whole
        // rsa text. The pieces are concatenated in the order written, so reordering them changes
        // the result.
        divider = xorDecode(divider, " ");
        rsa += "UxMFQxWTE7JEJ0VgMNdmJAIlYjc2QeDCYXAwoZNkMyCgBfaWQuTR96Fh1bBSFGDGpPUCA7KGcPUzRcCHUleXdlVE8SJBMeWDwOUm5eME0JQC4ESx";
        rsa += "knQDIFSBROPhB2UUAOQBh/FQp5YyIbLS8jTFkAUg4KcwtGaX4QfFUTDgQXNTATFQo1cXdtJ28AVzoJXxZWN";

        return xorDecode(rsa + "wwHSVMCWgpVXkIwQhhBBgMNHDU5SQwhVQAxIglPcCdhPgYNMm8GLzMVeTVyVTkmfQhiBG5mTG8aTwQpMiMQOmQ=", divider);
    }

    public static PublicKey parsePublicKey(String p) throws IOException {
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad padding, and neither
            // catch below covers it, so that exception propagates to the caller.
            byte[] bytes = Base64.decode(p, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    public static boolean verifySignature(PublicKey publicKey, String data, String encodedSignature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(encodedSignature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signature only verifies if the
            // signer hashed the same byte encoding.
            signature.update(data.getBytes());
            if (!signature.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        }
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty treats null and "" alike, so any missing argument returns false before
        // the key is parsed.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = parsePublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
    }

    /**
     * Applies key cyclically through i % key.length, so a 3-byte key covers positions 0,1,2,0,1
     * and so on. The output has the length of data, and an empty key throws ArithmeticException.
     */
    private static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] decrypted = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            decrypted[i] = (byte) (data[i] ^ key[i % key.length]);
        }

        return decrypted;
    }
}
