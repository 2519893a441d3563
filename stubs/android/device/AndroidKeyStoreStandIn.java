/*
 * Registers a provider named AndroidKeyStore whose KeyStore and EC key pair generator share one
 * static map of alias to key pair; install empties the map and adds the provider, remove takes
 * both away.
 */
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the Android keystore, a part of the phone that Robolectric lacks: a JCA provider
 * named AndroidKeyStore with a KeyStore and an EC KeyPairGenerator that takes a
 * KeyGenParameterSpec. The keys are made by the phone's default provider and kept in memory; the
 * spec's rules on unlocking are not enforced: the app asks the biometric prompt itself before each
 * use, and under Robolectric the test gives the prompt's answer (ShadowBiometricPrompt).
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        // Only EC key pairs are offered here; the Android provider also generates RSA pairs and
        // symmetric keys.
        put("KeyPairGenerator.EC", Gen.class.getName());
    }

    /** An empty keystore, as on a new phone. */
    public static void install() {
        KEYS.clear();
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static void remove() {
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
    }

    public static final class Gen extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec p, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) p;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");    // the phone's own provider
                g.initialize(spec.getAlgorithmParameterSpec());
                // These are ordinary software keys whose private encoding can be read, while
                // Android keystore private keys return null from getEncoded.
                KeyPair kp = g.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), kp);
                return kp;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Only what a key pair needs; the certificate carries just the public key. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair kp = KEYS.get(alias);
            return kp == null ? null : kp.getPrivate();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair kp = KEYS.get(alias);
            return kp == null ? null : new Cert(kp.getPublic());
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineLoad(InputStream in, char[] password) {}

        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { no(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { no(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { no(); }
        @Override public void engineStore(OutputStream out, char[] password) { no(); }

        private static void no() {
            throw new UnsupportedOperationException("keys are only made on the phone");
        }
    }

    /**
     * A bare Certificate whose verify accepts anything, where the Android keystore returns a
     * self-signed X509Certificate.
     */
    private static final class Cert extends Certificate {
        private final PublicKey pub;

        Cert(PublicKey pub) {
            super("X.509");
            this.pub = pub;
        }

        @Override public byte[] getEncoded() { return pub.getEncoded(); }
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "key certificate"; }
        @Override public PublicKey getPublicKey() { return pub; }
    }
}
