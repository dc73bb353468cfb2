// Stands in for the Android host's AndroidKeyStore JCA provider, which Robolectric lacks
// (KeyStore.getInstance("AndroidKeyStore") throws there). It offers what the app asks of it:
// the KeyStore "AndroidKeyStore" (in memory, load(null); secret keys and EC key pairs, each pair
// with a self-signed certificate), KeyGenerator "AES" and KeyPairGenerator "EC", both initialised
// with android.security.keystore.KeyGenParameterSpec and storing the new key under its alias.
// The host's part (test set-up, page driver) calls install() before the app runs.
package host.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keystore's entries, by alias; one store per provider, as one device has one keystore. */
    private final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AesGenerator();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new EcGenerator();
            }
        });
    }

    /**
     * Registers a fresh, empty keystore, replacing one left by an earlier run in this JVM. It is
     * added last: the app always names "AndroidKeyStore", and lookups that name no provider
     * (KeyPairGenerator "EC", KeyStore "PKCS12") keep going to the JDK's own.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    private static String aliasOf(KeyGenParameterSpec spec) {
        String alias = spec.getKeystoreAlias();
        if (alias == null || alias.isEmpty()) {
            throw new IllegalArgumentException("KeyGenParameterSpec has no keystore alias");
        }
        return alias;
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Like the Android keystore: only load(null) is meaningful; there is no file to read.
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            // The very key object that was stored comes back, so an AES key made here exposes its
            // bytes through getEncoded(); keys from Android's keystore keep their material inside
            // the keystore and return null there.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Any key type is stored as given, any password is ignored and only the chain's first
            // certificate is kept, so getCertificateChain later returns one certificate. Android's
            // keystore imports the key, keeps the whole chain and rejects a non-empty password.
            entries.put(alias, new Entry(key, chain != null && chain.length > 0 ? chain[0] : null));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, new Entry(null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = entries.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = entries.get(alias);
            return entry != null && entry.key == null && entry.certificate != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (entries) {
                for (Map.Entry<String, Entry> e : entries.entrySet()) {
                    if (cert != null && cert.equals(e.getValue().certificate)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }
    }

    private final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Cannot initialize without a KeyGenParameterSpec parameter");
            }
            KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
            int size = keySpec.getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            }
            this.spec = keySpec;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            // The Android keystore's default AES size is 128 bits.
            int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
            byte[] material = new byte[size / 8];
            random.nextBytes(material);
            // This plain SecretKeySpec works with any Cipher mode or padding. Android's keystore
            // enforces the spec's purposes, block modes and paddings on its keys; this generator
            // reads only the alias and the key size.
            SecretKey key = new SecretKeySpec(material, "AES");
            entries.put(aliasOf(spec), new Entry(key, null));
            return key;
        }
    }

    private final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("EC KeyPairGenerator cannot be initialized without a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported params class: "
                        + (params == null ? null : params.getClass().getName()) + ". Supported: KeyGenParameterSpec");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                // The curve the spec names, else the Android keystore's default, P-256.
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                if (!(curve instanceof ECGenParameterSpec)) {
                    // Only an ECGenParameterSpec chooses the curve here. A key size set on the
                    // spec without a curve is ignored, whereas Android's keystore picks the curve
                    // of that size.
                    curve = new ECGenParameterSpec("secp256r1");
                }
                // The host's own EC implementation (this provider only takes KeyGenParameterSpec).
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve, random);
                KeyPair pair = generator.generateKeyPair();
                // The result is always one certificate, self-signed with SHA256withECDSA whatever
                // purposes the spec allows. An attestation challenge in the spec is ignored, where
                // Android's keystore would return a chain of attestation certificates.
                Certificate certificate = selfSigned(pair, spec);
                entries.put(aliasOf(spec), new Entry(pair.getPrivate(), certificate));
                return new KeyPair(certificate.getPublicKey(), pair.getPrivate());
            } catch (GeneralSecurityException e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }
    }

    // ---- The self-signed X.509 (v1) certificate the Android keystore gives every key pair ----

    /** ecdsa-with-SHA256, 1.2.840.10045.4.3.2, as a DER AlgorithmIdentifier with no parameters. */
    private static final byte[] ECDSA_SHA256 = der(0x30, der(0x06, new byte[] {
            0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02}));

    /** Subject, serial number and validity come from the spec, as the Android keystore takes them. */
    static Certificate selfSigned(KeyPair pair, KeyGenParameterSpec spec) throws GeneralSecurityException {
        byte[] name = spec.getCertificateSubject().getEncoded();
        BigInteger serial = spec.getCertificateSerialNumber();
        byte[] tbs = der(0x30,
                der(0x02, serial.toByteArray()),
                ECDSA_SHA256,
                name,
                der(0x30, time(spec.getCertificateNotBefore()), time(spec.getCertificateNotAfter())),
                name,
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] encoded = der(0x30, tbs, ECDSA_SHA256, der(0x03, bits));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** UTCTime up to 2049, GeneralizedTime from 2050 (RFC 5280, 4.1.2.5). */
    private static byte[] time(Date date) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        boolean generalized = Integer.parseInt(utc.format(date)) >= 2050;
        utc.applyPattern(generalized ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'");
        return der(generalized ? 0x18 : 0x17, utc.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: the tag, the definite length, then the parts' bytes. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }
}
